package oz.framework.odm;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.framework.policy.CPExceptionFactory;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.ReportInputStream;

/**
 * Reads where a report (.ozr, its common file header already fetched) takes its data from. The report
 * body is XML; these elements are read wherever they stand, everything else is passed over:
 * <pre>
 * &lt;ODI NAME="emp" CATEGORY="/demo" PATH="..."&gt;       an ODI of the repository: CATEGORY/NAME.odi
 *                                                       (CATEGORY defaults to the report's category)
 *   &lt;DATASET NAME="emp" POSITION="false" ACTION="1" CALCULATE="true"&gt;   a set the report uses
 *     &lt;FIELD NAME="id" TYPE="4"/&gt;                     its fields (TYPE: java.sql.Types)
 *   &lt;/DATASET&gt;
 * &lt;/ODI&gt;
 * &lt;FXDATA NAME="fx" FRAMEWORKURL="http://..." CHARSET="UTF-8"&gt;   data the viewer takes from a URL;
 *   &lt;PARAMFIELD NAME="p" VALUE="v"/&gt; ... &lt;DATASET .../&gt;     its parameters (UserParameterLoader)
 * &lt;/FXDATA&gt;
 * &lt;DATASERVICE NAME="svc"&gt; &lt;DATASET .../&gt; &lt;/DATASERVICE&gt;
 * </pre>
 * The report's own parameters are the PARAMFIELD elements outside FXDATA.
 */
public class ODMReader extends DefaultHandler {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".odm.ODMReader");

	/** the report's category and item name */
	protected final String category;
	protected final String itemName;

	private boolean withDataSets;
	private boolean withOtherData;
	private Vector infos = new Vector();
	private ODMInfo current;
	private OZAttributeList currentFields;

	public ODMReader(String category, String itemName) {
		this.category = StringUtil2.isEmpty(category) ? "/" : category;
		this.itemName = itemName;
	}

	/** Reads the ODIs of the report (no data sets, no FX data or data services). */
	public ODMReader parse(InputStream in) throws OZBindException {
		return parseDetailed(in, false, false);
	}

	/**
	 * @param withDataSets read the data sets each source gives the report
	 * @param withOtherData read the FX data and data services too
	 */
	public ODMReader parseDetailed(InputStream in, boolean withDataSets, boolean withOtherData) throws OZBindException {
		this.withDataSets = withDataSets;
		this.withOtherData = withOtherData;
		infos = new Vector();
		current = null;
		currentFields = null;
		try {
			SAXParser parser = ParserFactory.getSAX20Parser();
			parser.parse(new InputSource(new ReportInputStream(in)), this);
		} catch (Exception e) {
			String info = "Fail to read the data of report " + category + "/" + itemName + " : " + e.getMessage();
			log.error(info, e);
			throw CPExceptionFactory.createBindException(-1008, "ODMReader", info, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) { }
		}
		return this;
	}

	public ODMInfo[] getODMInfos() {
		ODMInfo[] array = new ODMInfo[infos.size()];
		infos.copyInto(array);
		return array;
	}

	public void startElement(String namespaceURI, String localName, String tagName, Attributes attrs) {
		int kind = "ODI".equals(tagName) ? ODMInfo.ODI : "FXDATA".equals(tagName) ? ODMInfo.FXDATA
				: "DATASERVICE".equals(tagName) ? ODMInfo.DATASERVICE : -1;
		if (kind >= 0) {
			current = null;
			if (kind == ODMInfo.ODI || withOtherData) {
				String c = attrs.getValue("CATEGORY");
				String p = attrs.getValue("PATH");
				current = new ODMInfo(kind, attrs.getValue("NAME"), StringUtil2.isEmpty(c) ? category : c, p == null ? "" : p);
				infos.add(current);
			}
		} else if ("DATASET".equals(tagName) && current != null && withDataSets) {
			currentFields = current.addDataSet(attrs.getValue("NAME"), attrs.getValue("ACTION"), attrs.getValue("POSITION"),
					"true".equalsIgnoreCase(attrs.getValue("CALCULATE")));
		} else if ("FIELD".equals(tagName) && currentFields != null) {
			currentFields.put(attrs.getValue("NAME"), attrs.getValue("TYPE") == null ? "" : attrs.getValue("TYPE"));
		}
	}

	public void endElement(String namespaceURI, String localName, String tagName) {
		if ("ODI".equals(tagName) || "FXDATA".equals(tagName) || "DATASERVICE".equals(tagName)) {
			current = null;
		} else if ("DATASET".equals(tagName)) {
			currentFields = null;
		}
	}
}
