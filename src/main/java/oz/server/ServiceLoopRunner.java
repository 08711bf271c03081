/*
 * Adapts a ServiceLoop to Runnable so that a thread running it calls loopService.
 */
package oz.server;

class ServiceLoopRunner implements Runnable {
    ServiceLoop shutdownServer = null;

    public ServiceLoopRunner(ServiceLoop shutdownserver) {
        shutdownServer = shutdownserver;
    }

    public final void run() {
        shutdownServer.loopService();
    }
}
