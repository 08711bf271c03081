/*
 * Keeps a per-alias pool of JDBC connections wrapped in OZConnection, built from a
 * ConnectionPoolInfo and tracked in two lists: idle connections in available and handed-out ones
 * in checkedOut. Construction loads the driver and pre-opens up to initConns connections,
 * recording failures in a ConnectionPoolStatus instead of throwing. Callers obtain a connection
 * through getConnection2, which polls the idle list, opens new connections while under maxConns,
 * validates reused ones and retries until the configured timeout; release hands it back, and it is
 * then either kept idle or closed. The creating and releasing counters are changed only while
 * holding the pool's monitor, and they let the maxConns check in pollConnection count connections
 * that are still opening or closing. The remaining methods report settings and counts, write the
 * configuration as properties or HTML, and close idle connections on shutdown.
 */
package oz.framework.db;

import com.forcs.log4oz.OZLog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.util.OZServerSystem;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * DataBase 도메인의 ROOT 클래스 
 * ConnectionPool 을 관리한다.
 */
public class ConnectionPool  {

	/**
	 * 접속 Connection의 별명
	 */
    private final String alias;
    
    /**
     * @param info
     * @return ConnectionPool
     * @throws SQLException
     */
    public static ConnectionPool create(ConnectionPoolInfo info) throws SQLException{
         // Only delegates to the constructor, which does not throw SQLException itself; setup
         // failures are recorded in the status object, so callers should inspect getStatus() after
         // creating a pool.
         return new ConnectionPool(info);
    }
    
    
    /**
     * ConnectionPool의 구성정보가 주어지면,<br>
     * 초기화 작업을 수행한다.
     * 
     * @param pool DB의 접속 및 동작정보
     */
    public ConnectionPool(ConnectionPoolInfo pool){
        
        // m_pool must be assigned before getKey() is called on the next line, because getKey reads
        // the key from it.
        alias = pool.getAlias();
	    m_pool = pool;
	    m_pool.setKey(getKey());
	    
	    // These JDBC properties are passed unchanged to every Driver.connect call in
	    // openJdbcConnection.
	    properties = pool.getProperties();
	    
	    active = pool.getActive();

	    // An inactive pool loads no driver and opens no connections and is marked with status -3;
	    // an active one gets -1 if the driver can't be loaded and -2 if the initial connections
	    // fail (see initPool).
	    if(active)
	    	initPool();
        else 
        	status.setStatus(-3);

    }

    private Driver driver=null;

    /**
     *  JDBC  Properties
     */
    private  Properties properties = new Properties();

    /**
     *  DB의 접속 및 동작정보
     */
    protected ConnectionPoolInfo m_pool;

    
    /**
     * ConnectionPool의 상태정보
     */
    private ConnectionPoolStatus status = new ConnectionPoolStatus();

    /**
     *  Available Connection pool list
     */
    private Vector available = new Vector();

    /**
     *  CheckedOut Connection pool list
     */
    private Vector checkedOut = new Vector();

    /**
     *  creating Count 
     */
    private int creating = 0;
    /**
     *  releasing Count 
     */
    private int releasing = 0;

    /**
     * Set in initPool just before the initial connections are opened; stays 0 when the pool is
     * inactive or the driver failed to load.
     */
    private long startTime;
    
    public long getStartTime(){
        return startTime;
    }
    
    /**
     * Holds the value returned by OZServerSystem.getOJDBC67 in loadDriver and is copied onto every
     * OZConnection that createConnection builds.
     */
    private boolean isBytes=false;

    /**
     * ConnectionPool 동작 가능 여부 
     */
    private boolean active = true;
    
    /**
     * ConnnectionPool 동작 가능 상태 반환
     * @return boolean
     */
    public  boolean isActive(){
        // Reflects the configured flag only; a pool whose driver or first connection failed still
        // reports true here, so getStatus() is the place to see failures.
        return active;
    }
    
    public  String getKey(){
    	return m_pool.getKey();
    }


    /**
     * Builds a one-line summary for debug logs; the total is idle plus checked-out, so connections
     * still being opened or closed (creating, releasing) are not counted.
     */
    protected String getStats() {
        StringBuffer buffer= new StringBuffer();
        buffer.append("Total connections: " +
            (available.size() + getCheckedOutCount()));
        buffer.append(" Available: " + available.size());
        buffer.append(" Checked-out: " + getCheckedOutCount());
        return buffer.toString();
    }

    
    
    /**
     *  Initialize the Pool
     */
    private void initPool() {
        
        OZLog logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
        
        // Any failure while loading the driver, including Errors caught as Throwable, stops
        // initialisation here with status -1 and no connections.
        try {
	        loadDriver();
	    } catch (Exception ex) {
	        status.recordError(ex);
	        status.setStatus(-1);
	        logger.error("Error in Loading  & Resistering JDBC driver. Fail to create this connection pool.",ex);
	        return;
	    } catch (Throwable ex) {
	        status.recordError(ex);
	        status.setStatus(-1);
	        logger.error("Error in Loading  & Resistering JDBC driver. Fail to create this connection pool.",ex);
	        return;
	    }
        
		try {
		    startTime = System.currentTimeMillis();
		    // The initial count is capped by maxConns: initConns 10 with maxConns 4 opens 4
		    // connections, initConns 3 with maxConns 5 opens 3, and maxConns 0 gives 0, so nothing
		    // is pre-opened.
		    int minConn=Math.min(m_pool.getInitConns(), m_pool.getMaxConns());

		    for (int x = 0; x < minConn; x++) {
		    	// Each new connection starts in checkedOut; passing it straight to
		    	// destroyConnection with putInQueue false moves it into available, because
		    	// returnToPool keeps a connection while fewer than initConns are idle, and the
		    	// false flag suppresses the release log lines.
		    	destroyConnection(createConnection(),false);
		    }
		    // 초기 Connection이 없으면 한 번 접속해 본 뒤 바로 닫는다.
		    if (m_pool.getInitConns() == 0) {
		        // The probe connection is removed from checkedOut and closed with a plain close,
		        // so closeSqls do not run; its only effect is to surface connection errors at
		        // startup as status -2.
		        OZConnection localOZcon =createConnection();
		        Connection con =localOZcon.getConnection();
		        checkedOut.remove(localOZcon);
		        if(con!= null)
		        	con.close();
		        
		        logger.debug(getStats());
		    }
		    
		} catch (SQLException ex) {
		    // -2 marks a failed initial connection; connections opened before the failure stay in
		    // the idle list.
		    status.recordError(ex);
		    status.setStatus(-2);
		    logger.error("Fail to connect. error",ex);
		} catch (Exception ex) {
		    status.recordError(ex);
		    status.setStatus(-2);
		    logger.error("Fail to connect. error.",ex);
		} catch (Throwable ex) {
			// This branch only logs; the status object is not updated here.
			logger.error("Fail to connect. error.",ex);
		}
    }

    /**
	 * JDBC Driver Loading
	 * 
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
    private final void loadDriver()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        
        OZLog logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
        // Class.forName below runs the driver class's static initialiser, which is where JDBC
        // drivers normally register with DriverManager for the lookup in openJdbcConnection.
        String version = m_pool.getDriver();

        // isBytes is set only when OZServerSystem.IS_15_OVER holds and the driver name equals
        // OZServerSystem.oracleDriverName ignoring case; otherwise it keeps its false default.
        if(OZServerSystem.IS_15_OVER && version.equalsIgnoreCase(OZServerSystem.oracleDriverName))
	    	isBytes = OZServerSystem.getOJDBC67(this, OZServerSystem.oracleDriverName );

        Class.forName(version);
        logger.debug("loading driver: '"+version+"'");
    }


    /**
     * Create new Conneciton
     * @return  OZConnection
     * @throws SQLException
     */

    private final OZConnection createConnection() throws SQLException {
        // The creating counter is raised before any network work, so pollConnection's maxConns
        // check counts this connection while it is still opening; the finally block lowers it
        // whether opening succeeds or throws.
        synchronized (this) {
            creating++;
        }

        try {
            OZConnection pcon=null;
            Connection con = null;
            if (m_pool.getDriver().length() == 0) {
                throw new SQLException(
                    "driver name is null.");
            } else  {
                con=openJdbcConnection();
            }
            
            // Auto-commit is changed only for the words true or false in any case; any other value
            // leaves the driver's default, unlike returnToPool, which turns it on for anything but
            // false.
            if(m_pool.getDoAutoCommit().equalsIgnoreCase("true"))
                con.setAutoCommit(true);
            else if(m_pool.getDoAutoCommit().equalsIgnoreCase("false"))
                con.setAutoCommit(false);
            
            
            // initSqls run on every newly opened connection; their failures are only logged (see
            // executeSqls), so the connection is still handed out.
            runInitSqls(con);

            String sessionID = fetchSessionId(con);
            pcon = new OZConnection(con,sessionID);
            pcon.setIsBytes(isBytes);
            // New connections are registered as checked out here, which both acquire's callers and
            // initPool's destroyConnection path rely on when they later remove it from checkedOut.
            checkedOut.add(pcon);
            return pcon;
        } finally {
            synchronized (this) {
                creating--;
            }
        }
    }
    
    /**
     * Runs the configured sessionQuery once on a new connection and returns the first column of
     * the first row as a string; any SQLException is logged as a warning and yields an empty
     * string, so the session query never stops connection creation.
     */
    private String fetchSessionId(Connection con) {
        OZLog logger= null;
        // When OZThreadLocal holds a non-empty value, this call logs through a logger whose name
        // includes OZThreadLocal.FORCEDEBUG and whose priority is set to FORCEDEBUG; the same
        // selection is repeated in the other methods.
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
         
         
        // Execute session query set for the connection
        String sessionQuery = m_pool.getSessionQuery();
        if (sessionQuery == null || sessionQuery.trim().length() == 0) {
            return "";
        }
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = con.createStatement();
            logger.info("Execute session query: "+sessionQuery);
            rs = stmt.executeQuery(sessionQuery);
            // With no rows, the getString call below throws SQLException and the method returns an
            // empty id through the catch.
            rs.next();
            String sid = rs.getString(1);
            logger.info("got DB session id: "+sid);
            return sid;
        } catch (SQLException ex) {
            logger.warn("Fail to execute queries.",ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
        }
        return "";
    }

   
    /**
     * Connection Pool 정보를 파일로 저장하는 기능
     * @param pw
     * @param encrypt
     */
    public void saveProperties(PrintWriter pw, boolean encrypt) {
        // Each setting is written as alias.key=value, for example db1.maxconns=10 for a pool
        // aliased db1, in a block headed by a comment naming the alias.
        String prefix = alias+".";
        pw.println();
        pw.println("#");
        pw.println("#  " + getAlias());
        pw.println("#");
        pw.println(prefix+"vendor="+m_pool.getVendor());
        // Free-form items are written before the fixed settings; with encrypt true each line is
        // produced entirely by Auth.enc from the alias, key and value instead of the plain prefix
        // form.
        for(Iterator it = m_pool.getItems().keySet().iterator(); it.hasNext(); ) {
            String EncString  = (String) it.next();
            String EncValue   = (String) m_pool.getItems().get(EncString);
            if (!encrypt) {
                pw.println(prefix + EncString + "=" + EncValue );
            } else {
                pw.println(Auth.enc(alias,EncString,EncValue));
            }
        }

        pw.println(prefix+"maxconns="+m_pool.getMaxConns());
        pw.println(prefix+"initconns="+m_pool.getInitConns());
        pw.println(prefix+"timeout="+m_pool.getTimeout());
        pw.println(prefix+"initSqls="+m_pool.getInitSqls());
        pw.println(prefix+"closeSqls="+m_pool.getCloseSqls());
        pw.println(prefix+"doConnectionCheck="+m_pool.getDoConnectionCheck());
        pw.println(prefix+"testQueryString="+m_pool.getTestQueryString());
        pw.println(prefix+"sessionQuery="+m_pool.getSessionQuery());
        pw.println(prefix+"encodecharset="+m_pool.getEncodeCharSet());
        pw.println(prefix+"decodecharset="+m_pool.getDecodeCharSet());
        pw.println(prefix+"fetchrow="+m_pool.getFetchRow());
        pw.println(prefix+"doConnectionCheckMinTime="+m_pool.getDoConnectionCheckMinTime());
        pw.println(prefix+"doConnectionCheckMaxTime="+m_pool.getDoConnectionCheckMaxTime());
        pw.println(prefix+"querytimeout="+m_pool.getQueryTimeout());
        pw.println(prefix+"ignoreQueryError="+m_pool.getIgnoreQueryError());
        // doAutoCommit is saved only when it reads true or false in any case, the only values
        // createConnection acts on.
        if(!StringUtil2.isEmpty(m_pool.getDoAutoCommit()) && (m_pool.getDoAutoCommit().equalsIgnoreCase("true") || m_pool.getDoAutoCommit().equalsIgnoreCase("false")))
            pw.println(prefix+"doAutoCommit="+m_pool.getDoAutoCommit());
        pw.println(prefix+"active="+m_pool.getActive());
        pw.println();
        OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias).info("Saved properties");
    }


    /**
     * ConnectionPool 정보를 HTML로 반환하는 기능
     * @param pw
     */
    public final void writeHtml(PrintWriter pw) {
        pw.println("<pre><table border=1>");
        pw.println("<tr> <td colspan = 2 bgcolor=gray>"+alias+"</tr>");
        pw.println("<tr> <td> KEY </td> <td>"+getKey()+"</td></tr>");
        pw.println("<tr> <td colspan = 2 bgcolor=silver> Driver</td></tr>");
        // The driver rows are written only when the driver field holds a value; the rest of the
        // table comes from the pool info.
        if(driver!=null){
        	pw.println("<tr> <td> toString </td> <td>"+driver.toString()+"</td></tr>");
        	pw.println("<tr> <td> Major Version </td> <td>"+driver.getMajorVersion()+"</td></tr>");
        	pw.println("<tr> <td> Minor Version </td> <td>"+driver.getMinorVersion()+"</td></tr>");
        	pw.println("<tr> <td> JDBC Compliant </td> <td>"+driver.jdbcCompliant()+"</td></tr>");
        }
        pw.println("<tr> <td colspan = 2 bgcolor=silver> Properties </td> </tr>");
        pw.println("<tr> <td> Vendor </td> <td>"+m_pool.getVendor()+"</td></tr>");
        pw.println("<tr> <td> driverName </td> <td>"+m_pool.getDriver()+"</td></tr>");
        pw.println("<tr> <td> URL </td> <td>"+m_pool.getURL()+"</td></tr>");
        pw.println("<tr> <td> MaxConnextion </td> <td>"+m_pool.getMaxConns()+"</td></tr>");
        pw.println("<tr> <td> InitConnection </td> <td>"+m_pool.getInitConns()+"</td></tr>");
        pw.println("<tr> <td> TimeOut </td> <td>"+m_pool.getTimeout()+"</td></tr>");
        pw.println("<tr> <td> EncodeCharSet </td> <td>"+m_pool.getEncodeCharSet() +"</td></tr>");
        pw.println("<tr> <td> DecodeCharSet </td> <td>"+m_pool.getDecodeCharSet() +"</td></tr>");
        pw.println("</table></pre>");
    }


    /**
     *  Connection Pool 정보를 문자열로 반환하는 기능
     * @return String  
     */

    protected String getSetting() {
        StringBuffer buffer= new StringBuffer();
        buffer.append(" [Vendor:"+m_pool.getVendor()+"]");
        buffer.append(" [Driver:"+m_pool.getDriver()+"]");
        buffer.append(" [URL:"+m_pool.getURL()+"]");
        // Free-form items are appended as [key:value] with their plain values; there is no
        // encryption option here, unlike saveProperties.
        for(Iterator it = m_pool.getItems().keySet().iterator(); it.hasNext(); ) {
            String EncString  = (String) it.next();
            String EncValue   = (String) m_pool.getItems().get(EncString);
            buffer.append(" [" + EncString + ":" + EncValue +"]");
        }
        buffer.append(" [MaxConnextion:"+m_pool.getMaxConns()+"]");
        buffer.append(" [InitConnection:"+m_pool.getInitConns()+"]");
        buffer.append(" [TimeOut:"+m_pool.getTimeout()+"]");
        return buffer.toString();
    }

    /**
     *  Connection Pool의  Alias 반환
     * @return  String
     */
    public String getAlias() {
        return alias;
    }

    /**
     *  Connection Pool의 Vendor 정보 반환
     * @return String
     */
    public String getVendor(){
        return m_pool.getVendor();
    }

    /**
     * 할당된 Connection 수 반환
     * @return int
     */

    public int getCheckedOutCount() {
        return checkedOut.size();
    }


    /**
     *  DB 접속정보 반환
     * @return ConnectionPoolInfo
     */

    public ConnectionPoolInfo getPool(){
        return m_pool;
    }


    /**
     * Connecion Pool 상태 반환
     * @return ConnectionPoolStatus
     */
    public  ConnectionPoolStatus getStatus() {
        // Refreshes the two counts on the single shared status object before returning it, so
        // every caller receives the same instance and the counts are as fresh as the latest call.
        status.checkedOutConnectionCount = getCheckedOutCount();
        status.freeConnectionCount = available.size();
        return status;
    }

	/**
     * Connection의 반환 
     * 
	 * @param cs OZConnection
	 */
    public void release(OZConnection cs) {
        // Passing true keeps the release log lines; whether the connection is kept idle or closed
        // is decided by returnToPool.
        destroyConnection(cs,true);
    }

    // JDBC Conneciton Close 를 위한 함수
    private void destroyConnection(OZConnection ozcon,boolean putInQueue) {
        // returnToPool decides under the pool's lock; only when it returns true is the JDBC
        // connection closed, outside the lock, after closeSqls run.
        if (returnToPool(ozcon,putInQueue)) {
            OZLog logger= null;
            if(!StringUtil2.isEmpty(OZThreadLocal.get())){
            	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
            	logger.setPriority("FORCEDEBUG");
            }else
            	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
             
            try {
                closeConnection(ozcon.getConnection());
                if(putInQueue){
                    logger.debug("Closed connection");

                }
            } catch (SQLException e) {
                if(putInQueue){
                   logger.warn("Couldn't close connection",e);
                }
            } catch (Throwable t) {
                if(putInQueue){
                    logger.warn("Couldn't close connection",t);
                }
                t.printStackTrace();

            } finally {
                // Lowers the releasing counter that returnToPool raised, even when closing fails,
                // so pollConnection's limit is not left reduced.
                synchronized (this) {
                    releasing--;
                }
            }
        }
    }

    // JDBC Conneciton Pool 용.
    // 사용한 connection을 pool에 반환할 것이냐 말것이냐의 판단.
    // minConns 이상이면 close-by가 되어서 Pool에 반환되지 않음.
    private synchronized boolean returnToPool(OZConnection cs,boolean putInQueue) {
        // Removal from checkedOut comes first; while the connection is being closed it is counted
        // only by the releasing counter raised below.
        checkedOut.remove(cs);

        int size = available.size();

         OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
         
        if(putInQueue)
            logger.info("Start free a connection. ["+cs.getSessionID()+"]");

        // The idle list is capped at initConns: with initConns 2 and 2 connections idle, the
        // returned connection is closed; with 1 idle it is kept. With initConns 0 every returned
        // connection is closed.
        if (size >= m_pool.getInitConns()) {
            logger.debug(getStats());
            releasing++;
            return true;
        }
        // The return time becomes lastUsedTime, which isValid compares with the check min and max
        // times when the connection is next handed out.
        cs.setLastUsedTime(System.currentTimeMillis());
        available.addElement(cs);
        try{
            // Auto-commit is reset before reuse: any value other than false turns it on, and a
            // failure here is ignored, leaving the connection in the idle list.
            if(m_pool.getDoAutoCommit().equalsIgnoreCase("false"))
                cs.getConnection().setAutoCommit(false);
            else
                cs.getConnection().setAutoCommit(true);
        }catch(SQLException e){
            // Ignore.
        }
        if(putInQueue) logger.debug("Returned connection to pool");
        logger.debug(getStats());
        return false;
    }

    /**
     * ConnectionPool 내의 모든 Connection 제거
     */
	public synchronized void closeAll() {

	    OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
         
        
	    // Only idle connections are closed, each running closeSqls first; a failing close is
	    // logged and the loop moves on to the next one.
	    Enumeration e = available.elements();
	    while (e.hasMoreElements()) {
	        OZConnection cs = (OZConnection) e.nextElement();
	        try {
	            this.closeConnection(cs.getConnection());
	            logger.info("Closed connection.");
	        } catch (SQLException ex) {
	           logger.warn("Couldn't close connection.",ex);
	        } catch (Throwable ex) {
	           logger.warn("Couldn't close connection",ex);
	           ex.printStackTrace();
	        }
	    }
        // Connections still checked out are dropped from tracking without being closed here; if
        // one is released later, returnToPool treats it like any other returned connection.
        checkedOut.removeAllElements();
        available.removeAllElements();
	}


    /**
     *  JDBC Driver Loading 
     * @return Driver
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public Driver newDriver() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Creates a fresh instance of the configured driver class by reflection, bypassing
        // DriverManager; openJdbcConnection uses it for the direct-connect URLs and when no
        // registered driver matches.
        return (Driver) Class.forName(m_pool.getDriver()).newInstance();
    }


    /**
	 * @throws SQLException
	 */
	private final Connection openJdbcConnection() throws SQLException  {
		// Opens a raw JDBC connection either by instantiating the driver directly or by searching
		// DriverManager's registered drivers for one that matches the configured class name and
		// accepts the URL; every failure ends in SQLException.
		OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
        
    	
        String url= m_pool.getURL();

        logger.debug("newConnectionByURL.... url: "+url);

        // An empty URL fails before any driver is touched.
        if(url.length() == 0) {
            throw new SQLException("URL is null!");
        }

        Connection con = null;
        boolean ok= false;

        
	    // URLs matching any of these three markers skip DriverManager and connect through a new
	    // driver instance.
	    if( url.indexOf("weblogic")>= 0 || url.indexOf("jeus")>= 0 || url.startsWith("forcs:")){

	    	logger.debug("getConnection without DriverManager.");

	        // If newDriver fails, drv stays null, the connect call below throws and is caught, ok
	        // stays false, and the caller gets SQLException "Can't load URL".
	        Driver drv=null;
	    	try {
	            drv = newDriver();
	    	} catch (Throwable ex) {
	    		logger.error("Can't load driver '"+m_pool.getDriver()+"' : "+ex.getMessage());
	    	}
	    	try {
	            con = drv.connect(url,properties);
	            ok= true;
	    	} catch (Throwable ex) {
	    		logger.error("Can't connection '"+m_pool.getDriver()+"' : "+ex.getMessage());
	    	}

	    	if(!ok) {
	    		throw new SQLException("Can't load URL :" + url);
	    	}
	    } else{
		    boolean foundDriver=false;
		    // Each registered driver is tested against the configured class name; the first
		    // matching one that accepts the URL is used, and matching drivers that decline it are
		    // skipped.
		    Enumeration drivers = DriverManager.getDrivers();
		    while (drivers.hasMoreElements()) {
			    Driver driver = (Driver)drivers.nextElement();
			    String className = driver.getClass().getName();
			    String driverName = m_pool.getDriver();
			    int lastPos=className.lastIndexOf(".");
			    // A driver matches if its class name contains the configured name, or if both
			    // agree up to the last dot of the driver's class name; for example a registered
			    // a.b.X with configured a.b.Y compares "a.b" with "a.b" and matches.
			    if (className.indexOf(driverName) >= 0 ||
			        className.regionMatches(0,driverName,0,lastPos)) {
			        foundDriver=true;
			        logger.debug(m_pool.getDriver() + " is acceptsURL :"+ driver.acceptsURL(url));

			        if (driver.acceptsURL(url)) {
			            con=driver.connect(url, properties);
			            ok= true;
			        }
			    }
			    if (ok) break;
		    }
		    // No registered driver matched, so a new instance is tried directly; it is used only
		    // if it accepts the URL.
		    if(!foundDriver) {
		        logger.warn("Not Found Driver : "+ m_pool.getDriver());

		        Driver drv=null;
		        try {
		            drv = newDriver();
					} catch (Throwable e) {
						logger.error("Can't load driver '"+m_pool.getDriver()+"' : "+e.getMessage());
					}

		        if (drv!=null) {
			        logger.debug(m_pool.getDriver() + " is acceptsURL :"+ drv.acceptsURL(url));
			        if (drv.acceptsURL(url)) {
			            con=drv.connect(url, properties);
			            ok= true;
			        }
		        }
			    
		    }
		    // "Not Found Driver" means no registered driver matched and the direct instance did
		    // not connect; "Can't load URL" below means a matching driver was found but none
		    // accepted the URL.
		    if (!foundDriver && !ok) {
		    	throw new SQLException("Not Found Driver :" +m_pool.getDriver());
		    }
		    // Driver가 URL을 받아들이지 않은 경우.
		    if(!ok) {
		        throw new SQLException("Can't load URL :" +url);
		    }


	    }
		
		logger.info("Opened a new connection by URL.");
		return con;
	}

	/**
	 * App에서 Connection Pool의 of Connection을 반환하는 기능 
	 * 
	 * @return  OZConnection
	 * @throws SQLException
	 */
	public OZConnection getConnection2() throws SQLException {
        OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
         
        logger.info("Request for connection received.");

        try {
			// The pool's timeout is in seconds and acquire expects milliseconds, so a timeout of
			// 30 waits up to 30000 ms; the exception is logged and rethrown unchanged.
			return acquire(m_pool.getTimeout()*1000);
		} catch (SQLException e) {
			logger.error("Exception getting connection. : "+e.getMessage());
			throw e;
		}
	}


	/**
	 * Loops until it has a usable connection or the wait runs out; each pass asks pollConnection,
	 * and a reused connection that fails isValid is replaced by a freshly opened one rather than
	 * going back to the pool.
	 */
	private  OZConnection acquire(long time) throws SQLException {
	    OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
	    
	    long startTime = System.currentTimeMillis();
	    long requestTime = time;
	    OZConnection cs=null;
	    while (true) {
	        cs=pollConnection();

	        // Remaining wait is recomputed after each poll; for a 5000 ms request, a poll
	        // finishing 5200 ms after start gives -200, and an empty result then throws.
	        time = requestTime - (System.currentTimeMillis() - startTime);

            if (cs == null) {
                // A poll always runs before this check, so even a timeout of 0 gets one attempt at
                // an idle or new connection.
                if (time <= 0) {

                    logger.debug("Time-out while waiting for connection...");
                    throw new SQLException("getConnection() timed-out");
                }
                // The 10 ms pause happens only while some connection is checked out; otherwise the
                // loop polls again without sleeping.
                if(getCheckedOutCount()!=0){
    		        // Wait a while, then retry.
    		        try {
    		            Thread.sleep(10);
    		        } catch (InterruptedException e) {}
                }
                
            } else {
                // isValid has already closed the bad connection and removed it from checkedOut;
                // createConnection adds the replacement to checkedOut, and if opening it fails the
                // SQLException propagates without further retries.
                if(!isValid(cs)){
                    logger.info("Re-connect selected bad connection from connection-pool");
                    cs=createConnection();
                }
            }
            if (cs != null){
                break;
            }
        }

	    // The lock is held only so the logged counts form a consistent snapshot.
	    synchronized(this){
            logger.debug("Delivered connection from pool ["+cs.getSessionID()+"]");
            logger.debug(getStats());
        }
	    return cs;
    }


    /**
     * ConnectionPool의 of Connection의  유효성 점검
     * 
     * @param p
     * @return true 성공, false 실패
     */
    private boolean isValid(OZConnection p) {

        // Returns false for a closed connection, one idle longer than the check max time, or one
        // whose test query fails or yields no result set; on false it also closes the connection
        // and removes it from checkedOut, so the caller must not use it.
        OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);

        
        Connection con = p.getConnection();
        Statement stmt = null;

        boolean result = true;
        try {
            if(con.isClosed()){
                result=false;
            }else{
                long now= System.currentTimeMillis();
                if(!m_pool.getDoConnectionCheck()){
                    // Without connection checks only age matters: with a max time of 600 s, a
                    // connection idle for 700 s is discarded, and a max time of 0 disables the
                    // limit.
                    if(m_pool.getDoConnectionCheckMaxTime()>0 && now > p.getLastUsedTime()+m_pool.getDoConnectionCheckMaxTime()*1000){
                        // no connection check, only the max time check
                        logger.debug("This Connection was over the check max time.");
                        result= false;
                    }
                }else{
                    // check
                    if( m_pool.getDoConnectionCheckMaxTime() > 0 &&  now > p.getLastUsedTime()+m_pool.getDoConnectionCheckMaxTime()*1000){
                        logger.debug("This Connection was over the check max time.");
                        result= false;
                    }else if( now > p.getLastUsedTime()+m_pool.getDoConnectionCheckMinTime()*1000){
                        // idle longer than the check min time, so run the connection check.
                        logger.debug("Pooled Connection checking");
                        // Reached when idle longer than the min time but within the max time; for
                        // min 60 s and max 600 s, idle 30 s passes without a query, 120 s runs the
                        // test query, and 700 s was already rejected above.
                        stmt=con.createStatement();
                        if(m_pool.getTestQueryString().length()>0){
                            logger.debug("executing test query for pooled connection");
                            // execute returns true only when the first result is a result set, so
                            // a test query that is an update marks the connection bad, while an
                            // empty test query leaves result true.
                            result =stmt.execute(m_pool.getTestQueryString());
                        }
                    }
                }
            }
        } catch (SQLException ex) {
               logger.error("Pooled Connection is not okay", ex);
               result = false;
        } finally {
            // release stmt
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
            // Errors while closing a rejected connection are ignored.
            if (!result) {
                 checkedOut.remove(p);
                // closed
                if(con!=null){
                    try{
                        con.close();
                        con = null;
                    }catch(Throwable t){
                        con= null;
                    }
                }
            }
        }
        return result;
    }


    /**
	 * Connection Pool 에서 Connection 가져오는 기능 
	 * 
	 * @return OZConnection
	 * @throws SQLException 
	 */
	private  OZConnection pollConnection() throws SQLException {

        // With both maxConns and initConns 0 nothing is kept: every request opens a new
        // connection, and returnToPool closes each one on release because the idle cap is 0.
        if (m_pool.getMaxConns() == 0 && m_pool.getInitConns() == 0) {
            return (createConnection());
        } else {
        	boolean doCreate=false;
            synchronized (this) {
            	if(available.size() > 0) {
	                // Idle connections are reused last-in first-out, so the most recently returned
	                // one goes out first while older ones move closer to the check max time.
	                OZConnection cs = (OZConnection) available.lastElement();
	                available.removeElementAt(available.size() - 1);
	                checkedOut.add(cs);
	                return cs;
            	} 

            	// 가능한 수량보다 생성된 커넥션 수가 적으면 생성할 기회를 가진다.
            	doCreate=(m_pool.getMaxConns() == 0
	                        || getCheckedOutCount() + creating + releasing < m_pool.getMaxConns());
            }

            // doCreate was decided under the lock, but the connection is opened outside it;
            // maxConns 0 means no limit, otherwise for maxConns 5 with 3 checked out, 1 creating
            // and 1 releasing the sum 5 is not below 5, so null is returned and acquire keeps
            // waiting.
            if (doCreate) {
                // Pool has available space for more.
                return createConnection();
            }
        }
        return null;
    }


    /**
     * @param con
     * @throws SQLException
     */

    protected void closeConnection(Connection con)  throws SQLException{
         // closeSqls run first; their failures are only logged, so close() is still reached.
         runCloseSqls(con);
         con.close();
    }


    /**
     *  Connection을 닫기 전에 closeSqls 실행
     * @param con JDBC Connection
     */
    private void runCloseSqls(Connection con){
        this.executeSqls(con,m_pool.getCloseSqls());
    }

    /**
     * 새로 생성된 Connection에 initSqls 실행
     * @param con
     */
    private void runInitSqls(Connection con){
        this.executeSqls(con,m_pool.getInitSqls());
    }

    /**
     * Runs each semicolon-separated part through one Statement with executeUpdate, logging its
     * result count; the first failure stops the remaining parts and is logged as a warning, never
     * thrown, so init and close SQL cannot abort connection setup or teardown.
     */
    private void executeSqls(Connection con,String query){
        OZLog logger= null;
        if(!StringUtil2.isEmpty(OZThreadLocal.get())){
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server"+OZThreadLocal.FORCEDEBUG+"ConnectionPool-"+alias);
        	logger.setPriority("FORCEDEBUG");
        }else
        	logger= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.ConnectionPool-"+alias);
         
        String queries[] = splitSqls(query);
        int size= queries.length;

        // Null or blank SQL returns here before any Statement is created.
        if(size==0) return;
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            for (int i = 0; i < size; i++) {
            	if(logger.isDebugEnabled())
            		logger.debug("["+queries[i]+"] Executing query.");
                int result = stmt.executeUpdate(queries[i]);
                logger.info("["+queries[i]+"] Executed query. Result : "+ result);
            }
        } catch (SQLException ex) {
            logger.warn("Fail to execute queries.",ex);
        } finally {
            // release stmt
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
        }
    }

    /**
     * StringTokenizer drops empty tokens, so "a;;b;" yields the two statements "a" and "b"; null
     * or blank text yields an empty array.
     */
    private String[] splitSqls(String query){
       if(query== null || query.trim().equals(""))
           return new String[0];
       StringTokenizer st=new StringTokenizer(query,";");
       Vector v=new Vector();
       while(st.hasMoreElements()){
           v.addElement(st.nextToken());
       }
       String[] strs= new String[v.size()];
       v.copyInto(strs);
       return strs;
    }
}
