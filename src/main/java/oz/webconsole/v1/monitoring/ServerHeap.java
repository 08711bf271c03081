/*
 * Builds a class-by-class heap histogram of the running JVM through JavaMelody and returns it as
 * JSON for a GET. Each entry becomes an object with the class name, size in KB, percentage of heap
 * bytes, instance count, percentage of instances and source. The two builders differ only in when
 * they stop adding entries and in whether an error reply carries an error code. A success is
 * wrapped as result plus status 200 and an empty message; a failure gives status 500 with the
 * exception message.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.text.DecimalFormat;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import net.bull.javamelody.internal.common.I18N;
import net.bull.javamelody.internal.model.HeapHistogram;
import net.bull.javamelody.internal.model.VirtualMachine;

public class ServerHeap extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServerHeap");

	public ServerHeap() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		String method = req.getMethod();

		if (method.equals("GET")) {
			sendAsJson(res, getHeapList(req));
		}
	}

	public String getHeapSummaryList(OZHttpServletRequest req) {
		JsonObject jso = new JsonObject();
		try {
			JsonArray data = new JsonArray();

			JsonObject item = null;
			final DecimalFormat integerFormat = I18N.createIntegerFormat();
			final HeapHistogram heapHistogram = VirtualMachine.createHeapHistogram();
			final long totalHeapBytes = heapHistogram.getTotalHeapBytes();
			final long totalHeapInstances = heapHistogram.getTotalHeapInstances();

			for (HeapHistogram.ClassInfo classInfo : heapHistogram.getHeapHistogram()) {
				final long bytes = classInfo.getBytes();
				// Stops at the first class whose share of total heap bytes truncates to 0%. For
				// example, 5 MB of a 600 MB heap gives 500/600 = 0 in long arithmetic, so the loop
				// ends there.
				if (bytes * 100 / totalHeapBytes == 0) {
					break;
				}
				item = new JsonObject();
				item.put("Class", classInfo.getName());
				// Integer division truncates, so 1535 bytes shows as 1 KB.
				item.put("Size (Kb)", integerFormat.format(bytes / 1024));
				item.put("% size", integerFormat.format(bytes * 100 / totalHeapBytes));
				item.put("Instances", integerFormat.format(classInfo.getInstancesCount()));
				// Long division truncates here as well: 2 of 3 instances shows as 66, not 67.
				item.put("% instances",
						integerFormat.format(classInfo.getInstancesCount() * 100 / totalHeapInstances));
				// A null source becomes an empty string, so every item carries the Source key.
				item.put("Source", classInfo.getSource() == null ? "" : classInfo.getSource());
				data.put(item);
			}

			jso.put("result", data);
			jso.putInt("status", 200);
			jso.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, Integer> errorTable = new Hashtable<String, Integer>();
			int errorCode = getErrorCode(e, errorTable, 1100004);
			try {
				jso.putInt("status", 500);
				jso.put("message", e.getMessage());
				jso.putInt("errorCode", errorCode);
			} catch (JsonException e1) {
			}
		}
		return jso.toString();
	}

	public String getHeapList(OZHttpServletRequest req) {
		JsonObject jso = new JsonObject();
		String summary = getParameter(req, "summary");
		
		boolean summaryOnly = true;
		
		// Summary mode applies only when the parameter equals "true" in any letter case; otherwise
		// every histogram entry is emitted.
		if (summary.equalsIgnoreCase("true")) {
			summaryOnly = true;
		}else {
			summaryOnly = false;
		}
		
		try {
			JsonArray data = new JsonArray();

			JsonObject item = null;
			final DecimalFormat integerFormat = I18N.createIntegerFormat();
			final HeapHistogram heapHistogram = VirtualMachine.createHeapHistogram();
			final long totalHeapBytes = heapHistogram.getTotalHeapBytes();
			final long totalHeapInstances = heapHistogram.getTotalHeapInstances();

			for (HeapHistogram.ClassInfo classInfo : heapHistogram.getHeapHistogram()) {
				final long bytes = classInfo.getBytes();
				// In summary mode the same 0% cutoff ends the loop. In full mode the percentage is
				// only displayed and never stops it.
				if (summaryOnly && bytes * 100 / totalHeapBytes == 0) {
					break;
				}
				item = new JsonObject();
				item.put("Class", classInfo.getName());
				item.put("Size (Kb)", integerFormat.format(bytes / 1024));
				item.put("% size", integerFormat.format(bytes * 100 / totalHeapBytes));
				item.put("Instances", integerFormat.format(classInfo.getInstancesCount()));
				item.put("% instances",
						integerFormat.format(classInfo.getInstancesCount() * 100 / totalHeapInstances));
				item.put("Source", classInfo.getSource() == null ? "" : classInfo.getSource());
				data.put(item);
			}

			jso.put("result", data);
			jso.putInt("status", 200);
			jso.put("message", "");

		} catch (Exception e) {
			// Unlike getHeapSummaryList, this error reply has no errorCode field.
			logger.error(e);
			try {
				jso.putInt("status", 500);
				jso.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jso.toString();
	}
}
