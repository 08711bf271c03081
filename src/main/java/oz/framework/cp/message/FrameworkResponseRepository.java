package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to FrameworkRequestRepository: class name, Environment, int type, then by type
 * <pre>
 * 700         repository.properties: int count, then String key and String value each, in order
 * 701, 702    nothing
 * 703         int repository type (OZRepositoryAdapterManager.getRepositoryTypeAsInt)
 * 704         int available search options
 * 705         int response code, int count, String error message each
 * 706 - 709   int count, String id of each item that failed
 * </pre>
 */
public class FrameworkResponseRepository extends OZCPResponseAbstract implements OZFrameworkConst {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseRepository");

	private SortProperties prop;
	private int repositoryType;
	private int availableSearchOptions;
	private int resourcesSyncResponseCode;
	private String[] resourcesSyncErrorMsg;
	private Vector cryptLog;

	public FrameworkResponseRepository() {
		setClassName("oz.framework.cp.message.FrameworkResponseRepository");
	}

	public SortProperties getProperty() {
		return prop;
	}

	public void setProperty(SortProperties prop) {
		this.prop = prop;
	}

	public int getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(int repositoryType) {
		this.repositoryType = repositoryType;
	}

	public int getAvailableSearchOptions() {
		return availableSearchOptions;
	}

	public void setAvailableSearchOptions(int availableSearchOptions) {
		this.availableSearchOptions = availableSearchOptions;
	}

	public int getResourcesSyncResponseCode() {
		return resourcesSyncResponseCode;
	}

	public void setResourcesSyncResponseCode(int resourcesSyncResponseCode) {
		this.resourcesSyncResponseCode = resourcesSyncResponseCode;
	}

	public String[] getResourcesSyncErrorMsg() {
		return resourcesSyncErrorMsg;
	}

	public void setResourcesSyncErrorMsg(String[] resourcesSyncErrorMsg) {
		this.resourcesSyncErrorMsg = resourcesSyncErrorMsg;
	}

	public Vector getCryptLog() {
		return cryptLog;
	}

	public void setCryptLog(Vector cryptLog) {
		this.cryptLog = cryptLog;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			int count;
			switch (type) {
			case GET_REPOSITORY_CONFIG:
				prop = StreamUtil.readSortProperties(in);
				break;
			case GET_REPOSITORY_TYPE:
				repositoryType = in.readInt();
				break;
			case GET_AVAILABLE_SEARCH_OPTIONS:
				availableSearchOptions = in.readInt();
				break;
			case SET_RESOURCES_SYNC:
				resourcesSyncResponseCode = in.readInt();
				count = in.readInt();
				resourcesSyncErrorMsg = new String[Math.max(count, 0)];
				for (int i = 0; i < count; i++) {
					resourcesSyncErrorMsg[i] = in.readString();
				}
				break;
			case ENCRYPT_FIlE_ITEM:
			case ENCRYPT_FIlE_CATEGORY:
			case DECRYPT_FILE_ITEM:
			case DECRYPT_FILE_CATEGORY:
				count = in.readInt();
				cryptLog = new Vector();
				for (int i = 0; i < count; i++) {
					cryptLog.add(in.readString());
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
			int count;
			switch (type) {
			case GET_REPOSITORY_CONFIG:
				StreamUtil.writeSortProperties(out, prop);
				break;
			case GET_REPOSITORY_TYPE:
				out.writeInt(repositoryType);
				break;
			case GET_AVAILABLE_SEARCH_OPTIONS:
				out.writeInt(availableSearchOptions);
				break;
			case SET_RESOURCES_SYNC:
				out.writeInt(resourcesSyncResponseCode);
				count = (resourcesSyncErrorMsg == null) ? 0 : resourcesSyncErrorMsg.length;
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					out.writeString(resourcesSyncErrorMsg[i]);
				}
				break;
			case ENCRYPT_FIlE_ITEM:
			case ENCRYPT_FIlE_CATEGORY:
			case DECRYPT_FILE_ITEM:
			case DECRYPT_FILE_CATEGORY:
				count = (cryptLog == null) ? 0 : cryptLog.size();
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					out.writeString(String.valueOf(cryptLog.get(i)));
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
