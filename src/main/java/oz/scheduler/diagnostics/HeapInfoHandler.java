/*
 * Builds a JSON report of the heap histogram with one entry per class: its size, its share of
 * total bytes, its instance count, its share of instances and its source. Classes under one
 * percent of the heap can be dropped. Any exception is logged and turned into a status 500 object
 * with error code 1041603 instead of being thrown.
 */
package oz.scheduler.diagnostics;

import com.forcs.log4oz.OZLog;

import java.text.DecimalFormat;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import net.bull.javamelody.internal.common.I18N;
import net.bull.javamelody.internal.model.HeapHistogram;
import net.bull.javamelody.internal.model.VirtualMachine;

/* JVM Heap 정보 수집 handler */
public class HeapInfoHandler extends BaseHandler {
	private final static OZLog logger = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer() + ".HeapInfo");

	/**
	 * JVM Heap에 적재된 객체들 정보 
	 * @param param : "true"이면 크기 비율이 1% 미만인 클래스는 제외한다
	 * @return JsonObject(status 200 or 500, message errMsg or blank, result [{Class="", Size (Kb)=0, % size=0, Instances=0, % instances=0, Source=""},...])
	 */
	public JsonObject getHeapInfo(String param) {
		JsonObject jo = new JsonObject();
		
		try {
			
			JsonArray result = new JsonArray();
					
			// A null or empty param becomes empty so that equalsIgnoreCase cannot fail on null;
			// any value other than "true", in any letter case, turns filtering off.
			if(StringUtil2.isEmpty(param)) param = "";
			boolean isGrouping = (param.equalsIgnoreCase("true"))? true:false;			
			
			DecimalFormat integerFormat = I18N.createIntegerFormat();

			final HeapHistogram heapHisto = VirtualMachine.createHeapHistogram();
			final long allBytes = heapHisto.getTotalHeapBytes();
			final long allInstancesCount = heapHisto.getTotalHeapInstances();

			for (final HeapHistogram.ClassInfo classInfo : heapHisto.getHeapHistogram()) {
				// Integer division truncates, so a class under one percent yields 0 and is skipped
				// when grouping; e.g. 5,000 of 1,000,000 bytes gives 500,000 / 1,000,000 = 0. A
				// zero total throws ArithmeticException, which the catch reports as status 500.
				if (!isGrouping || classInfo.getBytes() * 100 / allBytes != 0) {
					JsonObject namespace = new JsonObject();
					
					namespace.put("Class", classInfo.getName());
					namespace.put("Size (Kb)", integerFormat.format(classInfo.getBytes() / 1024));
					namespace.put("% size", integerFormat.format(classInfo.getBytes() * 100 / allBytes));
					namespace.put("Instances", integerFormat.format(classInfo.getInstancesCount()));
					namespace.put("% instances", integerFormat.format(classInfo.getInstancesCount() * 100 / allInstancesCount));
					namespace.put("Source", (classInfo.getSource() == null) ? "" : classInfo.getSource());
					
					result.put(namespace);					
				}
			}

			jo.put("result", result);			
			jo.putInt("status", 200);			
			jo.put("message", "");
			jo.putInt("errorCode", 0);
			
		} catch (Exception e) {
			// On failure no result key is set, so the object holds only status, message and
			// errorCode.
			logger.error(e);
			try {
				jo.putInt("status", 500);			
				jo.put("message", e.getMessage());
				jo.putInt("errorCode", 1041603);
			} catch (JsonException e2){}
		}
		return jo;
	}
}
