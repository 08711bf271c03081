package oz.dm.meta;

import org.xml.sax.AttributeList;

/**
 * A parameter of a transaction set (TRANSACTIONPARAM): NAME, TYPE (java.sql.Types), VALUE (the default);
 * bound in order to the "?" of the set's statement.
 */
public class OZTransactionParameter extends OZAbstractField {

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		value = atts.getValue("VALUE");
	}

	public void setParent(OZComponent parent) {
		set = (OZDataSet)parent;
		((OZTransactionSet)parent).addParameter(this);
	}
}
