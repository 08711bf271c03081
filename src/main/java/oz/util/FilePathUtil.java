package oz.util;

import java.io.File;

/**
 * Parts of file paths and repository ids ("/category/sub/item.ozr"); '/' and '\' both separate.
 */
public class FilePathUtil
{
	private static int lastSeparator(String path)
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	/**
	 * {parent, name}: "/a/b/x.ozr" gives {"/a/b", "x.ozr"}, "/x.ozr" gives {"", "x.ozr"}, "x.ozr" gives {"", "x.ozr"}.
	 */
	public static String[] splitPath(String path)
	{
		int i = lastSeparator(path);
		return new String[] { i > 0 ? path.substring(0, i) : "", path.substring(i + 1) };
	}

	/** the last part of path */
	public static String getFileName(String path)
	{
		return path.substring(lastSeparator(path) + 1);
	}

	/** the name of the item an item id names */
	public static String getItemName(String itemID)
	{
		return getFileName(itemID);
	}

	/**
	 * the parent category/group id: "/a/b" gives "/a", "/a" gives "/", "a" gives "".
	 */
	public static String getParentPath(String path)
	{
		int i = lastSeparator(path);
		if (i < 0)
			return "";
		return i == 0 ? path.substring(0, 1) : path.substring(0, i);
	}

	/** the parent directory of a file path (null if it has none) */
	public static String getParent(String filePath)
	{
		return new File(filePath).getParent();
	}

	/** a file path of name in directory */
	public static String join(String directory, String name)
	{
		return new File(directory, name).getPath();
	}

	/** the parts joined by separator */
	public static String join(String[] parts, String separator)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** a repository id of child under parent, one '/' between them; an empty child gives parent */
	public static String joinPath(String parent, String child)
	{
		if (child == null || child.length() == 0)
			return parent;
		boolean endsWithSlash = parent.endsWith("/");
		boolean startsWithSlash = child.startsWith("/");
		if (endsWithSlash && startsWithSlash)
			return parent + child.substring(1);
		if (endsWithSlash || startsWithSlash)
			return parent + child;
		return parent + "/" + child;
	}

	/** the file name encoded for a Content-Disposition header */
	public static String encodeFileName(String name, String charset)
	{
		return FileNameEncoder.encode(name, charset);
	}
}
