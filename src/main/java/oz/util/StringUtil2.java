package oz.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import oz.util.path.PathNormalizer;

/**
 * String helpers of the server: emptiness tests, number and flag parsing, splitting and replacing,
 * stack traces and thread dumps, IP ranges.
 */
public class StringUtil2
{
	// ------------------------------------------------------------------ tests

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	/** null, empty or only white space */
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/** null-safe, case-sensitive equality */
	public static boolean isEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @param forceDebugLevel the force-debug level the thread carries (OZThreadLocal.get())
	 * @return true when the thread carries no force-debug level, so the ordinary debug logging applies
	 */
	public static boolean isDebugEnabled(String forceDebugLevel)
	{
		return isBlank(forceDebugLevel);
	}

	/** true if s holds any of the characters of chars */
	public static boolean containsAny(String chars, String s)
	{
		if (chars == null || s == null)
			return false;
		for (int i = 0; i < chars.length(); i++)
		{
			if (s.indexOf(chars.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	/** true if s holds any of the characters of chars */
	public static boolean containsAnyChar(String chars, String s)
	{
		return containsAny(chars, s);
	}

	/** true if s holds any of the characters of chars */
	public static boolean containsAnyOf(String chars, String s)
	{
		return containsAny(chars, s);
	}

	/** true if both name the same path once normalized ("" is the root "/") */
	public static boolean equalsPath(String a, String b)
	{
		if (a == null || b == null)
			return a == b;
		return rootIfEmpty(PathNormalizer.normalize(a)).equals(rootIfEmpty(PathNormalizer.normalize(b)));
	}

	private static String rootIfEmpty(String path)
	{
		return path.length() == 0 ? "/" : path;
	}

	/**
	 * matches value against a filter with the wildcards '*' and '?', ignoring case.
	 * An empty filter matches everything; a null value matches nothing.
	 */
	public static boolean isMatch(String filter, String value)
	{
		if (isEmpty(filter))
			return true;
		if (value == null)
			return false;
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < filter.length(); i++)
		{
			char c = filter.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	// ------------------------------------------------------------------ parsing

	public static int toInt(String s)
	{
		return toInt(s, 0);
	}

	public static int toInt(String s, int defaultValue)
	{
		if (s == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static int parseInt(String s, int defaultValue)
	{
		return toInt(s, defaultValue);
	}

	public static int parseIntOrDefault(String s, int defaultValue)
	{
		return toInt(s, defaultValue);
	}

	/** the long value of s, 0 if it is none */
	public static long toLong(String s)
	{
		if (s == null)
			return 0;
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static long parseLong(String s)
	{
		return toLong(s);
	}

	/** true only for "true" (any case, surrounding blanks ignored) */
	public static boolean toBoolean(String s)
	{
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	public static boolean parseBoolean(String s)
	{
		return toBoolean(s);
	}

	/**
	 * a size such as "10MB", "512KB", "1GB" or "1024" in bytes; defaultSize when value is empty or invalid.
	 */
	public static int parseSize(String value, String defaultSize)
	{
		int size = sizeOf(value);
		return size >= 0 ? size : Math.max(sizeOf(defaultSize), 0);
	}

	private static int sizeOf(String value)
	{
		if (isBlank(value))
			return -1;
		String s = value.trim().toUpperCase();
		long unit = 1;
		if (s.endsWith("KB"))
			unit = 1024L;
		else if (s.endsWith("MB"))
			unit = 1024L * 1024;
		else if (s.endsWith("GB"))
			unit = 1024L * 1024 * 1024;
		if (unit > 1)
			s = s.substring(0, s.length() - 2).trim();
		try
		{
			return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(s) * unit);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * "1,2,3" as int[]; an empty text gives an empty array.
	 *
	 * @throws NumberFormatException a part is not a number
	 */
	public static int[] toIntArray(String s, String delimiter)
	{
		String[] parts = split(s, delimiter);
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	// ------------------------------------------------------------------ splitting and replacing

	/**
	 * the parts of s between the delimiter characters; empty parts are left out, a null s gives none.
	 */
	public static String[] split(String s, String delimiters)
	{
		if (s == null)
			return new String[0];
		StringTokenizer st = new StringTokenizer(s, delimiters);
		String[] result = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++)
			result[i] = st.nextToken();
		return result;
	}

	/** replaces every occurrence of from in s by to (literally) */
	public static String replace(String s, String from, String to)
	{
		if (s == null || isEmpty(from))
			return s;
		return s.replace(from, to == null ? "" : to);
	}

	public static String replaceAll(String s, String from, String to)
	{
		return replace(s, from, to);
	}

	public static String replaceString(String s, String from, String to)
	{
		return replace(s, from, to);
	}

	/** the text re-read in another character set: the bytes of s in source, read as target */
	public static String changeEncoding(String s, String source, String target) throws UnsupportedEncodingException
	{
		if (s == null)
			return null;
		return new String(s.getBytes(source), target);
	}

	/**
	 * unifies the line breaks of a statement (CR LF and CR become LF) and, if trim, drops the surrounding blanks.
	 */
	public static String normalize(String s, boolean trim)
	{
		if (s == null)
			return null;
		String result = s.replace("\r\n", "\n").replace('\r', '\n');
		return trim ? result.trim() : result;
	}

	/** the absolute, normalized form of a (relative) file path */
	public static String resolvePath(String path)
	{
		if (path == null)
			return null;
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}

	// ------------------------------------------------------------------ errors and threads

	public static String stackTraceToString(Throwable t)
	{
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static String getStackTrace(Throwable t)
	{
		return stackTraceToString(t);
	}

	/** " " and the message of t (its class name if it has none), to follow a sentence */
	public static String getErrorMessage(Throwable t)
	{
		if (t == null)
			return "";
		return " " + (t.getMessage() != null ? t.getMessage() : t.getClass().getName());
	}

	/** a dump of all live threads with their full stacks, locks and monitors */
	public static String getThreadDump()
	{
		ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
		StringBuffer sb = new StringBuffer();
		sb.append("Full thread dump ").append(System.getProperty("java.vm.name")).append(" (")
			.append(System.getProperty("java.vm.version")).append("):\n\n");
		for (int i = 0; i < infos.length; i++)
		{
			ThreadInfo ti = infos[i];
			sb.append('"').append(ti.getThreadName()).append("\" Id=").append(ti.getThreadId())
				.append(' ').append(ti.getThreadState());
			if (ti.getLockName() != null)
				sb.append(" on ").append(ti.getLockName());
			if (ti.getLockOwnerName() != null)
				sb.append(" owned by \"").append(ti.getLockOwnerName()).append("\" Id=").append(ti.getLockOwnerId());
			sb.append('\n');
			StackTraceElement[] stack = ti.getStackTrace();
			MonitorInfo[] monitors = ti.getLockedMonitors();
			for (int j = 0; j < stack.length; j++)
			{
				sb.append("\tat ").append(stack[j]).append('\n');
				for (int k = 0; k < monitors.length; k++)
				{
					if (monitors[k].getLockedStackDepth() == j)
						sb.append("\t-  locked ").append(monitors[k]).append('\n');
				}
			}
			LockInfo[] synchronizers = ti.getLockedSynchronizers();
			for (int j = 0; j < synchronizers.length; j++)
				sb.append("\t- ").append(synchronizers[j]).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}

	public static String dumpAllThreads()
	{
		return getThreadDump();
	}

	// ------------------------------------------------------------------ IP ranges

	/**
	 * parses an allow-IP list "ip;from-to;..." into {from, to} pairs of IPv4 values; to is 0 for a single
	 * address. Invalid entries are left out; an empty list gives no pairs.
	 */
	public static long[][] parseIpRanges(String list)
	{
		String[] entries = split(list, ";");
		Vector ranges = new Vector();
		for (int i = 0; i < entries.length; i++)
		{
			String entry = entries[i].trim();
			int dash = entry.indexOf('-');
			long from = ipToLong(dash > 0 ? entry.substring(0, dash) : entry);
			long to = dash > 0 ? ipToLong(entry.substring(dash + 1)) : 0;
			if (from < 0 || to < 0)
				continue;
			ranges.add(new long[] { from, to });
		}
		return (long[][]) ranges.toArray(new long[ranges.size()][]);
	}

	public static long[][] parseAllowIp(String list)
	{
		return parseIpRanges(list);
	}

	/**
	 * true if ip lies in [from, to]; a to of 0 means the single address from.
	 */
	public static boolean isInRange(long from, long to, String ip)
	{
		long value = ipToLong(ip);
		if (value < 0)
			return false;
		if (to == 0)
			return from == value;
		return from <= value && value <= to;
	}

	public static boolean isInIpRange(long from, long to, String ip)
	{
		return isInRange(from, to, ip);
	}

	/** the value of a dotted IPv4 address, -1 if it is none */
	private static long ipToLong(String ip)
	{
		if (ip == null)
			return -1;
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4)
			return -1;
		long value = 0;
		for (int i = 0; i < 4; i++)
		{
			int part;
			try
			{
				part = Integer.parseInt(parts[i]);
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
			if (part < 0 || part > 255)
				return -1;
			value = value * 256 + part;
		}
		return value;
	}
}
