package oz.udr;

/**
 * What a user defined resource answers to a synchronization: the resource item as it is to be, and
 * whether it changed (only a changed item is written back to the repository).
 */
public class OZUDRResult {

	private final OZUDRInfo udrInfo;
	private final boolean update;

	public OZUDRResult(OZUDRInfo udrInfo, boolean update) {
		this.udrInfo = udrInfo;
		this.update = update;
	}

	public OZUDRInfo getUDRInfo() {
		return udrInfo;
	}

	public boolean isUpdate() {
		return update;
	}
}
