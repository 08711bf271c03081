/*
 * Answers a log-retrieval request by choosing an action from the request's type code and writing
 * one FrameworkResponseLogEx to the output stream. The response is created, given the request type
 * and passed to translateEnv before the switch. The switch then fills in one payload: recent logs,
 * one log file's bytes, the list of log file names or a thread dump. IOException, ManagerException
 * and RuntimeException raised along the way are logged and rethrown as OZCPException.
 */
package oz.framework.cp.message;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.StringUtil2;

public class FrameworkRequestLogEx extends FrameworkRequestLogExCM{
	public FrameworkRequestLogEx(){
		super();
	}
	
	@Override
	public void fetchMessage(OZDataOutputStream out, OZHttpServer server, OZHttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			OZLogManager inst = OZLogManager.getInstance();
			FrameworkResponseLogEx res = new FrameworkResponseLogEx();

			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
			res.setType(getType());
			// This runs before the switch, so every type that reaches the final write, including
			// 1306, has had its environment passed through translateEnv.
			translateEnv(res.getEnvironment());

			switch(getType()) {
			case 1300:
				// Recent logs are selected from this request's last sent time and offset.
				RecentLogData logData = inst.getRecentLogs(getLastSentTime(), getOffset(), true);
				res.setRecentLogData(logData);
				break;

			case 1301:
				byte[] data = inst.getLogFile(getFileName());
				res.setData(data);
				break;

			case 1302:
				String[] logList = inst.getLogFileNames();
				res.setLogList(logList);
				break;

			case 1306:
				break;

			case 433:
				String dump = null;
				// Any Throwable from getThreadDump, even an Error, becomes error code 18000000
				// with the running java.version in the message.
				try {
				    dump = StringUtil2.getThreadDump();
				} catch (Throwable t) {
				    throw new OZCPException(18000000, "Thread Dump is available in more than JRE1.5. your jre version is " + System.getProperty("java.version") + ".");
				}
				res.setThreadDump(dump);
				break;

			default:
				throw new OZCPException(18000000, "Requested service is not supported in this version");
			}

			// The write happens only when the switch finishes without throwing, so an unsupported
			// type writes nothing here.
			res.write(out);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (ManagerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch(RuntimeException e) {
			cat.error("RuntimeException occured during fetching",e);
			throw new OZCPException(18000000, e.getMessage());
		}
	}
}
