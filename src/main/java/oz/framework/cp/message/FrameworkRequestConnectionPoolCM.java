package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of FrameworkRequestConnectionPool: class name, Environment, int type, then by type
 * 400 (pool information) and 404 (remove) String pool alias, 403 (add) the ConnectionPoolInfo
 * (its OZAttributeList); 401 (status list), 402 (information list) and 405 (save) carry nothing more.
 */
public class FrameworkRequestConnectionPoolCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(
			OZSERVERFRAMEWORKVER.getLogVer()
			+ ".FrameworkRequestConnectionPoolCM");

	public FrameworkRequestConnectionPoolCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestConnectionPool");
	}

	protected String alias = "";

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	protected ConnectionPoolInfo poolInfo = null;

	public void setPoolInfo(ConnectionPoolInfo poolInfo) {
		this.poolInfo = poolInfo;
	}

	public ConnectionPoolInfo getPoolInfo() {
		return poolInfo;
	}

	public void read(final OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 400:
				case 404:
					alias = in.readString();
					serviceParameter.append("Pool alias;" + alias);
					break;
				case 403:
					poolInfo = new ConnectionPoolInfo();
					poolInfo.read(in);
					serviceParameter.append("Pool alias;" + poolInfo.getAlias());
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
				case 400:
				case 404:
					out.writeString(alias);
					break;
				case 403:
					poolInfo.write(out);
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
