/*
 * Base for actions held by a data store. The action text comes from the ACTIONSTRING attribute or
 * from the element body, and the body replaces the attribute once the element closes. setParent
 * registers the action with the store's data module.
 */
package oz.dm.meta;

import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.util.StringUtil2;

public abstract class OZAction extends OZAbstractComponent
								implements OZTextable {

	protected OZDataStore dataStore;
	protected String actionString;
	protected StringBuffer _textBuff = new StringBuffer();
	boolean needCommit = false;

	protected static final int EXECUTE = 0;
	protected static final int COMMIT = 1;
	protected static final int ROLLBACK = 2;


	public void setAttr(AttributeList atts) {
		super.setAttr(atts);

		actionString = atts.getValue("ACTIONSTRING");

		needCommit = StringUtil2.toBoolean(atts.getValue("ISNEEDCOMMIT"));

	};

	public final void addChars(char[] ch, int start, int length) {
		_textBuff.append(ch, start, length);
	};

	/**
	 * Always overwrites actionString, so an empty body leaves "" even when ACTIONSTRING was set.
	 */
	public final void completeText() {
		/* OZTextable completeText Impl */
		actionString = new String(_textBuff).trim();
	};

	public final String GetText() {
		return actionString;
	};


	public OZDataModule getDataModule() {
		return dataStore.getDataModule();
	};

	/**
	 * The parent must be an OZDataStore that already has its module. The loader ensures this
	 * because a store is linked when its own element opens, before its children.
	 */
	public void setParent(OZComponent parentComponent) {
		dataStore = (OZDataStore)parentComponent;
		getDataModule().addAction(this);
	};

	public void free() throws SQLException{
	};
};
