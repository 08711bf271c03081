/*
 * Abstract base for client-protocol request messages: subclasses supply read and write for the
 * wire format, and this class holds per-request context plus the outcome of the service call. That
 * context covers the servlet, the HTTP request, client IP, log data, the USL server and a DB
 * connection summary. readMe wraps read and turns an IOException into a recorded failure followed
 * by an OZCPException. The cache helpers delegate to the CacheFrameworkManager singleton;
 * tryCachedResponse stores the lookup result in cacheResult, which registerResponseToCacheAndSend
 * later hands back, so the lookup has to run first. getCacheKey, getCacheObject and sendCachedData
 * return null or do nothing here.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.meta.OZDataModule;
import oz.framework.cache.CacheFrameworkException;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.cache.CacheResult;
import oz.framework.cache.Cacheable;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.context.RequestContext;
import oz.framework.log.RecentLogData;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.usl.IOZUSLServer;
import oz.util.StringUtil2;

public abstract class OZCPRequestAbstract extends OZCPMessageAbstract implements Cacheable,RequestContext
{
	public void readMe(OZDataInputStream in) throws OZCPException
	{
		try
		{
			read(in);
			return;
		}
		catch (IOException ioe)
		{
			// The failure is recorded before throwing, so status and error fields are set even for
			// a caller that only catches the exception; it has no effect if a status was already
			// set.
			setServiceFail(10901000, ioe.getMessage(), StringUtil2.getStackTrace(ioe));
			throw new OZCPException(10901000, ioe.getMessage());
		}
	}

	abstract public void write(OZDataOutputStream out) throws IOException, OZCPException;

	abstract public void read(OZDataInputStream in) throws IOException, OZCPException;

	/*********************************************************************
	 * cacheItemIDs
	 *********************************************************************/
	private Vector[] cacheItemIDs = null;

	public void setCacheItemIDs(Vector[] cacheItemIDs)
	{
		this.cacheItemIDs = cacheItemIDs;
	}

	public Vector[] getCacheItemIDs()
	{
		return cacheItemIDs;
	}

	/********************************************************************
	 * implements Cacheable
	 ********************************************************************/
	public String getCacheKey()
	{
		// Null here; registerResponseToCacheAndSend passes whatever this returns to
		// insertCacheBindingState.
		return null;
	}

	public byte[] getCacheObject()
	{
		return null;
	}

	/**
	 * Empty here, so both the cached-hit send and the register-and-send path transmit nothing
	 * unless a subclass provides a body.
	 */
	protected void sendCachedData(byte[] cachedData) throws OZCPException
	{
	}

	long startTime = 0;
	public void setStartTime(long startTime){this.startTime = startTime;}
	public long getStartTime(){return startTime;}
	/**
	 * Always the empty string at this level.
	 */
	public String getDBSessionIDList(){return "";}
	
	String clientIP = null;

	public void setClientIP(String clientIP)
	{
		this.clientIP = clientIP;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	/*********************************************************************
	 * HttpServlet
	 *********************************************************************/
	private HttpServlet httpServlet = null;

	public void setHttpServlet(HttpServlet httpServlet)
	{
		this.httpServlet = httpServlet;
	}

	public HttpServlet getHttpServlet()
	{
		return httpServlet;
	}

	/*********************************************************************
	 * RequestContext protocol implements
	 *********************************************************************/
	private HttpServletRequest httpRequest = null;
	private OZHttpServer       httpServer;

	private OZHttpServletRequest ozHttpServletRequest;

	private RecentLogData recentLogData;

	private String errorMsg;

	public void setHttpRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}
	
	public void setHttpServlet(OZHttpServer httpServer)
	{
		// A null server leaves both servlet fields unchanged.
		if(httpServer==null)return;
		// A javax HttpServlet is stored through the HttpServlet setter and httpServer stays unset;
		// any other servlet object keeps the wrapper so getHttpServlet_Servlet5 can return it.
		if(httpServer.getHttpServlet() instanceof HttpServlet == true){
			setHttpServlet((HttpServlet)httpServer.getHttpServlet());
		}else this.httpServer = httpServer;
	}
	
	public Object getHttpServlet_Servlet5(){
		// Returns null when the servlet was a javax HttpServlet, because httpServer is only
		// assigned for other servlet types.
		if(httpServer!=null){
			return httpServer.getHttpServlet();
		}
		return null;
	}
	
	public void setHttpRequest(OZHttpServletRequest httpRequest){
		if(httpRequest==null)return;
		// Same split as for the servlet: a javax request goes to httpRequest, otherwise the
		// wrapper is kept for getHttpRequest_Servlet5; null input changes nothing.
		if(httpRequest.getHttpServletRequest() instanceof HttpServletRequest){
			setHttpRequest((HttpServletRequest)httpRequest.getHttpServletRequest());
		}else ozHttpServletRequest = httpRequest;
	}
	public Object getHttpRequest_Servlet5(){
		if(ozHttpServletRequest!=null){
			return ozHttpServletRequest.getHttpServletRequest();
		}
		return null;
	}
	

	public String getUser()
	{
		// Reads the user from the environment supplied by the parent message class.
		return getEnvironment().getUser();
	}

	public void setRecentLogData(RecentLogData recentLogData)
	{
		this.recentLogData = recentLogData;
	}

	public RecentLogData getRecentLogData()
	{
		return recentLogData;
	}

	/**
	 * exception message
	 * 
	 * @param errorMsg
	 */
	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	/**
	 * Default code reported until setServiceFail or setErrorCode replaces it.
	 */
	private int errorCode = -1905;
	private String errorStackTrace;

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorStackTrace(String errorStackTrace)
	{
		this.errorStackTrace = errorStackTrace;
	}

	public String getErrorStackTrace()
	{
		return errorStackTrace;
	}

	public int getExecuterID()
	{
		return -1;
	}

	public int getObjectID()
	{
		return -1;
	}

	protected int type;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * whether this request is a USL request
	 */
	protected boolean is_usl_request = false;

	public void setIsUSLRequest(boolean is_usl_request)
	{
		this.is_usl_request = is_usl_request;
	}

	public boolean isUSLRequest()
	{
		return is_usl_request;
	}

	protected StringBuffer serviceParameter = new StringBuffer();
	/**
	 * Zero means no outcome yet; whichever of setServiceOK or setServiceFail runs first fixes the
	 * status and later calls are ignored.
	 */
	protected int serviceStatus = 0;

	public void setServiceOK()
	{
		// Example: setServiceFail then setServiceOK leaves the status at SERVICE_STATUS_FAIL.
		if (serviceStatus == 0)
		{
			serviceStatus = OZFrameworkConst.SERVICE_STATUS_OK;
		}
	}

	public void setServiceFail(int errorCode, String errorMessage, String errorStackTrace)
	{
		// Error fields are filled only with the first outcome, so a second failure's message and
		// code are dropped; the individual setters still overwrite them directly.
		if (serviceStatus == 0)
		{
			serviceStatus = OZFrameworkConst.SERVICE_STATUS_FAIL;
			setErrorMsg(errorMessage);
			setErrorCode(errorCode);
			setErrorStackTrace(errorStackTrace);
		}
	}

	public int getServiceCode()
	{
		// The service code reported is the same value as the message type.
		return type;
	}

	public String getServiceParameterString()
	{
		return serviceParameter.toString();
	}

	public int getServiceStatus()
	{
		return serviceStatus;
	}

	public Object sID;

	public void setSessionID(Object sID)
	{
		this.sID=sID;
	}

	/**
	 * Always throws; not implemented here.
	 * 
	 * @param dout
	 * @param server
	 * @param r
	 * @throws OZCPException
	 */
	public void fetchMessage(OZDataOutputStream dout, OZHttpServer server, OZHttpServletRequest r)
		throws OZCPException
	{
		// Always throws at this level.
		throw new OZCPException("not implemented!");
	}

	/*********************************************************************
	 * cache
	 *********************************************************************/

	protected final int hasValidCacheKey(String cacheKey) throws OZCPException
	{
		try
		{
			// A ManagerException is rethrown as OZCPException carrying only its message.
			return CacheFrameworkManager.getInstance().hasValidCacheKey(cacheKey);
		}
		catch (ManagerException manager)
		{
			throw new OZCPException("Failed hasValidCacheKey; " + manager.getMessage());
		}
	}

	/**
	 * Stores the binding state of a cache key.
	 * 
	 * @param cacheKey
	 * @param cacheState
	 */
	final protected synchronized void insertCacheBindingState(String cacheKey, int cacheState)
		throws OZCPException
	{
		try
		{
			// synchronized locks only this request object, so calls from different request objects
			// on the shared manager are not serialized by it.
			CacheFrameworkManager.getInstance().insertCacheBindingState(cacheKey, cacheState);
		}
		catch (ManagerException manager)
		{
			throw new OZCPException("Failed insertCacheBindingState; " + manager.getMessage());
		}
	}

	/**
	 * Returns the binding state of a cache key.
	 * 
	 * @param cacheKey
	 * @return
	 */
	final protected synchronized int getCacheBindingState(String cacheKey) throws OZCPException
	{
		try
		{
			return CacheFrameworkManager.getInstance().getCacheBindingState(cacheKey);
		}
		catch (ManagerException manager)
		{
			throw new OZCPException("Failed getCacheBindingState; " + manager.getMessage());
		}
	}

	final protected synchronized void deleteCacheBindingState(String cacheKey)
		throws OZCPException
	{
		try
		{
			CacheFrameworkManager.getInstance().deleteCacheBindingState(cacheKey);
		}
		catch (ManagerException manager)
		{
			throw new OZCPException("Failed deleteCacheBindingState; " + manager.getMessage());
		}
	}

	/**
	 * Sends the cached data if present. Any failure is swallowed and reported as not cached.
	 * 
	 * @return
	 * @throws OZCPException
	 */
	final protected synchronized boolean tryCachedResponse() throws OZCPException
	{
		// Stays false unless sendCachedData returns normally.
		boolean isCachedAlready = false;
		try
		{
			try
			{
				// Kept in the field so registerResponseToCacheAndSend can pass the same result
				// back to the manager.
				cacheResult = CacheFrameworkManager.getInstance().getCacheResult(this);
				if (cacheResult.isCached())
				{
					sendCachedData(cacheResult.getData());
					isCachedAlready = true;
				}
				return isCachedAlready;
			}
			catch (ManagerException manager)
			{
				// Both rethrows are caught by the outer Throwable handler, so from this method the
				// caller sees false rather than an exception.
				throw new OZCPException("Failed try cached response; " + manager.getMessage());
			}
			catch (CacheFrameworkException cfe)
			{
				throw new OZCPException("Failed try cached response; " + cfe.getMessage());
			}
		}
		catch (Throwable t)
		{
			// Any failure, including the wrapped exceptions, a null result or an error in
			// sendCachedData, ends up here and reports not cached.
			return isCachedAlready;
		}
	}

	protected CacheResult cacheResult;

	final protected synchronized void registerResponseToCacheAndSend() throws OZCPException
	{
		try
		{
			// Uses the cacheResult stored by tryCachedResponse; without that earlier call the
			// field is still null when passed.
			CacheFrameworkManager.getInstance().registerResponse(this, cacheResult);
			// Marks the key's binding state as 1; the nested synchronized call re-enters the lock
			// already held on this object.
			insertCacheBindingState(getCacheKey(), 1);
			// Sends the freshly produced cache object, not the data held in cacheResult.
			sendCachedData(getCacheObject());
		}
		catch (ManagerException manager)
		{
			throw new OZCPException("Failed register response to cache and send; "
				+ manager.getMessage());
		}
		catch (CacheFrameworkException cfe)
		{
			throw new OZCPException("Failed register response to cache and send; "
				+ cfe.getMessage());
		}
	}

	final protected synchronized void clearCachedResponse() throws OZCPException
	{
		try
		{
			CacheFrameworkManager.getInstance().clearCachedResponse(this);
		}
		catch (ManagerException manager)
		{
			// Unlike the other wrappers, this one keeps the manager's error code.
			throw new OZCPException(manager.getErrorCode(), "Failed clear cached data; "
				+ manager.getMessage());
		}
	}

	final protected void translateEnv(Environment env)
	{
		// Copies session and credential fields from this request's env into the given env, one
		// field at a time.
		env.setUser(this.env.getUser());
		env.setPasswd(this.env.getPasswd());
		env.setSessionID(this.env.getSessionID());
		env.setCPYourVersion(this.env.getCPYourVersion());
		// Born time is set to the current time as Date.toString instead of being copied.
		env.setBornTime(new Date().toString());
		env.setUserID(this.env.getUserID());
		env.setEncrypted(this.env.isEncrypted());
		env.setEncUser(this.env.getEncUser());
		env.setEncPassword(this.env.getEncPassword());
		env.setViewerType(this.env.getViewerType());
		env.setServerSessionTimeOut(this.env.getServerSessionTimeOut());

	}

	// implements RequestContext  BEGIN
	public String getThreadName(){
		// Name of the thread calling this method, not of the thread that created the request.
		String threadName = Thread.currentThread().getName();
		return threadName;
	}

	private String dbConns = "";
	public void setDBConns(OZDataModule od){
		if(od==null)return;
		// Builds "key[count]" entries joined by commas; keys A→2 and B→5 give "A[2],B[5]", in the
		// order of the map's key set. A null module or null map keeps the previous value, and
		// non-Integer values would fail the cast.
		HashMap DBConns = od.getDBConns();
		if(DBConns!=null){
			String[] keys = (String[])DBConns.keySet().toArray(new String[0]);
			StringBuffer sBuf = new StringBuffer();
			for(int i=0;i<keys.length;i++){
				Integer I = (Integer)DBConns.get(keys[i]);
				// The last entry gets no trailing comma.
				if(i==keys.length-1){
					sBuf.append(keys[i]+"["+I.intValue()+"]");
				}else sBuf.append(keys[i]+"["+I.intValue()+"],");
			}
			dbConns = sBuf.toString();
		}
	}
	public String getDBConns(){
		return dbConns;
	}

	private IOZUSLServer usl = null;
	public IOZUSLServer getUSL(){
		return usl;
	}
	public void setUSL(IOZUSLServer usl){
		this.usl = usl;
	}
	
	public String getTaskID(){
		// With processor ID P1 the result is "[P1] ", brackets and a trailing space included.
		if(StringUtil2.isEmpty(env.getProcessorID())){
			return "";
		}return "["+env.getProcessorID()+"] ";
	}
	public String getForceDebug(){
		// Returns "" in place of the raw value when StringUtil2.isEmpty reports it empty.
		if(StringUtil2.isEmpty(env.getForceDebug())){
			return "";
		}return env.getForceDebug();
	}
	// implements RequestContext  END
}
