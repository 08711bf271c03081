package oz.dm.meta;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.framework.log.OZLogManager;
import oz.framework.policy.CPExceptionFactory;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.ReportInputStream;

/**
 * Reads the default parameters of an ODI or a report (its header already fetched): one Parameter (NAME,
 * VALUE, TYPE, ENCRYPTION) for each PARAMFIELD element of the file. In a report, a PARAMFIELD inside an
 * FXDATA element (see oz.framework.odm.ODMReader) is a parameter of that FX data: isFxParameter, with the
 * FXDATA's NAME, FRAMEWORKURL and CHARSET.
 */
public class UserParameterLoader extends DefaultHandler {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.UserParameterLoader");

	private Vector parameters;
	/** the FXDATA element the parser is in: NAME, FRAMEWORKURL, CHARSET; null outside */
	private String[] fxData;

	public Parameter[] load(InputStream in) throws OZBindException {
		parameters = new Vector();
		fxData = null;
		try {
			SAXParser parser = ParserFactory.getSAX20Parser();
			parser.parse(new InputSource(new ReportInputStream(in)), this);
		} catch (Exception e) {
			String info = "Fail to read parameters : " + e.getMessage();
			log.error(info, e);
			throw CPExceptionFactory.createBindException(-1008, "UserParameterLoader", info, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) { }
		}
		Parameter[] array = new Parameter[parameters.size()];
		parameters.copyInto(array);
		return array;
	}

	public void startElement(String namespaceURI, String localName, String tagName, Attributes attrs) {
		if ("FXDATA".equals(tagName)) {
			fxData = new String[] { attrs.getValue("NAME"), attrs.getValue("FRAMEWORKURL"), attrs.getValue("CHARSET") };
		}
		if (!"PARAMFIELD".equals(tagName)) return;

		String value = attrs.getValue("VALUE");
		Parameter p = new Parameter(attrs.getValue("NAME"), value == null ? "" : value);
		p.type = StringUtil2.toInt(attrs.getValue("TYPE"), java.sql.Types.VARCHAR);
		p.isEncrypt = StringUtil2.toBoolean(attrs.getValue("ENCRYPTION"));
		if (fxData != null) {
			p.isFxParameter = true;
			p.fxItemName = fxData[0];
			p.frameworkURL = fxData[1];
			p.paramcharSet = fxData[2];
		}
		parameters.add(p);
	}

	public void endElement(String namespaceURI, String localName, String tagName) {
		if ("FXDATA".equals(tagName)) fxData = null;
	}
}
