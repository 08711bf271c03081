package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestConnectionPool: class name, Environment, int type, then by type
 * 400 boolean found and, if found, the ConnectionPoolInfo (its OZAttributeList),
 * 401 int count + each ConnectionPoolStatus, 402 int count + each ConnectionPoolInfo;
 * 403, 404 and 405 carry nothing more.
 */
public class FrameworkResponseConnectionPool extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseConnectionPool");

	protected ConnectionPoolInfo poolInfo = null;
	protected ConnectionPoolInfo[] poolInfoList = new ConnectionPoolInfo[0];
	protected ConnectionPoolStatus[] poolStatusList = new ConnectionPoolStatus[0];

	public FrameworkResponseConnectionPool() {
		setClassName("oz.framework.cp.message.FrameworkResponseConnectionPool");
	}

	/** the pool asked for (400); null if there is no pool of that alias */
	public void setPoolInfo(ConnectionPoolInfo poolInfo) {
		this.poolInfo = poolInfo;
	}

	public ConnectionPoolInfo getPoolInfo() {
		return poolInfo;
	}

	public void setPoolInfoList(ConnectionPoolInfo[] poolInfoList) {
		this.poolInfoList = poolInfoList;
	}

	public ConnectionPoolInfo[] getPoolInfoList() {
		return poolInfoList;
	}

	public void setPoolStatusList(ConnectionPoolStatus[] poolStatusList) {
		this.poolStatusList = poolStatusList;
	}

	public ConnectionPoolStatus[] getPoolStatusList() {
		return poolStatusList;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
				case 400:
					poolInfo = null;
					if (in.readBoolean()) {
						poolInfo = new ConnectionPoolInfo();
						poolInfo.read(in);
					}
					break;
				case 401:
					poolStatusList = new ConnectionPoolStatus[readLength(in)];
					for (int i = 0; i < poolStatusList.length; i++) {
						poolStatusList[i] = new ConnectionPoolStatus();
						poolStatusList[i].read(in);
					}
					break;
				case 402:
					poolInfoList = new ConnectionPoolInfo[readLength(in)];
					for (int i = 0; i < poolInfoList.length; i++) {
						poolInfoList[i] = new ConnectionPoolInfo();
						poolInfoList[i].read(in);
					}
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
				case 400:
					out.writeBoolean(poolInfo != null);
					if (poolInfo != null) {
						poolInfo.write(out);
					}
					break;
				case 401:
					out.writeInt(poolStatusList.length);
					for (int i = 0; i < poolStatusList.length; i++) {
						poolStatusList[i].write(out);
					}
					break;
				case 402:
					out.writeInt(poolInfoList.length);
					for (int i = 0; i < poolInfoList.length; i++) {
						poolInfoList[i].write(out);
					}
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

	private static int readLength(OZDataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		return length;
	}
}
