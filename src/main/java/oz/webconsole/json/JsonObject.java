package oz.webconsole.json;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oz.webconsole.error.JsonException;

/**
 * JSON object of the web console. Keys keep their insertion order and numbers
 * parsed from text keep the form they were written in, so that a parsed text
 * is written back unchanged (the JWT check re-serialises its payload).
 */
public class JsonObject {

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JsonObject() {
	}

	public JsonObject(String source) {
		if (source == null) {
			throw new JsonException("JSON text is null");
		}
		Parser p = new Parser(source);
		p.skipSpace();
		if (p.peek() != '{') {
			throw p.error("A JSON object text must begin with '{'");
		}
		p.readObject(this);
		p.end();
	}

	// ---- put

	public JsonObject put(String key, Object value) {
		if (key == null) {
			throw new JsonException("Null key.");
		}
		map.put(key, value);
		return this;
	}

	public JsonObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JsonObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JsonObject put(String key, double value) {
		return put(key, Double.valueOf(value));
	}

	public JsonObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JsonObject putInt(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JsonObject putBoolean(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	// ---- get (a missing key or a wrong type throws JsonException)

	/** the value of key, typed as the caller expects */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		if (!map.containsKey(key)) {
			throw new JsonException("JsonObject[" + quote(key) + "] not found.");
		}
		return (T) map.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		if (value == null) {
			throw new JsonException("JsonObject[" + quote(key) + "] is null.");
		}
		return value.toString();
	}

	public String getRequiredString(String key) {
		String value = getString(key);
		if (value.trim().length() == 0) {
			throw new JsonException("JsonObject[" + quote(key) + "] is empty.");
		}
		return value;
	}

	public int getInt(String key) {
		return toNumber(key, get(key)).intValue();
	}

	public long getLong(String key) {
		return toNumber(key, get(key)).longValue();
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			if (((String) value).equalsIgnoreCase("true")) {
				return true;
			}
			if (((String) value).equalsIgnoreCase("false")) {
				return false;
			}
		}
		throw new JsonException("JsonObject[" + quote(key) + "] is not a Boolean.");
	}

	public JsonObject getJsonObject(String key) {
		Object value = get(key);
		if (value instanceof JsonObject) {
			return (JsonObject) value;
		}
		throw new JsonException("JsonObject[" + quote(key) + "] is not a JsonObject.");
	}

	public JsonObject getObject(String key) {
		return getJsonObject(key);
	}

	public JsonArray getJsonArray(String key) {
		Object value = get(key);
		if (value instanceof JsonArray) {
			return (JsonArray) value;
		}
		throw new JsonException("JsonObject[" + quote(key) + "] is not a JsonArray.");
	}

	public JsonArray getArray(String key) {
		return getJsonArray(key);
	}

	// ---- opt and defaults (never throw)

	public Object opt(String key) {
		return key == null ? null : map.get(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = opt(key);
		return value == null ? defaultValue : value.toString();
	}

	public String getString(String key, String defaultValue) {
		return optString(key, defaultValue);
	}

	public String getStringOrDefault(String key, String defaultValue) {
		return optString(key, defaultValue);
	}

	/** the value as text, "" when absent */
	public String getText(String key) {
		return optString(key, "");
	}

	/** the value as text, null when absent */
	public String stringValue(String key) {
		return optString(key, null);
	}

	public int optInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public int getIntOrDefault(String key, int defaultValue) {
		return optInt(key, defaultValue);
	}

	// ---- keys

	public Iterator<String> keys() {
		return new ArrayList<String>(map.keySet()).iterator();
	}

	public int length() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public static String[] getNames(JsonObject jo) {
		return jo.map.keySet().toArray(new String[0]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			quote(sb, e.getKey());
			sb.append(':');
			writeValue(sb, e.getValue());
		}
		sb.append('}');
	}

	// ---- helpers shared with JsonArray

	static Number toNumber(Object key, Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				return new BigDecimal(((String) value).trim());
			} catch (NumberFormatException e) {
				// falls through
			}
		}
		throw new JsonException("JSON[" + key + "] is not a number.");
	}

	static void writeValue(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof JsonObject) {
			((JsonObject) value).write(sb);
		} else if (value instanceof JsonArray) {
			((JsonArray) value).write(sb);
		} else if (value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Number) {
			if ((value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
					|| (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))) {
				sb.append("null");
			} else {
				sb.append(value.toString());
			}
		} else if (value instanceof Map) {
			JsonObject jo = new JsonObject();
			for (Object e : ((Map) value).entrySet()) {
				jo.put(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
			}
			jo.write(sb);
		} else if (value instanceof Collection || value.getClass().isArray()) {
			JsonArray ja = new JsonArray();
			if (value instanceof Collection) {
				for (Object o : (Collection) value) {
					ja.put(o);
				}
			} else {
				for (int i = 0; i < Array.getLength(value); i++) {
					ja.put(Array.get(value, i));
				}
			}
			ja.write(sb);
		} else {
			quote(sb, value.toString());
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder();
		quote(sb, s);
		return sb.toString();
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					String hex = Integer.toHexString(c);
					sb.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Reads JSON text. Integers become Integer or Long, other numbers a TextNumber
	 * (each writes back as read), null becomes a null value.
	 */
	static final class Parser {
		private final String s;
		private int pos = 0;

		Parser(String s) {
			this.s = s;
		}

		JsonException error(String message) {
			return new JsonException(message + " at character " + pos);
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		char peek() {
			return pos < s.length() ? s.charAt(pos) : 0;
		}

		void expect(char c) {
			skipSpace();
			if (peek() != c) {
				throw error("Expected '" + c + "'");
			}
			pos++;
		}

		void end() {
			skipSpace();
			if (pos < s.length()) {
				throw error("Unexpected text after JSON value");
			}
		}

		Object readValue() {
			skipSpace();
			char c = peek();
			if (c == '{') {
				return readObject(new JsonObject());
			}
			if (c == '[') {
				return readArray(new JsonArray());
			}
			if (c == '"') {
				return readString();
			}
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			return readNumber();
		}

		JsonObject readObject(JsonObject jo) {
			expect('{');
			skipSpace();
			if (peek() == '}') {
				pos++;
				return jo;
			}
			while (true) {
				skipSpace();
				if (peek() != '"') {
					throw error("Expected a key");
				}
				String key = readString();
				expect(':');
				jo.put(key, readValue());
				skipSpace();
				char c = peek();
				pos++;
				if (c == '}') {
					return jo;
				}
				if (c != ',') {
					pos--;
					throw error("Expected ',' or '}'");
				}
			}
		}

		JsonArray readArray(JsonArray ja) {
			expect('[');
			skipSpace();
			if (peek() == ']') {
				pos++;
				return ja;
			}
			while (true) {
				ja.put(readValue());
				skipSpace();
				char c = peek();
				pos++;
				if (c == ']') {
					return ja;
				}
				if (c != ',') {
					pos--;
					throw error("Expected ',' or ']'");
				}
			}
		}

		String readString() {
			pos++; // opening quote
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw error("Unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length()) {
					throw error("Unterminated string");
				}
				c = s.charAt(pos++);
				switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (pos + 4 > s.length()) {
						throw error("Bad \\u escape");
					}
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("Bad \\u escape");
					}
					pos += 4;
					break;
				default:
					sb.append(c); // \" \\ \/
				}
			}
		}

		Number readNumber() {
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String text = s.substring(start, pos);
			if (text.length() == 0) {
				throw error("Unexpected character");
			}
			try {
				BigDecimal value = new BigDecimal(text);
				if (value.scale() == 0 && value.toString().equals(text)) {
					if (value.compareTo(BigDecimal.valueOf(value.intValue())) == 0) {
						return Integer.valueOf(value.intValue());
					}
					if (value.compareTo(BigDecimal.valueOf(value.longValue())) == 0) {
						return Long.valueOf(value.longValue());
					}
				}
				return new TextNumber(text, value);
			} catch (NumberFormatException e) {
				throw error("Bad number '" + text + "'");
			}
		}
	}

	/** a parsed number that is written back in the form it was read */
	static final class TextNumber extends Number {
		private final String text;
		private final BigDecimal value;

		TextNumber(String text, BigDecimal value) {
			this.text = text;
			this.value = value;
		}

		public int intValue() {
			return value.intValue();
		}

		public long longValue() {
			return value.longValue();
		}

		public float floatValue() {
			return value.floatValue();
		}

		public double doubleValue() {
			return value.doubleValue();
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
