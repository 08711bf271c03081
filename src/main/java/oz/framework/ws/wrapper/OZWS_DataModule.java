package oz.framework.ws.wrapper;

import java.util.Vector;

import org.apache.soap.Envelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestDataModule;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.ws.OZWebServiceException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

/**
 * The requestDataModule operation (and the OZ DataService, which arrives as one): binds the ODI
 * CATEGORY/ITEM with the PARAMETERS of the body as the repository's guest, through a
 * FrameworkRequestDataModule in the XML service type, which writes the data as XML (or, for the
 * DataService, in its ozds.format).
 * <pre>
 * &lt;requestDataModule&gt;
 *   &lt;CATEGORY&gt;/sample&lt;/CATEGORY&gt;&lt;ITEM&gt;sample.odi&lt;/ITEM&gt;
 *   &lt;PARAMETERS&gt;&lt;PARAMETER&gt;&lt;NAME&gt;p1&lt;/NAME&gt;&lt;VALUE&gt;v1&lt;/VALUE&gt;&lt;/PARAMETER&gt;...&lt;/PARAMETERS&gt;
 * &lt;/requestDataModule&gt;
 * </pre>
 */
public class OZWS_DataModule extends OZWS_Abstract {

	String category = "";
	String item = "";
	Parameter[] params = new Parameter[0];

	public void read(Envelope envelope) throws OZWebServiceException {
		Vector entries = envelope.getBody().getBodyEntries();
		if (entries.isEmpty()) {
			throw new OZWebServiceException(22001030, "Webservice soap body message is null.");
		}
		Element body = (Element) entries.elementAt(0);
		category = text(child(body, "CATEGORY"));
		item = text(child(body, "ITEM"));
		if (item.length() == 0) {
			throw new OZWebServiceException(22001030, _operationName + " needs an ITEM.");
		}
		Vector list = new Vector();
		Vector parameters = children(child(body, "PARAMETERS"), "PARAMETER");
		for (int i = 0; i < parameters.size(); i++) {
			Parameter p = new Parameter();
			p.name = text(child((Element) parameters.elementAt(i), "NAME"));
			p.value = text(child((Element) parameters.elementAt(i), "VALUE"));
			list.addElement(p);
		}
		params = (Parameter[]) list.toArray(new Parameter[list.size()]);
	}

	static Element child(Element parent, String name) {
		Vector elements = children(parent, name);
		return elements.isEmpty() ? null : (Element) elements.firstElement();
	}

	/** the child elements of the name (with or without a namespace prefix); none when parent is null */
	static Vector children(Element parent, String name) {
		Vector elements = new Vector();
		if (parent == null) {
			return elements;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && name.equals(localName(node.getNodeName()))) {
				elements.addElement(node);
			}
		}
		return elements;
	}

	static String text(Element element) {
		if (element == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.TEXT_NODE || nodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(nodes.item(i).getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest request) throws OZCPException {
		FrameworkRequestDataModule dm = new FrameworkRequestDataModule();
		Environment env = dm.getEnvironment();
		env.setUser("guest");
		env.setPasswd("guest");
		env.setViewerType(65280);
		env.setCPYourVersion(20201209);
		env.setSessionID(-1905);

		dm.setServiceType("XML");
		dm.setType(380);
		dm.setCategoryName(category);
		dm.setItemName(item);
		dm.setParameters(params);
		dm.setDmType(32);
		dm.setCachedDMType(32);
		dm.setFetchMode(17);
		dm.setInvalidDataSetList(new String[0]);
		dm.setClientIP(clientIP);
		dm.setHttpServlet(server);
		dm.setHttpRequest(request);
		dm.setSessionID(sessionID);
		try {
			dm.fetchMessage(out, server, request);
		} catch (OZCPException e) {
			setServiceFail(e.getErrorCode(), e.getMessage(), null);
			throw e;
		}
		if (dm.getServiceStatus() == OZFrameworkConst.SERVICE_STATUS_FAIL) {
			setServiceFail(dm.getErrorCode(), dm.getErrorMsg(), dm.getErrorStackTrace());
		} else {
			setServiceStatus(OZFrameworkConst.SERVICE_STATUS_OK);
		}
	}
}
