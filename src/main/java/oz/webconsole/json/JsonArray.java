package oz.webconsole.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oz.webconsole.error.JsonException;

/**
 * JSON array of the web console (see JsonObject).
 */
public class JsonArray implements Iterable<Object> {

	private final List<Object> list = new ArrayList<Object>();

	public JsonArray() {
	}

	public JsonArray(String source) {
		if (source == null) {
			throw new JsonException("JSON text is null");
		}
		JsonObject.Parser p = new JsonObject.Parser(source);
		p.skipSpace();
		if (p.peek() != '[') {
			throw p.error("A JSON array text must begin with '['");
		}
		p.readArray(this);
		p.end();
	}

	public JsonArray put(Object value) {
		list.add(value);
		return this;
	}

	public JsonArray add(Object value) {
		return put(value);
	}

	/** inserts the value at index, moving the later values up */
	public JsonArray add(int index, Object value) {
		list.add(index, value);
		return this;
	}

	/** sets the value at index, padding with nulls if the array is shorter */
	public JsonArray put(int index, Object value) {
		if (index < 0) {
			throw new JsonException("JsonArray[" + index + "] not found.");
		}
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, value);
		return this;
	}

	public JsonArray putAt(int index, Object value) {
		return put(index, value);
	}

	public JsonArray setItem(int index, Object value) {
		return put(index, value);
	}

	/** the value at index, typed as the caller expects */
	@SuppressWarnings("unchecked")
	public <T> T get(int index) {
		if (index < 0 || index >= list.size()) {
			throw new JsonException("JsonArray[" + index + "] not found.");
		}
		return (T) list.get(index);
	}

	public String getString(int index) {
		Object value = get(index);
		if (value == null) {
			throw new JsonException("JsonArray[" + index + "] is null.");
		}
		return value.toString();
	}

	public int getInt(int index) {
		return JsonObject.toNumber(Integer.valueOf(index), get(index)).intValue();
	}

	public JsonObject getJsonObject(int index) {
		Object value = get(index);
		if (value instanceof JsonObject) {
			return (JsonObject) value;
		}
		throw new JsonException("JsonArray[" + index + "] is not a JsonObject.");
	}

	public JsonObject getObject(int index) {
		return getJsonObject(index);
	}

	public int length() {
		return list.size();
	}

	public int size() {
		return list.size();
	}

	/** raw, so that callers may cast it to the element type they expect */
	public Iterator iterator() {
		return list.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('[');
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			JsonObject.writeValue(sb, list.get(i));
		}
		sb.append(']');
	}
}
