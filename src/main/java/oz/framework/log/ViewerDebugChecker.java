/*
 * Runs viewer debug cleanup on one background thread: the constructor creates the scheduler,
 * scheduleCheck queues a single ViewerDebugCleaner run an hour later, and stop shuts the scheduler
 * down.
 */
package oz.framework.log;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oz.version.OZSERVERFRAMEWORKVER;

public class ViewerDebugChecker {
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".ViewerDebugCheckerExecutor");
    
    ScheduledExecutorService executor = null;
    File viewerDebugDir = null;
    public ViewerDebugChecker() {
        executor = Executors.newScheduledThreadPool(1);
        if(OZLogManager.getInstance().getViewerDebugActive()) {
            // Left null when viewer debug is inactive.
            viewerDebugDir = new File(OZLogManager.getViewerDebugLOC()); 
        }
    }    
    
    public void scheduleCheck() {
        executor.schedule(new ViewerDebugCleaner(this), 3600, TimeUnit.SECONDS);
    }

    public void stop() {
        // Already delayed runs still fire after shutdown under the executor's default policy.
        executor.shutdown();
    }

    
 
}
