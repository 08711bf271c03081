package oz.dm.convert;

import java.io.IOException;

import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;

/**
 * Reads an intermediate (bound) data module back: every bound set of the module, or one bound set,
 * becomes a data set whose rows can be walked.
 */
public class ConvertI2HC {

	private IDataModule source;
	private HCDataModule target;

	public ConvertI2HC() {
	}

	public ConvertI2HC(IDataModule source, HCDataModule target) {
		this.source = source;
		this.target = target;
	}

	/** Adds every bound set of the source module to the target module. */
	public void Transe() throws IOException {
		if (source == null || target == null) throw new IOException("No data module to convert");
		for (int g = 0; g < source.GetDataSetGrpCount(); g++) {
			IDataSetGrp grp = source.GetDataSetGrp(g);
			for (int s = 0; s < grp.GetDataSetCount(); s++) {
				target.AddDataSet(new HCDataSet(grp.GetDataSet(s), source, grp.GetName()));
			}
		}
	}

	/** One bound set of a module, under the given name. */
	public HCAbstractDataSet Transe(IDataSet set, IDataModule module, String name) throws IOException {
		if (set == null) throw new IOException("The set " + name + " is not bound");
		return new HCDataSet(set, module, name);
	}
}
