package oz.framework.ws.wrapper;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Envelope;

import oz.framework.context.RequestContext;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.RecentLogData;
import oz.framework.ws.OZWebServiceException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

/**
 * One operation of the ODIService web service (SOAP over HTTP, SOAPHandler): it reads its SOAP request
 * (read) and writes the XML answer (fetchMessage). It is the request context the monitor log records.
 * WebServiceFactory makes the operation objects; getWSDL describes the service.
 * <p>
 * Operations and their service codes: requestDataModule 1400, requestDAC 1401, requestDAC2 1402,
 * requestDataService 1403 (the OZ DataService, which arrives as a requestDataModule).
 */
public abstract class OZWS_Abstract implements RequestContext {

	/** the name of the operation served (the monitor log's service code comes from it) */
	public String _operationName = "";

	protected String clientIP;
	protected OZHttpServer httpServer;
	protected OZHttpServletRequest httpRequest;
	/** the repository session of the request */
	protected Object sessionID;

	private long startTime;
	private int serviceStatus = 0;
	private String errorMsg;
	private int errorCode;
	private String errorStackTrace;
	private RecentLogData recentLogData;

	/**
	 * Reads the operation's parameters from the SOAP request.
	 */
	public abstract void read(Envelope envelope) throws OZWebServiceException;

	/**
	 * Serves the operation and writes its XML answer.
	 */
	public abstract void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest request) throws OZCPException;

	/**
	 * @param operation an operation name, with or without a namespace prefix
	 * @return its service code (OZFrameworkConst.WS_*), or -1
	 */
	public int getOperationType(String operation) {
		String op = localName(operation);
		if ("requestDataModule".equals(op)) return OZFrameworkConst.WS_DATAMODULE;
		if ("requestDAC".equals(op)) return OZFrameworkConst.WS_DAC;
		if ("requestDAC2".equals(op)) return OZFrameworkConst.WS_DACEX;
		if ("requestDataService".equals(op)) return OZFrameworkConst.WS_DATASERVICE;
		return -1;
	}

	/** the name without its namespace prefix */
	static String localName(String name) {
		if (name == null) return "";
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	/**
	 * @param base the URL of the server's servlet
	 * @return the WSDL of the ODIService at base + "/ODIService"
	 */
	public static String getWSDL(String base) {
		String tns = "http://www.forcs.com/ozserver/ODIService";
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<definitions name=\"ODIService\" targetNamespace=\"").append(tns).append("\"\n");
		sb.append("  xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n");
		sb.append("  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"").append(tns).append("\">\n");
		sb.append(" <types>\n  <xsd:schema targetNamespace=\"").append(tns).append("\" elementFormDefault=\"unqualified\">\n");
		sb.append("   <xsd:element name=\"requestDataModule\">\n    <xsd:complexType><xsd:sequence>\n");
		sb.append("     <xsd:element name=\"CATEGORY\" type=\"xsd:string\"/>\n");
		sb.append("     <xsd:element name=\"ITEM\" type=\"xsd:string\"/>\n");
		sb.append("     <xsd:element name=\"PARAMETERS\" minOccurs=\"0\"><xsd:complexType><xsd:sequence>\n");
		sb.append("      <xsd:element name=\"PARAMETER\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>\n");
		sb.append("       <xsd:element name=\"NAME\" type=\"xsd:string\"/><xsd:element name=\"VALUE\" type=\"xsd:string\"/>\n");
		sb.append("      </xsd:sequence></xsd:complexType></xsd:element>\n");
		sb.append("     </xsd:sequence></xsd:complexType></xsd:element>\n");
		sb.append("    </xsd:sequence></xsd:complexType>\n   </xsd:element>\n");
		sb.append("   <xsd:element name=\"requestDataModuleResponse\" type=\"xsd:anyType\"/>\n");
		sb.append("  </xsd:schema>\n </types>\n");
		sb.append(" <message name=\"requestDataModuleRequest\"><part name=\"parameters\" element=\"tns:requestDataModule\"/></message>\n");
		sb.append(" <message name=\"requestDataModuleResponse\"><part name=\"parameters\" element=\"tns:requestDataModuleResponse\"/></message>\n");
		sb.append(" <portType name=\"ODIServicePortType\">\n");
		sb.append("  <operation name=\"requestDataModule\"><input message=\"tns:requestDataModuleRequest\"/><output message=\"tns:requestDataModuleResponse\"/></operation>\n");
		sb.append(" </portType>\n");
		sb.append(" <binding name=\"ODIServiceBinding\" type=\"tns:ODIServicePortType\">\n");
		sb.append("  <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n");
		sb.append("  <operation name=\"requestDataModule\"><soap:operation soapAction=\"requestDataModule\"/>\n");
		sb.append("   <input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>\n");
		sb.append(" </binding>\n");
		sb.append(" <service name=\"ODIService\">\n  <port name=\"ODIServicePort\" binding=\"tns:ODIServiceBinding\">\n");
		sb.append("   <soap:address location=\"").append(base).append("/ODIService\"/>\n  </port>\n </service>\n");
		sb.append("</definitions>\n");
		return sb.toString();
	}

	// ------------------------------------------------------------------ request facts

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setHttpServlet(OZHttpServer server) {
		this.httpServer = server;
	}

	public void setHttpRequest(OZHttpServletRequest request) {
		this.httpRequest = request;
	}

	public void setSessionID(Object sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * @param status OZFrameworkConst.SERVICE_STATUS_OK or SERVICE_STATUS_FAIL
	 */
	public void setServiceStatus(int status) {
		this.serviceStatus = status;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/** marks the operation failed with the error, as the monitor log reports it */
	protected void setServiceFail(int code, String message, String stackTrace) {
		serviceStatus = OZFrameworkConst.SERVICE_STATUS_FAIL;
		errorCode = code;
		errorMsg = message;
		errorStackTrace = stackTrace;
	}

	// ------------------------------------------------------------------ RequestContext

	public HttpServlet getHttpServlet() {
		Object servlet = httpServer == null ? null : httpServer.getHttpServlet();
		return servlet instanceof HttpServlet ? (HttpServlet) servlet : null;
	}

	public HttpServletRequest getHttpRequest() {
		Object request = httpRequest == null ? null : httpRequest.getHttpServletRequest();
		return request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
	}

	public Object getHttpServlet_Servlet5() {
		return httpServer == null ? null : httpServer.getHttpServlet();
	}

	public Object getHttpRequest_Servlet5() {
		return httpRequest == null ? null : httpRequest.getHttpServletRequest();
	}

	/** the web service works as the repository's guest */
	public String getUser() {
		return "guest";
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getClientIP() {
		return clientIP;
	}

	public int getServiceCode() {
		return getOperationType(_operationName);
	}

	public String getServiceParameterString() {
		return "operation;" + _operationName;
	}

	public int getServiceStatus() {
		return serviceStatus;
	}

	public String getDBSessionIDList() {
		return "";
	}

	public void setRecentLogData(RecentLogData d) {
		this.recentLogData = d;
	}

	public RecentLogData getRecentLogData() {
		return recentLogData;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorStackTrace() {
		return errorStackTrace;
	}

	public String getThreadName() {
		return Thread.currentThread().getName();
	}

	public String getDBConns() {
		return "";
	}
}
