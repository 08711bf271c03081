/*
 * Runs periodic health checks on each scheduler entry held by a SchedulerRoundRobin. Through
 * reflection, the constructor creates a scheduled thread pool sized to the number of entries.
 * ActiveTask then schedules one SchedulerHealthChecker per entry at a fixed rate, and shutdown
 * stops the pool. The concurrency classes are all reached by reflection, and failures are logged
 * as warnings rather than thrown.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerCheckerExecutor {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".Html5ManagerHealthCheckr");
	SchedulerRoundRobin roundRobin = null;
	private int retry = 3;
	private int timeout = 1000;
	private int interval;

	Class scheduledExecutorServiceClass = null;
	/**
	 * Created by the constructor and left null if reflection fails; ActiveTask then schedules
	 * nothing, and shutdown only logs a warning.
	 */
	Object executor = null;

	public SchedulerCheckerExecutor(SchedulerRoundRobin roundRobin, int interval, int retry, int timeout) {
		this.roundRobin = roundRobin;
		this.retry = retry;
		this.timeout = timeout;
		this.interval = interval;
		try {
			Class executors = Class.forName("java.util.concurrent.Executors");
			Method method = executors.getDeclaredMethod("newScheduledThreadPool", new Class[] { int.class });
			if(method != null) {
				// The pool gets one thread per scheduler entry, so three entries give a pool of
				// three threads.
				executor = method.invoke(executors, new Object[] {new Integer(roundRobin.getSchedulerInfos().length) });
				scheduledExecutorServiceClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
			}
		}catch(Throwable e) {
			log.warn(e.getMessage());
		}
	}

	public void ActiveTask() {
		Class socketClass = null;

		Object[] schedulerInfos = roundRobin.getSchedulerInfos();
		Object timeunit = null;
		Method m2 = null;
		try {
			// 리플렉션으로 TimeUnit.SECONDS 를 구함
			socketClass = Class.forName("java.net.Socket");
			Class timeunitClass = Class.forName("java.util.concurrent.TimeUnit");
			Class enumClass = Class.forName("java.lang.Enum");
			Method valueMethod = enumClass.getDeclaredMethod("valueOf", new Class[] {Class.class, String.class});
			timeunit = valueMethod.invoke(enumClass, new Object[] {timeunitClass, "SECONDS"});

			// scheduleAtFixedRate 메소드를 찾음
			Method[] methods = scheduledExecutorServiceClass.getDeclaredMethods();
			for(int i=0; i<methods.length; i++){
				// The first method named scheduleAtFixedRate is used; it takes a Runnable, an
				// initial delay, a period and a time unit.
				if(methods[i].getName().equalsIgnoreCase("scheduleAtFixedRate")){
					m2 = methods[i];
					break;
				}
			}
			
		}catch(Throwable e) {
			log.warn(e.getMessage());
		}

		for(int i=0; i < schedulerInfos.length; i++) {
			SchedulerEntry se = (SchedulerEntry)schedulerInfos[i];
			SchedulerInfo si = se.getInfo();
			SchedulerHealthChecker ans = new SchedulerHealthChecker(socketClass, roundRobin, si, retry, timeout, interval);
			try {
				if(m2 != null){
					// Each checker first runs after one second, then every interval seconds; with
					// an interval of 2, runs start at 1, 3 and 5 seconds.
					m2.invoke(executor, new Object[] {ans, new Integer(1), new Integer(interval), timeunit});
				}
			}catch(Throwable e) {
				log.warn(e.getMessage());
			}
		}
	}

	public void shutdown() {
		try {
			// shutdown is looked up on the pool's superclass, and that declared method is invoked
			// on the pool.
			Method m = executor.getClass().getSuperclass().getDeclaredMethod("shutdown", (Class[]) null);
			if(m != null){
				m.invoke(executor);
			}
		}catch(Throwable e) {
			log.warn(e.getMessage());
		}
	}

	public static void main(String args[]) throws Throwable {
		List list = new ArrayList();
		list.add(new SchedulerEntry("192.168.130.172", 9521, "aaaa", ""));
		list.add(new SchedulerEntry("192.168.130.172", 9522, "bbb", ""));
		list.add(new SchedulerEntry("192.168.130.172", 9523, "ccc", ""));
		SchedulerRoundRobin arr = new SchedulerRoundRobin(list);
		SchedulerCheckerExecutor ex = new SchedulerCheckerExecutor(arr, 2, 5, 2);
		ex.ActiveTask();
	}
}
