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
 * Wire half of FrameworkRequestCache: class name, Environment, int type, then by type
 * 421 the cache settings (StreamUtil.writeSortProperties: int count, then key/value Strings),
 * 1100 String cache key to drop; 420 carries nothing more.
 */
public class FrameworkRequestCacheCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestCacheCM");

	public FrameworkRequestCacheCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestCache");
	}

	protected SortProperties prop = null;

	public void setProperty(SortProperties prop) {
		this.prop = prop;
	}

	public SortProperties getProperty() {
		return prop;
	}

	protected String cacheKey = "";

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/** the key of the cached data to drop (1100) */
	public String getCacheKey() {
		return cacheKey;
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 421:
					prop = StreamUtil.readSortProperties(in);
					serviceParameter.append("Cache property;" + prop.size());
					break;
				case 1100:
					cacheKey = in.readString();
					serviceParameter.append("Cache key;" + cacheKey);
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
				case 421:
					StreamUtil.writeSortProperties(out, prop);
					break;
				case 1100:
					out.writeString(cacheKey);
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
