package oz.framework.ws;

import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.framework.ws.wrapper.OZWS_DAC;
import oz.framework.ws.wrapper.OZWS_DataModule;

/**
 * Makes the object that serves an operation of a web service (SOAPHandler).
 * The server offers one service, /ODIService, with the operations requestDataModule and the data actions
 * requestDAC and requestDAC2 (SOAPHandler lets these through only with the DataAction licence).
 */
public final class WebServiceFactory {

	private WebServiceFactory() {
	}

	/**
	 * @param servicePath the path of the service, "/ODIService"
	 * @param operation the name of the first element of the SOAP body, with or without a namespace prefix
	 * @throws OZWebServiceException if the service or the operation is not served
	 */
	public static OZWS_Abstract create(String servicePath, String operation) throws OZWebServiceException {
		if (servicePath == null || !servicePath.equalsIgnoreCase("/ODIService")) {
			throw new OZWebServiceException(22001030, "Not supported web service : " + servicePath);
		}
		String op = operation == null ? "" : operation.substring(operation.indexOf(':') + 1);
		if ("requestDataModule".equals(op) || "requestDAC".equals(op) || "requestDAC2".equals(op)) {
			OZWS_Abstract ws = "requestDataModule".equals(op) ? new OZWS_DataModule() : new OZWS_DAC();
			ws._operationName = op;
			return ws;
		}
		throw new OZWebServiceException(22001030, "Not supported web service operation : " + operation);
	}
}
