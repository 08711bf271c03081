/*
 * Answers a monitor-log request by choosing an action from its type code on MonitorLogManager and
 * writing a FrameworkResponseMonitorLog. It can read or update the monitor configuration and
 * return recent logs, a log file or the log file names. IOException and ManagerException are
 * logged and rethrown as OZCPException.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Properties;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.RecentLogData;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;

public class FrameworkRequestMonitorLog extends FrameworkRequestMonitorLogCM {
	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest req)
	throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			MonitorLogManager inst = MonitorLogManager.getInstance();
			FrameworkResponseMonitorLog res = new FrameworkResponseMonitorLog();

			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
			res.setType(getType());
			translateEnv(res.getEnvironment());

			switch(getType()) {
			case 406:
				String props = inst.readConfiguration();
				res.setConfigure(props);
				break;
			// Types 407 and 1306 write a response that carries only its type and environment.
			case 407:
			case 1306:
				break;
			case 1300:
				RecentLogData logData = inst.getRecentLogs2(getLastSentTime(), getOffset(), true);
				res.setRecentLogData(logData);
				break;

			case 1301:
				byte[] data = inst.downloadLogFile(getFileName());
				res.setData(data);
				break;

			case 1302:
				String[] logList = inst.getLogFileNames();
				res.setLogList(logList);
				break;

			// Type 408 applies this request's property string to the configuration and returns no
			// payload.
			case 408:
				inst.updateConfiguration(getPropertyString());
				break;

                // Only types 422 and 423 call setServiceOK, after writing the response and before
                // returning early.
                case 422 :
                case 423 :
                    res.write(out);
                    setServiceOK();
                    return;

			default:
				// Unsupported types here use error code 10903000, not 18000000.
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
