package oz.dm.meta.param;

import java.util.Vector;

/**
 * Splits a text (a query, a file name...) into plain text and parameter references. A reference is the
 * text between two flags (the data module's PARAMETERFLAG, "#" by default) when it holds no blank, quote,
 * bracket or operator, e.g. #OZParam.id# or #master.code#; anything else between flags stays text.
 */
public final class ParameterParser {

	private static final String NOT_IN_REFERENCE = "'\"()=<>;+*/|&!";

	private final String flag;
	private final String delimiter;

	public ParameterParser(String flag, String delimiter) {
		this.flag = (flag == null || flag.length() == 0) ? "#" : flag;
		this.delimiter = delimiter;
	}

	/**
	 * @return the pieces of the text in order, or null if the text holds no parameter reference
	 */
	public ParseResult[] parse2(String text) {
		if (text == null) return null;

		Vector results = new Vector();
		StringBuffer plain = new StringBuffer();
		boolean found = false;
		int pos = 0;
		int flen = flag.length();
		while (pos < text.length()) {
			int begin = text.indexOf(flag, pos);
			int end = begin < 0 ? -1 : text.indexOf(flag, begin + flen);
			if (end < 0) {
				plain.append(text.substring(pos));
				break;
			}
			String ref = text.substring(begin + flen, end);
			if (!isReference(ref)) {
				plain.append(text.substring(pos, begin + flen));
				pos = begin + flen;
				continue;
			}
			plain.append(text.substring(pos, begin));
			if (plain.length() > 0) {
				results.add(new ParseResult(ParseResult.KIND_TEXT, plain.toString(), null, null));
				plain.setLength(0);
			}
			int dot = ref.indexOf(delimiter);
			String set = dot > 0 ? ref.substring(0, dot) : null;
			String arg = dot > 0 ? ref.substring(dot + delimiter.length()) : ref;
			results.add(new ParseResult(ParseResult.KIND_PARAMETER, flag + ref + flag, set, arg));
			found = true;
			pos = end + flen;
		}
		if (!found) return null;
		if (plain.length() > 0) {
			results.add(new ParseResult(ParseResult.KIND_TEXT, plain.toString(), null, null));
		}
		ParseResult[] array = new ParseResult[results.size()];
		results.copyInto(array);
		return array;
	}

	private boolean isReference(String ref) {
		if (ref.length() == 0 || ref.startsWith(delimiter) || ref.endsWith(delimiter)) return false;
		for (int i = 0; i < ref.length(); i++) {
			char c = ref.charAt(i);
			if (Character.isWhitespace(c) || NOT_IN_REFERENCE.indexOf(c) >= 0) return false;
		}
		return true;
	}
}
