package oz.webconsole.util;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Packs several downloads into one zip file.
 */
public class ZipUtil {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ZipUtil");

	private ZipUtil() {
	}

	/**
	 * writes a zip to out (closed afterwards) with an entry names[i] holding
	 * streams[i] (read and closed); a name without a stream that ends with "/"
	 * (a category) becomes a directory entry, one whose stream is null is left
	 * out. Entry names are encoded in the given character set.
	 *
	 * @return false if the zip could not be written
	 */
	public static boolean zipStreams(InputStream[] streams, OutputStream out, String[] names, String encoding) {
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(out, Charset.forName(encoding));
			for (int i = 0; i < names.length; i++) {
				InputStream in = i < streams.length ? streams[i] : null;
				String name = names[i];
				while (name.startsWith("/")) {
					name = name.substring(1);
				}
				if (in == null) {
					if (name.endsWith("/") && name.length() > 1) {
						zip.putNextEntry(new ZipEntry(name));
						zip.closeEntry();
					}
					continue;
				}
				try {
					zip.putNextEntry(new ZipEntry(name));
					in.transferTo(zip);
					zip.closeEntry();
				} finally {
					CloseUtil.closeQuietly(in);
				}
			}
			zip.finish();
			return true;
		} catch (Exception e) {
			logger.error("Fail to write the zip file : " + e.getMessage(), e);
			return false;
		} finally {
			CloseUtil.closeQuietly(zip == null ? out : zip);
		}
	}
}
