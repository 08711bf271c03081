/*
 * Declares the contract of a repository backend. It is configured from a SortProperties, opened
 * and closed, and checks a login that returns an untyped session object. It hands out separate
 * interfaces for categories, items, item history, groups, users, multi-login users and the four
 * authorization views. The session object returned by the login check is the value passed back to
 * the state-update and logout methods and to the per-user operations of IOZRepositoryUser, so each
 * implementation chooses its own session type.
 */
package oz.framework.repositoryex;

import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.SortProperties;

public interface IOZRepository {

	public void setProperty ( SortProperties prop ) throws OZRepositoryException ;
	/**
	 * Only this method and getAccountInitialize declare no checked exception; every other call
	 * here must handle OZRepositoryException.
	 */
	public int getRepositoryVersion ( ) ;
	
	public void openRepository ( ) throws OZRepositoryException;
	public void closeRepository ( ) throws OZRepositoryException;

	public Object checkRepositoryLogin ( String vc, String code, IOZLoginInfo loginInfo, OZHttpServletRequest request, OZHttpServer server ) throws OZRepositoryException;
	
	/**
	 * Receives the same untyped session object that checkRepositoryLogin returns, together with an
	 * int state code.
	 */
	public void updateSesssionState ( Object session, int state) throws OZRepositoryException ;
	
	public boolean repositoryLogout ( Object session, String sessionId, IOZLoginInfo loginInfo, OZHttpServletRequest request, OZHttpServer server) throws OZRepositoryException ;
	
	public IOZRepositoryCategory getRepositoryCategory ( ) throws OZRepositoryException;
	public IOZRepositoryItem getRepositoryItem ( ) throws OZRepositoryException;
	public IOZRepositoryItemHistory getRepositoryItemHistory ( ) throws OZRepositoryException;
	public IOZRepositoryGroup getRepositoryGroup ( ) throws OZRepositoryException;
	public IOZRepositoryUser getRepositoryUser ( ) throws OZRepositoryException;
	public IOZRepositoryMultiLoginUser getRepositoryMultiLoginUser ( ) throws OZRepositoryException;

	public IOZRepositoryAuthGroupCategory getRepositoryAuthGroupCategory ( ) throws OZRepositoryException;
	public IOZRepositoryAuthGroupItem getRepositoryAuthGroupItem ( ) throws OZRepositoryException;
	public IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory ( ) throws OZRepositoryException;
	public IOZRepositoryAuthUserItem getRepositoryAuthUserItem ( ) throws OZRepositoryException;
	
	public int getAvailableSearchOptions () throws OZRepositoryException ;
	
	public boolean getAccountInitialize() ;
	
	/**
	 * Unlike IOZRepositoryUser.createUser, this variant takes no session and no user name and
	 * reports its outcome only as a boolean.
	 */
	public boolean createUser( String userId,  String password ) throws OZRepositoryException ;

	public ExternalLogin getRepositoryExternalLogin() throws OZRepositoryException ;
	
	// Allow-IP 체크 
	public void checkRepositoryAllowip ( Environment env, String clientIp ) throws OZRepositoryException ;
	
}
