package oz.dm.meta;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.util.OZAttributeList;

/**
 * A set whose rows are the ResultSet of a command (its element text, with parameter references), like
 * a DB query or a user data store command. Subclasses run the command in getResultSet.
 */
public abstract class OZRSDataSet extends OZAbstractDataSet implements OZTextable {

	private StringBuffer text = new StringBuffer();

	public abstract ResultSet getResultSet() throws OZBindException;

	public void releaseResultSet(ResultSet rs) {
		try {
			rs.close();
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> Error in closing ResultSet", e);
		}
	}

	protected ResultSet openResultSet(IDataModule dm) throws OZBindException {
		return getResultSet();
	}

	protected void closeResultSet(ResultSet rs) {
		releaseResultSet(rs);
	}

	public void addChars(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void completeText() {
		query = text.toString().trim();
	}

	public String GetText() {
		return query;
	}

	/**
	 * The set's attributes; with withAttr, the command too (QUERY).
	 */
	public AttributeList getAttr(boolean withAttr) {
		AttributeList atts = getAttr();
		if (!withAttr || atts == null) return atts;
		OZAttributeList list = new OZAttributeList(atts);
		list.put("QUERY", query == null ? "" : query);
		return list;
	}
}
