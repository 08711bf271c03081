package oz.util.regex;

import java.util.regex.Pattern;

/**
 * A regular expression test of the repository search.
 */
public class PatternMatcher
{
	/** flag: ignore case */
	public static final int IGNORE_CASE = 1;
	/** flag: the pattern may match a part of the text (otherwise it must match all of it) */
	public static final int CONTAINS = 2;

	private final Pattern pattern;
	private final boolean contains;

	public PatternMatcher(String regex, int flags)
	{
		pattern = Pattern.compile(regex == null ? "" : regex,
			(flags & IGNORE_CASE) != 0 ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		contains = (flags & CONTAINS) != 0;
	}

	/** false for null text */
	public boolean matches(String text)
	{
		if (text == null)
			return false;
		return contains ? pattern.matcher(text).find() : pattern.matcher(text).matches();
	}
}
