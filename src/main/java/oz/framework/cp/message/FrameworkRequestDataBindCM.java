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
 * Wire half of FrameworkRequestDataBind: class name, Environment, int type, then by type
 * 386 the data-bind settings to save (StreamUtil.writeSortProperties: int count, then key/value Strings);
 * 385 carries nothing more.
 */
public class FrameworkRequestDataBindCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestDataBindCM");

	public FrameworkRequestDataBindCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestDataBind");
	}

	protected SortProperties prop = null;

	public void setProperty(SortProperties prop) {
		this.prop = prop;
	}

	public SortProperties getProperty() {
		return prop;
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 386:
					prop = StreamUtil.readSortProperties(in);
					serviceParameter.append("DataBind property;" + prop.size());
					break;
				default:
					break;
			}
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
			switch (type) {
				case 386:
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
