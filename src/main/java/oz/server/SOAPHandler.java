/*
 * Handles one web service request over HTTP. fetchMessage checks that web service is allowed and
 * that a session key is present, then logs into the repository as guest. It takes the SOAP XML
 * from the request body or, for data-service requests, from request parameters converted by
 * WebServiceRequestReader, and parses it into an Envelope. Header attributes are passed to the
 * server's preProcess, and the first body element names the operation that WebServiceFactory
 * builds to write the response. Every failure goes through sendErrorResponse, which writes an XML
 * error message or, for data-service requests that give a format, throws instead.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.Body;
import org.apache.soap.Envelope;
import org.apache.soap.Header;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.log.OZErrorSendMail;
import oz.framework.log.OZLogManager;
import oz.framework.policy.PolicyChecker;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.ws.OZAttribute;
import oz.framework.ws.OZWebServiceException;
import oz.framework.ws.WebServiceFactory;
import oz.framework.ws.WebServiceRequestReader;
import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpSession;
import oz.server.servlet.OZServletException;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class SOAPHandler {

    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SOAPHandler");

    /**
     * s is the client address handed to the operation; as[0] equal to "false" rejects the request,
     * as[2] is the service path given to WebServiceFactory, and as[3] equal to "REPORT" blocks two
     * operation types. Failures are written to the stream, so an exception reaches the caller only
     * when sendErrorResponse throws.
     */
    public void fetchMessage(DataOutputStream dataoutputstream, OZHttpServletRequest httpservletrequest, OZHttpServer httpserver, String s, String as[])
            throws OZServletException {

        String sLog = null;
        boolean isDataService = false;
        // Any non-empty ozds.enable switches to data-service mode, even "false", while
        // sendErrorResponse throws only when the value is "true", ignoring case.
        String ozdsEnable = httpservletrequest.getParameter("ozds.enable");
        if (!StringUtil2.isEmpty(ozdsEnable)) {
            isDataService = true;
            sLog = "OZ Dataservice";
        } else
            sLog = "SOAP";

        log.info("Start " + sLog + " Handing Message.");

        // Stays null until the operation is built, so earlier errors set no service status and may
        // send an error mail instead.
        OZWS_Abstract OZWS_Abstract = null;

        try {
            log.debug("Request " + sLog + " Message starts fetching for Response");

            if (as[0].equals("false")) {
                String sMsg = "Not supported WebService.";
                log.error(sMsg);
                sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001020, sMsg);
                return;
            }

            // The check passes as soon as any listed key has a non-null session attribute and
            // fails only when every key is null. Example: keys {a, b} with a missing and b set:
            // k=0 moves on, k=1 breaks, and the check passes. An empty key list skips the check,
            // so no session is needed at all.
            String as3[] = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionCheckKeys();
            if (as3.length == 0) {
                log.debug("Session does not check.");
            } else {
                OZHttpSession ozhttpsession = httpservletrequest.getSession(false);
                if (ozhttpsession == null) {
                    String sMsg = "session is null.";
                    log.error(sMsg);
                    // Thrown inside the try, so the outer catch turns it into an error response
                    // with code 22001000 instead of passing it to the caller.
                    throw new OZServletException(sMsg);
                }

                for (int k = 0; k < as3.length; k++) {
                    Object obj = ozhttpsession.getAttribute(as3[k]);
                    if (obj == null) {
                        if (k == as3.length - 1) {
                            String sMsg = "Session key [" + as3[k] + "] is null.";
                            log.error(sMsg);
                            throw new OZServletException(sMsg);
                        }
                    } else {
                        break;
                    }
                }
                log.debug("session check is successed.");
            }

            // the web service logs in to the repository as guest
            Environment environment = new Environment();
            // These fixed values feed OZLoginInfoImpl and the login call below; the session object
            // it returns is later attached to the operation and has its state updated.
            environment.setViewerType(65280);
            environment.setUser("guest");
            environment.setPasswd("guest");
            environment.setCPYourVersion(20201209);
            environment.setSessionID(-1905);
            OZRepositoryAdapterManager ozrepositoryadaptermanager = OZRepositoryAdapterFactory.getInstance();
            OZLoginInfoImpl ozlogininfoimpl = new OZLoginInfoImpl(environment);
            Object ozsession = null;
            try {
                ozsession = ozrepositoryadaptermanager.getOZRepository().checkRepositoryLogin(environment.getUser(),
                        environment.getPasswd(), ozlogininfoimpl, httpservletrequest,
                        httpserver);
            }
            catch (OZRepositoryException ozrepositoryexception) {
                if (OZWS_Abstract != null) {
                    OZWS_Abstract.setErrorMsg(ozrepositoryexception.getMessage());
                }
                // A failed login leaves through the outer catch, which reports the repository
                // message with code 22001000.
                throw new OZCPException(ozrepositoryexception.getErrorCode(), ozrepositoryexception.getMessage());
            }

            String sRequestXml = null;
            if (isDataService) {
                // Parameters are only logged here, skipping submit; the conversion below reads
                // them from the request itself.
                Enumeration enumeration = httpservletrequest.getParameterNames();
                while (enumeration.hasMoreElements()) {
                    String s4 = (String) enumeration.nextElement();
                    if (!s4.equalsIgnoreCase("submit")) {
                        log.debug(s4 + "=" + httpservletrequest.getParameter(s4));
                    }
                }
                // The converted XML replaces the body as input, and the path is forced so the
                // factory builds the data-service operation whatever the caller put in as[2].
                sRequestXml = WebServiceRequestReader.toSoapMessage(httpservletrequest, ozsession);
                as[2] = "/ODIService";
            }

            OZDataOutputStream ozdataoutputstream = new OZDataOutputStream(dataoutputstream);

            // A request is handled only if it has a body or the conversion produced text;
            // otherwise code 22001000 is sent in the else branch.
            if ((httpservletrequest.getContentLength() > 0) || ((sRequestXml != null) && (sRequestXml.length() > 0))) {
                Document document;
                try {
                    BufferedReader reader = null;
                    // A non-null sRequestXml wins over the body even when it is empty, and then
                    // parsing fails and code 22001010 is returned.
                    if (sRequestXml != null)
                        reader = new BufferedReader(new StringReader(sRequestXml));
                    else {
                        reader = httpservletrequest.getReader();
                    }
                    DocumentBuilder builder = XMLParserUtils.getXMLDocBuilder();
                    // external entities are never resolved
                    builder.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    document = builder.parse(new InputSource(reader));
                }
                catch (Exception exception) {
                    log.error(exception.getMessage());

                    sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001010,
                            exception.getMessage());
                    return;
                }
                // 此处是判断是否为空而不是抛出异常。

                if (document == null) {
                    sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001010,
                            "WebService Parser Error.");
                    return;
                }

                Element element = document.getDocumentElement();
                Envelope envelope = Envelope.unmarshall(element);

                try {
                    // preProcess runs before the operation exists. Only OZWebServiceException maps
                    // to 22001030; a malformed attribute makes parseHeaderAttributes throw a plain
                    // Exception, which falls to the outer catch with code 22001000.
                    httpserver.preProcess(httpservletrequest, parseHeaderAttributes(envelope.getHeader()));
                }
                catch (OZWebServiceException ozwebserviceexception) {
                    log.error(ozwebserviceexception.getMessage());
                    sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001030,
                            ozwebserviceexception.getMessage());
                    return;
                }

                String sOperation = getBodyElementName(envelope);
                if (sOperation == null) {
                    String sMsg = "Webservice soap body message is null.";
                    log.error(sMsg);
                    sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001030, sMsg);
                    return;
                }

                // Built from the service path and the first body element's name; from here on,
                // error responses also mark the operation's status.
                OZWS_Abstract = WebServiceFactory.create(as[2], sOperation);
                // 设置客户端的网络地址
                OZWS_Abstract.setClientIP(s);
                OZWS_Abstract.setHttpServlet(httpserver);
                OZWS_Abstract.setHttpRequest(httpservletrequest);
                if (isDataService) {
                    // Data-service requests are recorded under this fixed name instead of the body
                    // element's name.
                    OZWS_Abstract._operationName = "requestDataService";
                }
                // Paired with recordEnd in the finally block, which runs only when the operation
                // was created.
                MonitorLogManager.getInstance().recordStart(OZWS_Abstract);

                // Checked before the envelope is read, so a refused request never reaches the
                // operation's read or fetchMessage.
                if (((OZWS_Abstract.getOperationType(sOperation) == 1401)
                        || (OZWS_Abstract.getOperationType(sOperation) == 1402))
                        && (as[3].equals("REPORT"))) {
                    String sMsg = "Webservice DataAction license fail.";
                    log.error(sMsg);
                    sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001020, sMsg);
                    return;
                }

                // The order matters: the envelope is read, the policy is checked, the session
                // state is set, the session is attached, and only then does the operation write
                // its response.
                OZWS_Abstract.read(envelope);

                PolicyChecker.check();
                // The session state is set to 1 for a bare standalone server and to 0 otherwise.
                if (OZServer.isBareStandAlone) {
                    ozrepositoryadaptermanager.getOZRepository().updateSesssionState(ozsession, 1);
                }
                else {
                    ozrepositoryadaptermanager.getOZRepository().updateSesssionState(ozsession, 0);
                }

                OZWS_Abstract.setSessionID(ozsession);

                OZWS_Abstract.fetchMessage(ozdataoutputstream, httpserver, httpservletrequest);
            }
            else
            {
                log.error("This request is not WebService.");
                sendErrorResponse(null, httpservletrequest, dataoutputstream, 22001000, "This request is not WebService.");
                return;

            }
        }
        catch (Throwable ozexception) {
            // Covers failures thrown by the operation itself too, using the throwable's message,
            // which may be null.
            sendErrorResponse(OZWS_Abstract, httpservletrequest, dataoutputstream, 22001000, ozexception.getMessage());
            log.error(ozexception.getMessage());
        } finally {
            if (OZWS_Abstract != null) {
                MonitorLogManager.getInstance().recordEnd(OZWS_Abstract);
            }
            log.info("End " + sLog + " Handing Message.");
        }
    }

    /**
     * Collects name/value pairs from the OZATTRIBUTE child of the first header entry. Each element
     * child of OZATTRIBUTE becomes one attribute, whatever its tag. A missing header, no entries
     * or no OZATTRIBUTE gives an empty array. Example: OZATTRIBUTE holding one child with NAME "x"
     * and no VALUE yields one attribute, name "x" and value "".
     */
    private OZAttribute[] parseHeaderAttributes(Header header)
            throws Exception {
        Vector vector;
        Text oz;
        OZAttribute ozAttribute[];

        try {
            if (header == null) {
                return new OZAttribute[0];
            }
            vector = header.getHeaderEntries();
            if (vector.size() <= 0) {
                return new OZAttribute[0];
            }

            // only the first header entry is read
            Element elementHeader = null;
            int i = 0;
            if (i < vector.size()) {
                elementHeader = (Element) vector.elementAt(i);
            }

            Element elementOZAttributes = findChildElement(elementHeader, "OZATTRIBUTE");
            if (elementOZAttributes == null) {
                return new OZAttribute[0];
            }

            NodeList list = elementOZAttributes.getChildNodes();
            Vector elements = new Vector();
            // Text and other non-element nodes between entries are skipped, so whitespace in the
            // XML does not create empty attributes.
            for (int k = 0; k < list.getLength(); k++)
                if (list.item(k) instanceof Element)
                    elements.addElement(list.item(k));
            int l = elements.size();
            oz = null;
            ozAttribute = new OZAttribute[l];
            int j1 = 0;
            for (; j1 < l; j1++)
            {
                ozAttribute[j1] = new OZAttribute();

                Element elementOZAttribute = (Element) elements.elementAt(j1);

                Element elementName = findChildElement(elementOZAttribute, "NAME");
                oz = null;
                if (elementName != null)
                    oz = (elementName.getChildNodes() == null) ? null
                            : (Text) elementName.getChildNodes().item(0);

                if (oz == null) {
                    throw new Exception("Header : oz attribute name is null.");
                }

                ozAttribute[j1].setName(oz.getData());

                Element elementValue = findChildElement(elementOZAttribute, "VALUE");
                oz = null;
                if (elementValue != null) {
                    oz = (elementValue.getChildNodes() == null) ? null
                            : (Text) elementValue.getChildNodes().item(0);
                }
                // A missing or empty VALUE becomes the empty string, not null.
                ozAttribute[j1].setValue((oz == null) ? "" :
                        oz.getData());
            }
        }
        catch (Exception exception) {
            throw exception;
        }

        return ozAttribute;
    }

    /**
     * Searches direct children only and returns the first whose node name matches s exactly, case
     * included, or null when none does. element must not be null.
     */
    private Element findChildElement(Element element, String s)
    {
        NodeList list = element.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
            if ((list.item(i) instanceof Element)) {
                Element element1 = (Element) list.item(i);
                if (s.equals(element1.getNodeName())) {
                    return element1;
                }
            }
        return null;
    }

    /**
     * Returns null for a null envelope or a body with no entries; fetchMessage turns null into
     * error code 22001030.
     */
    private String getBodyElementName(Envelope envelope) {
        Body body;
        if (envelope == null)
            return null;
        body = envelope.getBody();
        Vector vector = body.getBodyEntries();

        // the name of the first body entry is the operation name
        int i = 0;
        for (; i < vector.size(); i++) {
            Element element = (Element) vector.elementAt(i);
            return element.getNodeName();
        }

        return null;
    }

    /**
     * Writes error code i and message s as an XML OZCPExceptionMessage and flushes it. With an
     * operation, it records status 9002 and the message on it; without one, it may start a mail
     * thread. Failures while writing are swallowed.
     */
    private void sendErrorResponse(OZWS_Abstract ozwebserviceoperation, OZHttpServletRequest httpservletrequest, DataOutputStream dataoutputstream, int i, String s)
            throws OZServletException {
        if (httpservletrequest != null) {
            String s1 = httpservletrequest.getParameter("ozds.enable");
            String s2 = httpservletrequest.getParameter("ozds.format");

            // Data-service requests with ozds.enable "true" and a non-empty ozds.format get an
            // exception instead of a written message. Thrown inside fetchMessage's try, it is
            // caught, and the outer catch calls this method again, which throws again out of
            // fetchMessage after the finally block runs.
            if ((!StringUtil2.isEmpty(s1)) &&
                    (s1.equalsIgnoreCase("true")) &&
                    (!StringUtil2.isEmpty(s2))) {
                throw new OZServletException(s);
            }
        }
        try {
            OZDataOutputStream ozdataoutputstream = new OZDataOutputStream(dataoutputstream);
            OZCPExceptionMessage ozcpexceptionmessage = new OZCPExceptionMessage(i, s);
            ozcpexceptionmessage.setServiceType("XML");
            ozcpexceptionmessage.write(ozdataoutputstream);
            ozdataoutputstream.flush();
            if (ozwebserviceoperation != null) {
                ozwebserviceoperation.setServiceStatus(9002);
                ozwebserviceoperation.setErrorMsg(s);
            } else {
                // Mail is sent on its own thread, so the response is not held up by sending it.
                if (OZLogManager.getInstance().getMailActive()) {
                    new Thread(new OZErrorSendMail(null, "OZ WebService Error", s, false)).start();
                }
            }

        } catch (Exception exception1) {/* ignore */
        }
    }
}
