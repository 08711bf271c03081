package oz.framework.ws.wrapper;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.soap.Envelope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.dm.meta.OZAbstractDataStore;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDelegate;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkResponseDAC;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.dac.DataActionModuler;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.ws.OZWebServiceException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

/**
 * The data actions requestDAC and requestDAC2: the row changes of the body go to the DAC delegate
 * (DAC_DELEGATE) of the data store DATASTORE of the ODI CATEGORY/ITEM, loaded with its PARAMETERS for the
 * session as a transaction request loads it (DataActionModuler). Each INSERT, UPDATE or DELETE is an
 * OZDACItem: the cells written (SOURCE), the cells that find the row (DESTINATION) and EXTARGUMENT. The
 * delegate is initialised, given each change in order and committed; on an error it is rolled back, and it
 * is always closed. The answer is a FrameworkResponseDAC in the XML service type: one RESULT a change, the
 * commit's, and the error descriptions the delegate filled in; an error goes back as the SOAP fault.
 * <pre>
 * &lt;requestDAC2&gt;
 *   &lt;CATEGORY&gt;/sample&lt;/CATEGORY&gt;&lt;ITEM&gt;sample.odi&lt;/ITEM&gt;&lt;PARAMETERS&gt;...&lt;/PARAMETERS&gt;
 *   &lt;DATASTORE&gt;store&lt;/DATASTORE&gt;
 *   &lt;UPDATE&gt;&lt;SOURCE&gt;&lt;FIELD&gt;&lt;NAME&gt;NAME&lt;/NAME&gt;&lt;TYPE&gt;12&lt;/TYPE&gt;&lt;VALUE&gt;v&lt;/VALUE&gt;&lt;/FIELD&gt;...&lt;/SOURCE&gt;
 *     &lt;DESTINATION&gt;...&lt;/DESTINATION&gt;&lt;EXTARGUMENT&gt;a&lt;/EXTARGUMENT&gt;&lt;/UPDATE&gt;...
 * &lt;/requestDAC2&gt;
 * </pre>
 * The code shows one difference between the plain and the Ex forms of the data actions
 * (OZUDSDataActionRef, OZUDSDataActionRefEx, as OZUDSet calls them): both take the extra argument and the
 * parameters; the Ex form takes the cells as OZDACData with their java.sql.Types type, the plain one their
 * values as text. The reading taken: requestDAC2 (WS_DACEX) is the typed form, each FIELD giving its TYPE;
 * requestDAC's cells are text (Types.VARCHAR) and a TYPE is not read. In both, a FIELD without VALUE is null.
 */
public class OZWS_DAC extends OZWS_DataModule {

	private String store = "";
	private Vector kinds = new Vector();
	private Vector items = new Vector();

	public void read(Envelope envelope) throws OZWebServiceException {
		super.read(envelope);
		Element body = (Element) envelope.getBody().getBodyEntries().elementAt(0);
		store = text(child(body, "DATASTORE"));
		NodeList nodes = body.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			String kind = localName(nodes.item(i).getNodeName());
			if (nodes.item(i) instanceof Element && ("INSERT".equals(kind) || "UPDATE".equals(kind) || "DELETE".equals(kind))) {
				Element change = (Element) nodes.item(i);
				OZDACItem item = new OZDACItem();
				item.m_source = cells(child(change, "SOURCE"));
				item.m_destination = cells(child(change, "DESTINATION"));
				item.extArgument = text(child(change, "EXTARGUMENT"));
				kinds.addElement(kind);
				items.addElement(item);
			}
		}
	}

	private OZDACData[] cells(Element parent) {
		Vector fields = children(parent, "FIELD");
		OZDACData[] cells = new OZDACData[fields.size()];
		for (int i = 0; i < cells.length; i++) {
			Element field = (Element) fields.elementAt(i);
			String type = text(child(field, "TYPE"));
			Element value = child(field, "VALUE");
			cells[i] = new OZDACData(text(child(field, "NAME")),
					"requestDAC2".equals(_operationName) && type.length() > 0 ? Integer.parseInt(type) : Types.VARCHAR,
					value == null, text(value));
		}
		return cells;
	}

	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest request) throws OZCPException {
		Hashtable errorDesc = new Hashtable();
		try {
			OZDataModuleImpl module = (OZDataModuleImpl) new DataActionModuler().getDataModule(sessionID, category + "/" + item);
			module.ozHttpServer = server;
			module.ozHttpServletRequest = request;
			module.setParameter(params);
			OZAbstractDataStore ds = (OZAbstractDataStore) module.getDataStore(store);
			if (ds == null || !ds.useDelegate()) {
				throw CPExceptionFactory.createException("Not supported");
			}
			ds.initDelegate();
			OZDelegate delegate = ds.getDelegate();
			FrameworkResponseDAC response = new FrameworkResponseDAC();
			response.setServiceType("XML");
			try {
				for (int i = 0; i < items.size(); i++) {
					OZDACItem change = (OZDACItem) items.elementAt(i);
					String kind = (String) kinds.elementAt(i);
					response.setResult("INSERT".equals(kind) ? delegate.insert(change, errorDesc)
							: "UPDATE".equals(kind) ? delegate.update(change, errorDesc) : delegate.delete(change, errorDesc));
				}
				response.setResult(delegate.commit());
			} catch (Exception e) {
				delegate.rollback();
				throw e;
			} finally {
				delegate.close();
			}
			if (!errorDesc.isEmpty()) {
				response.setResult(errorDesc.toString());
			}
			response.write(out);
			setServiceStatus(OZFrameworkConst.SERVICE_STATUS_OK);
		} catch (Exception e) {
			OZCPException error = new OZCPException(e instanceof OZCPException ? ((OZCPException) e).getErrorCode()
					: OZCPException.DEFAULT_ERROR_CODE, e.getMessage() + (errorDesc.isEmpty() ? "" : " " + errorDesc));
			setServiceFail(error.getErrorCode(), error.getMessage(), null);
			throw error;
		}
	}
}
