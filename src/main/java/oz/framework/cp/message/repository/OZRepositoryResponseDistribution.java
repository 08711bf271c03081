package oz.framework.cp.message.repository;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestDistribution: class name, Environment, int type, then for 407 and 408
 * the distribution archive (a zip of the items) as a framed stream (StreamUtil.writeStream).
 */
public class OZRepositoryResponseDistribution extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseDistribution");

	private InputStream inputStream;

	public OZRepositoryResponseDistribution() {
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseDistribution");
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			switch (type) {
			case 407:
			case 408:
				inputStream = StreamUtil.readStream(in);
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
			case 408:
				try {
					StreamUtil.writeStream(out, inputStream);
				} finally {
					StreamUtil.closeQuietly(inputStream);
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
