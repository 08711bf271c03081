package oz.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oz.util.StreamUtil;
import oz.util.path.PathNormalizer;

/**
 * Unpacks an uploaded zip stream into a directory.
 */
public class ZipUploader
{
	/**
	 * writes each entry of the zip stream under the directory targetPath, creating the directories.
	 *
	 * @return true if the stream held at least one entry
	 * @throws IOException the stream is no zip, an entry would land outside targetPath, or a file can not be written
	 */
	public boolean upload(String targetPath, InputStream zipStream) throws IOException
	{
		File root = new File(targetPath);
		String rootPath = PathNormalizer.normalize(root.getAbsolutePath());
		ZipInputStream zin = new ZipInputStream(zipStream);
		boolean any = false;
		try
		{
			for (ZipEntry entry; (entry = zin.getNextEntry()) != null;)
			{
				File target = new File(root, entry.getName());
				String path = PathNormalizer.normalize(target.getAbsolutePath());
				if (!path.startsWith(rootPath + "/"))
					throw new IOException("Zip entry outside of the target directory : " + entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try
					{
						StreamUtil.copy(zin, out);
					}
					finally
					{
						out.close();
					}
				}
				any = true;
			}
		}
		finally
		{
			zin.close();
		}
		return any;
	}
}
