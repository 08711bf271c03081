/*
 * Runs one SQL statement on the parent DBMS connection as a pre-query. During loading, addChars
 * accumulates text and completeText stores it trimmed as query. setAttr's SCRIPT flag decides
 * whether init compiles the text as a script whose evaluation yields the SQL, or whether execute
 * expands parameters through _ParamterHandler. setParent must come first, because getDataModule
 * and execute both go through parent. Each execute creates a new Statement and closes it in
 * finally.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.policy.CPExceptionFactory;
import oz.script.engine.ScriptRunner;

/**
 * This involves pre query
 *
 */
public class OZPreQuery extends OZAbstractComponent implements OZTextable {

    private StringBuffer text = new StringBuffer();
    private String query;
    private OZDBMS parent;
	private Statement statement;
	private boolean scripted = false;
	private ScriptRunner script = null;

	/**
	 * Must run before execute when scripted, since execute evaluates the script built here; any
	 * Throwable during prepare or compile becomes a bind exception.
	 */
	public void init() throws OZBindException {
		if(scripted) {
			try {
				this.script = new ScriptRunner(getDataModule(), null, getName(), query) ;
				this.script.prepare();
				this.script.compile();
			}catch (Throwable e) {
				String errmsg = "[Script : " + query + "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, 
						getDataModule().getODIFilename(), getName(), errmsg), e);
				throw CPExceptionFactory.createBindException(10101008, getName(), errmsg, e);
			}
		}
	}
	
    public final String getName(){
    	return "Pre-Query";
    }

    public final void execute() throws OZBindException{
        String strQuery = null;
        try{
        	statement = parent.getDBConnection().createStatement();
        	// A timeout is set only when positive; zero or less leaves the driver's default.
        	if(parent.getQueryTimeout() > 0)
        		statement.setQueryTimeout(parent.getQueryTimeout());
        	if(scripted) {
        		strQuery = script.evaluate();
        	}else{
	        	_ParamterHandler paramhdr = new _ParamterHandler(getName());
	        	paramhdr.setup(parent.getDataModule(), query);
	        	strQuery = paramhdr.getParsedString();
        	}
        	cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Query to run :" + strQuery);
        	statement.execute(strQuery);
        }catch(SQLException e){
        	String errmsg = "[Code : " + e.getErrorCode() + "] SQL : " + strQuery + "] Fail to execute this query :" + e.getMessage();
			cat.error(Helper.msg(10102007, 
					getDataModule().getODIFilename(), getName(), errmsg), e);
			// The error is swallowed only outside QD-execute mode when the parent ignores query
			// errors; it is still logged, and finally still closes the statement.
			if(getDataModule().getIsQDExecute() == false &&  parent.getIgnoreQueryError() == true) return;
          	throw CPExceptionFactory.createBindException(10102007, getName(), errmsg, e);
        }finally{
        	closeStatement();
        }
    }
	/**
	 * A null statement or a failed close only logs a warning, so cleanup never replaces the
	 * original exception.
	 */
	private final void closeStatement() {
		try {
			if(statement != null)
				statement.close();
			else {
				cat.warn("<" + getName() + "> Statement is null.");
			}
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> Error in close statement.", e);
		}
	}

    public final OZDataModule getDataModule(){
		return parent.getDataModule();
    }

    public final void addChars(char ac[], int start, int length){
    	text.append(ac, start, length);
    }
    
    public final void completeText(){
		setQuery( new String(text).trim() );
    }

    public final void setQuery(String text){
		query = text;
    }

    /**
     * The cast requires an OZDBMS parent, and registering here is what links the pre-query to its
     * parent.
     */
    public final void setParent(OZComponent comp){
		parent = (OZDBMS)comp;
		parent.addPreQuery(this);
    }

    public void _write(PrintStream pstr){
        pstr.print("  <OZPreQuery> [NAME:" + getName() + "]");
        pstr.println(" [Query:" + query + "");
    }

	public String GetText(){
		return text.toString();
	}
	/**
	 * SCRIPT is compared case-insensitively to "true"; when absent or any other value, the text is
	 * treated as plain SQL.
	 */
	public void setAttr(AttributeList attributelist) {
		super.setAttr(attributelist);
		String value = attributelist.getValue("SCRIPT");
		scripted = value == null ? false : value.equalsIgnoreCase("true");	
	} 
}
