package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of FrameworkRequestServerInfo: class name, Environment, int type; no payload
 * (411 versions, 412 GC, 413 memory, 414 handler count, 419 monitor log, 424 alive,
 * 431 licence info, 432 system properties, 433 thread dump, 434 licence check, 1802 reset max client).
 */
public class FrameworkRequestServerInfoCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestServerInfoCM");

	public FrameworkRequestServerInfoCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestServerInfo");
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(final OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName()); // Class Name
			env.write(out);
			out.writeInt(getType()); // Type
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
