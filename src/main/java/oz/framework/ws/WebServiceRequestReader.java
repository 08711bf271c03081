package oz.framework.ws;

import java.util.Enumeration;

import oz.server.servlet.OZHttpServletRequest;

/**
 * Turns an OZ DataService request (HTTP parameters ozds.enable, ozds.format, ozds.odifullpath and the
 * ODI parameters) into the SOAP request of the requestDataModule operation that serves it.
 */
public final class WebServiceRequestReader {

	private WebServiceRequestReader() {
	}

	/**
	 * @param request the DataService request: ozds.odifullpath "/category/item.odi"; every other
	 *            parameter but the ozds.* ones and "submit" is an ODI parameter
	 * @param session the repository session of the request
	 * @return the SOAP request
	 */
	public static String toSoapMessage(OZHttpServletRequest request, Object session) {
		String path = request.getParameter("ozds.odifullpath");
		path = path == null ? "" : path.replace('\\', '/').trim();
		int slash = path.lastIndexOf('/');
		String category = slash > 0 ? path.substring(0, slash) : "/";
		String item = path.substring(slash + 1);

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n");
		sb.append("<requestDataModule>\n");
		sb.append("<CATEGORY>").append(XmlResultWriter.escape(category)).append("</CATEGORY>\n");
		sb.append("<ITEM>").append(XmlResultWriter.escape(item)).append("</ITEM>\n");
		sb.append("<PARAMETERS>\n");
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.toLowerCase().startsWith("ozds.") || name.equalsIgnoreCase("submit")) {
				continue;
			}
			String value = request.getParameter(name);
			sb.append("<PARAMETER><NAME>").append(XmlResultWriter.escape(name)).append("</NAME><VALUE>")
					.append(XmlResultWriter.escape(value == null ? "" : value)).append("</VALUE></PARAMETER>\n");
		}
		sb.append("</PARAMETERS>\n</requestDataModule>\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
		return sb.toString();
	}
}
