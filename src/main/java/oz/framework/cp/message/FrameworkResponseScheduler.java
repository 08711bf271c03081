package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IMemoryDataModule;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer of FrameworkRequestScheduler: class name, Environment, int type; for 603 the bound data module
 * as IDataModule.Write writes it (read back into a memory module).
 */
public class FrameworkResponseScheduler extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseScheduler");

	protected IDataModule dataModule;

	public FrameworkResponseScheduler() {
		setClassName("oz.framework.cp.message.FrameworkResponseScheduler");
	}

	public void setDataModule(IDataModule dataModule) {
		this.dataModule = dataModule;
	}

	public IDataModule getDataModule() {
		return dataModule;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			if (type == SET_USDM) {
				dataModule = new IMemoryDataModule();
				dataModule.Read(in);
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			if (type == SET_USDM) {
				dataModule.Write(out);
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
