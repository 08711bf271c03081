/*
 * Wraps a SchedulerInfo built from the constructor's arguments and scores its load against its
 * weight.
 */
package oz.framework.svgviewer;

public class SchedulerEntry {

	private SchedulerInfo info = null;

    public SchedulerEntry(String host, int port, String alias, String pushServiceURL){
        info = new SchedulerInfo(host, port, alias, pushServiceURL);
    }

    public SchedulerInfo getInfo(){
        return info;
    }

    public float getWeight(int size){
        // Example: 10 connections, size 5 and weight 50 give (10+5)/50 = 0.3.
        return (float)(info.connections + size) / info.weight;
    }
}
