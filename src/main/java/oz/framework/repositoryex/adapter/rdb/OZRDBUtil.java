/*
 * Wraps one connection-pool alias for the repository adapter and builds vendor-aware SQL for it.
 * The constructor resolves the pool, reads the database product name to set the vendor flags,
 * loads the vendor configuration, parses that vendor's date expression into tokens, and picks the
 * query mirror logger. After that, most methods take a caller-supplied Statement and build SQL
 * text by string concatenation. They cover ID allocation, table creation and checks,
 * permission-mask lookups, admin assignment and path-to-ID lookups. State shared across calls
 * includes the vendor, vendorName, the parsed date tokens and a vendor handler that is created on
 * first use.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.forcs.db.IVendorHandler;
import com.forcs.log4oz.OZLog;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.HashMaskUtil;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.server.ResourceManager;
import oz.util.OZServerSystem;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.util.CloseUtil;

public class OZRDBUtil
{
  /**
   * Static, yet each constructor call assigns it, so the most recently built instance sets the
   * logger used by every instance.
   */
  protected static OZLog cat = null;
  /**
   * Receives debug, warn and error output in place of cat whenever the thread-local value in
   * OZThreadLocal is non-empty.
   */
  protected static OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ OZThreadLocal.FORCEDEBUG + "OZRDBRepositoryAdapter");
  
  //모든 시스템에서 사용하는 공통 쿼리 로그파일 
  protected final OZLog query_cat;
  /**
   * Releases whichever query logger the constructor picked, either the builtin query log factory
   * or the query_mirror category.
   */
  public void releaseQueryLog() {
	  query_cat.release();
  }
  
  private String dbAlias = "";
  private String vendorName = "";
  private Vendor vendor;
  /**
   * Stays null until makeConcatStmt or makeBitAndStmt first needs it; after that both methods
   * reuse the same handler.
   */
  private IVendorHandler vendorHandler;

  /**
   * The constructor throws when the alias has no pool, so this is non-null for any instance that
   * was built.
   */
  private ConnectionPool  connectionPool   = null;
  
  /**
   * Set only when the product name equals the Oracle name, ignoring case; it switches
   * makeParamString to the tuple form for long ID lists.
   */
  public boolean isOracle = false;
  private String oracleProductName = "Oracle";
  
  //이전 버전
  public boolean isMssql2000 = false;
  //2005 이상 버전
  public boolean isMssql2005  = false;
  //2012 이상 버전
  public boolean isMssql2012  = false;
  
  
  /**
   * Whenever this is set, exactly one of the three version flags above is also set, based on the
   * product version string.
   */
  public boolean isMssql = false;
  private String mssqlProductName = "Microsoft SQL Server";
  
  public boolean isMysql = false;
  private String mysqlProductName = "MySQL";
  
  public boolean isMariaDB = false;
  private String mariaDbProductName = "MariaDB";
  
  /**
   * The order is fixed: pool lookup, product probe, vendor lookup, date-pattern parsing, then
   * query logger. prepareDateValuePattern reads vendor, so the vendor must be resolved before it
   * runs. Any failure while probing the product name is swallowed, which leaves every database
   * flag false.
   */
  public OZRDBUtil(OZLog logger, String dbAlias) throws OZRepositoryException
  {
    this.cat = logger;
    this.dbAlias = dbAlias;
    
    connectionPool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(dbAlias);

    if (connectionPool == null)
    {
			throw new OZRepositoryException("fail to get DB connection in Repository: No matched alias name [" + dbAlias + "]");
    }
    
    
    
  	//DB 종류 체크
    OZConnection connTemp = null;
    try {
	    // Borrows a pooled connection only to read metadata. The finally block hands it back
	    // through freeConn, which commits before releasing it.
	    connTemp = connectionPool.getConnection2();
	    String dbName = connTemp.getConnection().getMetaData().getDatabaseProductName();
	  	
	  	if(oracleProductName.equalsIgnoreCase(dbName)) {
	  		isOracle = true;
	  	} else if(mssqlProductName.equalsIgnoreCase(dbName)) {
	  		isMssql = true;
	  		
		    // The version prefix picks a flag. "8.0" sets the 2000 flag. "9.0" and any "10."
		    // prefix set the 2005 flag. Every other string sets the 2012 flag, so "11.0.2100" sets
		    // isMssql2012, and so does any older version that starts with something else.
		    String mssqlVersionStr = connTemp.getConnection().getMetaData().getDatabaseProductVersion();
	  		//Microsoft SQL Server 2000 - version 8.0
	  		//Microsoft SQL Server 2005 - version 9.0
	  		//Microsoft SQL Server 2008 - version 10.0
	  		//Microsoft SQL Server 2008 R2 - version 10.50
	  		//Microsoft SQL Server 2012 - version 11.0
	  		//Microsoft SQL Server 2014 - version 12.0
	  		
	  		if(mssqlVersionStr.startsWith("8.0")) {
	  			isMssql2000 = true;
	  		}
	  		else if(mssqlVersionStr.startsWith("9.0")) {
	  			isMssql2005 = true;
	  		}
	  		else if(mssqlVersionStr.startsWith("10.")) {
	  			isMssql2005 = true;
	  		}	  		
	  		else {
	  			isMssql2012 = true;
	  		}
	  	}
	  	else if(mysqlProductName.equalsIgnoreCase(dbName)) {
	  		isMysql = true;
	  		
	  	}
	  	else if(mariaDbProductName.equalsIgnoreCase(dbName)) {
	  		isMariaDB = true;
	  	}
    }
	catch(Exception e) {
    }
	finally {
		if(connTemp != null) {
			freeConn(connTemp);
		}
    }
    
    // The builtin alias always gets the vendor name "HSSQL" instead of the pool's vendor.
    // prepareDateValuePattern, convFieldType and convertLikeQuery all branch on that exact name.
    if (dbAlias.equals("@builtin_hssql")) {
      vendorName = "HSSQL";
    } else {
      vendorName = connectionPool.getVendor();
    }
    
    try {
    	// The vendor is looked up by its upper-cased name. A lookup error and a null result both
    	// end construction with OZRepositoryException.
    	vendor = ResourceManager.getInstance().getOZDBConfigManager().getVendor(vendorName.toUpperCase());
	}
    catch (Throwable e) {
    	throw new OZRepositoryException(e.getMessage());
	}
    if (vendor == null) {
      throw new OZRepositoryException("DB vendor is null [" + vendorName +"], your dbconfig.xml file setting please.");
    }

    prepareDateValuePattern();
    
    // query_cat is final, so each branch must assign it exactly once. Failing to get the category
    // aborts construction.
    if(OZLogManager.isBuiltinLogging()) {
    	query_cat = com.forcs.log4oz.QueryLogFactory.getLogger();
    }
    else {
    	try {
			query_cat = (OZLog)OZServerSystem.getCategory("query_mirror");
		} catch (Throwable e) {
        	throw new OZRepositoryException(e.getMessage());
		}
    }
  }
  
  /**
   * Returns null only when no pool is set. A pool failure is logged and then rethrown unchanged.
   */
  public final OZConnection getConn() throws SQLException
  {
    OZConnection conn = null;
    try
    {
      if (connectionPool != null)
      {
        conn = connectionPool.getConnection2();
      }
    }
    catch (SQLException e)
    {
      cat.error(e.getMessage());
      throw e;
    }
    return(conn);
  }

  /**
   * Commits before handing the connection back, so work done on it is kept. A commit failure is
   * only logged, and the release in finally runs either way. Null input or a missing pool makes
   * this a no-op.
   */
  public final void freeConn(OZConnection conn)
  {
    if (connectionPool == null || conn == null) return;
    try
    {
      conn.getConnection().commit();
    }
    catch(SQLException e)
    {
      cat.error("[ " + e.getMessage() + " ]", e);
    }
    finally
    {
      connectionPool.release(conn);
    }
  }

  /**
   * Joins the Integer elements from last to first, separated by ", ". For example, [3, 5, 7] gives
   * "7, 5, 3". An empty vector leaves i at -1, so neither the loop nor the final append runs and
   * the result is "". A non-Integer element causes a ClassCastException.
   */
  public String makeParamString(Vector paramVec)
  {
    String paramString = "";
    int i = paramVec.size()-1;
    for (; i > 0; i--)
      paramString += ((Integer)paramVec.elementAt(i)).toString() + ", ";
    if (i == 0)
      paramString += ((Integer)paramVec.elementAt(i)).toString();
    return paramString;
  }

  /**
   * Wrap every clause from the two-argument makeParamString, so callers can join it with AND
   * without worrying about precedence.
   */
  private String openParen  = "(";
  private String closeParen = ")";

  /**
   * Builds a parenthesised IN clause, with the IDs in reverse order as in the one-argument form.
   * Without Oracle, [3, 5] with key "object_id" gives "(object_id IN ( 5, 3) )". An empty vector
   * still gives "(object_id IN ( ) )".
   */
  public String makeParamString(Vector paramVec, String compareKey)
  {
    String paramString = "";
    String subString   = "";
    int i = paramVec.size()-1;

    // For more than 955 IDs on Oracle, each value becomes a (1,v) pair and the key becomes
    // (1,key). Two IDs would look like "( (1,object_id) IN ( (1,5) , (1,3)  ) )".
    if ( isOracle && paramVec.size() > 955 ) {
        for (; i > 0; i--)
            paramString += "(1," + ((Integer)paramVec.elementAt(i)).toString() + ") , ";
        if (i == 0)
            paramString += "(1," + ((Integer)paramVec.elementAt(i)).toString() + ") ";

        subString = ((openParen + " (1," + compareKey + ") IN ( " + paramString + " ) " + closeParen));
    }
    else {
        for (; i > 0; i--)
            paramString += ((Integer)paramVec.elementAt(i)).toString() + ", ";
        if (i == 0)
            paramString += ((Integer)paramVec.elementAt(i)).toString();

        subString = (openParen + compareKey + " IN ( " + paramString + ") " + closeParen);
    }
    return subString;
    }

  /**
   * Writes each query to the query log, and only for the builtin alias. It does not run them
   * against the database.
   */
  public void executeBuiltinQuerySetting(Vector builtinQueryList)
  {
    if ("@builtin_hssql".equals(dbAlias))
    {
      for (int i = 0; i < builtinQueryList.size(); i++)
      {
    	query_cat.info(builtinQueryList.elementAt(i));
      }
    }
  }

  /**
   * Logs through debug, runs the update, and then, for the builtin alias only, mirrors the query
   * to the query log. The mirror step runs only after a successful update. Any exception is logged
   * and rethrown as OZRepositoryException with the query text. On success the driver's update
   * count is returned.
   */
  public int executeUpdate(Statement stat, String query) throws OZRepositoryException
  {
    int result = -1;
    try
    {
      debug(query);
      result = stat.executeUpdate(query);
      if ("@builtin_hssql".equals(dbAlias))
      {
        query_cat.info(query);
      }
    }
    catch (Exception e)
    {
      String error = "fail to execute query: " + query + " ";
      error(error, e);
      throw new OZRepositoryException(error + e.getMessage());
    }
    return result;
  }

  /**
   * Has the same steps and failure handling as executeUpdate.
   */
  public int executeQueryUpdate(Statement stat, String query) throws OZRepositoryException
  {
    int result = -1;
    try
    {
      debug(query);
      result = stat.executeUpdate(query);
      if ("@builtin_hssql".equals(dbAlias))
      {
        query_cat.info(query);
      }
    }
    catch (Exception e)
    {
      String error = "fail to execute query: " + query + " ";
      error(error, e);
      throw new OZRepositoryException(error + e.getMessage());

    }
    return result;

  }

  /**
   * The caller owns the returned ResultSet and must close it. On failure the set is closed here
   * and only the wrapped exception is thrown. A null ResultSet is turned into an exception, which
   * the same catch then wraps.
   */
  public ResultSet executeQuery(Statement stat, String query) throws OZRepositoryException
  {
    ResultSet rs = null;
    try
    {
      debug(query);
      rs = stat.executeQuery(query);

      if (rs == null)
      {
        throw new OZRepositoryException("fail to execute query: ResultSet is null: " + query);
      }

    }
    catch (Exception e)
    {
      String error = "fail to execute query: " + query + " ";
      error(error, e);
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ee)
        {
          error("fail to close ResultSet:", ee);
        }
        rs = null;
      }
      throw new OZRepositoryException(error + e.getMessage());
    }
    return rs;
  }

  /**
   * Collects column 1 of every row as an Integer, in row order, and closes the set before
   * returning. It logs through cat directly, so the forced-debug routing in debug is not used.
   * Every failure carries the same permission-check message, whatever the query was.
   */
  public Vector executeQueryIntArray(Statement stat, String query)
      throws OZRepositoryException
  {
    Vector v = new Vector();
    ResultSet rs = null;
    try
    {
      if (cat.isDebugEnabled())
      {
        cat.debug(query);
      }
      rs = stat.executeQuery(query);
      while (rs.next())
      {
        v.add(new Integer(rs.getInt(1)));
      }
      rs.close();
      rs = null;
      return v;
    }
    catch (Exception e)
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch (Exception ee)
        {
          cat.error("fail to close ResultSet:", ee);
        }
      }
      String error = "fail to execute permission check query:";
      cat.error(error, e);
      throw new OZRepositoryException(error + e.getMessage());
    }
  }

  /**
   * Does the same as executeQueryIntArray, but keeps column 1 as a String, so SQL NULLs come back
   * as null elements.
   */
  public Vector executeQueryStrArray(Statement stat, String query)
      throws OZRepositoryException
  {
    Vector v = new Vector();
    ResultSet rs = null;
    try
    {
      if (cat.isDebugEnabled())
      {
        cat.debug(query);
      }
      rs = stat.executeQuery(query);
      while (rs.next())
      {
        v.add(rs.getString(1));
      }
      rs.close();
      rs = null;
      return v;
    }
    catch (Exception e)
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch (Exception ee)
        {
          cat.error("fail to close ResultSet:", ee);
        }
      }
      String error = "fail to execute permission check query:";
      cat.error(error, e);
      throw new OZRepositoryException(error + e.getMessage());
    }
  }

  /**
   * Returns free IDs for a repository table that has an id column. When the table is empty, only
   * oz_item and oz_category get a seed value. Otherwise the result holds every missing value
   * between consecutive existing IDs, with each gap listed in descending order, followed by the
   * maximum plus one. Example: IDs [-1, 0, 1, 4, 5] lose -1, the gap between 1 and 4 adds 3 and 2,
   * and 6 is appended, giving [3, 2, 6].
   */
  public Vector getAvailableID(Statement stat, String repo)
      throws OZRepositoryException
  {
    String query = "SELECT DISTINCT id"
      + " FROM " + repo
      + " ORDER BY id";
    Vector v = executeQueryIntArray(stat, query);

    Vector toAdd = new Vector();

    if (v.size() == 0)
    {
      if(repo.equals("oz_item"))
      {
        toAdd.addElement(new Integer(1048576));  // 첫번째 아이템의  ID 는 1048576부터 시작한다.
      }
      else if (repo.equals("oz_category"))
      {
        toAdd.addElement(new Integer(0));
      }
      else
      {
        throw new OZRepositoryException("internal error #2049: getAvailableID: " + repo);
      }
      return toAdd;
    }

    // Only the first, smallest element is dropped when negative. Any further negative IDs stay in
    // the gap scan.
    if (((Integer)v.elementAt(0)).intValue() < 0)
    {
      v.removeElementAt(0);
    }
    Integer id_prev = null;
    Integer id = null;
    int i = 1;
    int temp;
    for (; i < v.size(); i++)
    {
      id_prev = (Integer)v.elementAt(i-1);
      id = (Integer)v.elementAt(i);
      temp = id.intValue() - id_prev.intValue();
      if (temp > 1)
      {
        for (int j = id.intValue() - id_prev.intValue() - 1; j >= 1; j--)
        {
          toAdd.addElement(new Integer(id_prev.intValue() + j));
        }
      }
    }
    // The loop leaves i equal to v.size(), so element i-1 is the largest ID, and the value after
    // it is always offered.
    id = (Integer)v.elementAt(i-1);
    toAdd.addElement(new Integer(id.intValue() + 1));

    return toAdd;
  }

  /**
   * Lists the names of every table-like object the driver reports in all catalogs and schemas,
   * using a connection borrowed from the pool. It returns null when the pooled wrapper holds no
   * JDBC connection. A SQLException triggers a rollback and is rethrown. The result set is closed
   * and the connection freed in finally on every path.
   */
  public Vector getTables() throws OZRepositoryException, SQLException
  {
    Vector oz = null;
    Vector tables = new Vector();

    OZConnection conn = null;
    ResultSet rs = null;

    try
    {
      conn = getConn();

      if (conn.getConnection() == null)
    	  return null;

      DatabaseMetaData dbmd = conn.getConnection().getMetaData();

      // Column 3 of DatabaseMetaData.getTables is TABLE_NAME. Names keep the driver's case, and
      // checkAndCreateTable compares them ignoring case.
      rs = dbmd.getTables(null, null, null, new String[] { "TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM" });
      while (rs.next()) {
        String tName = rs.getString(3);
        tables.addElement(tName);
        tName = null;
      }
    }
    catch (SQLException e)
    {
      conn.getConnection().rollback();
      throw e;
    }
    catch (NullPointerException e)
    {
      throw e;
    }
    finally
    {
      CloseUtil.closeQuietly(rs);
      rs = null;
      freeConn(conn);
    }
    return tables;
  }

  /**
   * Parallel arrays built by prepareDateValuePattern and read by both toDateType methods. Types: 1
   * literal text, 2 year, 3 month, 4 day, 5 hour, 6 minute, 7 second. Entries for types 2 to 7
   * hold no text.
   */
  String[] dateTokens = null;
  int[] dateTokenTypes = null;

  /**
   * Valid option values for convertLikeQuery.
   */
  public static final int LIKE_PREFIX = 0;
  public static final int LIKE_POSTFIX = 1;
  public static final int LIKE_ALL = 2;

  public void prepareDateValuePattern() throws OZRepositoryException
  {
    String dateExp = null;
    if (vendorName.equals("HSSQL"))
    {
      dateExp = "'@YYYY-@MM-@DD @hh:@mm:@ss'";
    }
    else
    {
      // Reads DATE_EXPRESSION from the vendor configuration. A null or empty value falls back to
      // the TO_DATE form below.
      dateExp         = vendor.getAddInfo("DATE_EXPRESSION");
      final String default_date_exp = "TO_DATE('@YYYY/@MM/@DD @hh:@mm:@ss', 'YYYY/MM/DD hh24:mi:ss')";
      if (dateExp == null || "".equals(dateExp))
      {
        dateExp = default_date_exp;
      }
    }

    int exp_idx = 0;
    int tkn_idx = 0;
    int tkn_count = 0;
    String tkns[] = new String[100];
    int tkn_type[] = new int[100];

    while (exp_idx < dateExp.length())
    {
      if (dateExp.startsWith("@", exp_idx))
      {
        tkns[tkn_count] = dateExp.substring(tkn_idx, exp_idx);
        tkn_type[tkn_count] = 1; // normal string
        exp_idx ++;
        tkn_count ++;
        // The count rises by two per placeholder and is checked after each rise, so a 50th
        // placeholder reaches 100 and throws. At most 49 placeholders are accepted, and the last
        // literal still fits in the 100 slots.
        if (tkn_count >= 100)
        {
          throw new OZRepositoryException("fail to parse date expression. to many tokens");
        }

        if (dateExp.startsWith("YYYY", exp_idx))
        {
          tkn_type[tkn_count] = 2;
          exp_idx += 4;
        }
        else if (dateExp.startsWith("MM", exp_idx))
        {
          tkn_type[tkn_count] = 3;
          exp_idx += 2;
        }
        else if (dateExp.startsWith("DD", exp_idx))
        {
          tkn_type[tkn_count] = 4;
          exp_idx += 2;
        }
        else if (dateExp.startsWith("hh", exp_idx))
        {
          tkn_type[tkn_count] = 5;
          exp_idx += 2;
        }
        else if (dateExp.startsWith("mm", exp_idx))
        {
          tkn_type[tkn_count] = 6;
          exp_idx += 2;
        }
        else if (dateExp.startsWith("ss", exp_idx))
        {
          tkn_type[tkn_count] = 7;
          exp_idx += 2;
        }
        else
        {
          throw new OZRepositoryException("fail to parse date expression at " + exp_idx + " in '" + dateExp + "'");
        }
        tkn_count ++;
        if (tkn_count >= 100)
        {
          throw new OZRepositoryException("fail to parse date expression. to many tokens");
        }
        // The next literal starts right after the placeholder name.
        tkn_idx = exp_idx;
      }
      else
      {
        exp_idx ++;
      }
    }
    // The trailing literal is always stored, even when empty, so the token count is always odd.
    tkns[tkn_count] = dateExp.substring(tkn_idx, exp_idx);
    tkn_type[tkn_count] = 1; // normal string
    dateTokens = new String[tkn_count + 1];
    dateTokenTypes = new int[tkn_count + 1];
    for (int i = 0; i <= tkn_count; i ++)
    {
      dateTokens[i] = tkns[i];
      dateTokenTypes[i] = tkn_type[i];
    }

  }

  /**
   * Fills the parsed date pattern with the Date's fields, read through the deprecated local-time
   * getters and padded to two digits. Month index 0 gives "01", and 9:05:03 gives "09", "05",
   * "03". prepareDateValuePattern must have run first, which the constructor ensures. The default
   * branch is unreachable, because the parser only produces types 1 to 7.
   */
  public String toDateType(Date date)
  {
    String yyyy = Integer.toString(date.getYear() + 1900);
    String MM   = date.getMonth() + 1 >= 10 ? "" + (date.getMonth() + 1) : "0" + (date.getMonth() + 1);
    String DD   = date.getDate()  >= 10 ? "" +  date.getDate()  : "0" +  date.getDate();
    String hh   = date.getHours() >= 10 ? "" +  date.getHours() : "0" +  date.getHours();
    String mm   = date.getMinutes() >= 10 ? "" +  date.getMinutes() : "0" +  date.getMinutes();
    String ss   = date.getSeconds() >= 10 ? "" +  date.getSeconds() : "0" +  date.getSeconds();
    String returnVal = "";
    for (int i = 0; i < dateTokens.length; i ++)
    {
      switch (dateTokenTypes[i])
      {
        case 1:
          returnVal += dateTokens[i];
          break;
        case 2:
          returnVal += yyyy;
          break;
        case 3:
          returnVal += MM;
          break;
        case 4:
          returnVal += DD;
          break;
        case 5:
          returnVal += hh;
          break;
        case 6:
          returnVal += mm;
          break;
        case 7:
          returnVal += ss;
          break;
        default:
          return returnVal;
      }
    }
    return returnVal;
  }

  /**
   * Takes year, month and day from the Date but inserts the hour, minute and second strings
   * exactly as passed, without padding.
   */
  public String toDateType(Date date, String hh, String mm, String ss)
  {
    String yyyy = Integer.toString(date.getYear() + 1900);
    String MM   = date.getMonth() + 1 >= 10 ? "" + (date.getMonth() + 1) : "0" + (date.getMonth() + 1);
    String DD   = date.getDate()  >= 10 ? "" +  date.getDate()  : "0" +  date.getDate();
    String returnVal = "";
    for (int i = 0; i < dateTokens.length; i ++)
    {
      switch (dateTokenTypes[i])
      {
        case 1:
          returnVal += dateTokens[i];
          break;
        case 2:
          returnVal += yyyy;
          break;
        case 3:
          returnVal += MM;
          break;
        case 4:
          returnVal += DD;
          break;
        case 5:
          returnVal += hh;
          break;
        case 6:
          returnVal += mm;
          break;
        case 7:
          returnVal += ss;
          break;
        default:
          return returnVal;
      }
    }
    return returnVal;
  }

  /**
   * On first use, creates the handler class named by the vendor configuration by reflection. If
   * that fails, it tries the fixed general handler class instead. Errors from the second attempt
   * are swallowed. The handler is cached for later calls to this method and to makeBitAndStmt.
   */
  public String makeConcatStmt(String [] args)
  {
    if (vendorHandler == null)
    {
      String vendorHandlerClass = vendor.getHandlerClass();
      try
      {
        vendorHandler = (IVendorHandler)Class.forName(vendorHandlerClass).newInstance();
      }
      catch (Exception e)
      {
        try
        {
          vendorHandler = (IVendorHandler)Class.forName("com.forcs.db.OZGeneralHandler").newInstance();
        }
        catch (Exception ee)
        {
        }
      }
    }
    return vendorHandler.makeConcatStatement(args);
  }

  /**
   * Uses the same lazy handler set-up and cache as makeConcatStmt, then delegates the bitwise-AND
   * expression to the handler.
   */
  public String makeBitAndStmt(String a, String b)
  {
    if (vendorHandler == null)
    {
      String vendorHandlerClass = vendor.getHandlerClass();
      try
      {
        vendorHandler = (IVendorHandler)Class.forName(vendorHandlerClass).newInstance();
      }
      catch (Exception e)
      {
        try
        {
          vendorHandler = (IVendorHandler)Class.forName("com.forcs.db.OZGeneralHandler").newInstance();
        }
        catch (Exception ee)
        {
        }
      }
    }
    return vendorHandler.makeBitAndStatement(a, b);
  }

  /**
   * On HSSQL, DATE is always mapped to DATETIME, whatever the case of the input. Otherwise the
   * vendor's conversion table is used, and a null or empty mapping returns the type unchanged.
   */
  public String convFieldType(String type)
  {
    if (vendorName.equals("HSSQL") && type.equalsIgnoreCase("DATE")) {
      return "DATETIME";
    }

    String conv = vendor.getFieldTypeConv(type);
    if (conv != null && !"".equals(conv)) {
      return conv;
    }
    return type;
  }


  /**
   * Builds a LIKE predicate. The keyword and wildcard come from the vendor's LIKE_QUERY and
   * LIKE_DELEMETER settings, falling back to "like" and "%" when empty. The pattern is inserted
   * exactly as given. For pattern "abc": option 0 gives "like '%abc'", option 1 "like 'abc%'",
   * option 2 "like '%abc%'", and any other option behaves like 0.
   */
  public String convertLikeQuery(String pattern, int option) //option(0 : prefix, 1 : postfix, 2 : all)
  {
    String like_query     = "like";
    String like_delemeter = "%";
    String VendorQuery    = vendor.getAddInfo("LIKE_QUERY");
    String VendorDelemeter= vendor.getAddInfo("LIKE_DELEMETER");
    like_query      = (VendorQuery != null && !("".equals(VendorQuery)))           ? VendorQuery     : like_query;
    like_delemeter  = (VendorDelemeter != null && !("".equals(VendorDelemeter)))   ? VendorDelemeter : like_delemeter;

    if (vendorName.equals("HSSQL"))
    {
    }
    else if (vendorName.equals("MSSQL"))
    {
    }
    else if (vendorName.equals("SYBASE"))
    {
    }
    else if (vendorName.equals("DB2"))
    {
    }

    StringBuffer buff = new StringBuffer();
    buff.append(like_query);
    buff.append(" ");
    buff.append("'");
    switch (option)
    {
      case 0: // LIKE_PREFIX:
        buff.append(like_delemeter);
        buff.append(pattern);
        break;
      case 1: // LIKE_POSTFIX:
        buff.append(pattern);
        buff.append(like_delemeter);
        break;
      case 2: // LIKE_ALL:
        buff.append(like_delemeter);
        buff.append(pattern);
        buff.append(like_delemeter);
        break;
      default:
        buff.append(like_delemeter);
        buff.append(pattern);
        break;
    }
    buff.append("'");
    return buff.toString();
  }

  /**
   * addModifiedRow
   *
   * @param stat Statement
   * @param table String[]
   * @param toReplace String[]
   * @param oldID String
   * @throws OZRepositoryException
   * @return int
   */
  public int addModifiedRow(Statement stat, String[] table, String[] toReplace, String oldID)
      throws OZRepositoryException
  {
    // Copies the org = 1 rows selected by oldID back into the same table with some columns
    // overridden. table holds the table name followed by column/type pairs, so its length must be
    // odd. toReplace holds column/expression pairs. oldID is appended after "WHERE org = 1 ", so
    // it must begin with a conjunction such as " AND id = 7". Returns the insert count.
    String selectStr = "";
    String insertStr = "";
    String column = "";
    String value = "";
    for (int i = 1; i < table.length; i = i + 2)
    {
      column = table[i];
      value = table[i + 1];
      // Scans the replacement pairs from the last one backwards, ignoring case, and the first
      // match wins. With {"u_id","5"}, column u_id becomes "5 u_id" in the SELECT list, while the
      // INSERT list keeps "u_id".
      int j = toReplace.length - 2;
      for (; j >= 0; j = j - 2)
      {
        if (column.equalsIgnoreCase(toReplace[j]))
        {
          selectStr += toReplace[j + 1] + " " + toReplace[j];
          insertStr += toReplace[j];
          break;
        }
      }
      // A match found at pair 0 leaves j at 0, so only a full scan with no match drives j below
      // zero.
      if (j < 0)
      {
        selectStr += column;
        insertStr += column;
      }
      // Adds a separator after every column except the last. For length 7, columns at 1 and 3 get
      // commas and the one at 5 does not.
      if (i < table.length - 2)
      {
        selectStr += ", ";
        insertStr += ", ";
      }
    }
    String query = "INSERT INTO " + table[0] + " (" + insertStr + ")" +
                   "  SELECT " + selectStr +
                   "    FROM " + table[0] +" WHERE org = 1 " + oldID;
    int result = executeUpdate(stat, query);
    return result;
  }

  /**
   * createTable
   *
   * @param stat Statement
   * @param table String[]
   * @throws OZRepositoryException
   */
  public void createTable(Statement stat, String[] table) throws OZRepositoryException
  {
    // Creates the table from the name-and-pairs array, mapping each type through convFieldType. It
    // then adds indexes chosen by the exact table name. Each index name takes a fixed-length
    // prefix of the table name: "oz_category" gives "oz_cate_idx_id", and "oz_group" gives
    // "oz_grou_lft". Each statement goes through executeUpdate, so a failing index stops the
    // remaining ones.
    String column = "";
    String type = "";
    String query = "";
    query = "create table " + table[0];
    query += "(";
    for (int i = 1; i < table.length; i = i + 2)
    {
      column = table[i];
      type = table[i + 1];
      query += column + " " + convFieldType(type);
      if (i + 2 < table.length)
      {
        query += ", ";
      }
    }
    query += ")";
    executeUpdate(stat, query);

    if (table[0].equals("oz_item") ||
        table[0].equals("oz_category") ||
        table[0].equals("oz_user") ||
        table[0].equals("oz_group"))
    {
      String prefix = table[0].substring(0, 7);
      executeUpdate(stat, "CREATE INDEX " + prefix + "_idx_id ON " + table[0] + "  (id)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_idx_p_id ON " + table[0] + "  (p_id)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_idx_fpath ON " + table[0] + "  (full_path)");
    }

    if (table[0].equals("oz_item") ||
        table[0].equals("oz_category") ||
        table[0].equals("oz_group"))
    {
      String prefix = table[0].substring(0, 7);
      executeUpdate(stat, "CREATE INDEX " + prefix + "_u_id ON " + table[0] + "  (u_id)");
    }

    // Any name starting with oz_perm gets executer_id and object_id indexes. The name must be at
    // least 12 characters long, or substring throws.
    if (table[0].startsWith("oz_perm"))
    {
      String prefix = table[0].substring(0, 12);
      executeUpdate(stat, "CREATE INDEX " + prefix + "_eid ON " + table[0] + "  (executer_id)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_oid ON " + table[0] + "  (object_id)");
    }

    if (table[0].equals("oz_category") ||
        table[0].equals("oz_group"))
    {
      String prefix = table[0].substring(0, 7);
      executeUpdate(stat, "CREATE INDEX " + prefix + "_lft ON " + table[0] + "  (lft)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_rgt ON " + table[0] + "  (rgt)");
    }

    if (table[0].equals("oz_user_history"))
    {
      // The 15-character prefix is the whole of "oz_user_history".
      String prefix = table[0].substring(0, 15);
      executeUpdate(stat, "CREATE INDEX " + prefix + "_cdate ON " + table[0] + "  (create_date)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_uid ON " + table[0] + "  (user_id)");
      executeUpdate(stat, "CREATE INDEX " + prefix + "_task ON " + table[0] + "  (task_category)");
    }
  }


  /**
   * checkAndCreateTable
   * 1. 테이블들 중에서 있는지 없는지 확인
   * 2. 테이블 column 확인, 다르고 recreate 이면 새로 만들기
   * @param stat Statement
   * @param table String[]
   * @param tables Vector
   * @param recreate boolean
   * @throws OZRepositoryException
   * @return boolean
   */
  public boolean checkAndCreateTable(Statement stat, String[] table, Vector tables, boolean recreate)
       throws OZRepositoryException
  {
    // if non_exist

    int j = tables.size() - 1;
    // Returns false only when the table exists and its columns match the spec. It returns true
    // when the table was missing or mismatched, whether or not anything was created. The existence
    // check compares names from getTables, ignoring case.
    for (; j >= 0; j--)
    {
      if (((String)tables.elementAt(j)).equalsIgnoreCase(table[0]))
      {
        break;
      }
    }
    if (j < 0) // not exist
    {
      if (recreate)
      {
        createTable( stat, table);
        return true;
      }
      return true;
    }

    // else if already exist, do sanity check

    ResultSet rs = null;
    try
    {
      // Uses the result set's metadata to check the live columns. Live column i is compared with
      // spec name table[(i-1)*2+1], so the order of columns must match.
      rs = stat.executeQuery("select * from " + table[0]);
      ResultSetMetaData meta = rs.getMetaData();
      int i = 1;
      for (; i <= meta.getColumnCount(); i++)
      {
        if (!meta.getColumnName(i).equalsIgnoreCase(table[(i-1)*2+1]))
        {
          break;
        }
      }
      // Only the live table's columns are compared. A live table matching a leading part of the
      // spec counts as already existing. A live table with more columns than the spec indexes past
      // the array, and that error surfaces wrapped as OZRepositoryException.
      if (i-1 == meta.getColumnCount())
      {
        return false; // TABLE already exists
      }
      else
      {
           if (recreate)
           {
                // drop existing table
                stat.executeUpdate("drop table " + table[0]);
                // and create new table
                createTable( stat, table);
                return true;
           }
           return true;
      }
    }
    catch (Exception e)
    {
      throw new OZRepositoryException("fail to create Statment for RDBRepository sanity check query."
                                      + e.getMessage());
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch (Exception ee)
        {
          cat.error("fail to close ResultSet:", ee);
        }
      }
    }
  }

  /**
   * Convenience overload that always recreates a missing or mismatched table.
   */
  public boolean checkAndCreateTable(Statement stat, String[] table, Vector tables)
       throws OZRepositoryException
  {
   return checkAndCreateTable(stat,table,tables,true);
  }


  /**
   * getPermByExeObj
   *
   * @param stat Statement
   * @param permission String
   * @param eids Vector
   * @param o_ids Vector
   * @throws OZRepositoryException
   * @return int[]
   */
  public int[] getPermByExeObj(Statement stat, String permission, Vector eids, Vector o_ids)
      throws OZRepositoryException
  {
    // ORs together the five mask columns of every permission row matching any ID in eids and any
    // in o_ids. Rows masked (1,0,4,0,0) and (2,0,4,0,0) give [3,0,4,0,0]. Columns are read by
    // position, so columns 3 to 7 of the permission table must be the five masks. An empty eids or
    // no matching rows returns all zeros.
    ResultSet rs = null;
    try
    {
      int[] result = new int[5];
      result[0] = 0;
      result[1] = 0;
      result[2] = 0;
      result[3] = 0;
      result[4] = 0;

      if( eids.size() == 0 )
        return result;

      rs = executeQuery(stat, "SELECT *  FROM " + permission +
                                  " WHERE " + makeParamString(eids, "executer_id") +
                                  "   AND " + makeParamString(o_ids, "object_id") );
        boolean hasRows = false;
        while(rs.next())
      {
        hasRows = true;
        result[0] |= rs.getInt(3);
        result[1] |= rs.getInt(4);
        result[2] |= rs.getInt(5);
        result[3] |= rs.getInt(6);
        result[4] |= rs.getInt(7);
      }

      if(!hasRows)
      {
        rs.close();
        rs = null;
        return result;
      }

      rs.close();
      rs = null;
      return result;
    }
    catch(SQLException e)
    {
      if(rs != null)
      {
        try
        {
          rs.close();
        }
        catch(Exception ee)
        {
          cat.error("fail to clean up permission query: ", ee);
        }
      }
      String error = "fail to get permission: ";
      cat.error(error, e);
      throw new OZRepositoryException(error + e.getMessage());
    }
  }

  /**
   * Returns object IDs, without duplicates, that any executer in eids may use with every mask at
   * or above its minimum. The test is a numeric comparison, not a bitwise one. minPermission needs
   * at least five entries. An empty eids returns a new empty Vector.
   */
  public Vector getPermObjects(Statement stat, String permission, int[] minPermission, Vector eids)
      throws OZRepositoryException
  {
    Vector result = null;
    String query;

    if( eids.size() == 0 )
      return new Vector();

    query   = "SELECT distinct object_id  FROM " + permission +
              " WHERE " + makeParamString(eids, "executer_id");
    query   += "   AND mask1  >= " + minPermission[0] +
               "   AND mask2 "    + " >= " + minPermission[1] +
               "   AND mask3 "    + " >= " + minPermission[2] +
               "   AND mask4 "    + " >= " + minPermission[3] +
               "   AND mask5 "    + " >= " + minPermission[4];
    result = executeQueryIntArray(stat, query);
    return result;
  }

  /**
   * Returns a two-element array. Slot 0 is a Vector of object IDs, one per returned row, so the
   * same object can repeat under different executers. Slot 1 is a Hashtable from
   * "executerId-objectId", for example "12-3456", to that row's five masks. tJoin, tWhere1 and
   * tWhere2 are spliced in unchanged, so each where fragment must be empty or start with a
   * conjunction.
   */
  public Object[] getPermObjectsWithPerm(Statement stat, String permission, int[] minPermission, Vector eids,
      String tJoin, String tWhere1, String tWhere2)
      throws OZRepositoryException
  {
    ResultSet rs = null;
    try {
      Vector resultOID = new Vector();
      Hashtable resultPerm = new Hashtable();
      Object[] result = new Object[2];
      result[0] = resultOID;
      result[1] = resultPerm;

      if( eids.size() == 0 )
          return result;

      String query;

      query   = "SELECT distinct " + permission + ".*  FROM " + permission + tJoin +
                " WHERE " + makeParamString(eids, permission+".executer_id") + tWhere1;

      query += tWhere2;

      query   += "   AND mask1  >= " + minPermission[0] +
                 "   AND mask2 "    + " >= " + minPermission[1] +
                 "   AND mask3 "    + " >= " + minPermission[2] +
                 "   AND mask4 "    + " >= " + minPermission[3] +
                 "   AND mask5 "    + " >= " + minPermission[4];

      rs = executeQuery(stat, query);

      while(rs.next()) {
        int [] tempResult = new int[5];
        tempResult[0] = rs.getInt(3);
        tempResult[1] = rs.getInt(4);
        tempResult[2] = rs.getInt(5);
        tempResult[3] = rs.getInt(6);
        tempResult[4] = rs.getInt(7);

        // Column 1 holds the executer and column 2 the object, which is why the key uses
        // rs.getInt(1) first.
        Integer tempOID = new Integer(rs.getInt(2));
        resultOID.addElement(tempOID);
        resultPerm.put(rs.getInt(1)+"-"+tempOID, tempResult); // key : executer_id - object_id
      }

      return result;

    } catch( SQLException e ) {
      String error = "fail to get permission: ";
        cat.error(error, e);
        throw new OZRepositoryException(10701000, error + e.getMessage());
    } finally {
      if(rs != null) {
        try {
          rs.close();
        } catch(Exception e) {
          cat.error("fail to clean up permission query: ", e);
        }
      }
    }
  }

  /**
   * Returns executer_id from every matching row, so an executer holding several of the objects
   * appears more than once. There is no empty-list shortcut here.
   */
  public Vector getPermExecuters(Statement stat, String permission, int[] minPermission, Vector objectIDs)
      throws OZRepositoryException
  {
    Vector result = null;
    String query;

    query   = "SELECT executer_id   FROM " + permission +
              " WHERE " + makeParamString(objectIDs, "object_id");
    query   += "   AND mask1  >= " + minPermission[0] +
               "   AND mask2 "    + " >= " + minPermission[1] +
               "   AND mask3 "    + " >= " + minPermission[2] +
               "   AND mask4 "    + " >= " + minPermission[3] +
               "   AND mask5 "    + " >= " + minPermission[4];
    result = executeQueryIntArray(stat, query);
    return result;
  }

  /**
   * Mirrors getPermObjectsWithPerm for object IDs. Slot 0 holds executer IDs despite the resultOID
   * name, and the Hashtable key keeps the executer-then-object order.
   */
  public Object[] getPermExecutersWithPerm(Statement stat, String permission, int[] minPermission, Vector objectIDs)
      throws OZRepositoryException
  {
    ResultSet rs = null;
    try {
      Vector resultOID = new Vector();
      Hashtable resultPerm = new Hashtable();
      Object[] result = new Object[2];
      result[0] = resultOID;
      result[1] = resultPerm;

      if( objectIDs.size() == 0 )
          return result;

      String query;

      query   = "SELECT *  FROM " + permission +
              " WHERE " + makeParamString(objectIDs, "object_id");
      query   += "   AND mask1  >= " + minPermission[0] +
               "   AND mask2 "    + " >= " + minPermission[1] +
               "   AND mask3 "    + " >= " + minPermission[2] +
               "   AND mask4 "    + " >= " + minPermission[3] +
               "   AND mask5 "    + " >= " + minPermission[4];

      rs = executeQuery(stat, query);

      while(rs.next()) {
        int [] tempResult = new int[5];
        tempResult[0] = rs.getInt(3);
        tempResult[1] = rs.getInt(4);
        tempResult[2] = rs.getInt(5);
        tempResult[3] = rs.getInt(6);
        tempResult[4] = rs.getInt(7);

        Integer tempEID = new Integer(rs.getInt(1));
        resultOID.addElement(tempEID);
        resultPerm.put(tempEID+"-"+rs.getInt(2), tempResult); // key : executer_id - object_id
      }

      return result;

    } catch( SQLException e ){
        String error = "fail to get permission: ";
        cat.error(error, e);
        throw new OZRepositoryException(10701000, error + e.getMessage());
    } finally {
        if(rs != null) {
            try {
                rs.close();
            } catch(Exception e) {
                cat.error("fail to clean up permission query: ", e);
            }
        }
    }
  }

  /**
   * ORs together the masks of every row that passes both ID filters and all five minimums, so it
   * is an upper bound of what those rows grant. Either list being empty returns all zeros without
   * a query.
   */
  public int[] getMaxPerm(Statement stat, String permission, int[] minPermission, Vector eids, Vector o_ids)
      throws OZRepositoryException
  {
    ResultSet rs = null;

    try
    {
      int[] result = {0, 0, 0, 0, 0};

      if( eids.size() == 0 )
        return result;

      if( o_ids.size() == 0 )
        return result;

      rs = executeQuery(stat, "SELECT *   FROM " + permission +
                              " WHERE " + makeParamString(eids, "object_id") +
                              "   AND " + makeParamString(o_ids, "executer_id") +
                              "   AND mask1 "  + " >= " + minPermission[0] +
                              "   AND mask2 "  + " >= " + minPermission[1] +
                              "   AND mask3 "  + " >= " + minPermission[2] +
                              "   AND mask4 "  + " >= " + minPermission[3] +
                              "   AND mask5 "  + " >= " + minPermission[4]);

      while(rs.next())
      {
        result[0] |= rs.getInt(3);
        result[1] |= rs.getInt(4);
        result[2] |= rs.getInt(5);
        result[3] |= rs.getInt(6);
        result[4] |= rs.getInt(7);
      }

      return result;
    }
    catch(SQLException e)
    {
        String error = "fail to get max permission: ";
        cat.error(error, e);
        throw new OZRepositoryException(10701000, error + e.getMessage());
    }
    finally
    {
        if(rs != null) {
            try {
                rs.close();
            } catch(Exception e) {
                cat.error("fail to clean up permission query: ", e);
            }
        }
    }
  }

  /**
   * Counts rows matching the same filters as getMaxPerm. Either list being empty returns 0, and
   * count(*) comes back as a single Integer in column 1.
   */
  public int getPermCount(Statement stat, String permission, int[] minPermission, Vector eids, Vector o_ids)
      throws OZRepositoryException
  {
    if( eids.size() == 0 )
      return 0;

    if( o_ids.size() == 0 )
      return 0;

    Vector result = executeQueryIntArray(stat, "SELECT count(*)"
                                + "   FROM " + permission +
                                " WHERE " + makeParamString(eids, "object_id") +
                                "   AND " + makeParamString(o_ids, "executer_id") +
                                "   AND mask1 "  + " >= " + minPermission[0] +
                                "   AND mask2 "  + " >= " + minPermission[1] +
                                "   AND mask3 "  + " >= " + minPermission[2] +
                                "   AND mask4 "  + " >= " + minPermission[3] +
                                "   AND mask5 "  + " >= " + minPermission[4]);

    if(result.size() == 0)
    {
      return 0;
    }
    else
    {
      return ((Integer)result.elementAt(0)).intValue();
    }
  }
  /**
   * checkPPathAndDupNewAndGetPID
   */
  public int checkPPathAndDupNewAndGetPID(Statement stat, String groups, String op, String name,
                                          String fp_from, String fp_to)
      throws OZRepositoryException
  {
    // Looks up rows whose full_path is the parent path fp_from or the new path fp_to, comparing
    // both as exact strings in Java. Seeing fp_to throws 10607009 at once, whatever the row order.
    // If no row matched fp_from, it throws 10607008. Otherwise it returns the parent's id, taken
    // from the last fp_from row seen.
    ResultSet rs = null;
    try
    {
      String query = "SELECT distinct id, full_path FROM " + groups +
                      " WHERE full_path IN ('" + makeQueryString(fp_from) + "', '" +
                      makeQueryString(fp_to) + "')";
      rs = executeQuery(stat, query);
      int pgid = -1;
      while (rs.next())
      {
        if (rs.getString(2).equals(fp_from)) // target parent
        {
          pgid = rs.getInt(1);
        }
        else if (rs.getString(2).equals(fp_to))
        {
          // Closing and clearing rs here keeps finally from closing it again. The exception is not
          // a SQLException, so it passes straight through the catch below to the caller.
          rs.close();
          rs = null;
          throw new OZRepositoryException(10607009,
            op + ": " + name + " path '" + fp_to + "' " +
                 "already exists.");
        }
      }
      rs.close();
      rs = null;
      if (pgid == -1)
      {
        throw new OZRepositoryException(10607008,
          op + ": " + " parent " +  name + " path " +
               "'" + fp_from + "' is not exists.");
      }
      return pgid;
    }
    catch (SQLException e)
    {
      cat.error(op, e);
      throw new OZRepositoryException(10607000,
                                      op + ": " + e.getMessage());
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ee)
        {
          cat.error(op, ee);
        }
        rs = null;
      }
    }
  }

  /**
   * Selects the parent row with id pgid together with any child of pgid named nm. A child by that
   * name throws 10604000. A missing parent also throws 10604000. Otherwise it returns the parent's
   * full_path, not a path for the new entry.
   */
  public String checkDupNew(Statement stat, String groups, String op, String name,
                          int pgid,  String nm)
      throws OZRepositoryException
  {
    ResultSet rs = null;
    try
    {
      String query = "SELECT distinct id, p_id, full_path FROM " + groups +
                      " WHERE id = " + pgid +
                      "    OR ( p_id = " + pgid + " AND name = '" +
                     makeQueryString(nm) + "' )";
      rs = executeQuery(stat, query);
      String nfp    = null;
      while (rs.next())
      {
        // A row whose id is pgid counts as the parent even if it also lists pgid as its own p_id.
        if (rs.getInt(1) == pgid) // target parent
        {
          nfp = rs.getString(3);
        }
        else if (rs.getInt(2) == pgid)
        {
          rs.close();
          rs = null;
          throw new OZRepositoryException(10604000,
            op + ": " + name + " name '" + nm + "' " +
                 "already exists under parent " + name + " id '" + pgid + "'.");
        }
      }
      rs.close();
      rs = null;
      if (nfp == null)
      {
        throw new OZRepositoryException(10604000,
          op + ": " + " parent " +  name + " id " +
               "'" + pgid + "' is not exists.");
      }
      return nfp;
    }
    catch(SQLException e)
    {
      try
      {
        rs.close();
      }
      catch(SQLException ee)
      {
        cat.error(op, ee);
      }

      cat.error(op, e);
      throw new OZRepositoryException(10604000,
                                      op + ": " + e.getMessage());
    }
  }

  /**
   * deleteRowsByID
   *
   * @param stat Statement
   * @param from String
   * @param sIDs String
   * @throws OZRepositoryException
   * @return int
   */
  public int deleteRowsByID(Statement stat, String from, String sIDs)
      throws OZRepositoryException
  {
    // sIDs must already be a comma-separated ID list. "3, 5" gives "DELETE FROM t WHERE id IN (3,
    // 5)".
    StringBuffer query = new StringBuffer();
    query.append("DELETE FROM ");
    query.append(from);
    query.append(" WHERE " );
    query.append("id");
    query.append(" IN (");
    query.append(sIDs);
    query.append(")");
    return executeUpdate(stat, query.toString());
  }

  /**
   * deleteRowsByPID
   *
   * @param stat Statement
   * @param from String
   * @param pids Vector
   * @throws OZRepositoryException
   * @return int
   */
  public int deleteRowsByPID(Statement stat, String from, Vector pids)
      throws OZRepositoryException
  {
    // Unlike deleteRowsByID, this takes a Vector of Integers, so the Oracle tuple form applies
    // when there are more than 955 parent IDs.
    StringBuffer query = new StringBuffer();
    query.append("DELETE ");
    query.append(" FROM ");
    query.append(from);
    query.append(" WHERE " );
    query.append(makeParamString(pids, "p_id"));
    return executeUpdate(stat, query.toString());
  }

  /**
   * cleanUpPermByExecuter
   *
   * @param stat Statement
   * @param tables String[]
   * @param sexeIDs String
   * @throws OZRepositoryException
   * @return int
   */
  public int cleanUpPermByExecuter(Statement stat, String[] tables, String sexeIDs)
      throws OZRepositoryException
  {
    // Returns the total number of rows deleted over all the given tables.
    int result = 0;
    for (int i = 0; i < tables.length; i++)
    {
      result += executeUpdate(stat, "DELETE FROM " + tables[i] +
                                    " WHERE executer_id IN (" + sexeIDs + ")");
    }
    return result;
  }

  /**
   * Deletes a row when either its executer or its object is in the lists, and returns the total
   * count.
   */
  public int cleanUpPermByBothObjExe(Statement stat, String[] tables, String sobjIDs, String sexeIDs)
      throws OZRepositoryException
  {
    int result = 0;
    for (int i = 0; i < tables.length; i++)
    {
      result += executeUpdate(stat, "DELETE FROM " + tables[i] +
                                    " WHERE executer_id IN (" + sexeIDs + ")" +
                                    "   OR object_id IN (" + sobjIDs + ")");
    }
    return result;
  }

  /**
   * cleanUpAdminCharge 관리자계정에서 해당된 항목을 삭제하고,
   * 관리자계정외의 계정에서 해당된 항목을 -1 로 변경한다.
   * @param stat Statement
   * @param tables String[]
   * @param suIDs String
   * @throws OZRepositoryException
   * @return int
   */
  public int cleanUpAdminCharge(Statement stat, String[] tables, String suIDs)
        throws OZRepositoryException, SQLException
  {
    int result = 0;

    for (int i = 0; i < tables.length; i++)
    {
      // The delete of org = 0 rows runs before the update. In the other order those rows would
      // already have u_id -1 and escape the delete. The two counts are summed into result.
      result +=
        executeUpdate(stat,
                        "DELETE FROM " + tables[i] +
                        " WHERE u_id IN (" + suIDs + ") AND org = " + 0) +
        executeUpdate(stat, "UPDATE " + tables[i] +
                                    " SET u_id = -1" +
                                    " WHERE u_id IN (" + suIDs + ")");

      //체크아웃상태 초기화
      if("oz_item".equals(tables[i])) {
    	  // Only oz_item rows checked out by the removed users have their checkout state reset.
    	  result += executeUpdate(stat, "UPDATE " + tables[i] +
                  " SET is_chked_out=0, chkout_folder='', chkout_uid=-1" +
                  " WHERE chkout_uid IN (" + suIDs + ")");
      }


    }
    return result;
  }

  /**
   * addObjectAdmin
   *
   * @param stat Statement
   * @param table String[]
   * @param uID int
   * @param oID int
   * @throws OZRepositoryException
   * @return int
   */
  public int addObjectAdmin(Statement stat, String[] table, int uID, int oID)
      throws OZRepositoryException
  {
    // Acts on the first row found with id oID. With no row, it inserts an org = 0 copy of the org
    // = 1 row, owned by uID, and anything other than exactly one insert throws 10702000. A u_id of
    // -1 means the org = 1 row is unclaimed, so uID claims it. A u_id equal to uID throws "already
    // an admin", and any other owner throws 10604005.
    ResultSet rs = null;
    try
    {
      //=============================================================
      // 0. INPUT: 그룹ID 존재여부 확인
      //============================================================
      rs = executeQuery(stat, "SELECT org, u_id, name FROM " + table[0] +
                              " WHERE id = " + oID);
      if (!rs.next())
      {
        rs.close();
        rs = null;
        int result = addModifiedRow(stat, table,
                                 new String[]
                                 {"u_id", Integer.toString(uID),
                                  "org", "0",
                                  "update_time", toDateType(new java.util.Date())} ,
                                 " AND id = " + oID);

        if (result != 1)
        {
          throw new OZRepositoryException(10702000,
                                          "fail to add user('" + uID + "') to " +
                                          table[0].substring(3) +
                                          "('" + oID + "') as " +
                                          table[0].substring(3) + " admin. " +
                                          "something goes wrong!");
        }
        return result;
      }
      // -1 is the value cleanUpAdminCharge and removeObjectAdmin leave behind when an admin is
      // removed.
      if (rs.getInt(2) == -1)
      {
          rs.close();
          rs = null;
          return executeUpdate(stat,"UPDATE " + table[0] +
                                  "   SET u_id = " + uID + ", " +
                                  "       update_time = " +
                                  toDateType(new java.util.Date()) +
                                  " WHERE id = " + oID + " AND org = " + 1);
      }
      if (rs.getInt(2) == uID)
      {
        String errMsg = "user has id '" + uID + "' is already an admin " +
                        "of " + table[0].substring(3) + " has id '" +
                        rs.getString(3) + "'";
        rs.close();
        rs = null;
        throw new OZRepositoryException(errMsg);
      }

      String errMsg = "GroupAdmin already exists.";
      rs.close();
      rs = null;
      throw new OZRepositoryException(10604005, errMsg);

    }
    catch (SQLException e)
    {
      // substring(3) drops the first three characters of the table name, so "oz_group" reads as
      // "group" in messages.
      String errMsg = "fail to add new " +
                      table[0].substring(3) + " admin: " +
                      e.getMessage();
      cat.error(errMsg, e);
      throw new OZRepositoryException(10702000, errMsg);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
          rs = null;
        }
        catch (SQLException ee)
        {
          cat.error("fail to clean up add new admin: ", ee);
        }
      }
    }
  }

  /**
   * removeObjectAdmin
   *
   * @param stat Statement
   * @param table String
   * @param uID int
   * @param oID int
   * @throws OZRepositoryException
   * @return int
   */
  public int removeObjectAdmin(Statement stat, String table, int uID, int oID)
    throws OZRepositoryException
  {
    // User 0 can never be removed. Otherwise it deletes the org = 0 admin row for uID, clears u_id
    // to -1 on the org = 1 row the user owned, and throws 10702000 when neither statement changed
    // a row. It returns the sum of both counts.
    if (uID == 0)
    {
      throw new OZRepositoryException(10702001,
        "Remove admin account from " + table.substring(3) + " admin " +
              "is not allowed");
    }
    int result = 0;
    int r = 0;
    r = executeUpdate(stat, "DELETE FROM " + table + " " +
                     "WHERE id = " + oID + " " +
                     "AND u_id = " + uID + " " +
                     "AND org = 0");
    result += r;

    r = executeUpdate(stat, "UPDATE " + table + "   SET u_id = -1 " +
            " WHERE id = " + oID + " AND org = 1 " + "AND u_id = " + uID);
    result += r;

    if (result == 0)
    {
      throw new OZRepositoryException(10702000, "user has id '" +
                                      uID + "' is not an admin of " +
                                      table.substring(3) + " has id '" + oID);
    }
    else
    {
      return result;
    }
  }

  /**
   * Joins the current row's columns, with ", " before every value including the first, so a row
   * (1, abc) becomes ", 1, abc\n". A SQLException is printed and the text built so far is
   * returned.
   */
  public static String printRow(ResultSet row)
  {
    String result = "";

    try
    {
      ResultSetMetaData rsmd = row.getMetaData();
      for (int i = 1; i <= rsmd.getColumnCount(); i++)
      {
        result += ", " + row.getString(i);
      }
    }
    catch (SQLException e)
    {
       e.printStackTrace();
    }

    return result + "\n";
  }

  /**
   * Dumps every row of the table under a "name:\n\n" header, with ",\t" before each value. On
   * SQLException it returns whatever text it has built so far.
   */
  public static String printRows(Statement stat, String table)
  {
    ResultSet rs = null;
    String result = "";

    try
    {
      result = table + ":\n\n";
      rs = stat.executeQuery("SELECT * FROM " + table);
      ResultSetMetaData rsmd = rs.getMetaData();
      while (rs.next())
      {
        for (int i = 1; i <= rsmd.getColumnCount(); i++)
        {
          result +=  ",\t" + rs.getString(i);
        }
        result += "\n";
      }
    }
    catch (SQLException e)
    {
       e.printStackTrace();
       return result;
    }
    finally
    {
      CloseUtil.closeQuietly(rs);
      rs = null;
    }

    return result;
  }

  /**
   * Unlinks child from parent. Returns -1 when the child has no row under any other parent, and in
   * that case nothing changes. When every other row is an org = 0 alias, the org = 1 row moves to
   * the last alias's p_id and full_path, and that alias row is deleted. Example: child 7 with an
   * org = 1 row under 2 and an alias under 5 ends with its org = 1 row under 5, and 2 is returned.
   * Otherwise only the rows under parent are deleted.
   */
  public int removeObjectFromParent(Statement stat, String type, int child, int parent) throws Exception
  {
    int result = 0;
    String query = "SELECT * FROM " + type + " " +
                   "WHERE id = " + child + " " +
                   "AND p_id <> " + parent;
    ResultSet rs = this.executeQuery(stat, query);
    if (rs.next())
    {
      boolean allAlias = true;
      int pid = -1;
      String fp = null;
      do
      {
        if (rs.getInt("org") == 1)
        {
          allAlias = false;
        }
        pid = rs.getInt("p_id");
        fp = rs.getString("full_path");
      } while(rs.next());
      if (allAlias)
      {
           int r = this.executeUpdate(stat, "UPDATE " + type + "   SET p_id      = " + pid + ", " +
                                       "       full_path = '" + makeQueryString(fp) + "' " +
                                       " WHERE org = 1 " +
                                       "   AND id = " + child +
                                       "   AND p_id = " + parent);
         result += r;
           r = this.executeUpdate(stat, "DELETE FROM " + type + " " +
                                     "WHERE id = " + child + " " +
                                     "AND p_id = " + pid + " " +
                                     "AND org = 0");
           result += r;
      }
      else
      {
           int r = this.executeUpdate(stat, "DELETE FROM " + type + " " +
                                     "WHERE id = " + child + " " +
                                     "AND p_id = " + parent);
           result += r;
      }
    }
    else
    {
      rs.close();
      rs = null;
      result = -1;
    }
    return result;
  }

  /**
   * Doubles every single quote so the text can sit inside a quoted SQL literal: "it's" becomes
   * "it''s". Null gives null.
   */
  public final String makeQueryString(String str)
  {
    if (null == str) return null;
    int len = str.length();
    StringBuffer buf = new StringBuffer();
    String delimiter = "'";
    char cha = delimiter.charAt(0);
    for (int i = 0; i < len; i ++)
    {
      char ch = str.charAt(i);
      if (cha == ch)
      {
        buf.append("''");
      }
      else
      {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  /**
   * After doubling quotes, applies the vendor's replacement pairs in order. The search text is
   * strExp[0]["Key"+i] and the replacement is strExp[1]["Key"+i]. The count comes from
   * strExp[0].size(), so the keys must run from Key0 with no gaps.
   */
  public final String escapeString(String str)
  {
    String returnVal = makeQueryString(str);
    HashMap[] strExp = vendor.getExpression();
    for (int i = 0; i < strExp[0].size(); i ++)
    {
      String keyName = "Key" + i;
      returnVal = StringUtil2.replace(returnVal, (String)strExp[0].get(keyName), (String)strExp[1].get(keyName));
    }
    return returnVal;
  }

  /**
   * concatPath
   *
   * @param path1 String
   * @param path2 String
   * @return String
   */
  public final String concatPath(String path1, String path2)
  {
    // Joins the two parts with exactly one slash at the seam. "/a/" + "/b", "/a" + "b" and "/a/" +
    // "b" all give "/a/b", while "/a/" + "/" gives "/a/". Slashes inside path2 are kept.
    StringBuffer b = new StringBuffer();
    b.append(path1);
    if (path1.endsWith("/"))
    {
      if (path2.startsWith("/"))
      {
        b.append(path2.length() > 1 ? path2.substring(1) : "");
      }
      else
      {
        b.append(path2);
      }
    }
    else
    {
      if (path2.startsWith("/"))
      {
        b.append(path2);
      }
      else
      {
        b.append("/" + path2);
      }
    }
    return b.toString();
  }

  // rdb adapter specific methods

  public int[] getIDs(String fullPath)
  {
    // Delegates entirely to HashMaskUtil.buildHashMasks on the given full path.
    return HashMaskUtil.buildHashMasks(fullPath);
  }

  /**
   * ids 중 테이블에 존재하지 않는 첫번째 id를 반환한다.
   * @param stat    sql을 수행할 Statement
   * @param tableName   대상 테이블 이름
   * @param ids     후보 id list
   * @return    테이블에 존재하지 않는 첫번째 id
   * @throws SQLException
   * @throws OZRepositoryException  ids의 모든 값이 이미 존재하면
   */
  public int getUniqueID(Statement stat, String tableName, int[] ids) throws OZRepositoryException, SQLException
  {
    // Candidates are kept as strings and removed when the table returns the same string from
    // column 1. With {10, 20, 30} and 10 present, "10" is removed and 20 is returned. validcnt
    // counts returned rows, not distinct IDs. ids must hold at least one element.
    Vector uidV = new Vector();
    uidV.addElement(""+ids[0]);

    String sql = "SELECT id FROM " + tableName + " WHERE id in ( " + ids[0];
    for (int i = 1; i < ids.length; i ++)
    {
      sql += ", " + ids[i];
      uidV.addElement(""+ids[i]);
    }
    sql += ")";

    ResultSet rs = null;
    int validcnt = 0;
    try
    {
      rs = executeQuery(stat, sql);
      while (rs.next())
      {
        uidV.remove(rs.getString(1)); // 존재하는 id를 Vector에서 삭제
        validcnt ++;
      }
    }
    finally
    {
      CloseUtil.closeQuietly(rs);
    }

    if(validcnt == 0)
    {
        return ids[0];
    }
    else if (validcnt == ids.length)
    {
        throw new OZRepositoryException(10606000, "Does not insert table id :" + tableName);
    }
    else
    {
        return Integer.parseInt((String) uidV.firstElement());
    }
  }

  /**
   * getID
   * full path 로 id 를 가져온다.
   *
   * @param stat Statement
   * @param path String
   * @param table String
   * @throws OZRepositoryException
   * @return int[]
   */
  public int[] getID(Statement stat, String path, String table) throws OZRepositoryException, SQLException
  {
    // Adds a leading slash if missing, then returns {id, p_id} of the first row with that
    // full_path. When no row matches, both values are Integer.MIN_VALUE.
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }
    String query = "select id, p_id from " + table + " where full_path = '" + makeQueryString(path) + "'";
    ResultSet rs = null;
    int i = Integer.MIN_VALUE;
    int j = Integer.MIN_VALUE;
    try
    {
      rs = executeQuery(stat, query);
      if (rs.next())
      {
        i = rs.getInt(1);
        j = rs.getInt(2);
      }
      return new int [] {i, j};
    } finally
    {
      CloseUtil.closeQuietly(rs);
    }
  }

  /**
   * getItemID
   *
   * @param stat Statement
   * @param path String
   * @param table String
   * @throws OZRepositoryException
   * @return int[]
   */
  public int[] getItemID(Statement stat, String path, String table) throws OZRepositoryException, SQLException
  {
    // Uses the same query and result shape as getID.
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }
    String query = "select id, p_id from " + table + " where full_path = '" + makeQueryString(path) + "'";
    ResultSet rs = null;
    int i = Integer.MIN_VALUE;
    int j = Integer.MIN_VALUE;
    try
    {
      rs = executeQuery(stat, query);
      if (rs.next())
      {
        i = rs.getInt(1);
        j = rs.getInt(2);
      }
      return new int [] {i, j};
    } finally
    {
      CloseUtil.closeQuietly(rs);
    }
  }

  /**
   * getFullPath
   * id 로 full path 를 가져온다.
   *
   * @param stat Statement
   * @param id int
   * @param table String
   * @throws OZRepositoryException
   * @return String[]
   */
  public String[] getFullPath(Statement stat, int id, String table) throws OZRepositoryException, SQLException
  {
    // Returns {full_path, name} from the first row with the given id. A missing id throws
    // 10606009.
    String query = "select full_path, name from " + table + " where id = " + id;
    ResultSet rs = null;
    String [] r = new String[2];
    try
    {
      rs = executeQuery(stat, query);
      if (rs.next())
      {
        r[0] = rs.getString(1);
        r[1] = rs.getString(2);
      } else
      {
        throw new OZRepositoryException(10606009, "Id not exist :" + id);
      }
      return r;
    } finally
    {
      CloseUtil.closeQuietly(rs);
    }
  }

  /**
   * True only when RDB guest access is on and the name is exactly "guest", case-sensitive.
   */
  public static boolean isAccessGuest(String userID)
  {
      return OZRDBRepositoryAdapter.isRDBGuestAccess() && "guest".equals(userID);
  }

  /**
   * 1048577 is the ID that getUserID and hasTheUserID return for the guest name.
   */
  public static boolean isAccessGuestInt(int userID)
  {
      return (OZRDBRepositoryAdapter.isRDBGuestAccess() && 1048577 == userID);
  }

  /**
   * Builds a new guest profile on each call, with both timestamps set to the current time and
   * login marked as not logged in but enabled.
   */
  public static OZUserInfoImpl getGuestUserInfo() {
	  OZUserInfoImpl ui = new OZUserInfoImpl();
	  ui.setUserID("guest");
	  ui.setUserName("guest");
	  ui.setDesc("");
	  ui.setGroupID("/");
	  ui.setGroupName("/");
	  ui.setLastLoginTime(System.currentTimeMillis());
	  ui.setLoggedin(false);
	  ui.setLoginEnabled(true);
	  ui.setLoginIP("");
	  ui.setPassword("guest");
	  ui.setSessionID("");
	  ui.setUpdateUserTime(System.currentTimeMillis());
	  ui.setPerm(3);
	  ui.setAllowip("");

	  return ui;

  }

  /**
   * getUserID
   * user id 를 반환한다.
   *
   * @param stat Statement
   * @param userName String
   * @throws OZRepositoryException
   * @return int[]
   */
  public int[] getUserID(Statement stat, String userName)
      throws OZRepositoryException, SQLException
  {
      // The guest shortcut returns only two elements, while a real user gets {id, p_id, admin_id},
      // so callers must not read index 2 for the guest. An unknown name throws 10605025.
      if(isAccessGuest(userName)) {
          return new int[] {
              1048577, 1048577
          };
      }

    String query = "select id, p_id,admin_id from oz_user where name = '" +
                   makeQueryString(userName) + "'";
    ResultSet rs = null;
    int i = Integer.MIN_VALUE;
    int j = Integer.MIN_VALUE;
    int k = Integer.MIN_VALUE;
    try
    {
      rs = executeQuery(stat, query);
      if (!rs.next())
      {
        throw new OZRepositoryException(10605025, "Name is not exist :" + userName);
      }
      i = rs.getInt(1);
      j = rs.getInt(2);
      k = rs.getInt(3);
      return new int[] {i, j, k};
    }
    finally
    {
      CloseUtil.closeQuietly(rs);
    }
  }

  /**
   * hasTheUserID
   * user ID가 있으면 반환하고 없으면 Integer.MIN_VALUE 값을 반환한다.
   *
   * @param stat Statement
   * @param userName String
   * @throws OZRepositoryException
   * @return int[]
   */
  public int[] hasTheUserID(Statement stat, String userName)
    throws OZRepositoryException, SQLException
  {
      // Same lookup as getUserID, but an unknown name returns three Integer.MIN_VALUE entries
      // instead of throwing.
      if(isAccessGuest(userName)) {
          return new int[] {
              1048577, 1048577
          };
      }

    String query = "select id, p_id,admin_id from oz_user where name = '" +
                   makeQueryString(userName) + "'";
    ResultSet rs = null;
    int i = Integer.MIN_VALUE;
    int j = Integer.MIN_VALUE;
    int k = Integer.MIN_VALUE;
    try
    {
      rs = executeQuery(stat, query);
      if (rs.next())
      {
        i = rs.getInt(1);
        j = rs.getInt(2);
        k = rs.getInt(3);
      }
      return new int[] {i, j, k};
    }
    finally
    {
      CloseUtil.closeQuietly(rs);
    }
  }

  public static long getLastModifiedTime(File f) throws OZRepositoryException
  {
    if (f != null && f.exists())
    {
      // Drops the milliseconds, so 1234567 becomes 1234000. A null or missing file throws
      // 10606032.
      return ((f.lastModified() / 1000) * 1000);
    }
    else
    {
      throw new OZRepositoryException(10606032, "Can't find file in system repository.");
    }
  }

  /**
   * Whenever the thread-local value is non-empty, the forced logger is switched to FORCEDEBUG and
   * receives the message; otherwise cat does.
   */
  public void debug(String msg)
  {
	if(!StringUtil2.isEmpty(OZThreadLocal.get())) {
		forceDebug.setPriority("FORCEDEBUG");
		forceDebug.debug(msg);
	}

	else {
	    cat.debug(msg);
	}
  }

  /**
   * Uses the same thread-local routing as debug, for warnings with a cause.
   */
  public void warn(String msg, Throwable t) {
	  if(!StringUtil2.isEmpty(OZThreadLocal.get())) {
		forceDebug.setPriority("FORCEDEBUG");
		forceDebug.warn(msg, t);
	}
	else {
	      cat.warn(msg, t);
	}
  }

  /**
   * Uses the same thread-local routing as debug, for errors without a cause.
   */
  public void error(String msg)
  {
	if(!StringUtil2.isEmpty(OZThreadLocal.get())) {
		forceDebug.setPriority("FORCEDEBUG");
		forceDebug.error(msg);
	}
	else {
      cat.error(msg);
	}
  }

  /**
   * Uses the same routing for errors with a cause. executeUpdate and executeQuery report failures
   * through this method.
   */
  public void error(String msg, Throwable t)
  {
	if(!StringUtil2.isEmpty(OZThreadLocal.get())) {
		forceDebug.setPriority("FORCEDEBUG");
		forceDebug.error(msg, t);
	}
	else {
	      cat.error(msg, t);
	}
  }
}
