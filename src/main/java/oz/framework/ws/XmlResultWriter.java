package oz.framework.ws;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Writes the result strings of a web service request as a SOAP response:
 * Envelope/Body/OZRESULT with one RESULT element per string.
 */
public class XmlResultWriter {

	static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n";

	static final String ENVELOPE_END = "</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n";

	/**
	 * @param os where to write (UTF-8); it is flushed, not closed
	 * @param result the result strings
	 */
	public void write(OutputStream os, Vector result) throws IOException {
		Writer out = new OutputStreamWriter(os, "UTF-8");
		out.write(ENVELOPE_START);
		out.write("<OZRESULT>\n");
		for (int i = 0; i < result.size(); i++) {
			Object value = result.elementAt(i);
			out.write("<RESULT>" + escape(value == null ? "" : value.toString()) + "</RESULT>\n");
		}
		out.write("</OZRESULT>\n");
		out.write(ENVELOPE_END);
		out.flush();
	}

	/** the text with the XML special characters escaped */
	static String escape(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
