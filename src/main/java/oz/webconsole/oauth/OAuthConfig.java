package oz.webconsole.oauth;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oz.framework.db.Auth;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.oauth.jwt.JwtToken;
import oz.webconsole.oauth.token.SecretHolder;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.util.StringUtil2;

/**
 * Settings of the web console's token end point, made ready before each console
 * request (WebConsoleHandler):
 * <ul>
 * <li>clientId: the client_id the console's pages send;</li>
 * <li>the storage mode: the repository type as a number; 2 (a database
 * repository) keeps the issued tokens in oz_access_token/oz_refresh_token;</li>
 * <li>the JWT signing secret (SecretHolder.secret, handed to JwtToken.signingKey):
 * a database repository keeps it in oz_jwt.public_key (Auth-encoded UUID, used as
 * the UUID's 16 bytes), the local repository as the last field of its password
 * file (used as the text's UTF-8 bytes). Resetsecret writes both the same way.</li>
 * </ul>
 */
public class OAuthConfig {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OAuthConfig");

	public static String clientId = "ozwebconsole";

	private static int storageMode = OZRepositoryAdapterManager.DEFAULT;

	static final String selectKeySql = "SELECT public_key FROM oz_jwt";

	private OAuthConfig() {
	}

	public static synchronized void init() {
		try {
			OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
			storageMode = manager.getRepositoryTypeAsInt();
			if (SecretHolder.secret == null) {
				SecretHolder.secret = loadSecret(manager.getOZRepository());
			}
		} catch (Exception e) {
			logger.error("Cannot read the web console settings: " + e.getMessage(), e);
		}
		JwtToken.signingKey = SecretHolder.secret;
	}

	public static int getStorageMode() {
		return storageMode;
	}

	/** the stored secret, or null when the repository keeps none (yet) */
	private static byte[] loadSecret(IOZRepository repository) throws Exception {
		if (repository instanceof OZRDBRepositoryAdapter) {
			OZRDBUtil db = ((OZRDBRepositoryAdapter) repository).db;
			OZConnection conn = db.getConn();
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				pstmt = conn.prepareStatement(selectKeySql);
				logger.debug(selectKeySql);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					String key = Auth.decode(rs.getString(1));
					if (!StringUtil2.isBlank(key)) {
						return StringUtil2.hexToBytes(key);
					}
				}
			} finally {
				CloseUtil.closeQuietly(rs);
				CloseUtil.closeQuietly(pstmt);
				db.freeConn(conn);
			}
		} else if (repository instanceof OZLocalRepositoryAdapter) {
			String path = OZLocalRepositoryAdapter.PASS_FILE;
			if (!StringUtil2.isBlank(path) && new File(path).isFile()) {
				String secret = SecretFileUtil.readSecret(path);
				if (secret != null) {
					return secret.getBytes("UTF-8");
				}
			}
		}
		logger.debug("No web console secret stored yet");
		return null;
	}
}
