/*
 * Background loop that decides when scheduled tasks run. Every 40 seconds, or sooner when
 * notified, it walks each group in taskGroups from its second element on. Each task whose
 * checkSchedule returns 1 is marked 'R' and handed to the TaskQueue, and each that returns a
 * negative value has its task file deleted and is dropped from its group. The whole loop runs
 * holding the lock on taskGroups and releases it only while waiting. After the scan it may start
 * an idle-time handler thread and always starts a monitor thread. A static list of child processes
 * is kept so stopThread can destroy them.
 */
package oz.scheduler.thread;

import com.forcs.log4oz.OZCategory;
import com.forcs.log4oz.OZLog;

import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.scheduler.ThreadBudget;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeHandler;
import oz.scheduler.json.SchedulerMonitorTask;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

/**
 * 実行すべきタスクをTaskQueueに渡すスレッド
 * 定期的にタスクをチェックする。
 */
public class PeriodicCheckThread extends Thread {
	private static OZLog periodicLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".PeriodicallyCheck");
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");
	final static OZLog forceDebugLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + OZThreadLocal.FORCEDEBUG + "PeriodicallyCheck");
	
	/**
	 * Shared by every thread that registers a process. The timeout monitors destroy a process only
	 * after unregisterProcess succeeds, so a process is destroyed by whichever code takes it out
	 * of this list.
	 */
	private static Vector processes = new Vector();
	
	/**
	 * プロセスの登録
	 * @param p 登録するプロセス
	 */
	public static void registerProcess(Process p) {
		processes.add(p);
	}
	/**
	 * プロセスの登録を解除
	 * @param p   登録を解除するプロセス
	 * @return 指定されたプロセスが存在しなければfalse
	 */
	public static boolean unregisterProcess(Process p) {
		return processes.remove(p);
	}
	
	/**
	 * 登録されている全プロセスの破棄
	 */
	public static void destroyProcesses() {
		Process p = null;
		// Removes from the front until the list is empty, so each process still registered is
		// destroyed once.
		while(processes.size()>0) {
			p = (Process)processes.remove(0);
			System.out.println("Destory process :"+p);
			p.destroy();
		}
		monitorLog.info("Scheduler server is close.");
	}
	
	private boolean running = true;
	/**
	 * The flag is cleared before notifying, so the woken loop sees false and exits. Entering the
	 * synchronized block waits until run is parked in wait, because run holds that lock at every
	 * other time.
	 */
	public void stopThread(){
		running = false;
		synchronized (taskGroups){
			taskGroups.notify();
		}
		destroyProcesses();
	}
	public boolean isRunning() {
		return running;
	}
	private Vector taskGroups;
	private TaskQueue dispatcher;
    /**
     * Static and replaced by each constructor call. QueueDispatchThread acquires from it and run
     * reads its running count, so a PeriodicCheckThread must be constructed before either uses it.
     */
    public static oz.scheduler.ThreadBudget taskCounter = null;
    /**
    * PeriodicCheckThreadコンストラクタ.
    *
    * @param taskGroups ExportConfigBaseのVectorを格納するVector
    * @param dispatcher TaskQueue
    * @param maxCount スレッドの数
    */
    public PeriodicCheckThread(Vector taskGroups, TaskQueue dispatcher, int maxCount) {
        this.taskGroups = taskGroups;
        this.dispatcher = dispatcher;
        taskCounter = new ThreadBudget(maxCount);
		forceDebugLog.setPriority("FORCEDEBUG");       
    }

    /**
     * タスクを定期的にチェックし、実行すべきタスクをTaskQueueに渡す
     */
    @Override
    public void run() {
        boolean bNoTaskStarted;

        // TaskRunner gets the same group Vector that this loop scans and edits.
        TaskRunner.setTaskGroups(taskGroups);

        ExportConfigBase fileInfo;
        bNoTaskStarted = true;

        // Code that changes taskGroups under this same lock can only get in while the loop is
        // inside wait.
        synchronized (taskGroups) {
            while (running) {
                // 各グループの先頭要素を除いた全タスクを更新
                if(ExportConfigBase.isRefreshRequired()) {
                    for (int i = 0; i < taskGroups.size(); i++) {
                        Vector vTasks = (Vector)taskGroups.elementAt(i);
                        // Index 0 of each group is skipped in both the refresh pass and the
                        // schedule pass.
                        for (int j = 1; j < vTasks.size(); j++) {
                            ExportConfigBase ec = (ExportConfigBase)vTasks.elementAt(j);
                            ec.refresh();
                        }
                    }
                }
                for (int i = 0; i < taskGroups.size(); i++) {
                    Vector vTasks = (Vector)taskGroups.elementAt(i);
                    for (int j = 1; j < vTasks.size(); j++) {
                        fileInfo = (ExportConfigBase)vTasks.elementAt(j);
                        // Only 1 starts the task and only a negative value deletes it; any other
                        // result leaves the task as it is until the next cycle.
                        int ret = fileInfo.checkSchedule();
                        if (ret == 1) {
                        	if(fileInfo.getProperties().getProperty("global.serverloglevel", "").equals("forcedebug")) {
                        		forceDebugLog.debug("TaskExcute["+fileInfo.getTaskName()+"] is started.");
                        	}else {
                        		periodicLog.debug("TaskExcute["+fileInfo.getTaskName()+"] is started.");	
                        	}
                            // The status is set before queuing, so the task is already marked 'R'
                            // when the dispatcher can take it.
                            fileInfo.setStatus('R');
                            dispatcher.addTask(fileInfo);
                            bNoTaskStarted = false;
                        } else if(ret < 0) {
        					boolean forceDebug = false;
                            if(fileInfo.getProperties().getProperty("global.serverloglevel", "").equals("forcedebug")) {
                            	forceDebug = true;
                            }

        					// A failed file delete is only logged; the task is still removed from
        					// its group below.
        					if(!fileInfo.deleteTaskFile()) {
        						if(forceDebug) {
        							forceDebugLog.error("[fileName : "+fileInfo.getFileName()+"] Can't delete a task-info file.");
        						}else {
    								periodicLog.error("[fileName : "+fileInfo.getFileName()+"] Can't delete a task-info file.");
        						}
        					}
        					vTasks.removeElementAt(j);
                            // After removing index j, the next task shifts down into j. For
                            // example, removing j=2 from four elements moves the old index 3 to 2,
                            // and j-- followed by the loop's j++ checks index 2 again.
                            j--;
        					String msg = "%% Because Task ["+fileInfo.getTaskName()+"] has no more scheduled running time, task is deleted. %%";
                        	if(forceDebug) {
                        		forceDebugLog.info(msg);
                        	}else {
                        		periodicLog.info(msg);
                        	}
                        }
                    }
                }


                //--実行すべきタスクが存在せず、待ち受け予約がない時休憩時間を取得--
                if(bNoTaskStarted) {
                	// The idle handler is considered only when no task was queued in this cycle
                	// and the counter reports nothing running.
                	if(taskCounter.getRunningCount() == 0) {
                		if(PropertiesManager.getOZSchedulerIdleTime() != null && PropertiesManager.getIdleTime() > 0) {
                        	long spTime = System.currentTimeMillis();
                        	long idleTime = PropertiesManager.getIdleTime();
                			// idleTime is in milliseconds and the overtime is multiplied by 1000,
                			// so it is in seconds. With idleTime 1,000,000 and an overtime of 60,
                			// the handler may start once the clock passes 1,060,000.
                			if(!PropertiesManager.getIdleTimeActive() && (idleTime + PropertiesManager.getIdleTimeOvertime()*1000) < spTime) {
                                //--休憩非同期--
                    			PropertiesManager.setIdleTime(System.currentTimeMillis());
                            	// Storing the current time first means the next cycle cannot start
                            	// another handler until a full overtime has passed again. The
                            	// handler receives the logger's category when the idle-time object
                            	// is an OZSchedulerIdleTime, and the logger itself otherwise.
                            	OZSchedulerIdleTimeHandler ih = null;
                            	if(PropertiesManager.getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime) {
                                	ih = new OZSchedulerIdleTimeHandler(((OZCategory)periodicLog).getCategory());		
                            	}else {
                                	ih = new OZSchedulerIdleTimeHandler(periodicLog);                            		
                            	}
                             	// The handler runs on its own thread so this loop goes on to wait
                             	// without blocking on it.
                             	new Thread(ih).start();
                			}
                		}
            		}
                }
                
                //--スケジューラ監視用--
                SchedulerMonitorTask task = new SchedulerMonitorTask(periodicLog);
                // A monitor task starts on every cycle, whether or not any task ran.
                new Thread(task).start();
                
                // The flag is reset so each cycle judges idleness only from the tasks it started
                // itself.
                bNoTaskStarted = true;
                // wait gives up the lock for up to 40,000 ms. stopThread's notify ends it early,
                // and an interrupt is only logged, so the loop continues while running is true.
                try {
                    // 40秒ごとにチェックする
                    taskGroups.wait (40000);
                } catch (InterruptedException ex) {
                	periodicLog.error(ex);
                }
            }
        }
    }

}
