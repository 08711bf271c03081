package oz.dm.meta.param;

import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.policy.CPExceptionFactory;

/**
 * Substitutes the parameter references of a text with their current values: #name# and #OZParam.name#
 * take the data module's parameter, #set.field# the current value of a field of another (bound) set.
 * A reference to a set the data module does not have stays as it is. setup parses once;
 * getParsedString resolves the values each time it is called.
 */
public final class _ParamterHandler {

	private final String name;
	private OZDataModule dataModule;
	private String source;
	private ParseResult[] parsed;

	/**
	 * @param name the component the text belongs to (for messages)
	 */
	public _ParamterHandler(String name) {
		this.name = name;
	}

	public void setup(OZDataModule dm, String text) throws OZBindException {
		this.dataModule = dm;
		this.source = text;
		String flag = dm == null ? null : dm.getParameterFlag();
		parsed = new ParameterParser(flag, ".").parse2(text);
	}

	public String getParsedString() throws OZBindException {
		if (parsed == null) return source;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parsed.length; i++) {
			if (parsed[i].getKind() == ParseResult.KIND_TEXT) {
				sb.append(parsed[i].getText());
			} else {
				String value = resolve(parsed[i]);
				sb.append(value == null ? parsed[i].getText() : value);
			}
		}
		return sb.toString();
	}

	/**
	 * Like getParsedString, but writes "?" for each reference and adds its value to values
	 * (for prepared statements).
	 */
	public String getPreparedString(Vector values) throws OZBindException {
		if (parsed == null) return source;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parsed.length; i++) {
			String value = parsed[i].getKind() == ParseResult.KIND_TEXT ? null : resolve(parsed[i]);
			if (value == null) {
				sb.append(parsed[i].getText());
			} else {
				sb.append('?');
				values.add(value);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the value of the reference, or null if it names no set of the data module
	 */
	private String resolve(ParseResult ref) throws OZBindException {
		String setName = ref.getFunctionName();
		String fieldName = ref.getFunctionArgument();
		int comma = fieldName.indexOf(',');
		if (comma > 0) fieldName = fieldName.substring(0, comma);

		OZDataSet paramSet = dataModule.getParameterSet();
		if (setName == null || (paramSet != null && setName.equals(paramSet.getName()))) {
			OZField field = paramSet == null ? null : paramSet.getField(fieldName);
			if (field != null && paramSet.getState() != OZDataSet.STATE_NONE) {
				return toText(field.getStringFromSession());
			}
			String value = dataModule.getParameterValue(fieldName);
			if (value != null) return value;
			if (field != null) return toText(field.getStringFromSession());
			throw error("[Paramter Name : " + fieldName + "] Can't find the user parameter value.");
		}

		OZDataSet set = dataModule.getDataSet(setName);
		if (set == null) return null;
		OZField field = set.getField(fieldName);
		if (field == null) {
			throw error("[Field Name : " + setName + "." + fieldName + "] Can't find this field.");
		}
		if (set.getState() == OZDataSet.STATE_NONE) {
			throw error("[DataSet Name : " + setName + "] This dataset is not bound yet. So fields of this set can't be used as parameter.");
		}
		return toText(field.getStringFromSession());
	}

	private static String toText(String value) {
		return value == null ? "" : value;
	}

	private OZBindException error(String message) {
		return CPExceptionFactory.createBindException(10101013, name, message);
	}
}
