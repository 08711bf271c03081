package oz.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the XML parser settings file (xml.properties).
 */
public class PropertiesLoader
{
	/**
	 * @throws IOException the file can not be read
	 */
	public static XMLProperties load(String fileName) throws IOException
	{
		XMLProperties properties = new XMLProperties();
		InputStream in = new FileInputStream(fileName);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties;
	}
}
