/*
 * Watches one viewer process for a ViewerProcessSession. The timeout in minutes comes from the
 * session when it is positive and otherwise from the global setting. With a positive timeout the
 * checker polls every 200 ms until the time has passed, then takes the process out of
 * PeriodicCheckThread's registry and destroys it. It sets timedOut only when that removal
 * succeeded. With no timeout it instead reads the process's error stream until end of stream.
 * Pausing ends the watch at the next check without destroying anything.
 */
package oz.scheduler.thread;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;

/**
 * VIEWERタイムアウト監視を行うクラス
 *
 */
class ViewerTimeoutChecker extends Thread {
	final ViewerProcessSession owner;
    private Process process;
    private boolean timedOut = false;
    private boolean paused = false;
    public ViewerTimeoutChecker(final ViewerProcessSession owner, Process process) {
		super();
		this.owner = owner;
		this.process = process;
    }

    /**
     * 実行.
     */
    @Override
    public void run() {
        InputStream is = null;
        int n;

        long lStartTime = System.currentTimeMillis();
        try {
        	//VIEWERタイムアウト待ち時間設定の取得
        	int lTimeOut = PropertiesManager.getViewerTimeout();
        	// The session value overrides the global one only when it is greater than zero.
        	int t = owner.session.getViewerTimeout();
        	if(t > 0) lTimeOut = t;
            if(lTimeOut > 0){
                // Minutes are converted to milliseconds; for example, a timeout of 3 gives 180,000
                // ms.
                int lMsec = lTimeOut * 60 * 1000;
                boolean isOutput = false;
                while (true) {
                    // When paused, this block is skipped and the break below ends monitoring at
                    // once, leaving timedOut false.
                    if(!paused){
                    	if(!isOutput){
                            owner.cat.debug("Time out check start...");
                            isOutput = true;
                    	}
	                    if((System.currentTimeMillis() - lStartTime ) > lMsec){
	                        owner.cat.debug("Time out process."+process.toString());
	                        // If the registry no longer holds the process, it was already taken
	                        // out elsewhere, so it is not destroyed here and timedOut stays false.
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
                // Without a timeout the thread stays alive until the process's error output
                // reaches end of stream.
                owner.cat.debug("Time out check is false.");
                //--プロセスのエラー出力が終わるまで待つ--
                is = process.getErrorStream();
                while (true) {
                    n = is.read();
                    if (n == -1) break;
                }
                timedOut = false;
            }
        } catch (Exception ignore) {
            // Any failure, including an interrupt during sleep, is logged and ends the check
            // without setting timedOut.
            owner.cat.error("Error:"+ignore.getMessage());
        } finally{
            try{if(is != null)is.close();is = null;}catch(Exception e){}
        }
    }

    /**
     * タイムアウトの有無を返す.
     *
     * @return タイムアウトが発生していればtrue、していなければfalse
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * タイムアウト監視を打ち切るかを設定.
     *
     * @param paused 監視を打ち切る場合はtrue
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
