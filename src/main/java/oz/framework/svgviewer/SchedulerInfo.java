/*
 * Holds one scheduler server's host, port, alias and URL, plus mutable state: active and alive
 * flags, a public connection count, a load weight and a lastChecked timestamp. Both constructors
 * set lastChecked to the creation time. Only the first sets serverUrl, and only the second sets
 * active.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerInfo {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SchedulerInfo");
	private String host;		//serverIp
	private int port;			//serverport
	private String serverUrl;
	private String alias;
	private boolean active = true;
	public int connections = 0;
    private boolean alive = true;
    /**
     * Divisor in SchedulerEntry.getWeight; the default 50 adds 0.02 to the score per connection.
     */
    public int weight = 50;
    /**
     * SchedulerHealthChecker.run compares this against its interval to skip probes.
     */
    public long lastChecked = 0;


    public SchedulerInfo(String host, int port, String alias, String serverUrl){
        this.host = host;
        this.port = port;
        this.alias = alias;
        this.serverUrl = serverUrl;
        this.lastChecked = System.currentTimeMillis();
    }

    public SchedulerInfo(String host, int port, boolean active, String alias) {
        this.host = host ;
        this.port = port ;
        this.alias = alias ;
        this.active = active;
        this.lastChecked = System.currentTimeMillis();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
