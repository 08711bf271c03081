/*
 * Holds one data module read from an ODI definition and binds its data into an IDataModule.
 * Loading calls add the stores, sets, actions and transactions, and setAttr fills the module
 * settings; include and the update methods merge in another module's items. endLoading then copies
 * each list into an array, and all lookups read those arrays. Each getBCDataModule or
 * getQDDataModule call picks a bind module type from cacheType, fires numbered script events,
 * binds the sets and then closes sets and frees stores. Most of these calls, and the QD calls when
 * bFreeStore is set, then null the arrays and lists, so a loaded instance serves one bind.
 */
package oz.dm.meta;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.dm.Address;
import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDHandler;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.meta.param.ParameterParser;
import oz.dm.meta.param.ParameterParserException;
import oz.dm.meta.param.ParseResult;
import oz.dm.meta.policy.DataModuleCoordinator;
import oz.dm.util.OZLinkedList;
import oz.framework.databind.DataBindInfo;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.log.DebugLogWriter;
import oz.framework.policy.CPExceptionFactory;
import oz.script.js.Event;
import oz.script.js.OZJavaScriptException;
import oz.server.LicenseHandler;
import oz.server.OZHttpServer;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpSession;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.util.FilePathUtil;

/*
 * The data module component of ODI file.
 */
public final class OZDataModuleImpl extends OZAbstractComponent
        implements OZDataModule {

	/**
	 * Static, so one value is shared by every instance; isDesignTime returns it.
	 */
	public static boolean fromDesigner = true;
    /**
     * Taken from the PARAMETERFLAG attribute; endLoading sets it to "#" when still null, and
     * SetParams hands it to ParameterParser as the delimiter.
     */
    private String      parameterFlag;
    /**
     * Set from ALLOWDATASERVICE in setAttr, where an empty or missing value becomes "DEFAULT".
     */
    private String      dataServiceType = "DEFAULT";
    
    /**
     * Filled by addDataStore and addDataSet while loading and by the include merges; endLoading
     * copies them into the matching arrays, and a finished bind sets them to null.
     */
    private Vector dataStoreList   = new Vector();
    private Vector dataSetList     = new Vector();
    
    /**
     * Holds the IMultiDataSet sets, which also sit in dataSetList; endLoading registers each one
     * into a group, and updateSetAndField searches it.
     */
    private Vector multiDataSetList = new Vector();
    private Vector actionList      = new Vector();

    /**
     * Snapshots made by copyListsToArrays. getDataSet, getParameterSet and the other lookups read
     * only these arrays, so endLoading must run before them.
     */
    private OZDataStore[] dataStoreArray;
    private OZDataSet[]   dataSetArray;
    private OZAction[]    actionArray;
    /**
     * Parameter name to value map filled by getBCDataModule, setParameter or setParameters;
     * getParameterValue and getParameters read it.
     */
    private Hashtable     parameterTable;

    /**
     * Kept from the last bind call and returned by getDBConnMgr.
     */
    private DBConnectionManager connManager;
    /**
     * Replaced by each bind call with a new module from IDataModuleFactory; onBindFailure cleans
     * up whatever this field holds.
     */
    private IDataModule bindModule;
    
	/**
	 * Read from CONCURRENTFETCHSIZE in setAttr; a missing or non-numeric value gives 0.
	 */
	private int concurrentFetchSize = 0;
    
    /**
     * Returns the value as setAttr or setConcurrentFetchSize left it.
     */
    public int getConcurrentFetchSize(){
    	return concurrentFetchSize;
    }
    
    public void setConcurrentFetchSize(int size){
    	concurrentFetchSize = size;
    }

    /**
     * Read from ONLYCLIENT in setAttr.
     */
    private boolean onlyClient = false;
    /////////////////////////////////////////
    private int fetchType;
    /**
     * This and the four fields below are only stored and returned by their accessors; nothing in
     * this class reads them.
     */
    private int fetchUnit;
    private int clientDMType;
    private int serverDMType;
    private boolean compress;
    private boolean useCache;
    
    public boolean getOnlyClient() {
    	return onlyClient;
    }
    public void setOnlyClient(boolean onlyClient) {
    	this.onlyClient = onlyClient;
    }

    public int getFetchType() {
        return this.fetchType;
    }
    public void setFetchType(int i) {
        this.fetchType = i;
    }
    public int getFetchUnit() {
        return this.fetchUnit;
    }
    public void setFetchUnit(int i) {
        this.fetchUnit = i;
    }
    public int getClientDMType() {
        return this.clientDMType;
    }
    public void setClientDMType(int i) {
        this.clientDMType = i;
    }
    public int getServerDMType() {
        return this.serverDMType;
    }
    public void setServerDMType(int i) {
        this.serverDMType = i;
    }
    public boolean isCompress() {
        return this.compress;
    }
    public void setCompress(boolean b) {
        this.compress = b;
    }
    public boolean useCache() {
        return this.useCache;
    }
    public void setUseCache(boolean b) {
        this.useCache = b;
    }
    /////////////////////////////////////////

    private boolean  useSession = false;
    /**
     * Handed to every parameter field by setSession.
     */
    private OZHttpSession session = null;
    /**
     * Must be called before setSession, because setSession copies this flag into the fields at
     * that moment.
     */
    public void setUseSession(boolean useSession){
    	this.useSession = useSession;
    }
    /**
     * Pushes the flag and the session into each field of the parameter set, casting each to
     * OZParameterField; needs endLoading first because getParameterSet reads dataSetArray.
     */
    public void setSession(OZHttpSession session1) {
    	this.session = session1;
    	OZField[] fields = getParameterSet().getDataFields();
        for (int i=0; i < fields.length; i++) {
        	((OZParameterField)fields[i]).setUseSession(useSession);
        	((OZParameterField)fields[i]).setSession(this.session);
        }
    }
    
    /**
     * Keys have the form "<set name>#<argument>" and each value is Integer 0; SetParams fills it
     * and GetParamHashTable returns it.
     */
    private Hashtable paramHashTable = null;
    
    /**
     * Used as a set of data set names, each mapped to Integer 0; SetInvalidSet adds names and
     * IsInvalidSet tests membership.
     */
    private Hashtable invalidSets = new Hashtable();

    /**
     * DataModuleCoordinator.GetDataModuleType maps this value to the bind module type; the QD
     * binds overwrite it with 32.
     */
    private int cacheType;

    /**
     * Used by addDataInfo to name the ODI in the debug log header.
     */
    private String odiFilename = null;

    public void setODIFilename(String filename) {
    	this.odiFilename = filename;
    }
    /**
     * Never returns null, so addDataInfo always has a string to split.
     */
    public String getODIFilename() {
    	if (odiFilename == null) return "";
    	return odiFilename;
    }

    // Included ODI file
    private OZIncludeSet includeSet;
    
    // Included ODI file
    public OZIncludeSet getIncludeSet() {
    	// Returns the value stored by setIncludeSet; nothing else here reads it.
    	return includeSet;
    }
    
    // Included ODI file
    public void setIncludeSet(OZIncludeSet includeSet) {
    	this.includeSet = includeSet;
    }

    /**
     * These return the live Vectors, not copies, which is what include iterates on another module;
     * after a finished bind they return null.
     */
    public Vector getDataStores() { return dataStoreList; }
    public Vector getDataSets()   { return dataSetList; }
    public Vector getActions()    { return actionList; }

    /**
     * Set when a bind throws OZBindException; collectFailedSetInfo only runs its scan while this
     * is non-null.
     */
    private String bindErrorMessage = null;
    /**
     * Constructor.
     */
    public OZDataModuleImpl() {
        // Unlike the loading calls, the constructor only prepares the parameter map and the script
        // module.
        super();
        paramHashTable = new Hashtable();
        if (paramHashTable == null)
        	cat.error("[OZDataModuleImpl]: out of memory");

    	if (scriptModule == null) {
    		try {
    			// The script module is built at once; if its classes fail verification the warning
    			// is logged, scriptModule stays null and fireScriptEvent then does nothing.
    			scriptModule = new OZScriptModule();
    		} catch (VerifyError ve){
    			cat.warn("Not supported java script service." + ve.getMessage());
    		}
    	}    	

    }

    /*
     * Returns the parameter flag string.
     */
    public String getParameterFlag() {
        // Null until setAttr or setParameterFlag sets it, and "#" once endLoading has run on a
        // null value.
        return this.parameterFlag;
    }
    /*
     * Sets the parameter flag string.
     */
    public void setParameterFlag(String parameterFlag) {
        this.parameterFlag = parameterFlag;
    }
    
    public boolean isDesignTime () {
    	// Returns the static flag, so the answer is the same for every instance.
    	return fromDesigner;
    }
    
    /**
     * Returns the allowed data service type (ALLOWDATASERVICE attribute, "DEFAULT" if empty).
     */
    public String getDataServiceType() {
    	// Never empty after setAttr, which stores "DEFAULT" in place of an empty value.
    	return dataServiceType;
    }
    
    public IDataModule getBindModule() {
    	// Returns the module made by the last bind, or null before any bind.
    	return bindModule;
    }

    /**
     * Writes this component object to the given stream.
     */
    @Override
    public void _write(PrintStream out) {
        // Needs the arrays from endLoading; prints the stores, a blank line, the sets and then the
        // actions.
        out.println("<DataModule [NAME:" + getName() + "] [paramFlag:" +
                     this.parameterFlag + "]");

        for (int i=0; i < dataStoreArray.length; i++)
            dataStoreArray[i]._write(out);

        out.println("");

        for (int i=0; i < dataSetArray.length; i++)
            dataSetArray[i]._write(out);

        for (int i=0; i < actionArray.length; i++)
            actionArray[i]._write(out);

        out.println("</DataModule>");

    }

    /**
     * Sets the parent of this component to the given component object.
     * Not allowed operation
     */
    public final void setParent(OZComponent parent) {
        // Not allowed operation
    }

    /**
     * Sets the attributes of this component with the given attributes.
     */
    @Override
    public final void setAttr(AttributeList attr) {
        // The superclass handles the shared attributes first; the rest are read here.
        super.setAttr(attr);
        
        this.name           = attr.getValue("NAME");
        attr.getValue("VERSION");

         
        this.parameterFlag  = attr.getValue("PARAMETERFLAG");

        try {
        	// Boolean gives true only for "true" in any case, so null or any other text gives
        	// false; the catch is a second fallback to false.
        	onlyClient = (new Boolean(attr.getValue("ONLYCLIENT"))).booleanValue();
        } catch (Exception _ex) {
        	onlyClient = false;
        }
        
        try{
        	// Integer.parseInt throws on null or non-numeric text, and the catch turns that into
        	// 0.
        	concurrentFetchSize = Integer.parseInt(attr.getValue("CONCURRENTFETCHSIZE"));
        } catch(Exception _ex){
        	concurrentFetchSize = 0;
        }
        
        // Maps DISPLAYZERO to a code: missing, empty or unknown text gives 0, "true" in any case
        // gives 1 and "false" gives 2; so "TRUE" gives 1 and "yes" gives 0.
        String numericDecimalDisplayZeroStr = attr.getValue("DISPLAYZERO");
        if(numericDecimalDisplayZeroStr == null || "".equalsIgnoreCase(numericDecimalDisplayZeroStr)){
        	numericDecimalDisplayZero = 0;
        }
        else if("true".equalsIgnoreCase(numericDecimalDisplayZeroStr)){
        	numericDecimalDisplayZero = 1;
        }
        else if("false".equalsIgnoreCase(numericDecimalDisplayZeroStr)){
        	numericDecimalDisplayZero = 2;
        }
        else{
        	numericDecimalDisplayZero = 0;
        }

        // Only "true", ignoring case, turns the flag on; a missing attribute leaves it off.
        ignoreScriptError = "true".equalsIgnoreCase(attr.getValue("IGNORESCRIPTERROR"));

        // StringUtil2.isEmpty decides whether to fall back to "DEFAULT".
        String dst = attr.getValue("ALLOWDATASERVICE");
        //default value => 'DEFAULT'
        if(StringUtil2.isEmpty(dst)) dst = "DEFAULT";
        // The value is stored exactly as given, with no case change.
        dataServiceType = dst;
    }

    // true : zero, false: blank
    private int numericDecimalDisplayZero = 0;
    
    /**
     * A non-zero global mode from DataBindInfo overrides this module's setting. For example, with
     * global 0 and module 2 the result is 2; with global 1 the result is 1 whatever the module
     * holds.
     */
    public int getNumericDecimalDisplayZero(){
    	ResourceManager.getInstance().getDataBindInfoManager();
    	int m = DataBindInfo.getZeroDisplayMode();
    	if(m == 0)return numericDecimalDisplayZero;
    	return m;
    }
    
    /**
     * Uses the same codes as setAttr: 0 unset, 1 true, 2 false.
     */
    public void setNumericDecimalDisplayZero(int b){
    	this.numericDecimalDisplayZero = b;
    }

    /**
     * When true, endLoading skips compiling the script.
     */
    private boolean createObjStream = false;
    
    public void setCreateObjStream(boolean b) {
    	// Must be set before endLoading to have any effect on script compiling.
    	this.createObjStream = b;
    }
    
    /**
     * Once child components of this component loaded, this method is called.
     * (the defferred work can be handled in this method.)
     */
    @Override
    public final void endLoading() {
        // Steps run in order: group the multi sets, snapshot the lists into arrays, finish each
        // data set and transaction set, default the flag, then compile the script.
        IMultiDataSet multiDS = null;

        for(int i=0; i < this.multiDataSetList.size(); i++){
            // Each multi set receives the group for its group name, so sets with the same group
            // name share one group object.
            multiDS = (IMultiDataSet)this.multiDataSetList.get(i);
            multiDS.setGroup(this.registerMultiDataSet(multiDS));
        }

        // Must come before the loops below, which walk the arrays it creates.
        copyListsToArrays();

        for (int i=0; i < dataSetArray.length; i++)
            dataSetArray[i].endLoading();

        // transactionSetArray is also filled by copyListsToArrays, so it is never null here.
        for (int i=0; i < transactionSetArray.length; i++)
            transactionSetArray[i].endLoading();

        // Applies the default delimiter when no PARAMETERFLAG attribute was given.
        if (parameterFlag == null)
            parameterFlag = "#";

        // java script 수행가능하도록 함.
        if(!createObjStream){
        	try{
        		// A script that fails to compile stops loading with a RuntimeException, not an
        		// OZBindException.
        		if(scriptModule != null && scriptModule.isScriptLoad())
        			scriptModule.createScript();
        	}
        	catch(Exception e){
        		// Only the parser message is kept; the original exception is not chained.
        		throw new RuntimeException("Script parser error : " + e.getMessage());
        	}
        }

    }

    /**
     * Each array is a snapshot, so items added to the lists later are not seen by lookups until
     * this runs again.
     */
    private final void copyListsToArrays() {
        this.dataStoreArray = new OZDataStore[this.dataStoreList.size()];
        this.dataStoreList.copyInto(this.dataStoreArray);

        this.dataSetArray = new OZDataSet[this.dataSetList.size()];
        this.dataSetList.copyInto(this.dataSetArray);

        this.actionArray = new OZAction[this.actionList.size()];
        this.actionList.copyInto(this.actionArray);

        this.transactionArray = new OZTransaction[this.transactionList.size()];
        this.transactionList.copyInto(this.transactionArray);

        this.transactionSetArray = new OZTransactionSet[this.transactionSetList.size()];
        this.transactionSetList.copyInto(this.transactionSetArray);

    }
    /**
     * Data store를 추가한다.
     */
    public final void addDataStore(OZDataStore datastore) {
        // Appended in the order added; the binds initialise stores in this order.
        this.dataStoreList.addElement(datastore);
    }

    /**
     * Data Set을 추가한다.
     */
    public final void addDataSet(OZDataSet dataset) {
        // The parameter set always goes to index 0. getParameterSet, updateSetAndField and the
        // bind loops that start at 1 all rely on this position.
        if (dataset instanceof OZParameterSet) {
            this.dataSetList.insertElementAt(dataset, 0);
        } else {
            // Any other set is appended; a multi set is also tracked in multiDataSetList for
            // grouping.
            this.dataSetList.addElement(dataset);
            if (dataset instanceof IMultiDataSet)
                this.multiDataSetList.add(dataset);
        }
    }
    public final void addAction(OZAction action) {
        // Appended in the order added; getAction returns the first name match.
        this.actionList.addElement(action);
    }
    
    // 상위 ODI에 Include되어 있는 ODI를 확장하여 Store의속성을 변경  
    // 기존 상위 ODI에 있던 Store를 덮어씀.
    public final void updateStore(OZDataStore store, String include) throws OZBindException {
    	// Merges one store from an included ODI. The three built-in store names are skipped,
    	// ignoring case. A same-named store from the same include file gets its attributes
    	// replaced. One from another file throws. Otherwise the store is tagged and appended.
    	OZDataStore ds = null;
    	// The name match below is case-sensitive, while the built-in check above ignores case.
    	String storeName = store.getName();
    	if (storeName.equalsIgnoreCase("PARAMSTORE") || storeName.equalsIgnoreCase("HTTPSTORE") || storeName.equalsIgnoreCase("FILESTORE")) {
    		return;
    	}
    	for (int ii=0; ii<this.dataStoreList.size(); ii++) {
    		ds = (OZDataStore) this.dataStoreList.elementAt(ii);
    		if (ds.getName().equals(storeName)) {
    			// For example, store "SALES" loaded from a.odi is updated in place when a.odi is
    			// merged again, but merging a "SALES" from b.odi throws.
    			if (ds.getInclude().equals(include)) {
    				ds.setAttr(store.getAttr());
        			return;
        		}
        		else {
        			throw CPExceptionFactory.create("Same Store Exist : "+ds.getName());
        		}
    		}
    	}
    	// The new store goes only into the list; the arrays see it after copyListsToArrays runs.
    	store.setInclude(include);
    	this.dataStoreList.add(store);
    }

    // 상위 ODI에 Include되어 있는 ODI를 확장하여 Set의 속성을 변경  
    // 기존 상위 ODI에 있던 Set를 덮어씀.
	public final void updateSetAndField(OZDataSet set, String include) throws OZBindException {
		// Same merge rule as updateStore, applied to sets and also to their fields through
		// updateFields.
		OZDataSet ds = null;
		String setName = set.getName();
		// An included parameter set is never added; its fields are merged into this module's
		// parameter set at index 0.
		if (set instanceof OZParameterSet) {
			((OZDataSet) this.dataSetList.elementAt(0)).updateFields(set, include);
		}
		else {
			// Starts at 1 so the parameter set at index 0 is not matched by name.
			for (int ii=1; ii<this.dataSetList.size(); ii++) {
				ds = (OZDataSet) this.dataSetList.elementAt(ii);
				if (ds.getName().equals(setName)) {
					if (ds.getInclude().equals(include)) {
						ds.setAttr(set.getAttr());
						ds.updateFields(set, include);
	        			return;
					}
	        		else {
	        			throw CPExceptionFactory.create("Same Set Exist : "+ds.getName());
	        		}
	        	}
			}
	    	// Searched after dataSetList; a name found in neither list falls through to adding the
	    	// set.
	    	for (int ii=0; ii<this.multiDataSetList.size(); ii++) {
	    		ds = (OZDataSet) this.multiDataSetList.elementAt(ii);
	    		if (ds.getName().equals(setName)) {
					if (ds.getInclude().equals(include)) {
						ds.setAttr(set.getAttr());
						ds.updateFields(set, include);
	        			return;
					}
	        		else {
	        			throw CPExceptionFactory.create("Same Set Exist : "+ds.getName());
	        		}
	        	}
	    	}
	    	// addDataSet is used, so an included multi set is also tracked in multiDataSetList.
	    	set.setInclude(include);
    		this.addDataSet(set);
		}
    }

    // 상위 ODI에 Include되어 있는 ODI를 확장하여 Action의 속성을 변경  
    // 기존 상위 ODI에 있던 Action를 덮어씀.
	public final void updateAction(OZAction action, String include) throws OZBindException {
		// Same rule as updateStore: same include file replaces the attributes, another file
		// throws, and no match appends the action.
		OZAction ds = null;
		String actionName = action.getName();
    	for (int ii=0; ii<this.actionList.size(); ii++) {
    		ds = (OZAction) this.actionList.elementAt(ii);
    		if (ds.getName().equals(actionName)) {
    			if (ds.getInclude().equals(include)) {
    				ds.setAttr(action.getAttr());
        			return;
        		}
        		else {
        			throw CPExceptionFactory.create("Same Store Exist : "+ds.getName());
        		}
        	}
    	}
    	action.setInclude(include);
    	this.actionList.add(action);
    }


    
    // 상위 ODI에 include 되어 있는 ODI를 include 하거나 기존 datastore, dataset, field, action을 변경
	public void include(OZDataModule includedDataModule, String includedODIFile) throws OZBindException {
    	// Merges stores first, then sets, then actions; a name conflict throws partway, and
    	// anything merged before it stays merged.
    	OZDataStore store = null;
    	Vector storeList = includedDataModule.getDataStores();
    	Vector setList = includedDataModule.getDataSets();
    	Vector actionList = includedDataModule.getActions();
    	OZDataSet set = null;
    	OZAction action = null;
    	
    	for (int ii=0; ii<storeList.size(); ii++) {
    		store = (OZDataStore) storeList.elementAt(ii);
    		updateStore(store, includedODIFile);
    	}
    	for (int ii=0; ii<setList.size(); ii++) {
    		set = (OZDataSet) setList.elementAt(ii);
    		updateSetAndField(set, includedODIFile);
    	}
    	for (int ii=0; ii<actionList.size(); ii++) {
    		action = (OZAction) actionList.elementAt(ii);
    		updateAction(action, includedODIFile);
    	}
    }

    /**
     * Marks each parameter for encryption when its name matches a parameter field, ignoring case,
     * and the first match wins. The security policy then encrypts the array; if it throws
     * OZCPException only a warning is logged and the original array is used. The values go into a
     * Hashtable for the main bind.
     */
    public final IDataModule getBCDataModule(DBConnectionManager connMgr, Parameter[] params)
                                             throws OZBindException {
		//Encryption 설정시 클라이언트에서 입력된 값을 암호화 해줌.
        OZField[] fs = getParameterSet().getDataFields();
        for (int i=0; i < params.length; i++){
            for(int j=0; j < fs.length; j++){
                if(params[i].name.equalsIgnoreCase(fs[j].getFieldName())){
                	params[i].isEncrypt = fs[j].IsEncrypt();
                    break;
                }
            }
        }
		try{
			// The returned array replaces params, so the table below holds the encrypted values.
			params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
					.encryptParameters(cat, ozHttpServletRequest, params);
		} catch(OZCPException _ex){
			cat.warn(_ex.getMessage());
		}

        Hashtable ht = new Hashtable();

        for(int i=0; i < params.length; i++) {
        	// Hashtable rejects null values, so a missing value is stored as an empty string.
        	if(params[i].value == null){
        		ht.put(params[i].name, new String(""));
        	}
        	else
				ht.put(params[i].name, params[i].value);
        }

        // For duplicate names the later parameter's value wins in the table.
        return getBCDataModule(connMgr, ht);
    }

    /**
     * Same preparation as the overload above, plus registering invalid sets before the bind so the
     * dummy bind pass skips them.
     */
    public final IDataModule getBCDataModule(DBConnectionManager connMgr, Parameter[] params, String[] invalidSetNames) throws OZBindException {
		//Encryption 설정시 클라이언트에서 입력된 값을 암호화 해줌.
        OZField[] fs = getParameterSet().getDataFields();
        for (int i=0; i < params.length; i++){
            for(int j=0; j < fs.length; j++){
                if(params[i].name.equalsIgnoreCase(fs[j].getFieldName())){
                	params[i].isEncrypt = fs[j].IsEncrypt();
                    break;
                }
            }
        }
		try{
			params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
					.encryptParameters(cat, ozHttpServletRequest, params);
		} catch(OZCPException _ex){
			cat.warn(_ex.getMessage());
		}
        int ii=0;
        Hashtable ht = new Hashtable();

        for(int i=0; i < params.length; i++){
        	if(params[i].value == null){
        		ht.put(params[i].name, new String(""));
        	}
        	else
        		ht.put(params[i].name, params[i].value);
        }

    	// A null array registers nothing.
    	if(invalidSetNames != null){
    		for (int j=0; j < invalidSetNames.length; j++) {
    			SetInvalidSet(invalidSetNames[j]);
    		}
    	}

        // Delegates to the Hashtable overload.
        return getBCDataModule(connMgr, ht);
    }

    /**
     * Parameter Hashtable 값으로 ServerSide Cache DataModule 을 생성반환한다.
     * @param parameters Hashtable으로 정의된 request parameter
     * @return ServerSide Cache Data Module
     */
     public IDataModule getBCDataModule(DBConnectionManager connMgr, Hashtable parameters) throws OZBindException {
    	// Kept on the instance, where getParameterValue and getDBConnMgr expose them during the
    	// bind.
    	this.parameterTable = parameters;
        this.connManager = connMgr;

        try {
        	// Event 1002 fires on the module before any binding, and 1003 fires after everything
        	// has bound.
        	fireScriptEvent(1002, this);
            cat.info("Start Datamodule-Binding.");
            
            // Create bind module.
            try {
	            // The module type comes from cacheType, so setCacheType must be called before
	            // this.
	            bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(cacheType));
            } catch (IOException ioe){
            	// An IOException here becomes OZBindException code 10101001.
            	throw CPExceptionFactory.create(10101001, null, "Fail to create data module: "+ioe.getMessage());
            }
        	// Runs on every set, the parameter set included, before anything binds.
        	for (int i=0; i<dataSetArray.length; i++) {
            	dataSetArray[i].MakeInvalidSetRelation();
            }
           // Parameter 를 setting한다.
            getParameterSet().bind(bindModule);

            int length = dataStoreArray.length;
            // Each store fires 2001, is initialised, registers its session ID with the bind
            // module, then fires 2006.
            for(int i=0; i < length; i++) {
            	fireScriptEvent(2001, dataStoreArray[i]);
                dataStoreArray[i].init();
                bindModule.addDBSessionID(dataStoreArray[i].getDBSessionID());
                fireScriptEvent(2006, dataStoreArray[i]);
            }

            length = dataSetArray.length;

            // Starts at 1, so the parameter set is neither initialised nor bound again here.
            for(int i=1; i < length; i++){
                fireScriptEvent(3001, dataSetArray[i]);
                dataSetArray[i].init();
            }

            /////////////////////////////////////////////////
            int id_count =0;
            // The first pass binds master sets that are still in state 0.
            for(int i=1; i<length; i++){
            	if(dataSetArray[i].isMaster() && dataSetArray[i].getState()==0){
                	dataSetArray[i].bind( bindModule );
                }
            }

            // The second pass dummy-binds every set still in state 0 after the master pass, except
            // sets marked invalid.
            for(int i=1; i < length; i++) {
                if(dataSetArray[i].getState()==0){
                	if(IsInvalidSet(dataSetArray[i].getName())!=true)
                		dataSetArray[i].dummyBind( bindModule );
                }
            }
			/////////////////////////////////////////////////

            //Binding이 끝나고 나서.
            //Data Store는 free, Data Set은 close된다.
            endSets(dataSetArray);

            // Store end events (2002) follow every set end event (3002), including the parameter
            // set's.
            endStores(dataStoreArray);

            fireScriptEvent(1003, this);
            cat.info("Datamodule-Binding Complete.");
            // Set only when every step above finished without an exception.
            bindingSuccess = true;
            return bindModule;
        }
        catch(OZBindException oze) {
        	// The message is kept for collectFailedSetInfo, the partly built cache is removed, and
        	// the same exception is rethrown.
        	bindErrorMessage = oze.getMessage();
            onBindFailure();
            throw oze;
        }
        finally {
        	// The viewer debug log is written only when a processor ID is set, viewer debugging is
        	// active, and the server is neither a daemon nor bare standalone. It must run here,
        	// before the arrays are nulled, because collectFailedSetInfo walks dataSetArray.
        	if(!(StringUtil2.isEmpty(processorID)) && OZLogManager.getInstance().getViewerDebugActive() && !LicenseHandler.isDaemon && !OZServer.isBareStandAlone) {
        		collectFailedSetInfo();
        		writeViewerDebugLog();
        	}
            // closeSets skips parameter sets, and the loop below closes them; closeSet and
            // freeStore swallow every Throwable, so one failure does not stop the rest of the
            // cleanup.
            closeSets(dataSetArray);
            freeStores(dataStoreArray);
            // parameter set은 closeSets에서 제외되므로 따로 close한다.
            for (int i=0; null != dataSetArray && i<dataSetArray.length; i++) {
            	if (dataSetArray[i] instanceof OZParameterSet) {
            		closeSet(dataSetArray[i]);
            	}
            }
            if (null != scriptModule)
                scriptModule.release();
            // After this, getDataSet, getParameterSet and the other array readers fail, so a
            // loaded instance serves one bind.
            dataSetArray   = null;
            dataStoreArray = null;
            actionArray    = null;
            dataStoreList  = null;
            dataSetList    = null;
            multiDataSetList = null;
            actionList     = null;
            scriptModule = null;
        }
    }
     
     /**
      * Same encryption and table building as the non-stream overload, then delegates to the stream
      * bind.
      */
     public IDataModule getBCDataModule(DBConnectionManager connMgr,
             Parameter[] params, OZDataOutputStream stream) throws OZBindException {
         //Encryption 설정시 클라이언트에서 입력된 값을 암호화 해줌.
         OZField[] fs = getParameterSet().getDataFields();
         for (int i=0; i < params.length; i++){
             for(int j=0; j < fs.length; j++){
                 if(params[i].name.equalsIgnoreCase(fs[j].getFieldName())){
                 	params[i].isEncrypt = fs[j].IsEncrypt();
                     break;
                 }
             }
         }
         try{
         	params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
         			.encryptParameters(cat, ozHttpServletRequest, params);
         } catch(OZCPException _ex){
         	cat.warn(_ex.getMessage());
         }

         Hashtable ht = new Hashtable();

         for(int i=0; i < params.length; i++) {
         	if(params[i].value == null){
         		ht.put(params[i].name, new String(""));
         	}
         	else
         		ht.put(params[i].name, params[i].value);
         }

         return getBCDataModule(connMgr, ht, stream);
     }

     /**
      * Same as the overload above, plus registering invalid sets before the real-time bind.
      */
     public IDataModule getBCDataModule(DBConnectionManager connMgr,
             Parameter[] params, String[] invalidSetNames, OZDataOutputStream stream)
         throws OZBindException {

         OZField[] fs = getParameterSet().getDataFields();
         for (int i=0; i < params.length; i++){
             for(int j=0; j < fs.length; j++){
                 if(params[i].name.equalsIgnoreCase(fs[j].getFieldName())){
                 	params[i].isEncrypt = fs[j].IsEncrypt();
                     break;
                 }
             }
         }
		try{
			params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
					.encryptParameters(cat, ozHttpServletRequest, params);
		} catch(OZCPException _ex){
			cat.warn(_ex.getMessage());
		}

        Hashtable ht = new Hashtable();

        for(int i=0; i < params.length; i++) {
        	if(params[i].value == null){
        		ht.put(params[i].name, new String(""));
        	}
        	else
				ht.put(params[i].name, params[i].value);
        }
        // A null array registers nothing.
        if(invalidSetNames != null){
        	for (int i=0; i<invalidSetNames.length; i++) {
        		SetInvalidSet(invalidSetNames[i]);
        	}
        }

         return getBCDataModule(connMgr, ht, stream);
     }

     
     /**
      * Real-time bind that writes each set to the stream as it binds. Every marker byte, UTF name
      * and address is written to both the stream and the bind module's real-time cache, so the two
      * carry the same sequence.
      */
     public IDataModule getBCDataModule(DBConnectionManager connMgr, Hashtable parameters, OZDataOutputStream stream) throws OZBindException {
    	this.parameterTable = parameters;
        this.connManager = connMgr;

        try {
        	fireScriptEvent(1002, this);
            cat.info("Start Datamodule-Binding.");
            
            // Create bind module.
            try {
	            bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(cacheType));
            	// Both flags must be set before the parameter set is written through
            	// BindRealTimeReport.
            	bindModule.SetRTNotCaching(rtNotCaching);
            	bindModule.SetConcurrentFlag();
            	getParameterSet().BindRealTimeReport(bindModule, stream);
            	// Fixes the module address name to "OZBINDEDDATAMODULE" before the address is
            	// written to the stream.
            	bindModule.GetAddress().SetAddress("OZBINDEDDATAMODULE",Address.DEFAULT_VERSION,"",0);
            } catch (IOException ioe){
            	throw CPExceptionFactory.create(10101001, null, "Fail to create data module: "+ioe.getMessage());
            }


            int length = dataStoreArray.length;
            // Same store sequence as the batch bind: 2001, init, session registration, 2006.
            for(int i=0; i < length; i++) {
            	fireScriptEvent(2001, dataStoreArray[i]);
                dataStoreArray[i].init();
                bindModule.addDBSessionID(dataStoreArray[i].getDBSessionID());
                fireScriptEvent(2006, dataStoreArray[i]);
            }

            length = dataSetArray.length;

			// Every set, the parameter set included, gets a group ID from one IDHandler.
			IDHandler idHandler = new IDHandler();
			
            // This loop starts at 0, unlike the batch bind, so the parameter set is also
            // initialised here.
            for(int i=0; i < length; i++){
                fireScriptEvent(3001, dataSetArray[i]);
                dataSetArray[i].init();
				((OZAbstractDataSet)dataSetArray[i]).SetGrpID(idHandler.GetSetGrpID());
            }

            /////////////////////////////////////////////////
            try{
            	// master/detail set을 생성한다.
            	stream.writeByte(16);
	            // Byte 16 and the address go out before any set data.
	            bindModule.WriteRTCacheByte((byte) 16);
	            bindModule.WriteAddress(stream);
	            bindModule.WriteRTCacheAddress();

	            // Records which sets were announced in the first pass, so the second pass only
	            // dummy-binds the rest.
	            boolean isSetCalled[] = new boolean[length];
	            
	            Arrays.fill(isSetCalled, false);
	            // master/detail set의 data transfer
	            for(int i=0; i<length; i++){
	            	// Master sets still in state 0 send their data here.
	            	if(dataSetArray[i].isMaster() && dataSetArray[i].getState()==0){
	                	dataSetArray[i].BindRealTimeReport( bindModule, stream );
	                }
	            	// A set that is not invalid and is a master, or has left state 0, is marked
	            	// and announced with byte 20 and its name. For example, a detail set still in
	            	// state 0 is not marked and is dummy-bound below unless invalid.
	            	if((IsInvalidSet(dataSetArray[i].getName())!=true) && (dataSetArray[i].isMaster() || dataSetArray[i].getState()!=0)){
	            		isSetCalled[i] = true;
	            		stream.writeByte(20);
	            		stream.writeUTF2(dataSetArray[i].getName());
	                	bindModule.WriteRTCacheByte((byte) 20);
	                	bindModule.WriteRTCacheUTF(dataSetArray[i].getName());
	            	}
	            }

	            for(int i=0; i<length; i++){
	            	// Only sets not announced above, and not marked invalid, get a real-time dummy
	            	// bind.
	            	if(!isSetCalled[i]){
		                if(!(IsInvalidSet(dataSetArray[i].getName()))) {
		            		dataSetArray[i].dummyBindRealTime( bindModule, stream );
	        			}
	        		}
	        	}
            }
            catch(IOException e) {
				// A stream write failure becomes OZBindException code 10101002.
				throw CPExceptionFactory.create(10101002, null, "Fail to create data module: "+e.getMessage());
			}
			/////////////////////////////////////////////////
            
            try{
            	// Byte 21 closes the stream sequence and is mirrored to the cache; the flush
            	// pushes everything written so far.
            	stream.writeByte(21);
            	stream.flush();
            	bindModule.WriteRTCacheByte((byte) 21);
            }
            catch(IOException e) {
				throw CPExceptionFactory.create(10101002, null, "Fail to create data module: "+e.getMessage());
			}
            
            //Binding이 끝나고 나서.
            //Data Store는 free, Data Set은 close된다.
            endSets(dataSetArray);

            endStores(dataStoreArray);

            fireScriptEvent(1003, this);
            cat.info("Datamodule-Binding Complete.");
            bindingSuccess = true;
            return bindModule;
        }
        catch(OZBindException oze) {
        	bindErrorMessage = oze.getMessage();
            onBindFailure();
            throw oze;
        }
        finally {
        	// Same debug-log condition and cleanup as the batch bind.
        	if(!(StringUtil2.isEmpty(processorID)) && OZLogManager.getInstance().getViewerDebugActive() && !LicenseHandler.isDaemon && !OZServer.isBareStandAlone) {
        		collectFailedSetInfo();
        		writeViewerDebugLog();
        	}
            closeSets(dataSetArray);
            freeStores(dataStoreArray);
            // parameter set은 closeSets에서 제외되므로 따로 close한다.
            for (int i=0; null != dataSetArray && i<dataSetArray.length; i++) {
            	if (dataSetArray[i] instanceof OZParameterSet) {
            		closeSet(dataSetArray[i]);
            	}
            }
            if (null != scriptModule)
                scriptModule.release();
            dataSetArray   = null;
            dataStoreArray = null;
            actionArray    = null;
            dataStoreList  = null;
            dataSetList    = null;
            multiDataSetList = null;
            actionList     = null;
            scriptModule = null;
        }
    }

    public final HCDataModule getHCDataModule(DBConnectionManager connMgr, Hashtable params) throws OZBindException {
        // Always throws; this module does not build HC modules.
        throw CPExceptionFactory.create("unsupported");
    }

    /**
     * Parameter Value를 반환한다.
     */
    public final String getParameterValue(String name) {
        // Returns null for a name not in the table; values are cast to String.
        return (String)this.parameterTable.get(name);
    }

    /**
     * DBConnectionManager를 반환한다.
     */
    public final DBConnectionManager getDBConnMgr() {
        // Returns the manager from the last bind or setDBConnMgr call.
        return this.connManager;
    }
    
    /**
     * DBConnectionManager를 설정한다.
     */
    public void setDBConnMgr(DBConnectionManager connMgr) {
        this.connManager = connMgr;
    }

    /**
     * Set 이름으로 DataSet Object를 반환한다.
     */
    public final OZDataSet getDataSet(String setName) {
        // Linear, case-sensitive search; the first match wins, and null is returned when nothing
        // matches.
        int length = this.dataSetArray.length;
        for (int i=0; i < length; i++)
            if (this.dataSetArray[i].getName().equals(setName))
                return this.dataSetArray[i];
        return null;
    }

    /**
     * Action 이름으로 Action Object 반환
     */
    public final OZAction getAction(String actionName) {
        // Same search rule as getDataSet, over the action array.
        int length = this.actionArray.length;
        for (int i=0; i < length; i++)
            if (this.actionArray[i].getName().equals(actionName))
                return this.actionArray[i];
        return null;
    }

    /**
     * 이름으로 데이터 스토어 객체를 반환한다.
     */
    public final OZDataStore getDataStore(String datastoreName) {
        // Same search rule as getDataSet, over the store array.
        int length = this.dataStoreArray.length;
        for (int i=0; i < length; i++)
            if (this.dataStoreArray[i].getName().equals(datastoreName))
                return this.dataStoreArray[i];
        return null;
    }

    /**
     * 파라미터 셋을 반환한다.
     */
    public final OZDataSet getParameterSet() {
        // Index 0 holds the parameter set, because addDataSet inserts it at the front.
        return dataSetArray[0];
    }

    public final OZDataModule getDataModule() {
        return this;
    }
    
    /**
     * Errors are logged and returned as the result string instead of being thrown, so a caller
     * sees the error text where a value was expected.
     */
    public String getString(String setName, String fieldName) {
    	OZDataSet dataset = getDataSet(setName);
    	if (dataset == null) {
    		String return_message = "[DataSet Name : "+setName+"] Can't find this dataset.";
    		cat.error(return_message);
    		return return_message;
    	}
       // State 0 means the set has not been bound yet, as the message says, so its fields hold no
       // values to read.
       if (dataset.getState() == 0) {
    	   String return_message = "[DataSet Name : "+setName+"] This dataset is not bound yet. So fields of this set can't be used as parameter.";
           cat.error(return_message);    		
           return return_message;
    	}
    	OZField field = dataset.getField(fieldName);
    	if (field == null) {
    		String fullfieldName = setName+"."+fieldName;
    		String return_message = "[Field Name : "+fullfieldName+"] Can't find this field.";
    		cat.error(return_message);
    		return return_message;
    	}
    	// Only fields whose type reports isParametable can supply a value; the message names the
    	// SQL type through ResultSetMetaSkeleton.
    	if (field.isParametable() == false) {
    		String fullfieldName = setName+"."+fieldName;
    		String return_message = "[Field Name : "+fullfieldName+"; Type : "+ResultSetMetaSkeleton.typeName(field.getFieldType())+"] This type field can't be used as parameter.";
    		cat.error(return_message);
    		return return_message;
    	}
    	try {
    		// Reads the value through the field's session-aware getter.
    		return field.getStringFromSession();
    	}
    	catch (OZBindException oze) {
    		String return_message = "Fail to read field value. : "+oze.getMessage();
    		cat.error(return_message);
    		return return_message;
    	}
    }
    /**
     * Returns 0 for a missing set or field, which equals java.sql.Types.NULL, so a caller cannot
     * tell that case from a NULL-typed field.
     */
    public int getType(String setName, String fieldName) {
    	OZDataSet dataset = getDataSet(setName);
    	if (dataset == null) {
    		String return_message = "There is no dataset has name '"+setName+"'";
    		cat.error(return_message);
    		return 0;
    	}
    	OZField field = dataset.getField(fieldName);
    	if (field == null) {
    		String return_message = "There is no field has name '"+fieldName+"'";
    		cat.error(return_message);
    		return 0;
    	}
    	return field.getFieldType();
    }
    
    public Object getData(String setName, String fieldName) {
    	// The data access methods here do no work and always return null or false.
    	return null;
    }
    public boolean reset(String setName) {
    	return false;
    }
    public boolean next(String setName) {
    	return false;
    }
    public boolean rewind(String setName) {
    	return false;
    }

    /**
     * Binds one named set in batch mode. masterParamLists[0] goes to the parameter set, and later
     * lists go in order to the sets from index 1. This overload does no parameter encryption.
     */
    public IDataModule getBCDataModule(DBConnectionManager connMgr, String setName, int cnt,
        MasterParamList[] masterParamLists, Parameter[] parameters) throws OZBindException {
        Hashtable ht = new Hashtable();
        for(int i=0; i < parameters.length; i++) {
        	// As elsewhere, a null value is stored as an empty string because Hashtable rejects
        	// nulls.
        	if(parameters[i].value == null){
        		ht.put(parameters[i].name, new String(""));
        	}
        	else
        		ht.put(parameters[i].name, parameters[i].value);
        }
    	this.parameterTable = ht;
        this.connManager = connMgr;

        fireScriptEvent(1002, this);

        OZDataStore targetStore = null;
        OZDataSet targetSet = null;

        try {
            // Create bind module.
            try {
	            bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(cacheType));
            } catch (IOException ioe){
            	throw CPExceptionFactory.create("Fail to create data module: "+ioe.getMessage());
            }
            

            // The first list always belongs to the parameter set.
            if (masterParamLists.length > 0) {
            	applyMasterParams(getParameterSet(), masterParamLists[0]); // To support master and detail
            }

            // An unknown set name becomes an OZBindException, which the catch below also passes to
            // onBindFailure.
            targetSet = getDataSet(setName);
            if(targetSet == null) {
            	throw CPExceptionFactory.create("threre is not such a ["+setName+"] data set.");
            }
            targetStore = targetSet.getDataStore();

            // Only the target set's store is initialised; unlike the full bind, its session ID is
            // not registered here.
            fireScriptEvent(2001, targetStore);
            targetStore.init();
            fireScriptEvent(2006, targetStore);

            fireScriptEvent(3001, targetSet);
            targetSet.init();

            // Needs at least one list per set when the array is non-empty. For example, with sets
            // P, A, B and lists [p, a, b], A gets a and B gets b, since j starts at 1. With no
            // lists every set is moved to state 2 with no values.
            for(int i=1, j=1; i < dataSetArray.length; i++){

            	// master & detail support
            	if (masterParamLists == null || masterParamLists.length == 0) {
                	applyMasterParams(dataSetArray[i], (MasterParamList)null); // To support master and detail
            	}
            	else {
                	applyMasterParams(dataSetArray[i], masterParamLists[j++]); // To support master and detail
            	}
            	
            }

            // Only the target set is bound; the other sets receive master values but no bind.
            targetSet.BindBatchApplication(this.bindModule);

            endSetEvent(targetSet);

            endStoreEvent(targetStore);

            fireScriptEvent(1003, this);

            bindingSuccess = true;

            return bindModule;
        }
        catch(OZBindException oze) {
        	bindErrorMessage = oze.getMessage();
            onBindFailure();
            throw oze;
        }
        finally {
        	if(!(StringUtil2.isEmpty(processorID)) && OZLogManager.getInstance().getViewerDebugActive() && !LicenseHandler.isDaemon && !OZServer.isBareStandAlone) {
        		collectFailedSetInfo();
        		writeViewerDebugLog();
        	}
            // Only the target set and its store were opened, so only they are closed;
            // parameterTable is also cleared here, unlike in the full bind.
            closeSet(targetSet);
            freeStore(targetStore);
            if (null != scriptModule)
                scriptModule.release();
            dataSetArray   = null;
            dataStoreArray = null;
            actionArray    = null;
            dataStoreList  = null;
            dataSetList    = null;
            multiDataSetList = null;
            actionList     = null;
            parameterTable = null;
            scriptModule = null;
        }
    }

    /**
     * Real-time bind of one named set. A pivoting set's source set, or a shadow store's subject
     * set, is initialised first as its master. The master chain then gets master values, and the
     * target's data is written between the 16 and 20/21 markers.
     */
    public IDataModule getBCDataModule(DBConnectionManager connMgr, String setName, int cnt,
        MasterParamList[] masterParamLists, Parameter[] parameters, OZDataOutputStream stream) throws OZBindException {
        Hashtable ht = new Hashtable();
        for(int i=0; i < parameters.length; i++) {
        	if(parameters[i].value == null){
        		ht.put(parameters[i].name, new String(""));
        	}
        	else
        		ht.put(parameters[i].name, parameters[i].value);
        }
    	this.parameterTable = ht;
        this.connManager = connMgr;

        fireScriptEvent(1002, this);

        OZDataStore targetStore = null;
        OZDataSet targetSet = null;
        // Looked up before the try block, so an unknown name gives null here and fails later
        // inside the try.
        OZDataSet detailSet = getDataSet(setName);
        OZDataStore detailStore = detailSet == null ? null : detailSet.getDataStore();
        
        OZDataSet masterSet = null;
        OZDataStore masterStore = null;
        if (detailSet instanceof OZPivotingSet) {
        	masterSet = getDataSet(((OZPivotingSet)detailSet).getSourceSetName());
        	masterStore = masterSet.getDataStore();
        }
        // When both checks match, the shadow store's subject set wins because it is assigned last.
        if (detailStore instanceof OZShadowDataStore) {
        	masterSet = getDataSet(((OZShadowDataStore)detailStore).getSubjectSetName());
        	masterStore = masterSet.getDataStore();
        }

        try {
            // Create bind module.
            try {
	            bindModule = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(cacheType));
            	bindModule.SetRTNotCaching(rtNotCaching);
            	bindModule.SetConcurrentFlag();
            } catch (IOException ioe){
            	throw CPExceptionFactory.create(10101001, null, "Fail to create data module: "+ioe.getMessage());
            }
            
            // The master store and set are initialised before the target; their end events fire
            // after the target's.
            if (masterStore != null) {
	            fireScriptEvent(2001, masterStore);
	            masterStore.init();
	            fireScriptEvent(2006, masterStore);
	
	            fireScriptEvent(3001, masterSet);
	            masterSet.init();
            }

            // To support master and detail
            if (masterParamLists.length > 0) {
            	// As in the batch overload, the first list goes to the parameter set.
            	applyMasterParams(getParameterSet(), masterParamLists[0]); // To support master and detail
            }

            targetSet = getDataSet(setName);
            if(targetSet == null) {
            	throw CPExceptionFactory.create(10101003, null, "threre is not such a ["+setName+"] data set.");
            }
            targetStore = targetSet.getDataStore();

            fireScriptEvent(2001, targetStore);
            // When a master store exists, the target store is neither initialised nor registered
            // here.
            if (masterStore == null) {
            	targetStore.init();
            	bindModule.addDBSessionID(targetStore.getDBSessionID());            	
            }
            fireScriptEvent(2006, targetStore);

            fireScriptEvent(3001, targetSet);
            targetSet.init();

            Vector masterSets = new Vector();
            String name = targetSet.getMasterSetName();

            // Follows master set names up the chain and stops on an empty name or a name with no
            // set. For example, target D whose master is M, whose master is T with none, gives [M,
            // T].
            while (name != null && name.length() > 0) {
            	int foundBefore = masterSets.size();
            	for (int i=0; i<dataSetArray.length; i++) {
            		if (dataSetArray[i].getName().equals(name)) {
            			masterSets.add(dataSetArray[i]);
            			name = dataSetArray[i].getMasterSetName();
            			break;
            		}
            	}
            	// Stops the walk when a name matched no set, so the loop cannot spin on an unknown
            	// name.
            	if (masterSets.size() == foundBefore) break;
            }
            
            int length = masterSets.size();
            
            for (int i=0; i<length; i++) {
            	OZDataStore currentStore = ((OZDataSet)masterSets.get(i)).getDataStore();
            	// With a non-null list array, only masters on the same store as the target receive
            	// values.
            	if (masterParamLists != null && currentStore != targetStore) continue;
            	if (masterParamLists != null) {
                	// Lists are read from the end: with a chain of length 2, M (i=0) gets
                	// masterParamLists[2] and T (i=1) gets masterParamLists[1], so the array needs
                	// more than length entries. An empty array passes null, which only sets state
                	// 2.
                	applyMasterParams(((OZDataSet)masterSets.get(i)), masterParamLists.length == 0 ? null : masterParamLists[length-i]); // To support master and detail
            	}
            }

	        try{
	        	// Byte 16 and the address must precede the target's data, as in the full real-time
	        	// bind.
	        	stream.writeByte(16);
	            bindModule.WriteRTCacheByte((byte) 16);
	            bindModule.WriteAddress(stream);
	            bindModule.WriteRTCacheAddress();
	        }
	        catch(IOException e) {
				throw CPExceptionFactory.create(10101002, null, "Fail to create data module: "+e.getMessage());
			}
	        
	        // Writes the target set's rows to the stream and the cache.
	        targetSet.BindRealTimeApplication(this.bindModule, stream);

            try{
	            // Announces the bound set by name, then closes the sequence with 21 and flushes.
	            stream.writeByte(20);
            	stream.writeUTF2(targetSet.getName());
	            stream.writeByte(21);
	            stream.flush();
	            bindModule.WriteRTCacheByte((byte) 20);
            	bindModule.WriteRTCacheUTF(targetSet.getName());
	            bindModule.WriteRTCacheByte((byte) 21);
	        }
	        catch(IOException e) {
				throw CPExceptionFactory.create(10101002, null, "Fail to create data module: "+e.getMessage());
			}

            endSetEvent(targetSet);
            endStoreEvent(targetStore);

            // endSetEvent and endStoreEvent accept null, so this is harmless when there is no
            // master.
            endSetEvent(masterSet);
            endStoreEvent(masterStore);

            fireScriptEvent(1003, this);

            bindingSuccess = true;

            return bindModule;
        }
        catch(OZBindException oze) {
        	bindErrorMessage = oze.getMessage();
            onBindFailure();
            throw oze;
        }
        finally {
        	if(!(StringUtil2.isEmpty(processorID)) && OZLogManager.getInstance().getViewerDebugActive() && !LicenseHandler.isDaemon && !OZServer.isBareStandAlone) {
        		collectFailedSetInfo();
        		writeViewerDebugLog();
        	}
            closeSet(targetSet);
            freeStore(targetStore);
            // closeSet and freeStore accept null and swallow errors, so cleanup of the master is
            // unconditional.
            closeSet(masterSet);
            freeStore(masterStore);
            if (null != scriptModule)
                scriptModule.release();
            dataSetArray   = null;
            dataStoreArray = null;
            actionArray    = null;
            dataStoreList  = null;
            dataSetList    = null;
            multiDataSetList = null;
            actionList     = null;
            parameterTable = null;
            scriptModule = null;
        }
    }

    /**
     * Parses each parameter string with the module's flag and "." and records one key per function
     * reference. Parse results of kind 1 are skipped and kind 2 is recorded; any other kind is
     * logged as an error. Every exception is wrapped as ParameterParserException.
     */
    public void SetParams(OZLinkedList paramList, OZLinkedList paramNameList) throws ParameterParserException {

        try {
            ParameterParser paramParser = new ParameterParser(this.getParameterFlag(), ".");
            ParseResult rst[] = null;


            for (int i=0; i < paramList.size(); i++) {
                // A null result means the string needs no parameters, as the comment below notes.
                rst = paramParser.parse2((String) paramList.get(i) );

                // param 필요 없는 Data Set이면 null이 반환된다.
                if (rst != null) {
                    for (int j=0; j < rst.length; j++) {
                        if (rst[j].getKind() != 1) {
                            if (rst[j].getKind() == 2) {
                            	String DataSetName;
                            	// Without a function name, the set name comes from paramNameList
                            	// at the same index.
                            	if((DataSetName = rst[j].getFunctionName()) == null)
                            		DataSetName = (String)paramNameList.get(i);
                                String KEY = rst[j].getFunctionArgument();
                                int span;
								// Cuts the argument at its last comma when that comma is past
								// position 0. For example, set "SET1" with argument "a,b,c" gives
								// lastIndexOf 3, then "a,b", then the key "SET1#a,b".
								if((span = KEY.lastIndexOf(',')) > 0) {
									KEY = KEY.substring(0, span);
								}
								KEY = DataSetName + "#" + KEY;


                                this.paramHashTable.put(new String(KEY), new Integer(0));
                            } else {
                                cat.error("[SetParams]: ERROR");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            throw new ParameterParserException(e.getMessage());
        }
    }

    /**
     * Function paramter list를 넘긴다. hastable에 key값은 function name나 arg을 가진다.
     * @return Hashtable hash table
     */
    public Hashtable GetParamHashTable() {
        // Returns the live table that SetParams fills, not a copy.
        return this.paramHashTable;
    }

    /**
     * invalidSet 자료구조에 들어가 있는지 리턴 시킴.
     * @param s String set name
     * @return boolean is invalidate set
     */
    public boolean IsInvalidSet(String s) {
    	// A null name is never invalid; any other name is invalid once registered by
    	// SetInvalidSet.
    	if(s == null)return false;
        if((Integer)invalidSets.get(s) == null)
            return false;
        else
            return true;
    }

    /**
     * invalid한 데이터 셋을 등록한다.
     * @param setname String
     */
    public void SetInvalidSet(String setname) {
    	// For a pivoting set, its source set is also marked invalid, so both are skipped together.
    	// getDataSet needs the arrays, so this must follow endLoading and come before the bind
    	// nulls them.
    	if(this.getDataSet(setname) instanceof OZPivotingSet){
    		invalidSets.put(((OZPivotingSet)this.getDataSet(setname)).getSourceSetName(), new Integer(0));	
    	}
        invalidSets.put(setname, new Integer(0));
    }
    
    /**
     * 각 OZDataSet당 maxRows 설정한다.
     * @param		maxRowsOfSet					
     */
    public void SetMaxRows(MaxRowsOfSet[] maxRowsOfSet) {
        // Every entry whose name matches a set is applied, so for duplicate names the last
        // non-zero entry wins; a maxRow of 0 leaves the set unchanged.
        int i=0;
        int j=0;
        
        for (; i < dataSetArray.length; ++i) {
        	j=0;
        	for (; j < maxRowsOfSet.length; ++j) {
        		if (maxRowsOfSet[j].GetSetName().equals(((OZAbstractDataSet)dataSetArray[i]).getName())){
        			if (maxRowsOfSet[j].GetMaxRow() != 0)
        				((OZAbstractDataSet)dataSetArray[i]).setMaxRow(maxRowsOfSet[j].GetMaxRow());
        		}
        	}
        }
    }

    /**
     * 캐시타입 셋팅한다.
     * getBCDataModule() 호출 전에 호출해야 한다.
     */
    public void setCacheType(int type){
        // Must come before the bind call, which reads the type when it creates the bind module.
        this.cacheType = type;
    }

    /**
     * Passed to the bind module in both real-time binds.
     */
    private boolean rtNotCaching = false;    
    public OZHttpServer ozHttpServer;
    /**
     * Given to the security policy whenever parameters are encrypted.
     */
    public OZHttpServletRequest ozHttpServletRequest;
    /**
     * RealTimeCache 미사용 여부를 설정한다.
     * 
     */
    public void SetRTNotCaching(boolean b) {
    	// Has no effect on a bind already running, since the flag is read when the bind module is
    	// made.
    	rtNotCaching = b;
    }

    /**
     * Encrypts and stores the parameters without binding. Unlike getBCDataModule, it does not
     * first mark isEncrypt from the parameter fields.
     */
    public final void setParameter(Parameter[] params) throws OZBindException {
		try{
			params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
					.encryptParameters(cat, ozHttpServletRequest, params);
		} catch(OZCPException _ex){
			cat.warn(_ex.getMessage());
		}
        
		int ii=0;
        Hashtable ht = new Hashtable();
        
        for(int i=0; i < params.length; i++){
        	// A null value becomes an empty string, as in the bind overloads.
        	if(params[i].value == null){
        		ht.put(params[i].name, new String(""));
        	}
        	else
        		ht.put(params[i].name, params[i].value);
        }

        // Replaces the whole table; any earlier entries are dropped.
        this.parameterTable = ht;
    }


    protected final Hashtable getParameters() {
        return this.parameterTable;
    }

    @Override
    public void PrintInfo(PrintStream out){
        // Reads the lists, so it needs an instance that has not finished a bind.
        out.println("<<OZDataModuleImpl Info>>");
        out.println("from designer: " + this.fromDesigner);
        out.println("parameter flag: " + this.parameterFlag);
        out.println("_dataStore size: " + this.dataStoreList.size());
        out.println("_dataSet size: " + this.dataSetList.size());

        out.println("***----- param hash table info -----***");
        out.println("Collection: " + this.paramHashTable.toString());
        out.println("<</OZDataModuleImpl Info>>");
        out.println();
        out.flush();
    }

    private boolean bindingSuccess = false;
    /**
     * False until a bind succeeds, and false again after any failure handled by onBindFailure.
     */
    public boolean IsBindingSuccess() {
    	return bindingSuccess;
    }

    /**
     * Cleans the hidden sets and the cache of the current bind module; an IOException during
     * cleanup is only added to the log message. The outcome is always logged as an error and
     * clears bindingSuccess.
     */
    private final void onBindFailure() {
        IDataModule dataModule = this.bindModule;
        String message = "Binding Job Failure - ";
        try {
            if (null != dataModule) {
                dataModule.CleanUpHiddenSet();
                dataModule.CleanUp();
                message = message + "Removed cache data.";
            } else {
                message = message + "There's no cache data.";
            }
        } catch (IOException e) {
            message = message + "Failed to remove cache data;" + e.getMessage();
        }
        this.bindingSuccess = false;
        this.cat.error(message);
    }

    /**
     * Null when the constructor could not build it or after a bind released it; fireScriptEvent
     * checks for null.
     */
    private OZScriptModule scriptModule = null;
    public void setScriptModule(OZScriptModule scriptModule) {
        this.scriptModule = scriptModule;
    }
    public OZScriptModule getScriptModule() {
        return this.scriptModule;
    }

    /**
     * Swallows every Throwable so the cleanup in the bind finally blocks always runs to the end.
     */
    private final void closeSet(OZDataSet targetSet) {
        try {
            if (null != targetSet) {
                targetSet.close();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Same null check and error swallowing as closeSet, for stores.
     */
    private final void freeStore(OZDataStore targetStore) {
        try {
            if (null != targetStore) {
                targetStore.free();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Fires the given event for a set and rethrows an OZCPException as code 25001000 with the set
     * name.
     */
    private final void fireSetEvent(OZDataSet targetSet, int eventType) throws OZBindException {
        try {
            if (null != targetSet) {
                fireScriptEvent(eventType, targetSet);
            }
        } catch (OZCPException e) {
            throw CPExceptionFactory.create(25001000, targetSet.getName(), e.getMessage());
        }
    }

    /**
     * Event 3002 ends a set; the transaction QD bind uses fireSetEvent with its own code instead.
     */
    private final void endSetEvent(OZDataSet targetSet) throws OZBindException {
        try {
            if (null != targetSet) {
                fireScriptEvent(3002, targetSet);
            }
        } catch (OZCPException e) {
            throw CPExceptionFactory.create(25001000, targetSet.getName(), e.getMessage());
        }
    }

    /**
     * Event 2002 ends a store; a null store is skipped.
     */
    private final void endStoreEvent(OZDataStore targetStore) throws OZBindException {
        try {
            if (null != targetStore) {
                fireScriptEvent(2002, targetStore);
            }
        } catch (OZCPException e) {
            throw CPExceptionFactory.create(25001000, targetStore.getName(), e.getMessage());
        }
    }

    /**
     * A null array is treated as empty.
     */
    private final void endSets(OZDataSet[] sets) throws OZBindException {
        for (int i=0; null!=sets && i<sets.length; i++) {
            endSetEvent(sets[i]);
        }
    }

    private final void endStores(OZDataStore[] stores) throws OZBindException {
        for (int i=0; null!=stores && i<stores.length; i++) {
            endStoreEvent(stores[i]);
        }
    }

    /**
     * These keys and the values below make up the key=value lines of each debug log entry.
     */
    private static String stateKey="state";
    private static String parameterValueKey="parameterValue";
    private static String errorKey="error";
    private static String inquiryKey="inquiry";

    private static String successValue="success";
    private static String failValue="fail";
    private static String trueValue="true";

    /**
     * Parameter sets are skipped here; the bind finally blocks close them in their own loop.
     */
    private final void closeSets(OZDataSet[] sets) {
        for (int i=0; null!=sets && i<sets.length; i++) {
            if (sets[i] instanceof OZParameterSet) continue;
            closeSet(sets[i]);
        }
    }

    /**
     * True until the first entry is added; addDataInfo then writes the header once per instance.
     */
    boolean headerPending=true;
    /**
     * Collects entries for the whole instance; writeViewerDebugLog wraps and sends it.
     */
    StringBuilder debugLog=new StringBuilder();
    static String odiStartMarker = "###odi_start###";
    static String odiEndMarker = "###odi_end###";
    static String setStartMarker="###set_start###";
    static String setEndMarker="###set_end###";

    static String lineSeparator="\n";

    /**
     * Formats the timestamp placed at the head of the log.
     */
    static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static String keyValueSeparator = "=";

    /**
     * Adds one set entry to the debug log, and writes the header the first time it runs. Entries
     * are skipped when no processor ID is set. A processResult of "true", in any case, counts as
     * success. Anything else counts as a failure, and its text from index 6 onward is kept as the
     * error.
     */
    public void addDataInfo(String setName,String processResult,String params,String query) {
        if (StringUtil2.isEmpty(getDataModule().getProcessorID()))
             return;
        if (headerPending) {
            headerPending=false;
            // The timestamp is inserted at offset 0, so it leads the log even if content already
            // exists.
            debugLog.insert(0,dateFormat.format(new Date()));
            debugLog.append(lineSeparator);

            // For example, a second path element of "report.odi" gives indexOf 6, so "report" is
            // written; a name with no dot, or with a dot at position 0, is written whole.
            String[] paths=FilePathUtil.splitPath(getODIFilename());
            int index=paths[1].indexOf(".");
            if (index>0)
                debugLog.append(paths[1].substring(0,index));
            else
                debugLog.append(paths[1]);
            debugLog.append(lineSeparator);
        }
        //setName
        //status
        //parameters
        //DBErrorMessage
        //Inquiry

        // state=success/fail
        // parameterValue=
        // error
        // inquiry

        String result=successValue;
        String error="";
        // For example, "false:timeout" gives the error "timeout", since collectFailedSetInfo
        // always adds the six-character "false:" prefix.
        if (!processResult.equalsIgnoreCase(trueValue)) {
            result=failValue;
            //calculate error
            error=processResult.substring(6);
        }
            // The entry is the set marker, the set name, then state, parameterValue, error and
            // inquiry lines, then the end marker.
            debugLog.append(setStartMarker);
            debugLog.append(lineSeparator);
            debugLog.append(setName);
            debugLog.append(lineSeparator);
            debugLog.append(stateKey);
            debugLog.append(keyValueSeparator);
            debugLog.append(result);
            debugLog.append(lineSeparator);
            debugLog.append(parameterValueKey);
            debugLog.append(keyValueSeparator);
            debugLog.append(params);
            debugLog.append(lineSeparator);
            debugLog.append(errorKey);
            debugLog.append(keyValueSeparator);
            debugLog.append(error);
            debugLog.append(lineSeparator);
            debugLog.append(inquiryKey);
            debugLog.append(keyValueSeparator);
            debugLog.append(query);
            debugLog.append(lineSeparator);
            debugLog.append(setEndMarker);
            debugLog.append(lineSeparator);
    }

    public void writeViewerDebugLog() {
        // Logs of 10 characters or fewer are not written.
        if (debugLog.length()>10) {
            // The ODI start marker and a newline are placed before everything else, and the end
            // marker and two newlines after it.
            debugLog.insert(0,lineSeparator);
            debugLog.insert(0,odiStartMarker);

            debugLog.append(odiEndMarker);
            debugLog.append(lineSeparator);
            debugLog.append(lineSeparator);

            // Hands the finished text to a DebugLogWriter for the processor ID and starts it.
            DebugLogWriter logWriter = new DebugLogWriter(getProcessorID(),2);
            logWriter.setMessage(debugLog.toString());
            logWriter.start();
        }
    }

    /**
     * After a failed bind, adds an entry for each set that is marked invalid, still in state 0,
     * and is a DB query or procedure set. Each entry carries the bind error message. It must run
     * before the bind's finally block nulls dataSetArray.
     */
    private void collectFailedSetInfo() {
        if (bindErrorMessage!=null){
            for (OZDataSet ds:dataSetArray) {
                if (IsInvalidSet(ds.getName())&&
                        ds.getState()== 0&&
                        (ds instanceof OZDBQuerySet)) {
                    String query="";

                    StringBuffer parameters=new StringBuffer();
                    // Only prepared query sets supply the query text and their prepared values,
                    // written as "v1,v2,"; other query sets log an empty query and empty
                    // parameters.
                    if (((OZDBQuerySet) ds).isPrepared()) {
                        query=((OZDBQuerySet)ds).getQuery();
                        Vector v=((OZDBQuerySet)ds).getPreparedQueryValue();
                        if (v!=null) {
                            for (int i=0;i<v.size();i++) {
                                parameters.append(v.elementAt(i));
                                parameters.append(",");
                            }
                        }
                    }
                    //set name
                    //parameter values
                    //DBError
                    //query
                    addDataInfo(ds.getName(),"false:"+bindErrorMessage,parameters.toString(),query);
                }
                if (IsInvalidSet(ds.getName())&&
                        ds.getState()== 0&&
                        (ds instanceof OZProcedureDataSet)) {
                    String query="";
                    // Procedure sets always supply their query, and each parameter is written as
                    // "value,type;".
                    query=((OZProcedureDataSet)ds).query;

                    StringBuffer parameters=new StringBuffer();

                    ArrayList v=((OZProcedureDataSet)ds).getParamters();
                    if (v!=null) {
                        for (int i=0;i<v.size();i++) {
                            OZProcedureParameter p=(OZProcedureParameter)v.get(i);
                                parameters.append(p.getValue());
                                parameters.append(",");
                                parameters.append(p.getDataTypeName());
                                parameters.append(";");
                        }
                    }

                    addDataInfo(ds.getName(),"false:"+bindErrorMessage,parameters.toString(),query);
                }
            }
        }
    }

    private final void freeStores(OZDataStore[] stores) {
        // A null array is treated as empty; each store is freed with errors swallowed.
        for (int i=0; null!=stores && i<stores.length; i++) {
            freeStore(stores[i]);
        }
    }

    /**
     * Returns whether a script handler ran, and false when there is no script module. A script
     * error is only logged with the event's description. An OZCPException becomes an
     * OZBindException with code 25001000 and the component name.
     */
    public boolean fireScriptEvent(int eventType, OZComponent oc) throws OZBindException{
    	boolean runned = false;
    	try {
    		if (this.scriptModule != null) {
    			runned = this.scriptModule.executeScriptEvent(eventType, oc.getName(), oc);
    		}
    	} catch (OZJavaScriptException jsi) {
    		cat.error("<"+oc.getName()+"> Java Script "+Event.getEventDescription(eventType)+" error :"+ jsi.getMessage());
    	} catch (OZCPException e) {
            throw CPExceptionFactory.create(25001000, oc.getName(), e.getMessage());
        }
    	return runned;
    }
    
	/**
	 * Binds one set for a query-designer call. The parameters come from an attribute list, and the
	 * cache type is forced to 32. The set's fields are returned through fields[0], so fields needs
	 * at least one slot. bFreeStore decides whether the module is torn down afterwards.
	 */
	public IDataModule getQDDataModule(DBConnectionManager connMgr, String setName, int maxRows, OZAttributeList values, Object[] fields, boolean bFreeStore)
			throws OZBindException {

		if (null == values) {
			throw CPExceptionFactory
					.create("Illegal parameters values - must not be null");
		}

		OZDataSet targetSet = null;
		OZDataStore targetStore = null;

		this.connManager = connMgr;

		fireScriptEvent(1002, this);

		// Runs before the try block, so a failure here does not reach onBindFailure.
		setParameters(values);

		// Overrides any earlier setCacheType value for this bind and for later ones.
		this.setCacheType(32);

		try {
			targetSet = getDataSet(setName);
			if (targetSet == null) {
				throw CPExceptionFactory.create("there is not such a [" + setName
						+ "] data set.");
			}
			targetStore = targetSet.getDataStore();

			fireScriptEvent(2001, targetStore);
			// Here the store and set are initialised before the bind module is made, the reverse
			// of the BC binds.
			targetStore.init();
			fireScriptEvent(2006, targetStore);

			// The row limit must be set before init.
			targetSet.setMaxRow(maxRows);
			fireScriptEvent(3001, targetSet);
			targetSet.init();
			targetSet.setDynamicFieldLoading(true);

			// Create bind module.
			try {
				bindModule = IDataModuleFactory
						.GetInstance(DataModuleCoordinator
								.GetDataModuleType(cacheType));
			} catch (IOException ioe) {
				throw CPExceptionFactory.create("Fail to create data module: "
						+ ioe.getMessage());
			}
			targetSet.BindBatchApplication(this.bindModule);

			fields[0] = targetSet.getDataFields();

			endSetEvent(targetSet);

			endStoreEvent(targetStore);

			fireScriptEvent(1003, this);

			bindingSuccess = true;

			return bindModule;
		} catch (OZBindException oze) {
			onBindFailure();
			throw oze;
		} finally {
			closeSet(targetSet);
			freeStore(targetStore);
			// With bFreeStore false the arrays, lists and script module are kept, so the instance
			// can serve another call.
			if (bFreeStore) {
				if (null != scriptModule)
					scriptModule.release();
				dataSetArray = null;
				dataStoreArray = null;
				actionArray = null;
				dataStoreList = null;
				dataSetList = null;
				multiDataSetList = null;
				actionList = null;
			}
		}
	}

    /**
     * Transaction form of the QD bind. Each valueNameTypes key loses its first six characters and
     * then supplies its value to every transaction parameter with that exact name. For example, a
     * key "abcdefID" sets parameter "ID". Events 7001, 7004 and 7002 mark init, bind and end.
     */
    public IDataModule getQDDataModule(DBConnectionManager connMgr, String setName, int maxRows, OZAttributeList values, OZAttributeList valueNameTypes, Object[] fields, boolean bFreeStore)
    		throws OZBindException {

    	    	if (null == values || null == valueNameTypes ) {
    			throw CPExceptionFactory
    					.create("Illegal parameters values - must not be null");
    		}

    		OZTransactionSet targetSet = null;
    		OZDataStore targetStore = null;

    		this.connManager = connMgr;

    		fireScriptEvent(1002, this);

    		setParameters(values);

    		this.setCacheType(32);

    		try {
    			// Looks in transactionSetArray, so endLoading must have run.
    			targetSet = getTransactionSet(setName);

    			if (targetSet == null) {
    				throw CPExceptionFactory.create("there is not such a [" + setName
    						+ "] data set.");
    			}

    			ArrayList params = targetSet.getParamters();
    			
    			for(int ip=0;ip<valueNameTypes.size();ip++){
    				String inputParamName = valueNameTypes.getKey(ip).substring(6);
    				String value = valueNameTypes.getValue(ip);

    				// There is no break, so every parameter with a matching name gets the value.
    				for(int pn=0;pn<params.size();pn++){
    					OZTransactionParameter p = (OZTransactionParameter)params.get(pn);
    					if(p.getName().equals(inputParamName))
    						p.setValue(value);
    					}
    			}

    			targetStore = targetSet.getDataStore();

    			fireScriptEvent(2001, targetStore);
    			targetStore.init();
    			fireScriptEvent(2006, targetStore);

    			// As in the other QD bind, the row limit is set before init.
    			targetSet.setMaxRow(maxRows);
    			fireScriptEvent(7001, targetSet);
    			targetSet.init();
    			targetSet.setDynamicFieldLoading(true);

    			// Create bind module.
    			try {
    				bindModule = IDataModuleFactory
    						.GetInstance(DataModuleCoordinator
    								.GetDataModuleType(cacheType));
    			} catch (IOException ioe) {
    				throw CPExceptionFactory.create("Fail to create data module: "
    						+ ioe.getMessage());
    			}
    			
    			if(targetSet.getTransactionType() == OZTransactionSet.ROW_UPDATE) {
    			}
    			
    			// The bind module was created just above, after the store and set were
    			// initialised.
    			targetSet.BindBatchApplication(this.bindModule);

    			fireScriptEvent(7004, targetSet);
    			
    			fields[0] = targetSet.getDataFields();

    			// fireSetEvent is used with 7002 in place of endSetEvent's 3002.
    			fireSetEvent(targetSet, 7002);
    			
    			endStoreEvent(targetStore);

    			fireScriptEvent(1003, this);

    			bindingSuccess = true;

    			return bindModule;
    		} catch (OZBindException oze) {
    			onBindFailure();
    			throw oze;
    		} finally {
    			closeSet(targetSet);
    			freeStore(targetStore);
    			if (bFreeStore) {
    				if (null != scriptModule)
    					scriptModule.release();
    				dataSetArray = null;
    				dataStoreArray = null;
    				actionArray = null;
    				dataStoreList = null;
    				dataSetList = null;
    				multiDataSetList = null;
    				actionList = null;
    			}
    		}
    }
    
    

	/**
	 * Splits the attribute list by namespace, where an empty namespace means the parameter set.
	 * The first pass builds and encrypts one Parameter array per namespace. The second pass writes
	 * values into fields, creating any missing field as VARCHAR, and moves each set to state 2.
	 */
	public void setParameters(OZAttributeList values) throws OZBindException {
		OZAttributeList[] lists_attributelist = values.split();
		OZAbstractDataSet ds = null;
        Parameter[] params = null;
        Hashtable ht = new Hashtable();
		try{
	        for(int ii=0; ii<lists_attributelist.length; ii++) {
	            OZAttributeList attributelist = lists_attributelist[ii];
	            if (attributelist.length() > 0) {
	            	String namespace = attributelist.getNamespace();
        			if (StringUtil2.isEmpty(namespace)) namespace = getParameterSet().getName();
	                // An unknown namespace is only logged, and its attributes are skipped.
	                ds = (OZAbstractDataSet)getDataSet(namespace);
	                if (null == ds) {
	                	cat.error("Illegal data set name : " + namespace);
	                }
	                else {
		                int size = attributelist.size();
		    			//Encryption 설정시 클라이언트에서 입력된 값을 암호화 해줌.
	        			params = new Parameter[size];
		    			for (int jj=0; jj<size; jj++) {
		    				OZField field = ds.getField(attributelist.getKey(jj));
	        				params[jj] = new Parameter();
	        				params[jj].name = attributelist.getKey(jj);
	        				params[jj].value = attributelist.getValue(jj);
	        				// Fields that do not exist yet cannot mark a value for encryption, so
	        				// those values go through unmarked.
	        				if(null != field) params[jj].isEncrypt = field.IsEncrypt();
		    			}
    					// An OZCPException here ends the first pass for the remaining namespaces;
    					// the warning is logged and the second pass still runs.
    					params = ResourceManager.getInstance().getSecurityPolicyManagerEx()
    							.encryptParameters(cat, ozHttpServletRequest, params);
	                	ht.put(namespace, params);
	                }
	            }
	        }
		} catch(OZCPException _ex){
			cat.warn(_ex.getMessage());
		}

		for(int ii=0; ii<lists_attributelist.length; ii++) {
            OZAttributeList attributelist = lists_attributelist[ii];
            if (attributelist.length() > 0) {
            	String namespace = attributelist.getNamespace();
    			if (StringUtil2.isEmpty(namespace)) namespace = getParameterSet().getName();
                ds = (OZAbstractDataSet)getDataSet(namespace);
                if (null == ds) {
                	cat.error("Illegal data set name : " + namespace);
                }
                else {
	                int size = attributelist.size();
	                boolean bUpdateInfo = false;
	                for (int jj=0; jj<size; jj++) {
	                	OZField temp = ds.getField(attributelist.getKey(jj));
	                	// A missing field is created: a parameter field in the parameter set,
	                	// otherwise a basic field, named after the key and typed VARCHAR.
	                	if (null == temp) {
	                		bUpdateInfo = true;
	                		if (ds instanceof OZParameterSet)
	                			temp = new OZParameterField();
	                		else
	                			temp = new OZBasicDataField();
	                		((OZAbstractField) temp).setFieldName(attributelist.getKey(jj));
	                		((OZAbstractField) temp).setFieldType(Types.VARCHAR);
	                		ds.addField(temp);
	                	}
		    			if (ht.containsKey(namespace))
		    				params = (Parameter[])ht.get(namespace);
		    			// When a Parameter array is at hand, its value is used for the matching
		    			// name, ignoring case; when params is null, the raw attribute value is
		    			// used.
		    			if (null != params) {
		    				for(int kk=0; kk<params.length; kk++) {
		    					if (params[kk].name.equalsIgnoreCase(temp.getFieldName())) {
		    						temp.setValue(params[kk].value);
		    						break;
		    					}
		    				}
		    			}
		    			else {
		    				temp.setValue(attributelist.getValue(jj));
		    			}
	                }
	                // endLoading runs again on the set only when fields were added, so the new
	                // fields are set up.
	                if (bUpdateInfo)
	                	ds.endLoading();
	                // State 2 marks the set as filled from parameters.
	                ds.SetState(2);
	                if (ds instanceof OZParameterSet) {
	                    // Values given to the parameter set are also copied into parameterTable,
	                    // which is created if needed; later keys overwrite earlier ones.
	                    if (this.parameterTable == null)
	                    	this.parameterTable = new Hashtable();

	                	if (attributelist.size() != 0) {
		                	Hashtable hashtable = attributelist.toHashtable();
		                	Enumeration enumKeys = hashtable.keys();
		                	while (enumKeys.hasMoreElements()) {
		                		String key = (String)enumKeys.nextElement();
		                		this.parameterTable.put(key, hashtable.get(key));
		                	}
	                	}
	                }
                }
            }
		}
	}
    
    public final void setParameters(Hashtable ht) {
    	// Replaces the table without copying or encrypting.
    	this.parameterTable = ht;
    }
    
    /**
     * Defaults to "CP" until setServiceType changes it.
     */
    private String serviceType = "CP";

//  clientIp, userId 저장
    private String clientIp = null;
    private String userId = null;

    /**
     * 서비스 유형을 등록한다.
     * @param		serviceType					
     */
    public void setServiceType(String serviceType) {
    	this.serviceType = serviceType;
    }

    /**
     * 서비스 유형을 반환한다.
     */
    public String getServiceType() {
    	return this.serviceType;
    }
    
    public void setClientIP(String ip){
    	this.clientIp = ip;
    }
    
    public String getClientIP(){
    	return clientIp;
    }
    
    public void setUserID(String id){
    	this.userId = id;
    }

    public String getUserID(){
    	return userId;
    }
    
    /**
     * Keyed by group name; registerMultiDataSet creates each group the first time its name
     * appears.
     */
    private Dictionary multiDataSetGroups = new Hashtable();
    public OZMultiDataSetGroup registerMultiDataSet(IMultiDataSet multiDataSet) {
    	OZMultiDataSetGroup multiDataSetGroup = null;
    	// Looks the group up by the set's group name and creates and stores it when missing.
    	multiDataSetGroup = (OZMultiDataSetGroup)multiDataSetGroups.get(multiDataSet.getGroupName());
    	if (null==multiDataSetGroup) {
    		multiDataSetGroup = new OZMultiDataSetGroup(multiDataSet.getGroupName());
    		multiDataSetGroups.put(multiDataSet.getGroupName(),multiDataSetGroup);
    	}

    	// The set is added whether the group is new or existing, so each set joins exactly the
    	// group for its name.
    	multiDataSetGroup.add(multiDataSet);

    	return multiDataSetGroup;
    }
    public OZMultiDataSetGroup getMultiDataSetGroup(String dataSetName) {
    	// The map is keyed by group name, so the argument must be a group name for this to find
    	// anything.
    	return (OZMultiDataSetGroup)multiDataSetGroups.get(dataSetName);
    }

    /**
     * Copies each name/value pair onto the set's fields; an unknown field name throws with the set
     * name. The set moves to state 2 even when params is null.
     */
    private void applyMasterParams(OZDataSet targetSet, MasterParamList params) throws OZBindException {
		if (params != null) {
			// Rewinds the list first, so the same list can be applied more than once.
			params.Reset();
	        while (params.Next()) {
	            OZField field = targetSet.getField(params.GetName());
	            if (null == field) {
	                throw CPExceptionFactory.create(targetSet.getName(),"Cannot find field " + params.GetName());
	            }
	
	            field.setValue(params.GetValue());
	        }
		}
        targetSet.SetState(2);
    }

    @Override
    public int getJavaScriptEventID() {
    	// Identifies this component to the script module as the data module event target.
    	return Event.DATAMODULE;
    }

	private boolean ignoreScriptError = false;
    /**
     * Reflects the IGNORESCRIPTERROR attribute; this class itself does not read it.
     */
    public boolean isIgnoreJavaScriptError(){
        return this.ignoreScriptError;
    }

    private boolean isQDExecute = false;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    public boolean getIsQDExecute() {
    	return this.isQDExecute;
    }
    public void setIsQDExecute(boolean b) {
    	this.isQDExecute = b;
    }

    private HashMap dbConns = null;
    /**
     * Returns the map stored by setDBConns, or null if none was set.
     */
    public HashMap getDBConns() {
    	return dbConns;
    }

    public void setDBConns(HashMap conns) {
    	dbConns = conns;
    }

	private boolean isQDSDMExecute = false;
  /**
   * Stored and returned only; nothing in this class reads it.
   */
  public boolean getIsQDSDMExecute(){
  	return this.isQDSDMExecute;
  }
  public void setIsQDSDMExecute(boolean b){
  		this.isQDSDMExecute = b;
  }

    
    /**
     * Filled by copyListsToArrays in endLoading, like the other arrays.
     */
    private OZTransaction[] transactionArray;
    private OZTransactionSet[] transactionSetArray;
  
	private Vector transactionList = new Vector();
  public final void addTransaction(OZTransaction transaction){
  	// Appended to the list; getTransaction reads only the array made from it.
  	this.transactionList.addElement(transaction);
  }

  private Vector transactionSetList = new Vector();
  public final void addTransactionSet(OZTransactionSet transactionSet){
	  	// getTransactionSet reads the array made from this list at endLoading.
	  	this.transactionSetList.addElement(transactionSet);
	  }
	/**
	 * When set and non-empty, it turns on viewer debug logging in the binds and names the log
	 * writer.
	 */
	private String processorID;
  public final OZTransaction getTransaction(String transactionName){
	  	// Returns the first transaction whatever name is passed, or null before endLoading or when
	  	// there are none.
	  	if(transactionArray != null){
	  		if(transactionArray.length>0)
	  			return transactionArray[0];
	  	}
  	return null;
  }

  public final OZTransactionSet getTransactionSet(String transactionSetName) {
	  // Same case-sensitive, first-match search as getDataSet; needs endLoading first.
	  int length = this.transactionSetArray.length;
      for (int i=0; i < length; i++)
          if (this.transactionSetArray[i].getName().equals(transactionSetName))
              return this.transactionSetArray[i];
      return null;
 
  }
  public OZTransactionSet[] getTransactionSets() {
	  // Returns the array itself, not a copy.
	  return transactionSetArray;
  }
	
	@Override
	public String getProcessorID() {
		// Null until setProcessorID is called; addDataInfo and the bind debug checks test it for
		// emptiness.
		return processorID;
	}
	
	public void setProcessorID(String processorID) {
		this.processorID = processorID;
	}

}
