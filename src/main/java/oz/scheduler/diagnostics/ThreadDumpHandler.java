/*
 * Captures a text thread dump and returns it in a Hashtable of string values, together with a
 * suggested file name, a success flag and an error code. Any Throwable is logged and reported as
 * result false with error code 1041602.
 */
package oz.scheduler.diagnostics;

import com.forcs.log4oz.OZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import net.bull.javamelody.internal.common.Parameters;
import net.bull.javamelody.internal.model.PID;

/* Thread dump handler */
public class ThreadDumpHandler extends BaseHandler {
	private final static OZLog logger = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer() + ".ThreadDump");

	/**
	 * Thread dump를 수집하여 Hashtable에 담아서 반환한다
	 * 
	 * 처리결과 key-value
	 * result:[true, false]
	 * fileName:fileName or blank
	 * errMsg : "" or error message
	 * dump:dump contents or blank
	 * errorCode
	 */
	public Hashtable getThreadDump() {
		Hashtable h = new Hashtable();
		try {
			
			String dump = StringUtil2.getThreadDump();
		    final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		    // The name has the form threaddump-<host>-<pid>-<yyyyMMdd_HHmmss>.txt in local time.
		    // Its resolution is one second, so two dumps taken by one process within the same
		    // second get the same name.
		    String fileName = "threaddump-" + Parameters.getHostName() + '-' + PID.getPID() + '-' + dateFormat.format(new Date()) + ".txt";
		    h.put("result", "true");
		    h.put("errMsg", "");
		    h.put("dump", dump);
		    h.put("fileName", fileName);
		    h.put("errorCode", "0");
		    
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			h.put("result", "false");
			h.put("fileName", "");
			h.put("dump", "");
			// Hashtable rejects null values, so a missing message is stored as an empty string.
			h.put("errMsg", t.getMessage() == null ? "" : t.getMessage());
			h.put("errorCode", "1041602");
		}
		return h;
	}
	
}
