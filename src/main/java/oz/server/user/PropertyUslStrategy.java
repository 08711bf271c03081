package oz.server.user;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.ManagerConfiguration;
import oz.version.OZSERVERFRAMEWORKVER;

public class PropertyUslStrategy implements UslStrategy {
	/** Logger for the USL Manager. */
	protected final static OZLog cat  = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".server.USL-Manager");

	private ManagerConfiguration config;

	public PropertyUslStrategy(ManagerConfiguration config) {
		super();
		this.config = config;
	}

	/**
	 * @param userId USL name
	 * @param filePath path to start the scan from
	 * @return client USL class name, or null
	 */
	public String getClientUSL(String userId, String filePath) {
		String clientUSL  = null;

		// Scan "filePath/userId" and then its parent paths backwards,
		// returning the USL of the first path that has one.
		String scanPath = null;
		final String errMsg = "[USL name : " + userId + "] Can't get a report file. ";
		if( cat.isDebugEnabled() ) cat.debug("getClientUSL("+filePath+", "+userId+")");

		// full path with last slash.
		scanPath = filePath;
		if(!scanPath.endsWith("/")) scanPath+="/";

		scanPath += userId + "/";

		//Search for property...
		while(true){
			// next parent......
			scanPath = parentPath(scanPath);

			// if scanPath is null, then there are no property exist....
			if( scanPath == null){
				break;
			}

			// search for property...
			if((clientUSL=config.getValue(scanPath+"_CLIENT")) !=null){
				break;
			}
		}

		// no property : scan default property
		if(clientUSL == null){
			clientUSL = config.getValue("OZDefault_CLIENT");
			if(clientUSL!=null){
				cat.info("use OZDefault_CLIENT USL logic: "+clientUSL);
			}
		}
		return clientUSL;
	}

	/**
	 * @param userId USL name
	 * @param filePath path to start the scan from
	 * @return server USL class name, or null
	 */
	public String getServerUSL(String userId, String filePath) {
		String serverUSL = null;

		// Scan "filePath/userId" and then its parent paths backwards,
		// returning the USL of the first path that has one.
		String scanPath = null;
		final String errMsg = "[USL name : " + userId + "] Can't get a report file. ";
		if( cat.isDebugEnabled() )	cat.debug("getServerUSL("+filePath+", "+userId+")");

		// full path with last slash.
		scanPath = filePath;
		if(!scanPath.endsWith("/")) scanPath += "/";

		scanPath += userId + "/";

		//Search for property...
		while(true){
			// next parent......
			scanPath = parentPath(scanPath);

			// if scanPath is null, then there are no property exist....
			if( scanPath == null){
				break;
			}

			// search for property...
			if(( serverUSL=config.getValue(scanPath+"_SERVER")) !=null){
				break;
			}
		}

		// no property : use default property
		if(serverUSL == null){
			serverUSL = config.getValue("OZDefault_SERVER");
			if(serverUSL!=null){
				cat.info("use OZDefault_SERVER USL logic: "+serverUSL);
			}
		}

		return serverUSL;
	}
	
	/**
	 * return parent path.
	 * 
	 * <pre>
	 * path : /1.ozd		=> null
	 * path : 1.ozd			=> null
	 * path : /TEST			=> null
	 * path : TEST/1.ozd	=> TEST
	 * path : /TEST/1.ozd	=> /TEST
	 * path : /TEST/		=> /TEST
	 * </pre>
	 * 
	 * @param path 
	 * @return parent path, or null
	 */
	private final String parentPath(String path){
		int p = path.lastIndexOf('/');
		if( p > 0 ){
			return path.substring(0, p);
		}else{
			//if path is /1.ozd(p=0) or 1.ozd(p=-1), there is no parent
			return null;
		}
	}
}
