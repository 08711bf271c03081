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
 * Answer to FrameworkRequestDataBind: class name, Environment, int type, then by type
 * 385 the data-bind settings (StreamUtil.writeSortProperties: int count, then key/value Strings);
 * 386 carries nothing more.
 */
public class FrameworkResponseDataBind extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseDataBind");

	protected SortProperties prop = null;

	public FrameworkResponseDataBind() {
		setClassName("oz.framework.cp.message.FrameworkResponseDataBind");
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
				case 385:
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
				case 385:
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
