/*
 * Liveness probe for one scheduler host that reports state changes back to a SchedulerRoundRobin.
 * The constructor uses reflection to build an InetSocketAddress for the host and port, and to find
 * a two-argument connect method on the given socket class. Each run invokes that method with the
 * timeout on a fresh instance of the class, retrying up to the set count. A run is skipped while
 * less than the interval has passed since the SchedulerInfo's lastChecked time.
 */
package oz.framework.svgviewer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;

public class SchedulerHealthChecker implements Runnable  {
    private SchedulerInfo schedulerInfo = null;
    private int retries = 3;
    private int timeoutMs;
    private int intervalMs;
    private SchedulerRoundRobin scheduler = null;
    private Object address = null;
    private Method connectMethod = null;
    private Class socketClass = null;

    public SchedulerHealthChecker(Class socketClass, SchedulerRoundRobin scheduler, SchedulerInfo si, int retries, int timeoutSec, int intervalSec) {
        this.schedulerInfo = si;
        this.retries = retries;
        this.timeoutMs = timeoutSec * 1000;
        this.intervalMs = intervalSec * 1000;
        this.scheduler = scheduler;
        this.socketClass = socketClass;

        try {
			Class addrClass = Class.forName("java.net.InetSocketAddress");
			Class[] constructorArgType = new Class[2];
			constructorArgType[0] = String.class;
			constructorArgType[1] = int.class;
			Object[] constructorArgVal = new Object[2];
			constructorArgVal[0] = si.getHost();
			constructorArgVal[1] = new Integer(si.getPort());
			address = addrClass.getConstructor(constructorArgType).newInstance(constructorArgVal);

			// getDeclaredMethods lists only methods declared by socketClass itself, and the first
			// two-parameter connect wins; if none matches, connectMethod stays null.
			Method[] allMethods = socketClass.getDeclaredMethods();
			for (int i = 0; i < allMethods.length; i++) {
				if (!allMethods[i].getName().equalsIgnoreCase("connect"))
					continue;
				if (allMethods[i].getParameterTypes().length == 2) {
					connectMethod = allMethods[i];
					break;
				}
			}
		} catch (Throwable e) {
			// Any failure here is only printed, leaving address or connectMethod null.
			e.printStackTrace();
		}
	}

    public void run() {
        boolean isAlive = false;

        // Example: with a 30 s interval and a check 10 s ago, this returns without probing.
        if ((System.currentTimeMillis() - this.schedulerInfo.lastChecked) < this.intervalMs) return;

        for (int attempts = 0; attempts < this.retries && !isAlive; attempts++){
            Socket socket =null;
            try {
                socket =(Socket) socketClass.newInstance();
                connectMethod.invoke(socket, address, new Integer(timeoutMs));
                socket.close();
                isAlive = true;
            } catch(Exception ex) {
                // The host you are trying to verify is not active.
                // we nuke the exception and continue trying to connect
            } finally {
                try {
                    if(socket != null)    socket.close();
                } catch(IOException ex) {
                }
                socket = null;
            }
        }

        // The round robin is told only when the state flips, and before the SchedulerInfo's own
        // flag is updated.
        if (this.schedulerInfo.isAlive() != isAlive) {
            this.scheduler.SetSchedulerInfoAlive(this.schedulerInfo, isAlive);
            this.schedulerInfo.setAlive(isAlive);
        }
    }
}
