package oz.dm.hc;

/**
 * Makes read-back data modules; type 1 is the module of a batch (whole) bound module.
 */
public final class HCDataModuleFactory {

	private HCDataModuleFactory() {
	}

	public static HCDataModule GetInstance(int type) {
		return new HCDataModule();
	}
}
