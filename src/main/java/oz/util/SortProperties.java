package oz.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties that keep their keys in order: the order of the file they were loaded from, then the order
 * they were added in. Files are read and written in the java.util.Properties format, so a loaded and saved
 * configuration file keeps the order of its entries.
 */
public class SortProperties
{
	private final Vector keys = new Vector();
	private final Hashtable table = new Hashtable();

	public synchronized String getProperty(String key)
	{
		return (String) table.get(key);
	}

	public synchronized String getProperty(String key, String defaultValue)
	{
		String value = (String) table.get(key);
		return value != null ? value : defaultValue;
	}

	public String get(String key)
	{
		return getProperty(key);
	}

	/**
	 * sets the value of key, adding it at the end if it is new; a null value removes the key.
	 *
	 * @return the former value
	 */
	public synchronized String setProperty(String key, String value)
	{
		if (value == null)
		{
			keys.remove(key);
			return (String) table.remove(key);
		}
		if (!table.containsKey(key))
			keys.add(key);
		return (String) table.put(key, value);
	}

	public String put(String key, String value)
	{
		return setProperty(key, value);
	}

	public String remove(String key)
	{
		return setProperty(key, null);
	}

	public synchronized int size()
	{
		return keys.size();
	}

	/** a copy with the same entries in the same order */
	public synchronized SortProperties clone() throws CloneNotSupportedException
	{
		SortProperties copy = new SortProperties();
		for (int i = 0; i < keys.size(); i++)
			copy.setProperty((String) keys.get(i), (String) table.get(keys.get(i)));
		return copy;
	}

	/** the keys in order (a copy) */
	public synchronized Vector propertyNames()
	{
		return new Vector(keys);
	}

	/** adds the entries of a properties stream (ISO 8859-1, java.util.Properties format) in their order */
	public void load(InputStream in) throws IOException
	{
		loader().load(in);
	}

	/** adds the entries of a properties text (java.util.Properties format) in their order */
	public void load(Reader in) throws IOException
	{
		loader().load(in);
	}

	/** a java.util.Properties that hands each entry it parses on to this, in file order */
	private Properties loader()
	{
		return new Properties()
		{
			public synchronized Object put(Object key, Object value)
			{
				return SortProperties.this.setProperty((String) key, (String) value);
			}
		};
	}

	/** writes the entries in order in the java.util.Properties format (ISO 8859-1), header as a comment */
	public synchronized void save(OutputStream out, String header) throws IOException
	{
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
		if (header != null && header.length() > 0)
		{
			w.write("#" + header);
			w.newLine();
		}
		for (int i = 0; i < keys.size(); i++)
		{
			String key = (String) keys.get(i);
			w.write(escape(key, true));
			w.write('=');
			w.write(escape((String) table.get(key), false));
			w.newLine();
		}
		w.flush();
	}

	private static String escape(String s, boolean isKey)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case ' ':
					sb.append(isKey || i == 0 ? "\\ " : " ");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\\':
				case '=':
				case ':':
				case '#':
				case '!':
					sb.append('\\').append(c);
					break;
				default:
					if (c < 0x20 || c > 0x7e)
						sb.append(String.format("\\u%04X", Integer.valueOf(c)));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}
}
