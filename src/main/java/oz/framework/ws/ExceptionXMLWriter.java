package oz.framework.ws;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes an error of a web service request as a SOAP fault; the detail carries the OZ error code and message.
 */
public class ExceptionXMLWriter {

	/**
	 * @param out where to write; it is flushed, not closed
	 * @param code the error code
	 * @param message the error message
	 */
	public void writeException(OutputStreamWriter out, int code, String message) throws IOException {
		String text = XmlResultWriter.escape(message == null ? "" : message);
		out.write(XmlResultWriter.ENVELOPE_START);
		out.write("<SOAP-ENV:Fault>\n");
		out.write("<faultcode>SOAP-ENV:Server</faultcode>\n");
		out.write("<faultstring>" + text + "</faultstring>\n");
		out.write("<detail><OZERROR><CODE>" + code + "</CODE><MESSAGE>" + text + "</MESSAGE></OZERROR></detail>\n");
		out.write("</SOAP-ENV:Fault>\n");
		out.write(XmlResultWriter.ENVELOPE_END);
		out.flush();
	}
}
