/*
 * Lists every thread of this JVM as JSON for a GET. It combines a stack snapshot from
 * Thread.getAllStackTraces with CPU time, user time, deadlock state and allocation counts from the
 * platform ThreadMXBean. Each thread is wrapped in a JavaMelody ThreadInformations, whose getters
 * fill one JSON object under result, with status 200. Deadlocked ids are found once, sorted, and
 * then probed per thread by binary search. Any exception gives status 500 with the message and the
 * fixed code 1100002.
 */
package oz.webconsole.v1.monitoring;

import com.forcs.log4oz.OZLog;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import net.bull.javamelody.internal.common.Parameters;
import net.bull.javamelody.internal.model.ThreadInformations;

public class ServerThread extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServerThread");
	
	public ServerThread() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		String method = req.getMethod();

		if (method.equals("GET")) {
			sendAsJson(res, getThreadList(req));
		}
	}
	
	public String getThreadList(OZHttpServletRequest req) {
		
		JsonObject jso = new JsonObject();
		
		try {
			
			JsonArray data = new JsonArray();
			
			JsonObject item = null;
			final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
			// The list is built from the snapshot's key set, so it matches the stacks in
			// allStackTraces. Threads started after the snapshot are not listed.
			final List<Thread> threads = new ArrayList<Thread>(allStackTraces.keySet());

			// pour chaque thread, on affiche ses données
			long cpuTime;
			long userTime;
			// Per-thread times are read only when the JVM both supports and has enabled thread CPU
			// timing; otherwise both values are -1.
			final boolean cpuTimeEnabled = threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();

			final long[] deadlockedThreadIds = findDeadlockedThreadIds(threadMXBean);
			final String hostAddress = Parameters.getHostAddress();

			for (Thread thread : threads) {
				final StackTraceElement[] stackTraceElements = allStackTraces.get(thread);
				// A null stack array is passed on as a null list, not an empty one.
				final List<StackTraceElement> stackTrace = stackTraceElements == null ? null : new ArrayList<StackTraceElement>(Arrays.asList(stackTraceElements));

				if (cpuTimeEnabled) {
					// ThreadMXBean reports nanoseconds, so dividing by 1,000,000 gives
					// milliseconds: 2,500,000 ns becomes 2 ms.
					cpuTime = threadMXBean.getThreadCpuTime(thread.getId()) / 1000000;
					userTime = threadMXBean.getThreadUserTime(thread.getId()) / 1000000;
				} else {
					cpuTime = -1;
					userTime = -1;
				}

				// binarySearch relies on the sorted array from findDeadlockedThreadIds. A null
				// array means no thread counts as deadlocked.
				final boolean deadlocked = deadlockedThreadIds != null
						&& Arrays.binarySearch(deadlockedThreadIds, thread.getId()) >= 0;
				final ThreadInformations threadInformations = new ThreadInformations(thread, stackTrace, cpuTime, userTime, deadlocked, hostAddress);
				item = new JsonObject();
				item.put("Thread", threadInformations.getStackTrace());
				item.put("Daemon", threadInformations.isDaemon());
				item.putInt("Priority", threadInformations.getPriority());
				item.put("State", threadInformations.getState());
				item.put("Executed method", threadInformations.getExecutedMethod());
				item.put("Cpu time (ms)", threadInformations.getCpuTimeMillis());
				item.put("User time (ms)", threadInformations.getUserTimeMillis());
				item.put("deadlocked", threadInformations.isDeadlocked());
				item.put("id", threadInformations.getId());
				item.put("globalThreadId", threadInformations.getGlobalThreadId());
				item.put("ThreadAllocatedBytes", getThreadAllocatedBytes(threadMXBean, thread.getId()));
				data.put(item);

			}
			jso.put("result", data);
			jso.putInt("status", 200);
			jso.put("message", "");
			
		} catch (Exception e) {
			logger.error(e);
			try {
				jso.putInt("status", 500);
				jso.put("message", e.getMessage());
				jso.putInt("errorCode", 1100002);
			} catch (JsonException e1) {
			}
		}
		
		return jso.toString();
		
	}
	
	/**
	 * Calls getThreadAllocatedBytes reflectively through com.sun.management.ThreadMXBean, so
	 * nothing refers to that extension at compile time. Any failure, such as a missing class or a
	 * bean that does not implement it, yields -1.
	 */
	public static long getThreadAllocatedBytes(ThreadMXBean threadMXBean, long threadId) {
		try {
			final Method getThreadAllocatedBytesMethod = Class.forName("com.sun.management.ThreadMXBean")
					.getMethod("getThreadAllocatedBytes", long.class);
			return (Long) getThreadAllocatedBytesMethod.invoke(threadMXBean, threadId);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Uses findDeadlockedThreads, which also covers ownable synchronizers, when the bean reports
	 * synchronizer usage support. If the reflective lookup or call throws, it falls back to
	 * findMonitorDeadlockedThreads. Non-null results are sorted because callers search them with
	 * Arrays.binarySearch.
	 */
	private static long[] findDeadlockedThreadIds(ThreadMXBean threadMXBean) {
		long[] threadIds = null;
		try {
			final Method isSynchronizerUsageSupportedMethod = threadMXBean.getClass()
					.getMethod("isSynchronizerUsageSupported");
			if (isSynchronizerUsageSupportedMethod != null) {
				threadIds = (Boolean) isSynchronizerUsageSupportedMethod.invoke(threadMXBean)
						? threadMXBean.findDeadlockedThreads()
						: threadMXBean.findMonitorDeadlockedThreads();
			} else {
				threadIds = threadMXBean.findMonitorDeadlockedThreads();
			}
		} catch (Exception e) {
			threadIds = threadMXBean.findMonitorDeadlockedThreads();
		}
		if (threadIds != null) {
			Arrays.sort(threadIds);
		}
		
		return threadIds;
	}
}
