/*
 * Watches one external process for its owning export task. With a positive viewer timeout, it
 * polls until the limit passes or setStopped(true) is called, and may destroy the process on
 * timeout. Otherwise it reads the process's error stream to its end. isTimedOut afterwards reports
 * whether the process was destroyed.
 */
package oz.scheduler.json;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;
import oz.scheduler.thread.PeriodicCheckThread;

class ProcessTimeoutThread extends Thread {
    private Process process;
    private boolean timedOut = false;
    private boolean stopped = false;
    final ExportTask owner;

    public ProcessTimeoutThread(ExportTask task, Process p) {
        super();
        this.owner = task;
        this.process = p;
    }

    @Override
    public void run() {
        boolean timeoutCheckStarted = false;
        long st = 0L;
        st = System.currentTimeMillis();

        InputStream stm = null;
        try {
            int checkIntervalTime = 200;
            int timeoutTime = PropertiesManager.getViewerTimeout();
            if (timeoutTime > 0) {
                // Minutes become milliseconds, so 5 gives 300000; above 35791 minutes the int
                // product overflows.
                timeoutTime = timeoutTime * 60 * 1000;

                // stopped is checked only in this loop, every 200 ms; the draining branch ignores
                // it and ends with the stream.
                while (!stopped) {
                    if (!timeoutCheckStarted) {
                        owner.cat.debug("Time out check start...");
                        timeoutCheckStarted = true;
                    }
                    if (System.currentTimeMillis() - st > timeoutTime) {
                        owner.cat.debug("Time out process." + process.toString());

                        // The process is destroyed only when unregisterProcess returns true, the
                        // only path that sets timedOut; the loop ends either way.
                        if (PeriodicCheckThread.unregisterProcess(process)) {
                            owner.cat.debug("process is remove.");
                            process.destroy();
                            process = null;
                            timedOut = true;
                        } else {
                            owner.cat.debug("process is not remove.");
                        }
                        break;
                    } else {
                        Thread.sleep(checkIntervalTime);
                    }
                }
                owner.cat.debug("Time out check finish...");
            } else {
                owner.cat.debug("Time out check is false.");

                // drain the error stream until it ends
                stm = process.getErrorStream();
                int in;
                // Bytes are discarded; read blocks until the process writes or closes the stream.
                while ((in = stm.read()) != -1) {
                }

                timedOut = false;
            }
        } catch (Exception e) {
            // Failures, including an interrupted sleep, are logged and end the thread.
            owner.cat.error("Error:" + e.getMessage());
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (Exception ingore) {
            }
        }
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
