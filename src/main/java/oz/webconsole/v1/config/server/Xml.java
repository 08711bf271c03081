/*
 * Reports the SAX, DOM and XPath parser names from the XML parser factory's properties as a JSON
 * string on GET, using the same status, errorCode and message fields for both success and failure.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.xml.ParserFactory;
import oz.xml.XMLProperties;

/**
 * Returns the configured XML parser names.
 */
public class Xml extends BaseRestService { // NOPMD - suppressed AtLeastOneConstructor

	/** Logger */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Xml");

	/**
	 * Non-GET requests return without writing a response.
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equalsIgnoreCase("GET")) { //get

			this.sendAsJson(resp, getXmlConfig(req));
		}
	}

	public String getXmlConfig(OZHttpServletRequest req) {
		JsonObject jsonResp = new JsonObject();

		try {
			XMLProperties configInfo = ParserFactory.getProperties();

			jsonResp.put("sax.parser", configInfo.getSaxParserName());
			jsonResp.put("dom.parser", configInfo.getDomParserName());
			jsonResp.put("xpath.parser", configInfo.getXPathParserName());

			// The status fields are set only after all three parser names were read, so an
			// exception skips them and falls to the 500 branch.
			jsonResp.putInt("status", 200);
			jsonResp.putInt("errorCode", 0);
			jsonResp.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				// If writing the error fields throws JsonException, it is ignored and the partly
				// filled object is still returned.
				int errorCode = this.getErrorCode(e, params, 1031301);
				jsonResp.putInt("status", 500);
				jsonResp.putInt("errorCode", errorCode);
				jsonResp.put("message", e.getMessage());
			} catch (JsonException je) {
				// ignore
			}
		}

		return jsonResp.toString();
	}
}
