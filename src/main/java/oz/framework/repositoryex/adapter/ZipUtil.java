/*
 * Compresses a stream into a one-entry ZIP archive, kept either in memory or in a file, and
 * expands the first entry of a ZIP stream or file back into memory. Both zip methods name the
 * entry "noname.zip" and deflate it. The unzip methods ignore entry names, so they can read the
 * output of either zip method. zip and zipToFile close the passed stream in their finally blocks
 * and wrap I/O errors in OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oz.framework.repositoryex.OZRepositoryException;
import oz.util.StreamUtil;

public class ZipUtil
{
  public ZipUtil () {}
  
  // Stream to zipped stream
  public static InputStream zip(InputStream s, String id)
    throws OZRepositoryException
  {
    // The whole archive builds up in memory, and nothing is returned until the input reaches end
    // of stream.
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    ZipOutputStream zos = null;
    try
    {
      zos = new ZipOutputStream(new BufferedOutputStream(bao));
      ZipEntry ze = new ZipEntry("noname.zip");
      ze.setMethod(ZipEntry.DEFLATED);
      zos.putNextEntry(ze);

      int count;
      byte[] buffer = new byte[1024];

      // read returns -1 only at end of stream, so a zero-length read keeps the loop going. Each
      // chunk is at most 1024 bytes.
      while ((count = s.read(buffer)) >= 0)
      {
        zos.write(buffer, 0, count);
      }
      zos.closeEntry();
    }
    catch (FileNotFoundException e)
    {
      throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
    }
    finally
    {
      try
      {
        // Closing the ZipOutputStream writes the archive's central directory. bao is read only
        // after this block, so a normal close leaves a complete archive in it. Errors while
        // closing are ignored.
        if (zos != null)
        {
          zos.flush();
          zos.close();
        }
        s.close();
      }
      catch (IOException e)
      {
      }
    }

    return new ByteArrayInputStream(bao.toByteArray());
  }

  // Stream to zip file
  public static void zipToFile (InputStream s, String path, String id, boolean onlyFile, long lastmod)
    throws OZRepositoryException
  {
    ZipOutputStream zos = null;
    File file = new File(path);
    file.getParentFile().mkdirs();
    try
    {

      // Both branches truncate an existing file. With onlyFile set, the file is also deleted first
      // and then reopened by its absolute path.
      if (onlyFile)
      {
        if (file.exists()) file.delete();
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
            file.getAbsolutePath(), false)));
      }
      else
      {
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      }

      ZipEntry ze = new ZipEntry("noname.zip");
      ze.setMethod(ZipEntry.DEFLATED);
      zos.putNextEntry(ze);

      int count;
      byte[] buffer = new byte[1024];

      while ((count = s.read(buffer)) >= 0)
      {
        zos.write(buffer, 0, count);
      }
      zos.closeEntry();
      // zos is set to null only after a successful close. The finally block uses that null to tell
      // that the archive was finished.
      zos.close();
      zos = null;
    }
    catch (FileNotFoundException e)
    {
      throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new OZRepositoryException("Error occured during compressing file : " + e.getMessage());
    }
    finally
    {
      try
      {
        if (zos != null)
        {
          zos.flush();
          zos.close();
        }
        s.close();
        // lastmod is passed to File.setLastModified, so it is in milliseconds since the epoch. It
        // is applied only while zos is null, which is the state the try block leaves after closing
        // the archive.
        if (zos == null && file != null && file.exists()) file.setLastModified(lastmod);
      }
      catch (IOException e)
      {
      }
    }

  }

  public static InputStream unzip(InputStream zip)
    throws OZRepositoryException
  {
    try
    {
      ZipInputStream zis = new ZipInputStream(zip);
      // Reads from zis return only the bytes of the entry opened here. End of data is reported at
      // the end of that entry, so any later entries are ignored.
      ZipEntry ze = zis.getNextEntry();
      ByteArrayOutputStream bao = new ByteArrayOutputStream();
      StreamUtil.copy(zis, bao);
      zis.closeEntry();
      zis.close();
      bao.flush();
      bao.close();
      // The caller's stream is closed only on this success path. If an exception is thrown, it
      // stays open.
      zip.close();
      return new ByteArrayInputStream(bao.toByteArray());
    }
    catch (Exception ze)
    {
      throw new OZRepositoryException("Error occurred during decompressing item; " + ze.getMessage());
    }
  }

  public static InputStream unzipFile(String path)
    throws OZRepositoryException
  {
    try
    {
      // This method opens the FileInputStream itself and closes it through zis.
      ZipInputStream zis = new ZipInputStream(new FileInputStream(path));
      ZipEntry ze = zis.getNextEntry();
      ByteArrayOutputStream bao = new ByteArrayOutputStream();
      StreamUtil.copy(zis, bao);
      zis.closeEntry();
      zis.close();
      bao.flush();
      bao.close();
      return new ByteArrayInputStream(bao.toByteArray());
    }
    catch (Exception ze)
    {
      throw new OZRepositoryException("Error occurred during decompressing item; " + ze.getMessage());
    }
  }
}
