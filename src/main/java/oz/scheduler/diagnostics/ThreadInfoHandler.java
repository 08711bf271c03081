/*
 * Reports every live JVM thread as a JSON entry holding its stack trace, daemon flag, priority,
 * state, current method, CPU and user time, deadlock flag, ids and allocated bytes. getThreadInfo
 * takes one snapshot of all stack traces and asks the thread MX bean whether CPU timing is
 * available. It gets sorted deadlocked ids from findDeadlockedThreadIds, then wraps each thread in
 * a ThreadInformations object whose getters fill most fields. Exceptions become a status 500
 * object with error code 1041601.
 */
package oz.scheduler.diagnostics;

import com.forcs.log4oz.OZLog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.v1.monitoring.ServerThread;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import net.bull.javamelody.internal.common.Parameters;
import net.bull.javamelody.internal.model.ThreadInformations;

/* threaddump 정보 수집 handler */
public class ThreadInfoHandler extends BaseHandler {
	private final static OZLog logger = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer() + ".ThreadInfo");
	
	/**
	 * JVM Thread 정보를 수집하여 JsonArray형태로 제공한다
	 * @return JsonObject(status 200 or 500, message errMsg or blank, result [{Thread="", Daemon="", 
	 * Priority=0, State="", Executed method="", Cpu time (ms)=0, User time (ms)="", deadlocked="", 
	 * id=0, globalThreadId="", ThreadAllocatedBytes=""},...])
	 */
	public JsonObject getThreadInfo() {
		JsonObject jo = new JsonObject();
		
		try {
			
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		    // One snapshot supplies both the thread list and the traces, so threads started after
		    // it are not reported.
		    final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		    final List<Thread> threads = new ArrayList<Thread>(allStackTraces.keySet());		    
		    final boolean cpuTimeEnabled = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
		    final long[] deadlockedThreadIds = findDeadlockedThreadIds(threadMXBean);
		    final String hostAddress = Parameters.getHostAddress();
		    
			JsonArray result = new JsonArray();		
		    
		    for (final Thread thread : threads) {
		        final StackTraceElement[] stackTraceElements = allStackTraces.get(thread);
		        final List<StackTraceElement> stackTrace;
		        
		        // A null trace is passed on as null; otherwise the array is copied into a mutable
		        // list for ThreadInformations.
		        if (stackTraceElements == null) {
		            stackTrace = null;
		        } else {
		            stackTrace = new ArrayList<StackTraceElement>(Arrays.asList(stackTraceElements));
		        }
		        // -1 marks the times as unavailable when CPU timing is unsupported or disabled.
		        // The bean reports nanoseconds, so 2,500,000 ns becomes 2 ms. A thread that has
		        // ended returns -1 ns, which divides to 0.
		        long cpuTimeMillis = -1;
		        long userTimeMillis = -1;
		        if (cpuTimeEnabled) {
		            cpuTimeMillis = threadMXBean.getThreadCpuTime(thread.getId()) / 1000000L;
		            userTimeMillis = threadMXBean.getThreadUserTime(thread.getId()) / 1000000L;
		        }
		        // binarySearch needs the id array sorted, which findDeadlockedThreadIds ensures. A
		        // null array means every thread is reported as not deadlocked.
		        final boolean deadlocked = deadlockedThreadIds != null && Arrays.binarySearch(deadlockedThreadIds, thread.getId()) >= 0;
		        final ThreadInformations ti = new ThreadInformations(thread, stackTrace, cpuTimeMillis,
		                userTimeMillis, deadlocked, hostAddress);
		        
		        JsonObject threadInfo = new JsonObject();
		        
		        threadInfo.put("Thread", ti.getStackTrace());
		        threadInfo.put("Daemon", ti.isDaemon());
		        threadInfo.putInt("Priority", ti.getPriority());
		        threadInfo.put("State", ti.getState());
		        threadInfo.put("Executed method", ti.getExecutedMethod());
		        threadInfo.put("Cpu time (ms)", ti.getCpuTimeMillis());
		        threadInfo.put("User time (ms)", ti.getUserTimeMillis());
		        threadInfo.put("deadlocked", ti.isDeadlocked());
		        threadInfo.put("id", ti.getId());
		        threadInfo.put("globalThreadId", ti.getGlobalThreadId());
		        // Allocated bytes come from ServerThread rather than ThreadInformations and are
		        // queried with the same bean and thread id.
		        threadInfo.put("ThreadAllocatedBytes", ServerThread.getThreadAllocatedBytes(threadMXBean, thread.getId()));

		        result.put(threadInfo);
		    }
			
			jo.put("result", result);			
			jo.putInt("status", 200);			
			jo.put("message", "");
			jo.putInt("errorCode", 0);
			
		} catch (Exception e) {
			// The error object carries no result key, only status, message and errorCode.
			logger.error(e);
			try {
				jo.putInt("status", 500);			
				jo.put("message", e.getMessage());
				jo.putInt("errorCode", 1041601);
			} catch (JsonException e2){}
		}
		
		return jo;
	}
	
	/**
	 * Returns deadlocked thread ids in ascending order, or null when none are found. getMethod
	 * throws NoSuchMethodException rather than returning null when the method is absent, which
	 * also leads to the catch and monitor-only detection.
	 */
	private static long[] findDeadlockedThreadIds(ThreadMXBean threadMXBean) {
        long[] deadlockedThreadIds = null;
        try {
            final Method isSynchronizerUsageSupported = threadMXBean.getClass()
                    .getMethod("isSynchronizerUsageSupported");
            if (isSynchronizerUsageSupported != null) {
                // 호출 결과를 long[]로 받지 못하면 아래 catch에서 모니터 교착 스레드 조회로 대체된다
                deadlockedThreadIds = (long[]) isSynchronizerUsageSupported.invoke(threadMXBean);
            } else {
                deadlockedThreadIds = threadMXBean.findMonitorDeadlockedThreads();
            }
        } catch (final Exception e) {
            deadlockedThreadIds = threadMXBean.findMonitorDeadlockedThreads();
        }
        // Sorting is what makes the binarySearch in getThreadInfo valid; a null result, meaning no
        // monitor deadlock, is returned unchanged.
        if (deadlockedThreadIds != null) {
            Arrays.sort(deadlockedThreadIds);
        }
        return deadlockedThreadIds;
    }	
}
