package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.FilePathUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * HTTP GET 으로 저장소 아이템 하나를 내려준다 (<code>?type=access_repository_item</code>,
 * REPOSITORY_ACCESS_BY_HTTP_GET=true 일 때).
 * 요청 인자: <code>item</code> 아이템 아이디 (예: /category/report.ozr), <code>user</code> (없으면 guest), <code>password</code>.
 * 응답은 아이템의 내용 그대로이다.
 */
public class OZRepositoryRequestGetItem extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGetItem");

	/** Item ID */
	private String itemID;

	public OZRepositoryRequestGetItem() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestGetItem");
	}

	public void setiID(String itemID) {
		this.itemID = itemID;
	}

	public String getiID() {
		return itemID;
	}

	/**
	 * reads the request parameters
	 */
	public void read(OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZCPException {
		itemID = req.getParameter("item");
		if (itemID == null || itemID.trim().length() == 0) {
			throw new OZCPException(10606004, "The parameter 'item' is missing.");
		}
		String user = req.getParameter("user");
		String password = req.getParameter("password");
		env.setUser((user == null || user.length() == 0) ? "guest" : user);
		env.setPasswd((password == null) ? "" : password);
		setType(0);
		serviceParameter.append("iID=" + itemID);
	}

	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read(dis);
			setType(dis.readInt());
			itemID = dis.readString();
			serviceParameter.append("iID=" + itemID);
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString(getClassName());
			env.write(dos);
			dos.writeInt(getType());
			dos.writeString(itemID);
			dos.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * writes the item to the response
	 */
	public void fetchMessage(OZDataOutputStream dos, OZHttpServer server, OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZCPException {
		InputStream in = null;
		try {
			cat.debug("Reading Message is successfully completed");
			in = OZRepositoryAdapterFactory.getInstance().getItem(sID, itemID, env.getViewerType());

			String name = FilePathUtil.getFileName(itemID);
			rsp.setContentType("application/octet-stream");
			rsp.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace('"', '_') + "\"");

			byte[] buf = new byte[8192];
			for (int len; (len = in.read(buf)) >= 0;) {
				dos.write(buf, 0, len);
			}
			dos.flush();
		} catch (IOException e) {
			cat.error("IOException occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (ManagerException e) {
			cat.error("ManagerException occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
	}
}
