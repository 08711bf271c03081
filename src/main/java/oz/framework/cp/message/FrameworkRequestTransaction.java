/*
 * Carries a client request to run the transaction defined in an ODI data module, and executes it
 * on the server. read decodes the type-1801 body and write encodes it. fetchMessage checks the
 * license, loads the module through a DataActionModuler and binds the parameters. It then fires
 * the module's script events around the transaction and its transaction sets, and cleans up the
 * sets and pooled connections. Finally it writes a FrameworkResponseTransaction, turning any
 * exception on that path into a failed response instead of throwing it.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.meta.DBConnectionManager;
import oz.dm.meta.OZAbstractField;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZParameterField;
import oz.dm.meta.OZTransaction;
import oz.dm.meta.OZTransactionSet;
import oz.framework.cp.Crypto;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.dac.DataActionModuler;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.script.js.OZJavaScriptException;
import oz.server.LicenseHandler;
import oz.server.OZHttpServer;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestTransaction extends OZCPRequestAbstract
implements OZFrameworkConst {

	/**
	 * Default logger; fetchMessage switches to forceDebug when the request carries a force-debug
	 * value.
	 */
	protected static final OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".FrameworkRequestTransaction");
	protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+OZThreadLocal.FORCEDEBUG+"FrameworkRequestTransaction");
	protected OZLog cat = null;
	
    protected String odiName;
    protected String inputData;
    protected Parameter[] params;
    /**
     * fileCount, fileNames, filePaths, compress and fileContent describe attached files for write;
     * entry i of each belongs together, and each must hold at least fileCount entries.
     */
    protected int fileCount;
    protected String[] fileNames;
    protected String[] filePaths;
    protected boolean[] compress;
    protected Vector   fileContent = new Vector();

    public FrameworkRequestTransaction() {
        setClassName("oz.framework.cp.message.FrameworkRequestTransaction");
    }

    public void setOdiName(String odiName) {
        this.odiName = odiName;
    }

    public String getOdiName() {
        return odiName;
    }

    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    public String getInputData() {
        return inputData;
    }
 
    private ResourceManager resourceManager= ResourceManager.getInstance();
    
    /**
     * Returns the parameters decoded by read or stored by setParameters; the stream argument is
     * not used.
     */
    public Parameter[] getParameters(InputStream in) {
        return params;
    }

    /**
     * Rejects the whole array if any entry has a null name or value, so the previous params stay
     * in place; a null value at index 2 throws "2th. parameter value is null".
     */
    public void setParameters(Parameter[] aParams) {
        int nParams = aParams.length;
        for (int i = 0; i < nParams; i++) {
            if (aParams[i].name == null) {
                throw new IllegalArgumentException(i + "th. parameter name is null");
            }
            if (aParams[i].value == null) {
                throw new IllegalArgumentException(i + "th. parameter value is null");
            }
        }
        params = aParams;
    }

    /**
     * One response per request instance, filled in by fetchMessage and written at its end.
     */
    FrameworkResponseTransaction responseTransaction = new FrameworkResponseTransaction();
    
    /**
     * Writes a response to out whether the transaction succeeded or raised an exception; the
     * finally block undoes connection state even when loading, binding or scripts fail.
     */
    @Override
    public void fetchMessage(OZDataOutputStream out,OZHttpServer ozHttpServer,OZHttpServletRequest ozHttpServletRequest) throws OZCPException {
		DBConnectionManager manager= null;
		OZDataModuleImpl ds= null;
		Object		module= null;
		// Sent as the message of a successful response; stays empty unless the script's
		// transaction event yields a result.
		String errorMsg = "";
		boolean	isScript = false;
		try {
			// Without the e-form license the request fails unless the server runs bare
			// stand-alone; the exception is caught below and becomes an error response.
			if(!LicenseHandler.isEform && !OZServer.isBareStandAlone){
				throw (CPExceptionFactory.create(26000004, "License Fail : Not supported ‘USE-EFORM’ License.", null));
			}

			// A non-empty force-debug value is put in the thread-local for this call and removed
			// again in finally.
			if(StringUtil2.isEmpty(getForceDebug())){
				cat = logCat;
			}else{
				OZThreadLocal.set(getForceDebug());
				forceDebug.setPriority("FORCEDEBUG");
				cat = forceDebug;
			}
			
			cat.debug("Reading Message is successfully completed");

			cat.debug(getTaskID() + "Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");

			responseTransaction.setServiceType(getServiceType());
			responseTransaction.setType(getType());
			this.translateEnv(responseTransaction.getEnvironment());

			DataActionModuler dac = new DataActionModuler();		
			manager = createConnectionManager();
			if (odiName.startsWith("ozp://"))
				odiName= odiName.substring(5);
			ds = loadDataModule(sID, dac, odiName);

			ds.setClientIP(this.getClientIP());
			ds.setUserID(this.getEnvironment().getUser());

			// 웹표준 servlet 지원을 위하여 사용
			if (ozHttpServletRequest != null){
				ds.setUseSession(true);
				ds.setSession(ozHttpServletRequest.getSession(false));
			}
			
			ds.setProcessorID(this.env.getProcessorID());
			ds.setFetchType(-1);
			// Parameter를 입력하는 단계에서 OZBindExcpetion이 발생할 수 있다. (DTYPE 에러)
			bindParameters(ds, manager, params,ozHttpServer,ozHttpServletRequest);
			
			if (ds.getScriptModule() != null) {
				isScript	= true;
			}
			// A null transaction or a module without transaction sets ends the request with error
			// 26000002.
			OZTransaction transaction = ds.getTransaction("");
			if (transaction == null || ds.getTransactionSets().length == 0) {
				throw CPExceptionFactory.createWithTarget(26000002, odiName, odiName + " file is not an odi for transactions");
			}

			if (ds.getTransactionSets().length == 0) {
				throw CPExceptionFactory.createWithTarget(26000002, odiName, odiName + " file is not an odi for transactions");
			}
			transaction.setInputData(inputData);
			transaction.setDataActionModuler(dac);

			// Script events run in this order: transaction OnInitialize, OnPreTransaction, each
			// set's OnInitialize, the transaction event, OnPostTransaction, each set's OnFinalize,
			// then transaction OnFinalize. Each has its own try, so a script error is only logged
			// and the next event still runs.
			try {
				if (isScript) {
					ds.getScriptModule().executeScriptEvent(6001, transaction.getName(), transaction);
				}
			} catch (OZJavaScriptException e0) {
				cat.error("<" + ds.getName() + "> Java Script Transaction OnInitialize error :" + e0.getMessage());
			}
			
			try {
				if (isScript) {
					ds.getScriptModule().executeScriptEvent(6003, transaction.getName(), transaction);
				}
			} catch (OZJavaScriptException e0) {
				cat.error("<" + ds.getName() + "> Java Script Transaction OnPreTransaction error :" + e0.getMessage());
			}
	
			for	(int	i = 0; i < ds.getTransactionSets().length; i++) {
				try {
					if (isScript) {
						ds.getScriptModule().executeScriptEvent(7001, ds.getTransactionSets()[i].getName(), ds.getTransactionSets()[i]);
					}
				} catch (OZJavaScriptException e0) {
					cat.error("<" + ds.getName() + "> Java Script TransactionSet OnInitialize error :" + e0.getMessage());
				}
			}
			
			try {
				if (isScript) {
					ds.getScriptModule().executeScriptEvent(6005, transaction.getName(), transaction);
					
					// the OnTransaction event result is returned as the response message
					try{
						// A failure reading the result, such as a null result, is ignored and
						// errorMsg stays empty.
						errorMsg = ds.getScriptModule().getEventResult().toString();
					}catch (Throwable e0){
					}
				}
			} catch (OZJavaScriptException e0) {
				cat.error("<" + ds.getName() + "> Java Script Transaction  error :" + e0.getMessage());
			}

			try {
				if (isScript) {
					ds.getScriptModule().executeScriptEvent(6004, transaction.getName(), transaction);
				}
			} catch (OZJavaScriptException e0) {
				cat.error("<" + ds.getName() + "> Java Script Transaction OnPostTransaction error :" + e0.getMessage());
			}

			for	(int	i = 0; i < ds.getTransactionSets().length; i++) {
				try {
					if (isScript) {
						ds.getScriptModule().executeScriptEvent(7002, ds.getTransactionSets()[i].getName(), ds.getTransactionSets()[i]);
					}
				} catch (OZJavaScriptException e0) {
					cat.error("<" + ds.getName() + "> Java Script TransactionSet OnFinalize error :" + e0.getMessage());
				}
			}

			try {
				if (isScript) {
					ds.getScriptModule().executeScriptEvent(6002, transaction.getName(), transaction);
				}
			} catch (OZJavaScriptException e0) {
				cat.error("<" + ds.getName() + "> Java Script Transaction OnFinalize error :" + e0.getMessage());
			}
			
			// Script errors above do not make the result false; only exceptions outside those
			// inner tries do.
			responseTransaction.setResult(true);
			responseTransaction.setErrorCode(0);
			responseTransaction.setErrorMsg(errorMsg);
		} catch (Exception e) {
			responseTransaction.setResult(false);
			// Binding errors keep their own code; every other exception maps to 26000003, and its
			// message becomes the error text.
			if (e instanceof OZBindException) {
				responseTransaction.setErrorCode(((OZBindException) e).getErrorCode());
			} else {
				responseTransaction.setErrorCode(26000003);
			}
			responseTransaction.setErrorMsg(e.getMessage());
			cat.error("Exception occured during fetching", e);
		} finally {
			// Sets flagged for rollback that still hold a connection are rolled back and
			// unflagged, every set is closed, and in bare stand-alone mode each data store is
			// freed.
			if (ds != null) {
				OZTransactionSet[] sets = ds.getTransactionSets();		// all TransactionSets
				for	(int	i = 0; i < sets.length; i++) {
					OZDBMS dt = (OZDBMS) sets[i].getDataStore();
					if (sets[i].getRollback() && dt.getOZConnection() != null) {	
						dt.rollback(dt.getAutoCommit());
						sets[i].setRollback(false);
					}
					sets[i].close();
					if (OZServer.isBareStandAlone) dt.free();
				}
			}
			// Outside stand-alone mode createConnectionManager always returns a StoredPoolManager,
			// so this cast holds.
			if (manager != null && !OZServer.isBareStandAlone) {
				// revert all DataStore connection
				((StoredPoolManager) manager).releaseAll();
			}
			setDBConns(ds);
			if(!StringUtil2.isEmpty(this.getForceDebug())){
				OZThreadLocal.unset();
			}
		}
		// Errors while sending the response are not passed on to the caller.
		try {
			responseTransaction.write(out);
		} catch (IOException e) {
		}		
    }

	/**
	 * Gives every incoming parameter a field in the module's parameter set, reusing a field of the
	 * same name or creating an OZParameterField, and sets its value and type. The fields are added
	 * only after the whole array is processed. The set is then given state 2, and the module
	 * receives the parameters, the connection manager and the HTTP objects.
	 */
	private void bindParameters(OZDataModuleImpl ds, DBConnectionManager manager, Parameter[] params,OZHttpServer ozHttpServer,OZHttpServletRequest ozHttpServletRequest)
		throws OZBindException
	{
		// Ensures	OZParameterFields are created for each parameter
		// This	is mandatory as user might have not created a OZParameterField
		OZDataSet parameterDataSet = ds.getParameterSet();
		OZAbstractField field[] = new OZAbstractField[params.length]; 
		for (int i = 0;	i < params.length; i++)	{
			field[i] = (OZAbstractField) parameterDataSet.getField(params[i].name);
			if (field[i] == null) {
				field[i] = new	OZParameterField();
				field[i].setFieldName(params[i].name);
			}

			field[i].setValue(params[i].value);
			
			// Change the type of parameter
			field[i].setFieldType(params[i].type);
		}

		for (int i = 0;	i < params.length; i++)
			parameterDataSet.addField(field[i]);
		
		parameterDataSet.SetState(2);

		// Sets	the parameters
		ds.setParameter(params);
		
		ds.setDBConnMgr(manager);	
		
		ds.ozHttpServer = ozHttpServer;
		ds.ozHttpServletRequest = ozHttpServletRequest;
	}

    /**
     * Stand-alone mode uses the pool from PoolManager directly; otherwise the pool is wrapped in a
     * StoredPoolManager, which fetchMessage empties with releaseAll.
     */
    private DBConnectionManager createConnectionManager() {
        if (OZServer.isBareStandAlone) {
            return PoolManager.getInstance(null, null);
        } else {
			return new StoredPoolManager(PoolManager.getInstance(null, null));
		}
    }

	private OZDataModuleImpl loadDataModule(Object sID, DataActionModuler dac, String name)
	throws OZBindException, OZRepositoryException {
		OZDataModuleImpl module= null;
		module = (OZDataModuleImpl) dac.getDataModule(sID, name);
		module.setODIFilename(name);
		return module;
	}

    /**
     * Reads the environment and then the type; only type 1801 has a body, and other types leave
     * the fields unchanged. The body holds the ODI name, input data, a parameter count with
     * name/value pairs, and a file count. Each file then has a name, path, compress flag, size and
     * bytes.
     */
    @Override
    public void read(OZDataInputStream in) throws IOException, OZCPException {
        try {
            env.read(in);
            setType(in.readInt());
			switch (type) {
			case 1801:
				setOdiName(in.readString());
				setInputData(in.readString());
				int nParams = -1;
				nParams = in.readInt();
				if (nParams < 0) {
					throw new IOException("Negative count of OZ parameter");
				}
				Object param;String paramName;String paramValue;
				Vector paramList = new Vector();
				for (int i = 0; i < nParams; i++) {					
					Parameter parameter = new Parameter();
					paramName= in.readString();
					parameter.name = paramName;
					paramValue= in.readString();
					// The prefix check ignores case; the longer "[utf-8]" prefix selects
					// charset-aware decryption, and the prefix is removed before decrypting.
					// Parameter.type is left as constructed.
					if(paramValue.toLowerCase().startsWith("[encryptedforserver].")){
						if(paramValue.toLowerCase().startsWith("[encryptedforserver].[utf-8].")){
							paramValue = Crypto.decryptWithCharset(paramValue.substring("[encryptedforserver].[utf-8].".length()),true);
						}else{
							paramValue = Crypto.decrypt(paramValue.substring("[encryptedforserver].".length()));
						}
					}
					parameter.value = paramValue;
					paramList.add(parameter);
				}
				params = new Parameter[paramList.size()];
				paramList.copyInto(params);
				// attached files are read and skipped
				int nFiles = in.readInt();
				byte[] skipBuffer = new byte[8192];
				for (int i = 0; i < nFiles; i++) {
					in.readString();
					in.readString();
					in.readBoolean();
					int fSize = in.readInt();
					if (fSize < 0) {
						throw new IOException("Negative size of attached file");
					}
					int remaining = fSize;
					while (remaining > 0) {
						int n = in.read(skipBuffer, 0, Math.min(skipBuffer.length, remaining));
						if (n <= 0) {
							break;
						}
						remaining -= n;
					}
				}
				// Builds a text such as "odi name;report.odi,OZParam;[a=1][b=2]", with decrypted
				// values.
				serviceParameter.append("odi name;");
				serviceParameter.append(odiName);
				serviceParameter.append(",OZParam;");
				for (int i = 0; i < nParams; i++) {
					serviceParameter.append("["+params[i].name+"=");
					serviceParameter.append(params[i].value+"]");
				}
				break;
			}//end switch
        } catch (IOException e) {
        	logCat.error("Error occured during reading Message via network", e);
            throw e;
        }
    }

    /**
     * Writes the class name, environment and type; for type 1801 it writes the ODI name, input
     * data, each parameter's name and value, and fileCount file entries from the arrays and
     * fileContent. fileContent is then cleared and set to null.
     */
    @Override
    public void write(OZDataOutputStream out) throws IOException, OZCPException {
        try {
            out.writeString(getClassName());
            this.env.write(out);
            out.writeInt(getType());
			switch (type) {
			case 1801:
				out.writeString(getOdiName());
				out.writeString(getInputData());
				int nParams = params.length;
				out.writeInt(nParams);
				for (int i = 0; i < nParams; i++) {
					out.writeString(params[i].name);
					out.writeString(params[i].value);
				}
				out.writeInt(fileCount);
				for (int i = 0; i < fileCount; i++) {
					out.writeString(fileNames[i]);
					out.writeString(filePaths[i]);
					out.writeBoolean(compress[i]);
					byte[] mBuffer = (byte[])fileContent.get(i);
					out.write(mBuffer, 0, mBuffer.length);
				}
				fileContent.clear();
				fileContent = null;
				break;
			}//end switch
            out.flush();
        } catch (IOException e) {
            logCat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }    
}
