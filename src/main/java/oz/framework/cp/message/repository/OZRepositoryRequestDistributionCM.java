package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire half of OZRepositoryRequestDistribution: class name, Environment, int type, then
 * 407: String root category (path);
 * 408: int count, String item id (path) each.
 */
public class OZRepositoryRequestDistributionCM extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestDistribution");

	private String distributionRoot;
	private String[] itemIDs;

	public OZRepositoryRequestDistributionCM() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestDistribution");
	}

	public String getDistributionRoot() {
		return distributionRoot;
	}

	public void setDistributionRoot(String distributionRoot) {
		this.distributionRoot = distributionRoot;
	}

	public String[] getItemIDs() {
		return itemIDs;
	}

	public void setItemIDs(String[] itemIDs) {
		this.itemIDs = itemIDs;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 407:
				distributionRoot = in.readString();
				serviceParameter.append("root=" + distributionRoot);
				break;
			case 408:
				int count = in.readInt();
				if (count < 0) {
					throw new IOException("Invalid item count: " + count);
				}
				itemIDs = new String[count];
				for (int i = 0; i < count; i++) {
					itemIDs[i] = in.readString();
					serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", ");
				}
				break;
			default:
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
			case 407:
				out.writeString(distributionRoot);
				break;
			case 408:
				int count = (itemIDs == null) ? 0 : itemIDs.length;
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					out.writeString(itemIDs[i]);
				}
				break;
			default:
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
