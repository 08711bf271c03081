package oz.framework.policy.client;

/**
 * One Client entry of clientlist.xml: how many MAC addresses, IP addresses and HDD serials it lists,
 * and whether all of them (per kind, or over the whole client) must match.
 * The same instance is stored for each of its identifiers, so identity tells which client an identifier belongs to.
 */
public class ClientRule {

	private int macCount;
	private int ipCount;
	private int hddCount;
	/** position of the Client element in clientlist.xml */
	private int index;

	private boolean checkAll;
	private boolean macCheckAll;
	private boolean ipCheckAll;
	private boolean hddCheckAll;

	public ClientRule(int macCount, int ipCount, int hddCount, int index) {
		this.macCount = macCount;
		this.ipCount = ipCount;
		this.hddCount = hddCount;
		this.index = index;
	}

	public int getMacCount() {
		return macCount;
	}

	public int getIpCount() {
		return ipCount;
	}

	public int getHddCount() {
		return hddCount;
	}

	public boolean isCheckAll() {
		return checkAll;
	}

	public void setCheckAll(boolean checkAll) {
		this.checkAll = checkAll;
	}

	public boolean isMacCheckAll() {
		return macCheckAll;
	}

	public void setMacCheckAll(boolean macCheckAll) {
		this.macCheckAll = macCheckAll;
	}

	public boolean isIpCheckAll() {
		return ipCheckAll;
	}

	public void setIpCheckAll(boolean ipCheckAll) {
		this.ipCheckAll = ipCheckAll;
	}

	public boolean isHddCheckAll() {
		return hddCheckAll;
	}

	public void setHddCheckAll(boolean hddCheckAll) {
		this.hddCheckAll = hddCheckAll;
	}

	public String toString() {
		return "Client[" + index + "] MAC:" + macCount + " IP:" + ipCount + " HDD:" + hddCount;
	}
}
