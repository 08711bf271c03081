/*
 * Writes a heap dump of the running JVM to a temporary .hprof file, zips it beside itself and
 * removes the raw dump. The outcome comes back as a Hashtable of strings: callers check "result",
 * then read "fullPath" and "fileName" for the zip, or "errMsg" and "errorCode" on failure.
 */
package oz.scheduler.diagnostics;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import net.bull.javamelody.internal.common.InputOutput;
import com.sun.management.HotSpotDiagnosticMXBean;

/* heap dump 수집 handler */
public class HeapDumpHandler extends BaseHandler {
	private final static OZLog logger = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer() + ".HeapDump");
	
	/**
	 * heap dump를 생성하여 zip 파일로 압축한다
	 * @return [result:[true, false], fullPath:zip file path or blank, fileName:zip file name or blank, errMsg:"" or error message, errorCode]
	 */
	public Hashtable createHeapDump() {
		
		Hashtable ret = new Hashtable();
		File dumpFile = null;
		
		try {
			// The name joins the process id and the current millisecond, so with pid 1234 repeated
			// dumps get distinct names of the form heapdump-1234-<millis>.hprof.
			dumpFile = new File(net.bull.javamelody.internal.common.Parameters.TEMPORARY_DIRECTORY, "heapdump-" + net.bull.javamelody.internal.model.PID.getPID() + "-" + System.currentTimeMillis() + ".hprof");
			// Passing true dumps only live objects, which makes the JVM collect unreachable ones
			// before writing.
			java.lang.management.ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dumpFile.getPath(), true);
			InputStream is = null;
            File zipDumpFile = new File(dumpFile.getParentFile(), dumpFile.getName() + ".zip");
            InputOutput.zipFile(dumpFile, zipDumpFile);
            InputOutput.deleteFile(dumpFile);		

			ret.put("result", "true");
			ret.put("errMsg", "");
			ret.put("fullPath", zipDumpFile.getAbsolutePath());
			ret.put("fileName", zipDumpFile.getName());
			ret.put("errorCode", "0");
	        
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			ret.put("result", "false");
			ret.put("fullPath", "");
			ret.put("fileName", "");
			ret.put("errMsg", t.getMessage());
			ret.put("errorCode", "1041604");
		}finally {
			// Deletes any raw dump left behind when a step after dumpHeap fails before deleteFile
			// runs.
			if(dumpFile != null && dumpFile.exists()) dumpFile.delete();
		}
		return ret;
	}
	
}
