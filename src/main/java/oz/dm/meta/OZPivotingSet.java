/*
 * Builds a pivoted result set from the rows of another data set in the same data module. During
 * loading, setAttr reads the source set name, query timeout and ignore-error flag. endLoading then
 * resolves the source set by name, passes the timeout to a database query source and flags the
 * source as a dynamic source set. init reads the start index. At bind time, getResultSet binds the
 * source if it has not been bound, converts its bound data into an HC result set, and wraps that
 * in a PivotingResultSet with the source's field names and the start index. The wrapped source
 * result set is kept in a field, so releaseResultSet can close it together with the returned one.
 */
package oz.dm.meta;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCResultSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.framework.policy.CPExceptionFactory;
import oz.util.StringUtil2;

public final class OZPivotingSet extends OZRSDataSet2 {
    
	private String sourceSetName;
	private int startIndex;
    /**
     * Set by endLoading; it is null until then, so init and getResultSet must come after
     * endLoading.
     */
    public OZDataSet source;
    
    private ResultSet dataResultSet;
    private int queryTimeout = 0;
	private boolean ignoreQueryError = false;

    public void init() throws OZBindException {
    	AttributeList iterateSetting = null;
    	boolean[] incon = new boolean[1];
    	// The first argument is "FILE" for a file store and "HTTP" for any other store, and the
    	// source's own attributes are passed in; incon is a one-element out flag the call can set.
    	iterateSetting = ((OZAbstractDataStore)dataStore).getDataSourceAttribute(
    			(dataStore instanceof OZFileStore ? "FILE" : "HTTP"), source.getAttr(), incon);
    	// When the store leaves incon[0] false, the STARTINDEX comes from this set's own
    	// attributes instead.
    	if(!incon[0]) iterateSetting = getAttr();
    	// A missing or non-numeric STARTINDEX makes parseInt throw NumberFormatException.
    	startIndex = Integer.parseInt(iterateSetting.getValue("STARTINDEX"));
    } // init

    public ResultSet getResultSet(IDataModule idatamodule) throws OZBindException {
        // Kept in a field so releaseResultSet can close it; a later call overwrites it.
        dataResultSet = fetchSourceResultSet(idatamodule);
        String[] dataFieldNames = getSourceFieldNames();
        PivotingResultSet pivotedResultSet = new PivotingResultSet(dataResultSet, dataFieldNames);
        pivotedResultSet.setName(getName());
        pivotedResultSet.setStartIndex(startIndex);
        return pivotedResultSet;
    }
    
	public void releaseResultSet(ResultSet resultset) {
		try {
			if(resultset != null) resultset.close();
			if(dataResultSet != null) dataResultSet.close();
		}catch(SQLException e) {
			cat.warn("<" + getName() + "> Error in closing ResultSet", e);
		}
	}

	public void setAttr(AttributeList attributelist) {
		super.setAttr(attributelist);
        sourceSetName   = attributelist.getValue("SOURCESET");
        String strQueryTimeout = attributelist.getValue("QUERYTIMEOUT");
        
        if(strQueryTimeout != null) {
        	// A non-numeric value falls back to 0, which getQueryTimeout treats as "use the
        	// store's timeout".
        	queryTimeout = StringUtil2.toInt(strQueryTimeout, 0);
        }
        
        String ignoreQueryErrorAttr = attributelist.getValue("IGNOREQUERYERROR");
        if(ignoreQueryErrorAttr != null)
        	ignoreQueryError = StringUtil2.toBoolean(ignoreQueryErrorAttr);
	}

    public void endLoading() {
        super.endLoading();
        
        source = getDataModule().getDataSet(sourceSetName);
        if(source == null) {
        	String errmsg = "<" + getName() + "> Can't find the source data set has name '" + sourceSetName + "'";
        	cat.error(errmsg);
        	// An unknown source name stops loading with an unchecked exception after logging.
        	throw new RuntimeException(errmsg);
        }
        if(source instanceof OZDBQuerySet)
        	((OZDBQuerySet)source).setQueryTimeout(queryTimeout);
        source.setDynamicSourceSet(true);
    }

    private ResultSet fetchSourceResultSet(IDataModule idatamodule) throws OZBindException {
        // State 1 is rejected, because per the message the source is still binding and its data
        // cannot be read.
        if(source.getState() == 1) {
            String errmsg = "Source data set is binding now. So can't use source set.";
        	cat.error(Helper.msg(10106005,errmsg, getDataModule().getODIFilename(), getName(), "SourceName : " + getSourceSetName()));
        	throw CPExceptionFactory.createBindException(10106005, getName(), errmsg);
        }
        // The source is bound on demand when its bind type is 16 or its state is 0.
        if(source.getBindType() == 16 || source.getState() == 0) {
        	cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Source dataset diden't bind yet. So bind now.");
            source.bind(getDataModule().getBindModule());
        }
        cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Copy source set.");
        IDataSet isource = source.getBindSet();
        HCAbstractDataSet hcset = null;
        try{
        	ConvertI2HC converter = new ConvertI2HC();
        	if(converter == null) throw new IOException("out of memory");
         	// The source's bound data is converted into an HC data set; IOException from the
         	// conversion is rethrown as a bind exception carrying only its message.
         	hcset = converter.Transe(isource, idatamodule, source.getName());           
        }catch(IOException e){
        	throw CPExceptionFactory.createBindException(e.getMessage());
        }
        
        return new HCResultSet(hcset);
    }
    
	private String[] getSourceFieldNames() {
	    OZField[] oz2fields = source.getDataFields();
	    int fld_count = oz2fields.length;
	
	    String[] fieldNames = new String[fld_count];
	    for(int idx = 0; idx < fld_count; idx++)
	        fieldNames[idx] = oz2fields[idx].getFieldName();
	
	    return fieldNames;
	}
    
	public String getSourceSetName() {
		return sourceSetName;
	}

	public final void setSourceSetName(String sourceSetName) {
		this.sourceSetName = sourceSetName;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getJavaScriptEventID() {
		return 3006;
	}

	public int getODI_ClassID() {
		return 206;
	}

	public int getQueryTimeout() {
		int parentQueryTimeout = 0;
		if(dataStore instanceof OZDBMS)
			parentQueryTimeout = ((OZDBMS)dataStore).getQueryTimeout();
		// Example: with the set's own value 0 and an OZDBMS store value of 30 the result is 30; an
		// own value of 10 gives 10.
		return queryTimeout == 0 ? parentQueryTimeout : queryTimeout;
	}
	
	public boolean getIgnoreQueryError() {
		boolean parentIgnoreQueryError = false;		
		if(dataStore instanceof OZDBMS)
			parentIgnoreQueryError = ((OZDBMS)dataStore).getIgnoreQueryError();
		// True if either the set or an OZDBMS store says true; e.g. own false and store true gives
		// true.
		return ignoreQueryError ? ignoreQueryError : parentIgnoreQueryError;
	}  
} // OZPivotingSet
