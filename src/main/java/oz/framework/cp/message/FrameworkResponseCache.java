package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestCache: class name, Environment, int type, then by type
 * 420 the cache settings (StreamUtil.writeSortProperties: int count, then key/value Strings);
 * 421 and 1100 carry nothing more.
 */
public class FrameworkResponseCache extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseCache");

	protected SortProperties prop = null;

	public FrameworkResponseCache() {
		setClassName("oz.framework.cp.message.FrameworkResponseCache");
	}

	public void setProperty(SortProperties prop) {
		this.prop = prop;
	}

	public SortProperties getProperty() {
		return prop;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 420:
					prop = StreamUtil.readSortProperties(in);
					break;
				default:
					break;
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
			switch (type) {
				case 420:
					StreamUtil.writeSortProperties(out, prop);
					break;
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
