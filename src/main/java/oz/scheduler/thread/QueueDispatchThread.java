/*
 * Takes tasks from the head of a TaskQueue and starts a TaskRunner thread for each one. When the
 * queue is empty it sleeps 200 ms. While idle time is active it leaves queued tasks in place.
 * Before each start it takes a slot from PeriodicCheckThread's shared counter, with a memory check
 * when a percentage is configured, and it then stamps the idle-time clock.
 */
package oz.scheduler.thread;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

public class QueueDispatchThread extends Thread{
	private TaskQueue dispatcher;
	private boolean running = false;

	private OZLog logger = null;
	
	public QueueDispatchThread(TaskQueue disp){
		this.dispatcher = disp;
		logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".QueueThread");
	}
	/**
	 * run sets running to true on entry, so this only ends a loop that has already started; the
	 * loop stops after its current pass.
	 */
	public void resetQueue(){
		this.dispatcher = new TaskQueue();
		running = false;
	}
	@Override
	public void run(){
		running = true;
		ExportConfigBase rec = null;
		while(running){
			if(dispatcher.size() == 0) {
				try{
					Thread.sleep(200);
				}catch(Exception e){
				}
				continue;
			}

            // During active idle time nothing is taken off the queue, so tasks wait until it ends.
            if(!PropertiesManager.getIdleTimeActive()){
                rec = (ExportConfigBase)dispatcher.getTasks().elementAt(0);
                dispatcher.removeTask(rec);
                
                // A positive memory percentage selects the acquire that also checks memory; zero
                // or less uses the plain acquire.
                if(PropertiesManager.getMemoryPercentage() > 0){
                	PeriodicCheckThread.taskCounter.acquireWithMemoryCheck(logger,PropertiesManager.getMemoryPercentage());                	
                }else{
                	PeriodicCheckThread.taskCounter.acquire();
                }
				new TaskRunner(rec).start();
				
				//--休憩時間用--
				PropertiesManager.setIdleTime(System.currentTimeMillis());
            }
		}
		return;
	}
}
