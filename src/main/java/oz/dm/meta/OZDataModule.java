/*
 * Declares the contract for a data module that collects data stores, data sets, actions,
 * transactions and transaction sets, and turns them into bound IDataModule objects. Callers
 * register parts through the add methods and configure the module through setters for the
 * connection manager, parameters, fetch, cache, compression, session and client details. They then
 * ask one of the getBCDataModule or getQDDataModule overloads for a bound module, and every
 * overload declares the checked OZBindException. Getters return single parts by name, or whole
 * groups as raw Vector, HashMap, Hashtable or arrays whose element types the compiler does not
 * check.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDataModule;
import oz.dm.meta.param.ParameterParserException;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.servlet.OZHttpSession;
import oz.util.OZAttributeList;

/**
 * Extends OZComponent, so any data module can be passed wherever an OZComponent is expected.
 */
public interface OZDataModule extends OZComponent{
	public boolean isDesignTime();
	public void addDataStore(OZDataStore dataStore);
	public void addDataSet(OZDataSet dataSet);
	public void addAction(OZAction action);

	/**
	 * Parameters come in here as a Parameter array and in the next overload as a raw Hashtable.
	 * Both forms return an IDataModule, and both declare OZBindException, so each caller must
	 * handle it.
	 */
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Parameter[] parameters ) throws OZBindException;
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Hashtable hashtable ) throws OZBindException;
	/*!
	 * @param dbConnMan
	 * @param hashtable
	 */
	public HCDataModule getHCDataModule( DBConnectionManager dbConnMan, Hashtable hashtable ) throws OZBindException;
	/**
	 * Looks up a data set by its String name; what an unknown name returns is left to the
	 * implementing class.
	 */
	public OZDataSet getDataSet(String setName);

	/*!
	 * @param actionName
	 */
	public OZAction getAction(String actionName);

	/*!
	 * @param dataStoreName
	 */
	public OZDataStore getDataStore(String dataStoreName);

	public OZDataSet getParameterSet();

	/**
	 * Takes no connection manager or parameters, unlike the getBCDataModule overloads, which
	 * receive both from the caller.
	 */
	public IDataModule getBindModule();

	public String getParameterFlag();

	public void setParameterFlag(String flag);

	/**
	 * The connection manager stored here is separate from the one passed as the first argument to
	 * each getBCDataModule and getQDDataModule overload.
	 */
	public DBConnectionManager getDBConnMgr();

	/*!
	 * @param connMgr
	 */
	public void setDBConnMgr(DBConnectionManager connMgr );


	/*!
	 * @param paramName
	 */
	public String getParameterValue(String paramName);

	/*!
	 * @param dbConnMan
	 * @param transactionName
	 * @param transactionType
	 * @param masterParamList
	 * @param parameters
	 */
		
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, String transactionName, int transactionType, MasterParamList masterParamList[], Parameter[] parameters ) throws OZBindException;

	/*!
	 * @param dbConnMan
	 * @param parameters
	 * @param dataSetNameList
	 */
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Parameter[] parameters, String[] dataSetNameList ) throws OZBindException; 
	
	/*!
	 * @param dbConnMan
	 * @param parameters
	 * @param outputStream
	 */
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Parameter[] parameters, OZDataOutputStream outputStream ) throws OZBindException;
	
	/*!
	 * @param dbConnMan
	 * @param hashtable
	 * @param outputStream
	 */
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Hashtable hashtable, OZDataOutputStream outputStream ) throws OZBindException;
	
	
	/*!
	 * @param dbConnMan
	 * @param parameters
	 * @param dataSetNameList
	 * @param outputStream
	 */

	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, Parameter[] parameters, String[] dataSetNameList, OZDataOutputStream outputStream) throws OZBindException;

	/*!
	 * @param dbConnMan
	 * @param transactionName
	 * @param transactionType
	 * @param masterParamList
	 * @param parameters
	 * @param outputStream
	 */
	public IDataModule getBCDataModule( DBConnectionManager dbConnMan, String transactionName, int transactionType, MasterParamList masterParamList[], Parameter[] parameters, OZDataOutputStream outputStream) throws OZBindException;
    
	/*!
	  @param paramNames
	  @param paramValues
	 */

	public void SetParams(OZLinkedList paramNames, OZLinkedList paramValues) throws ParameterParserException;
    
	/**
	 * The method names from here through SetRTNotCaching start with a capital letter, but they are
	 * ordinary instance methods, and Java callers must match that case exactly.
	 */
	public Hashtable GetParamHashTable();
	/**
	 * The invalid mark is kept per transaction name, so IsInvalidSet and SetInvalidSet must be
	 * given the same String to refer to the same entry.
	 */
	public boolean IsInvalidSet(String transName);
	public void SetInvalidSet(String transName);

	/*!
	 * @param maxRowsOfSet
	 */

	public void SetMaxRows(MaxRowsOfSet[] maxRowsOfSet);

	public void setCacheType(int type);
	
	/*!
	 * @param notCaching
	 */
	 public void SetRTNotCaching(boolean notCaching);
	 /**
	  * Writes to a PrintStream the caller supplies, so the same information can go to System.out
	  * or to a file stream.
	  */
	 public void PrintInfo( PrintStream printStream );
	 /**
	  * These three getters return raw Vectors, so each element must be cast to OZDataStore,
	  * OZDataSet or OZAction when it is read.
	  */
	 public Vector getDataStores();
	 public Vector getDataSets();
	 public Vector getActions();
	
	 /**
	  * Takes another data module together with a path String, and declares OZBindException if the
	  * include cannot be bound.
	  */
	 public void include(OZDataModule dataModule,String path)throws OZBindException;

	public int getConcurrentFetchSize();
	public void setConcurrentFetchSize(int fetchSize);

	/*!
	 * @param fileName
	 */
	public void setODIFilename(String fileName);
	public String getODIFilename();

	/*!
	 * @param scriptModule
	 */
	public void setScriptModule(OZScriptModule scriptModule);

	public OZScriptModule getScriptModule();

	public int getFetchType();

	/*!
	 * @param fetchType
	 */
	public void setFetchType(int fetchType);

	public int getFetchUnit();

	/*!
	  @param fetchUnit
	 */
	public void setFetchUnit(int fetchUnit);

	public int getClientDMType();

	/*!
	 * @param clientDMType
	 */
	public void setClientDMType(int clientDMType);

	public int getServerDMType();

	/*!
	  @param serverDMType
	 */
	public void setServerDMType(int serverDMType);

	public boolean isCompress();

	/*!
	 * @param compress
	 */
	public void setCompress(boolean compress);
	
	public boolean useCache();

	/*!
	 * @param usercache
	 */
	public void setUseCache(boolean usercache);

	/**
	 * The second getQDDataModule overload differs only by an added extraParams OZAttributeList.
	 * The objects array is untyped, so the compiler does not check what the caller puts in it.
	 */
	public IDataModule getQDDataModule(DBConnectionManager dBConnMan, String transactionName, int transactionType, OZAttributeList OZAttributeList, Object objects[], boolean addComment) throws OZBindException;
	
	/*!
	 * @param dBConnMan
	 * @param transactionName
	 * @param transactionType
	 * @param OZAttributeList
	 * @param extraParams
	 * @param objects
	 * @param addComment
	 */
	public IDataModule getQDDataModule(DBConnectionManager dBConnMan, String transactionName, int transactionType, OZAttributeList OZAttributeList, OZAttributeList extraParams, Object objects[], boolean addComment) throws OZBindException;

	/*!
	 * @param attributeList
	 */
	public void setParameters(OZAttributeList attributeList) throws OZBindException;
	/**
	 * Unlike the OZAttributeList overload above it, this Hashtable form declares no checked
	 * exception, so callers need no try block for it.
	 */
	public void setParameters(Hashtable hashtable);

	/*!
	 * @param onClientIncludeSet
	 */
	public void setIncludeSet(OZIncludeSet onClientIncludeSet);

	public OZIncludeSet getIncludeSet();

	/*!
	 * @param useSession
	 */
	public void setUseSession(boolean useSession);

	/*!
	  @param session
	 */
	public void setSession(OZHttpSession session);

	/*!
	 * @param type
	 */
	public void setServiceType(String type);

	public String getServiceType();

	/*!
	 * @param serviceIP
	 */
	public void setClientIP(String serviceIP);

	public String getClientIP();

	/*!
	 * @param strUserID
	 */
	public void setUserID(String strUserID);

	public String getUserID();

	/*!
	 * @param interfaceIMultiSet
	 */
	public OZMultiDataSetGroup registerMultiDataSet(IMultiDataSet interfaceIMultiSet);
	/**
	 * Finds by name a group that was earlier returned by registerMultiDataSet.
	 */
	public OZMultiDataSetGroup getMultiDataSetGroup(String name);
	public int getNumericDecimalDisplayZero();
	
	/*!
	 * @param numericDecimalDisplayZero
	 */
	public void setNumericDecimalDisplayZero(int numericDecimalDisplayZero);

	public boolean isIgnoreJavaScriptError();

	public boolean getIsQDExecute();

	/*!
	 * @param isQDExecute
	 */
	public void setIsQDExecute(boolean isQDExecute);

	/*!
	 * @param createObjStream
	 */
	public void setCreateObjStream(boolean createObjStream);

	/**
	 * Reports binding as a plain boolean rather than an exception, so callers can check the result
	 * after a getBCDataModule call has returned.
	 */
	public boolean IsBindingSuccess();

	/**
	 * Pairs with setDBConns; the raw HashMap carries no declared key or value types.
	 */
	public HashMap getDBConns();

	/*!
	 * @param dBConnectInfos
	 */
	public void setDBConns(HashMap dBConnectInfos);

	public boolean getIsQDSDMExecute();

	/*!
	 * @param isQDSDMExecute
	 */
	public void setIsQDSDMExecute(boolean isQDSDMExecute);

	/*!
	 * @param mtsOZTransaction
	 */
	public void addTransaction(OZTransaction mtsOZTransaction);

	/*!
	 * @param name
	 */
	public OZTransaction getTransaction(String name);

	/*!
	 * @param transactionSet
	 */
	public void addTransactionSet(OZTransactionSet transactionSet);
	/**
	 * Looks up one transaction set by name, while getTransactionSets below returns all of them as
	 * an array.
	 */
	public OZTransactionSet getTransactionSet(String name);
	public OZTransactionSet[] getTransactionSets();
	public String getProcessorID();

	/*!
	 * @param fileName
	 * @param ipAddress
	 * @param ODId
	 * @param serverType
	 */
	public void addDataInfo(String fileName,String ipAddress,String ODId,String serverType);
	/**
	 * Takes no destination argument, unlike PrintInfo, so where the log goes is up to the
	 * implementing class.
	 */
	public void writeViewerDebugLog();
}
