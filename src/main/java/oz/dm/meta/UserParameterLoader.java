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
 * Reads the default parameters of an ODI (its header already fetched): one Parameter (NAME, VALUE, TYPE,
 * ENCRYPTION) for each PARAMFIELD element of the file.
 */
public class UserParameterLoader extends DefaultHandler {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.UserParameterLoader");

	private Vector parameters;

	public Parameter[] load(InputStream in) throws OZBindException {
		parameters = new Vector();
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
		if (!"PARAMFIELD".equals(tagName)) return;

		String value = attrs.getValue("VALUE");
		Parameter p = new Parameter(attrs.getValue("NAME"), value == null ? "" : value);
		p.type = StringUtil2.toInt(attrs.getValue("TYPE"), java.sql.Types.VARCHAR);
		p.isEncrypt = StringUtil2.toBoolean(attrs.getValue("ENCRYPTION"));
		parameters.add(p);
	}
}
