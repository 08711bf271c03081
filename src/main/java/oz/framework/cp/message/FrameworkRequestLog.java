/*
 * Serves a log request on the server by building a FrameworkResponseLog and carrying out the
 * request type against the OZLogManager instance. The types read the configuration (406), return
 * the file appender's bytes (409), set the priority (410), reconfigure from a string (408) or
 * start a viewer debug log writer (1928). Types 422 and 423 write the response, mark the service
 * OK and return at once. The other handled types fall through to one shared response write.
 * IOException becomes code 10901000, and ManagerException keeps its own code.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Properties;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.DebugLogWriter;
import oz.framework.log.OZLogManager;
import oz.server.LicenseHandler;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.OZServer;
import oz.server.servlet.OZHttpServletRequest;

public class FrameworkRequestLog extends FrameworkRequestLogCM {
	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest req)
	throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZLogManager inst = OZLogManager.getInstance();
			FrameworkResponseLog res = new FrameworkResponseLog();

			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
			res.setType(getType());
			translateEnv(res.getEnvironment());

			switch(getType()) {
			case 406:
				String props = inst.getConfigure();
				res.setConfigure(props);
				break;
			case 407:
				break;
			case 409:
				byte[] bout = inst.getFileAppenderFile();
				res.setBytes(bout);
				break;
			case 410:
				inst.setPriority(getPriority());
				break;
			case 408:
				inst.configure(getPropertyString());
				break;

                case 422 :
                case 423 :
                    // This early return skips the shared write at the end, so the response is not
                    // written twice; setServiceOK is called only for these two types.
                    res.write(out);
                    setServiceOK();
                    return;

                case 1928 :
                    // When viewer debug is inactive, or the server runs as a daemon or bare
                    // standalone, no writer is started, but the response is still written below.
                    if(!inst.getViewerDebugActive() || LicenseHandler.isDaemon || OZServer.isBareStandAlone) break;

                    // The writer is tied to this request's processor ID and is given the report
                    // path and the debug parameter text before start().
                    DebugLogWriter dw = new DebugLogWriter(this.getEnvironment().getProcessorID(), 1);
                    dw.setPath(getReportName());

                    dw.setParameterText(getViewerDebugParameter());
                    dw.start();
                    break;

			default:
				throw new OZCPException(10903000, "Requested service is not supported in this version");
			}

			res.write(out);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (ManagerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}
}
