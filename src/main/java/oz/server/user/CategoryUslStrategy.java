package oz.server.user;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.ManagerConfiguration;
import oz.version.OZSERVERFRAMEWORKVER;

public class CategoryUslStrategy implements UslStrategy {
	/** Logger for the USL Manager. */
	protected final static OZLog cat  = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +".server.USL-Manager");

	private ManagerConfiguration config;

	public CategoryUslStrategy(ManagerConfiguration config) {
		super();
		this.config = config;
	}

	/**
	 * @param userId USL name
	 * @param category category path
	 * @return client USL class name, or null
	 */
	public String getClientUSL(String userId, String category) {
		
		String clientUSL  = null;

		// Scan the category and then its parent categories backwards up to "/",
		// returning the USL of the first category that has one.
		String scanPath = null;

		// full path with last slash.
		scanPath = category;
		if(!scanPath.endsWith("/")) scanPath+="/";

		// the category itself
		if((clientUSL=config.getValue("category.["+scanPath+"]_CLIENT")) !=null){
			if( cat.isDebugEnabled() ) cat.debug("[1]getClientUSL30("+category+", "+userId+") = "+clientUSL);
			return clientUSL;
		}

		// its parents
		scanPath = parentPath(scanPath);
		while(true){
			// if scanPath is null, then there are no property exist....
			if( scanPath == null){
				break;
			}

			// search for property...
			if((clientUSL=config.getValue("category.["+scanPath+"]_CLIENT")) !=null){
				if( cat.isDebugEnabled() ) cat.debug("[2]getClientUSL30("+category+", "+userId+") = "+clientUSL);
				return clientUSL;
			}

			// next parent......
			scanPath = parentPath(scanPath);
		}

		// no property : scan default property
		if(clientUSL == null){
			clientUSL = config.getValue("OZDefault_CLIENT");
			if(clientUSL!=null){
				cat.info("use OZDefault_CLIENT USL logic: "+clientUSL);
			}
		}
		if( cat.isDebugEnabled() ) cat.debug("[3]getClientUSL30("+category+", "+userId+") = "+clientUSL);
		return clientUSL;
	}

	/**
	 * @param userId USL name
	 * @param category category path
	 * @return server USL class name, or null
	 */
	public String getServerUSL(String userId, String category) {
		String serverUSL = null;

		// Scan the category and then its parent categories backwards up to "/",
		// returning the USL of the first category that has one.
		String scanPath = null;

		// full path with last slash.
		scanPath = category;
		if(!scanPath.endsWith("/")) scanPath+="/";

		// the category itself
		if(( serverUSL=config.getValue("category.["+scanPath+"]_SERVER")) !=null){
			if( cat.isDebugEnabled() ) cat.debug("[1]getClientUSL30("+category+", "+userId+") = "+serverUSL);
			return serverUSL;
		}

		// its parents
		scanPath = parentPath(scanPath);
		while(true){
			// if scanPath is null, then there are no property exist....
			if( scanPath == null){
				break;
			}

			// search for property...
			if(( serverUSL=config.getValue("category.["+scanPath+"]_SERVER")) !=null){
				if( cat.isDebugEnabled() ) cat.debug("[2]getClientUSL30("+category+", "+userId+") = "+serverUSL);
				return serverUSL;
			}

			// next parent......
			scanPath = parentPath(scanPath);
		}

		// no property : use default property
		if(serverUSL == null){
			serverUSL = config.getValue("OZDefault_SERVER");
			if(serverUSL!=null){
				cat.info("use OZDefault_SERVER USL logic: "+serverUSL);
			}
		}

		if( cat.isDebugEnabled() ) cat.debug("[3]getClientUSL30("+category+", "+userId+") = "+serverUSL);
		return serverUSL;
	}
	
	/**
	 * return parent path.
	 * 
	 * <pre>
	 * path : /1.ozd		=> /
	 * path : 1.ozd			=> /
	 * path : /TEST			=> /
	 * path : TEST/1.ozd	=> TEST
	 * path : /TEST/1.ozd	=> /TEST
	 * path : /TEST/		=> /TEST
	 * path : /				=> null
	 * </pre>
	 * 
	 * @param path 
	 * @return parent path, or null for "/"
	 */
	private final String parentPath(String path){
		int p = path.lastIndexOf('/');
		if( p > 0 ){
			return path.substring(0, p);
		}else{
			// "/" is the last category
			if( path.equals("/")){
				return null;
			}else{
				return "/";
			}
		}
	}
}
