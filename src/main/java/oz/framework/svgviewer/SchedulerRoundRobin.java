/*
 * Picks a scheduler server for each request by round robin over the entries whose info reports
 * alive, with an optional weighted order, and keeps that choice current as entries are added,
 * modified, removed or change alive state. The mutable list passed in is the source of truth; each
 * change to it or to an alive flag goes through refresh(), which rebuilds the array snapshots that
 * the lookups read. getSchedulerInfo() walks aliveSchedulers with a shared cursor and, in weighted
 * mode, swaps that array at each wrap between the plain alive order and a weight-built order.
 * Alias lookups compare case-insensitively.
 */
package oz.framework.svgviewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class SchedulerRoundRobin {
    private List schedulerList = null;  //객체 추가 삭제가 가능해서 List로 함.
    private Object[] allSchedulers; 	//리스트를 array로 변환해서 저장한 것. remove나 add 할 때 변경.
    private Object[] aliveSchedulers; 	//alive 된 schedulers
    /**
     * The plain alive order from the last refresh; aliveSchedulers is either this array or
     * weightedSchedulers, and both have the same length, so currentIndex fits either.
     */
    private Object[] activeSchedulers;
    private Object[] weightedSchedulers; //WeightedRountRobin 정렬이 수행된 것.
    /**
     * Starts at -1 so the first pre-increment yields 0. refresh() does not reset it; if the alive
     * set shrinks, the >= test in getSchedulerInfo() sends an out-of-range value back to 0.
     */
    private int currentIndex = -1;
    private int weightedRound = 0; // WeightedRoundRobin 일 경우에 회수를 카운팅해서 지정. WeightedRoundRobinLimit 되면 재정렬.
    private int weightedRoundLimit = 2; // defaultLimit : 2
    private boolean weightedRoundrobin = false;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public SchedulerRoundRobin (List schedulerList) {
        this.schedulerList = schedulerList;
        refresh();
    }

    public int getLength() {
        return schedulerList.size();
    }

    public synchronized Object[] getSchedulerInfos(){
        return this.schedulerList.toArray();
    }

    /**
     * Keeps the entries whose info is alive, in list order, allocates a fresh weighted buffer of
     * that size, restores the plain order and restarts the round count. Returns the full snapshot
     * so callers that found allSchedulers null can use it directly.
     */
    private synchronized Object[] refresh(){
    	Object[] schedulers = schedulerList.toArray();
    	allSchedulers = schedulers;

        List k = new ArrayList();

        for (int i = 0; i < schedulers.length; i++){
            if (((SchedulerEntry)schedulers[i]).getInfo().isAlive())
            	k.add(schedulers[i]);
        }

        aliveSchedulers = k.toArray();
        weightedSchedulers = new Object[aliveSchedulers.length];
        activeSchedulers = aliveSchedulers;
        // Restarting at 0 means the next wrap counts as round 1 and serves the plain order first.
        weightedRound = 0;

        return schedulers;
    }

    /**
     * Repeated calls with an unchanged state do not rebuild the snapshots.
     */
    public void SetSchedulerInfoAlive(SchedulerInfo si, boolean alive){
        if (si.isAlive() == alive) return;
        si.setAlive(alive);
        refresh();
    }

    public void setWeightedRoundrobin(boolean b){
        if(weightedRoundrobin == b) return; 	//weighted Round Robin 설정이 변경된 경우에만 refresh 한다.
        weightedRoundrobin = b;
        refresh();
    }

    /**
     * The emptiness checks read activeSchedulers without the lock; the cursor step runs under it
     * and uses aliveSchedulers, which has the same length. With one alive entry the cursor does
     * not move.
     */
    public SchedulerInfo getSchedulerInfo() throws SchedulerException2{
        Object[] schedulers = activeSchedulers;
        if (schedulers == null){
            refresh();
            schedulers = activeSchedulers;
            if (schedulers == null) {
            	throw new SchedulerException2(27000001, "No registered Scheduler.");
            }
        }

        // Uses the full snapshot to tell an empty registry apart from one where no entry is alive.
        if (schedulers.length < 1 ){
            if (allSchedulers.length < 1)
                throw new SchedulerException2(27000001, "No registered Scheduler.");
            else
                throw new SchedulerException2(27000001, "Scheduler is not alive.");
        }

        // alive 서버가 하나뿐인 경우
        if (schedulers.length < 2 )
            return ((SchedulerEntry)schedulers[0]).getInfo();


        /**
         *
         * 핵심 처리 부분 : RoundRobin & WeightedRoundRobin Schedule Making
         *
         * */
        SchedulerEntry se = null;
        synchronized(this){
            schedulers = aliveSchedulers;
            // A full pass over the array is one round; the weighted logic below runs only at a
            // wrap, so the order never changes mid-pass.
            if (++currentIndex >= schedulers.length) {
                currentIndex = 0; //Round 된 경우.
                if (weightedRoundrobin && schedulers.length > 1) {
                    // With the default limit of 2, rounds alternate: after refresh the first wrap
                    // makes the count 1 and serves the plain order, the second reaches 2, resets
                    // to 0 and serves the weighted order, the third is plain again.
                    if(++weightedRound == 1) {
                        aliveSchedulers = activeSchedulers;
                        schedulers = aliveSchedulers;
                    } else if (weightedRound >= weightedRoundLimit) {
                    	weightedRound = 0;

                        // Sorting a copy keeps activeSchedulers in plain order for the plain
                        // rounds.
                        Object[] tmpArray = new Object[activeSchedulers.length];
                        System.arraycopy(activeSchedulers, 0, tmpArray, 0, activeSchedulers.length);

                        //0. sorting weightd round robin
                        for (int j=tmpArray.length; j>0; j--) {
                            // Bubble sort ascending by getWeight(0); equal weights are not
                            // swapped, so their plain order is kept.
                            for (int i=0;i < j-1; i++) {
                                if (((SchedulerEntry)tmpArray[i]).getWeight(0) > ((SchedulerEntry)tmpArray[i+1]).getWeight(0)) {
                                    Object tmp = tmpArray[i];
                                    tmpArray[i] = tmpArray[i+1];
                                    tmpArray[i+1] = tmp;
                                }
                            }
                        }

                        // 모든 가중치가 같으면 순서를 그대로 사용
                        if ( ((SchedulerEntry)tmpArray[0]).getWeight(0) == ((SchedulerEntry)tmpArray[tmpArray.length -1]).getWeight(0) ) {
                            aliveSchedulers = activeSchedulers;
                            schedulers = aliveSchedulers;
                        }
                        else {
                            //0. 1st element save
                            int j = 0;
                            // Fills a list of the same length from the lowest weight up: slot i
                            // repeats the current entry while the entry at sorted position i has a
                            // larger getWeight(0) than temp1.getWeight(addWeight), raising
                            // addWeight by 2 each repeat; otherwise the next sorted entry becomes
                            // current and addWeight resets to 2. For sorted A, B, C, if the test
                            // is true at i=1 and false at i=2, the result is A, A, B and C gets no
                            // slot. j never passes i, so tmpArray[j] stays in range.
                            int addWeight = 2;
                            SchedulerEntry temp1 = (SchedulerEntry)tmpArray[j];
                            weightedSchedulers[0] = temp1;

                            for (int i = 1;i<tmpArray.length;i++) {
                                if (((SchedulerEntry)tmpArray[i]).getWeight(0) > temp1.getWeight(addWeight)) {
                                    weightedSchedulers[i] = temp1;
                                    addWeight += 2;
                                }
                                else {
                                    j++;
                                    addWeight = 2;
                                    temp1 = (SchedulerEntry)tmpArray[j];
                                    weightedSchedulers[i] = temp1;
                                }
                            }

                            // Swapped inside the lock, so following calls walk this order until
                            // the next wrap.
                            aliveSchedulers = weightedSchedulers;
                            schedulers = aliveSchedulers;
                        }
                    }
                }
            }
            se = (SchedulerEntry)schedulers[currentIndex];
        }

        return se.getInfo();
    }

    /**
     * Searches the full snapshot, so a dead entry is found but rejected with its own message; the
     * first match wins.
     */
    public SchedulerInfo getSchedulerInfo(String alias)  throws SchedulerException2 {
    	Object schedulers[] = allSchedulers;
        if (schedulers == null) schedulers = refresh();

        SchedulerInfo si = null;
        for(int i=0;i<schedulers.length;i++){
            si = ((SchedulerEntry)schedulers[i]).getInfo();
            if (si.getAlias().equalsIgnoreCase(alias))
                break;
            else
                si = null;
        }
        if (si == null)
            throw new SchedulerException2(27000001, "No registered Scheduler.");
        if (!si.isAlive())
            throw new SchedulerException2(27000001, "Server is not alive.");

        return si;
    }

    /**
     * Reads the live list directly, not the snapshot; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public SchedulerInfo getSchedulerInfo(int index){
        return ((SchedulerEntry)schedulerList.get(index)).getInfo();
    }

    /**
     * Position of the first matching alias in the live list, or -1.
     */
    private int indexOfAlias(String alias){
        SchedulerInfo si = null;
        int idx = -1;
        for (int i=0; i<getLength(); i++) {
            si = ((SchedulerEntry)schedulerList.get(i)).getInfo();
            if (si.getAlias().equalsIgnoreCase(alias)) {
                idx = i;
                break;
            }
            si = null;
        }

        return idx;
    }

    /**
     * Scans the live list and returns null instead of throwing when no alias matches, whatever the
     * alive state; the add, modify and remove methods use it for existence checks.
     */
    public SchedulerInfo getSchedulerInfo(String alias, boolean checkAlive) throws SchedulerException2{
        SchedulerInfo si = null;
        for (int i = 0; i < getLength(); i++){
            si = ((SchedulerEntry)schedulerList.get(i)).getInfo();
            if (si.getAlias().equalsIgnoreCase(alias))
                break;
            else
                si = null;
        }
        return si;
    }

    /**
     * No duplicate-alias check; the entry is appended, so it comes last in the rotation once
     * refresh() sees it alive.
     */
    public synchronized void addSchedulerInfo(String alias, String serverIp, int serverPort, String pushServiceURL) {
        allSchedulers = null;
        SchedulerEntry se = new SchedulerEntry(serverIp, serverPort, alias, pushServiceURL);
        schedulerList.add(se);
        refresh();
    }

    /**
     * Rejects an existing alias first. The entry is added only when active and both address values
     * are non-empty; otherwise nothing is added and no error is raised. A non-numeric port
     * surfaces as SchedulerException2 with code 27000011.
     */
    public synchronized void addSchedulerInfo(String alias, OZAttributeList alValue) throws SchedulerException2 {


        SchedulerInfo si = null;
        si = getSchedulerInfo(alias, false);
        if (si != null) {
            throw new SchedulerException2(27000011, "[" + alias + "] alias name is exits.");
		}
        allSchedulers = null;
        try {
        		String serverIp = alValue.getValue("html5manager_ip");
        		String serverPort = alValue.getValue("html5manager_port");
        		String pushServiceURL = alValue.getValue("serverURL");
        		if(StringUtil2.isEmpty(pushServiceURL))
        			pushServiceURL = "";
        		String attr = alValue.getValue("active");
				// A missing attribute counts as active; any value other than true, in any case,
				// counts as inactive.
				boolean active = attr == null ? true : attr.equalsIgnoreCase("true");
        		if(active && !StringUtil2.isEmpty(serverIp) && !StringUtil2.isEmpty(serverPort)){
    	            SchedulerEntry se = new SchedulerEntry(serverIp, Integer.parseInt(serverPort), alias, pushServiceURL);
    	            se.getInfo().setActive(active);
    	            schedulerList.add(se);
        		}
        } catch (Exception ex) {
            throw new SchedulerException2(27000011, ex.getMessage());
        }
        refresh();
    }

    /**
     * Replaces the alias entry with one built from alValue under changeAlias, appended at the list
     * end. With checkNone a missing alias is not an error and the entry is just added. Inactive
     * new values remove the old entry with no replacement.
     */
    public synchronized void modifySchedulerInfo(String alias, String changeAlias, OZAttributeList alValue, boolean checkNone) throws SchedulerException2 {
        SchedulerInfo si = null;
        int idx = 0;
        si = getSchedulerInfo(alias, false);
        if (si == null) {
            if (!checkNone)
                throw new SchedulerException2(27000012, "[" + alias + "] alias name is not exits.");
        }

        if (!alias.equals(changeAlias)) {
            if (getSchedulerInfo(changeAlias, false) != null)
                throw new SchedulerException2(27000012, "[" + alias + "] alias name is exits.");
        }
        allSchedulers = null;
        boolean useChecker = false;
        boolean active;
        try {
        	useChecker = ResourceManager.getInstance().getSVGViewerManager().getCheckerActive();

        	String serverIp = alValue.getValue("html5manager_ip");
    		// Parsed before the old entry is removed, so a bad or missing port leaves the list
    		// unchanged.
    		int serverPort = Integer.parseInt(alValue.getValue("html5manager_port"));
    		String pushServiceURL = alValue.getValue("serverURL");
    		if(StringUtil2.isEmpty(pushServiceURL))
    			pushServiceURL = "";
    		String attr = alValue.getValue("active");
			active = attr == null ? true : attr.equalsIgnoreCase("true");

			if (si != null){
                idx = indexOfAlias(alias);
                schedulerList.remove(idx);
            }
			if (active){
	            SchedulerEntry se = new SchedulerEntry(serverIp, serverPort, changeAlias, pushServiceURL);
		        se.getInfo().setActive(active);
		        schedulerList.add(se);
			}
        } catch (Exception ex) {
            throw new SchedulerException2(27000012, ex.getMessage());
        }

        refresh();

        // Runs after refresh(); anything it throws is ignored so the modification still stands.
        if(useChecker) {
			 try {
				 OZHttpServer.healthCheckStart();
			 } catch (Throwable  ex){}
		}
    }

    /**
     * The not-found exception thrown inside the try is caught and rewrapped with the same code and
     * message. An entry is removed only when the alias exists; refresh runs either way.
     */
    public synchronized void removeSchedulerInfo(String alias, boolean checkNone) throws SchedulerException2 {
        SchedulerInfo si = null;
        int idx = 0;

        try {
            si = getSchedulerInfo(alias, false);
            if (si == null) {
                if (!checkNone)
                    throw new SchedulerException2(27000012, "[" + alias + "] alias name is not exits.");
            }

            allSchedulers = null;
            if (si != null){
                idx = indexOfAlias(alias);
                schedulerList.remove(idx);
            }
        } catch (Exception ex) {
            throw new SchedulerException2(27000012, ex.getMessage());
        }
        refresh();
    }

    /**
     * Builds three entries and constructs the selector, which runs refresh() once; nothing is
     * printed.
     */
    public static void main(String[] args) throws Exception {
        List in = new ArrayList();
        in.add(new SchedulerEntry("192.168.130.171", 9521, "aaaa", ""));
        in.add(new SchedulerEntry("192.168.130.172", 9522, "bbb", ""));
        in.add(new SchedulerEntry("192.168.130.172", 9523, "ccc", ""));

        new SchedulerRoundRobin(in);
    }
}
