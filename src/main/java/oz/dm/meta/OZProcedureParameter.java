package oz.dm.meta;

import java.sql.JDBCType;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;

/**
 * A parameter of a stored procedure call (PROCEDUREPARAM): NAME, TYPE (java.sql.Types), MODE (IN, OUT or
 * INOUT; IN by default) and VALUE (an IN value, with parameter references).
 */
public class OZProcedureParameter extends OZAbstractField {

	private String mode = "IN";
	private String valueText;
	private _ParamterHandler handler;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		String m = atts.getValue("MODE");
		if (m != null && m.trim().length() > 0) mode = m.trim().toUpperCase();
		valueText = atts.getValue("VALUE");
	}

	public void setParent(OZComponent parent) {
		set = (OZDataSet)parent;
		((OZProcedureDataSet)parent).addParameter(this);
	}

	public boolean isIn() {
		return mode.indexOf("IN") >= 0;
	}

	public boolean isOut() {
		return mode.indexOf("OUT") >= 0;
	}

	/** Resolves VALUE with the current parameter values and keeps it as the value. */
	public String resolveValue(OZDataModule dm) throws OZBindException {
		if (handler == null) {
			handler = new _ParamterHandler(getName());
			handler.setup(dm, valueText == null ? "" : valueText);
		}
		String v = handler.getParsedString();
		setValue(v);
		return v;
	}

	public String getDataTypeName() {
		try {
			return JDBCType.valueOf(fieldType).getName();
		} catch (IllegalArgumentException e) {
			return String.valueOf(fieldType);
		}
	}
}
