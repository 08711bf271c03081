/*
 * Performs the same viewer-process timeout watch for a TaskRunner. The timeout is the runner's
 * session value if positive, else the global value. A positive timeout is polled every 200 ms and,
 * once exceeded, leads to the process being unregistered from PeriodicCheckThread and destroyed. A
 * zero timeout makes the thread read the process's error stream to its end.
 */
package oz.scheduler.thread;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;

/**
* Viewerタイムアウト監視を行うクラス.
*
*/
class ViewerTimeoutMonitor extends Thread {
	final TaskRunner owner;
    private Process process;
    private boolean timedOut = false;
    private boolean paused = false;
    public ViewerTimeoutMonitor(final TaskRunner owner, Process p) {
		super();
		this.owner = owner;
		this.process = p;
    }

    @Override
    public void run() {
        InputStream is = null;
        int n;

        long startTime = System.currentTimeMillis();
        try {
        	int timeout = PropertiesManager.getViewerTimeout();
        	// A zero or negative session value falls back to the global timeout.
        	int t = owner.session.getViewerTimeout();
        	if(t > 0) timeout = t;
            if(timeout > 0){
                // For example, a timeout of 2 minutes gives 120,000 ms.
                int ms = timeout*60*1000;
                boolean isOutput = false;
                while (true) {
                    // Setting paused to true makes the next pass skip this check and reach the
                    // break, so the process is left running.
                    if(!paused){
                    	if(!isOutput){
                            owner.cat.debug("Time out check start...");
                            isOutput = true;
                    	}
	                    if((System.currentTimeMillis()-startTime)>ms){
	                        owner.cat.debug("Time out process."+process.toString());
	                        // Destroying only after a successful removal keeps the process from
	                        // also being destroyed by destroyProcesses.
	                        if(PeriodicCheckThread.unregisterProcess(process)) {
	                            owner.cat.debug("process is remove.");
	                            process.destroy();
	                            process = null;
	                            timedOut = true;
	                        }else{
	                            owner.cat.debug("process is not remove.");
	                        }
	                    }else{
	                        Thread.sleep(200);
	                        continue;
	                    }
                    }
                    break;
                }
                owner.cat.debug("Time out check finish...");
            }else{
                // The error stream is drained to end of stream and never timed out, so timedOut
                // ends false.
                owner.cat.debug("Time out check is false.");
                is = process.getErrorStream();
                while (true) {
                    n = is.read();
                    if (n == -1) break;
                }
                timedOut = false;
            }
        } catch (Exception ignore) {
            owner.cat.error("Error:"+ignore.getMessage());
        } finally{
            // The stream is opened only in the no-timeout branch, so it is closed only when that
            // branch set it.
            try{if(is!=null)is.close();is=null;}catch(Exception e){}
        }
    }

    /**
     * True only after this monitor removed and destroyed the process on timeout.
     */
    public boolean isTimedOut() {
        return timedOut;
    }

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

}
