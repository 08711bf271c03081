package oz.util.path;

import java.util.Vector;

/**
 * Normalizes file paths and repository ids: '\' becomes '/', repeated '/' are merged, "." segments
 * are dropped, ".." segments remove the segment before them, and a trailing '/' is dropped
 * (the root stays "/"). "C:\a\..\b\" becomes "C:/b", "/cat//sub/./x/" becomes "/cat/sub/x".
 */
public class PathNormalizer
{
	public static String normalize(String path)
	{
		if (path == null)
			return null;
		String p = path.replace('\\', '/');
		boolean absolute = p.startsWith("/");

		Vector segments = new Vector();
		String[] parts = p.split("/");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];
			if (part.length() == 0 || ".".equals(part))
				continue;
			if ("..".equals(part))
			{
				if (!segments.isEmpty() && !"..".equals(segments.lastElement()))
				{
					segments.remove(segments.size() - 1);
					continue;
				}
				if (absolute)
					continue;
			}
			segments.add(part);
		}

		StringBuffer sb = new StringBuffer();
		if (absolute)
			sb.append('/');
		for (int i = 0; i < segments.size(); i++)
		{
			if (i > 0)
				sb.append('/');
			sb.append(segments.get(i));
		}
		if (sb.length() == 0 && !absolute && p.length() > 0)
			return ".";
		return sb.toString();
	}
}
