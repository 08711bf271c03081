/*
 * Provides a dataset whose rows come from a pluggable user data store held by its OZUDStore, and
 * which also writes row changes back through that store. getResultSet runs the dataset's executed
 * query against the store's OZUserDataStore and returns the ResultSet, and releaseResultSet hands
 * it back. insertRow, deleteRow and updateRow each pick a call form by checking which interface
 * the store implements: OZUDSDataActionRefEx first, then OZUDSDataActionRef, then
 * OZFrameworkUserDataStore. Every query and row operation reports through setTrace, which records
 * select outcomes on the data module. When user logging is enabled, setTrace also fills the four
 * trace fields and passes this object, as an OZUDSLogTarget, to the log manager.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.dac.OZDACItem;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ResourceManager;
import oz.udl.OZUDSLogTarget;
import oz.uds.OZFrameworkUserDataStore;
import oz.uds.OZUDSDataActionRef;
import oz.uds.OZUDSDataActionRefEx;
import oz.uds.OZUserDataStore;
import oz.uds.OZUserDataStoreException;

public final class OZUDSet extends OZRSDataSet implements OZUDSLogTarget {

    /**
     * Class name written out by _write as the ClassName attribute.
     */
    private String className;

    /**
     * Most recent ResultSet obtained in getResultSet.
     */
    private ResultSet resultSet;

    // user data store interface
    private OZUserDataStore userDataStore;

    //field for udl
    private String executeCommand;

    /**
     * Operation kind of the last logged command, as passed to setTrace; this class passes select,
     * insert, delete or update.
     */
    private String crudFlagName;

    /**
     * Elapsed milliseconds of the last logged command, stop minus start; for example start 1000
     * and stop 1042 give 42.
     */
    private long commandExecuteTime = 0l;

    /**
     * Outcome of the last logged command: "true" on success, or "false:" followed by the store
     * exception's message.
     */
    private String commandState;

    /**
     * Fetched from ResourceManager on the first setTrace call and reused after that.
     */
    private UserDefinedLogManager udlManager;

    ///////////////////////////////////////////////////////////////////
    //
    //********************* For ODI ***********************
    //

    public void _write(PrintStream outStream) {
        //---- DATA MODULE WRITE
        outStream.print("  <UserDataSet [NAME:" + getName() + "]");

        //---- THIS DATASET SPECIFICATION
        outStream.print(" [DataStore:" + dataStore.getName() + "] ");

        // Written as an empty name when this dataset has no master set.
        outStream.print(" [MasterSet:" + (masterSet == null ? "" : masterSet.getName()) + "] ");

        outStream.print(" [ClassName:" + className + "] ");

        outStream.println(" [Query:" + query + "] ");

        //---- DETAIL SET
        OZDataSet[] detailSets = getDetailSets();
        // Detail sets are printed after the query line, each labelled with its index in
        // getDetailSets.
        for (int loop = 0; loop < detailSets.length; loop++) {
            outStream.print("[Detail " + loop + ":" + detailSets[loop].getName() + "]");
        }

        //---- ARGUMENTS
        outStream.println("  [Arguments:" + query + "] ");
        for (int loop = 0; loop < dataFields.length; loop++) {
            OZField field = dataFields[loop];
            field._write(System.out);
        }

        //---- CLOSE XML MARK
        outStream.println("  </UserDataSet>");
    }

    /**
     * Re-reads the store's OZUserDataStore on every call, so a store recreated by a later init is
     * picked up; unlike the row methods, it does not call init when the store is missing. The
     * start time is taken before the null check, so the logged duration covers only the store call
     * and the checks around it.
     */
    public final ResultSet getResultSet() throws OZBindException {
        final String command = getExecuteQuery();

        // The cast assumes this dataset's data store is an OZUDStore; any other store type fails
        // here with a ClassCastException.
        userDataStore = ((OZUDStore) dataStore).getUDS();

        final long start = System.currentTimeMillis();

        // getUDS is null until OZUDStore.init has created an instance, and stays null when its
        // CLASSNAME is empty.
        if (userDataStore == null) {
            throw new RuntimeException(
                "[OZ Internal Error : OZUDS.getResultet] OZUserDataStore object is null."
            );
        }

        try {

            cat.debug(
                "<" + getDataModule().getODIFilename() + " Set Name : "
                + getName() + "> Query to excecute :" + command
            );

            // The command is the dataset's executed query, captured before the store lookup so
            // that the same text is logged and traced.
            resultSet = userDataStore.getResultSet(command);

            final long stop = System.currentTimeMillis();

            cat.debug(
                "<" + getDataModule().getODIFilename() + " Set Name : "
                + getName() + ", " + (stop - start) + "msec> Success to execute uds command."
            );

            // A null result counts as a failure with code 10103005; it is logged and thrown before
            // setTrace, so no success trace is recorded for it.
            if (resultSet == null) {
                String msg =
                    "Fail to get ResultSet object (Return value of UserDataStore.getResultSet(String) is null)";
                cat.error(
                    Helper.msg(
                        10103005, msg, getDataModule().getODIFilename(),
                        getName(), command
                    )
                );
                throw CPExceptionFactory.createBindException(10103005, getName(), msg);
            }

            // Tracing happens only after the null check, so a select is marked "true" only when a
            // real ResultSet came back.
            setTrace(command, "select", start, stop, "true");

            return resultSet;

        } catch (OZUserDataStoreException e) {
            cat.error(
                Helper.msg(
                    10103006, "Occured OZUserDataStoreException.",
                    getDataModule().getODIFilename(), getName(), command
                ),
                e
            );

            // The failure trace carries "false:" plus the message; for example, a message
            // "timeout" gives the state "false:timeout".
            setTrace(command, "select", start, System.currentTimeMillis(), "false:" + e.getMessage());
            throw CPExceptionFactory.wrapBindException(10103006, getName(), e.getMessage(), e);
        }
    }

    ///////////////////////////////////////////////////////////////////
    //
    //********************* For UserDataSet Class ***********************
    //

    /** release result set object */
    public final void releaseResultSet(ResultSet rs) {

        // Does nothing if no query or row operation has fetched a store yet, leaving rs untouched.
        if (userDataStore != null)
            userDataStore.freeResultSet(rs);
    }

    public int getODI_ClassID() {
        return 202;
    }

    public int getJavaScriptEventID() {
        return 3002;
    }

    ///////////////////////////////////////////////////////////////////
    //
    //********************* For OZDataRepository Class ***********************
    //

    public String insertRow(String tabname, OZDACItem item, Hashtable params)
        throws OZBindException {
        // Unlike getResultSet, this calls dataStore.init() and looks the store up again when none
        // exists yet. If it is still null, no instanceof check matches and the
        // unsupported-operation exception is thrown.
        userDataStore = ((OZUDStore) dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore) dataStore).getUDS();
        }
        long start = System.currentTimeMillis();

        try {
            // OZUDSDataActionRefEx is checked first, so a class that also implements
            // OZUDSDataActionRef gets the Ex form, which receives item.m_source whole rather than
            // split field and value arrays.
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                String result =
                    ((OZUDSDataActionRefEx) userDataStore).insertRow(
                        tabname, item.m_source, item.extArgument, params
                    );
                setTrace(tabname, "insert", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String result =
                    ((OZUDSDataActionRef) userDataStore).insertRow(
                        tabname, item.getSourceFields(), item.getSourceValues(), item.extArgument,
                        params
                    );
                setTrace(tabname, "insert", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore fuds = (OZFrameworkUserDataStore) userDataStore;
                // The framework store's return value is turned into a String by concatenation.
                String result =
                    "" + fuds.insertRow(
                        tabname, item.getSourceFields(), item.getSourceValues(), item.extArgument
                    );
                setTrace(tabname, "insert", start, System.currentTimeMillis(), "true");
                return result;
            } else {
                // Reached for a store that implements none of the three row-action interfaces.
                throw CPExceptionFactory.createException("insert function is not supported by UDS class");
            }
        } catch (OZUserDataStoreException e) {
            // Every store failure is traced with its message and then wrapped with code 10103000,
            // the same code that delete and update use.
            setTrace(tabname, "insert", start, System.currentTimeMillis(), "false:" + e.getMessage());
            throw CPExceptionFactory.wrapBindException(
                10103000, getName(), e.getMessage(), e
            );
        }
    }

    /**
     * Mirrors insertRow, including the lazy init, but passes the destination side of the item
     * (m_destination, or the destination fields and values) to identify the row to remove.
     */
    public String deleteRow(String tabname, OZDACItem item, Hashtable params)
        throws OZBindException {
        userDataStore = ((OZUDStore) dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore) dataStore).getUDS();
        }
        long start = System.currentTimeMillis();
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                String result =
                    ((OZUDSDataActionRefEx) userDataStore).deleteRow(
                        tabname, item.m_destination, item.extArgument, params
                    );
                setTrace(tabname, "delete", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String result =
                    ((OZUDSDataActionRef) userDataStore).deleteRow(
                        tabname, item.getDestinationFields(), item.getDestinationValues(),
                        item.extArgument, params
                    );
                setTrace(tabname, "delete", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore fuds = (OZFrameworkUserDataStore) userDataStore;
                String result =
                    "" + fuds.deleteRow(
                        tabname, item.getDestinationFields(), item.getDestinationValues(),
                        item.extArgument
                    );
                setTrace(tabname, "delete", start, System.currentTimeMillis(), "true");
                return result;
            } else {
                throw CPExceptionFactory.createException("delete function is not supported by UDS class");
            }
        } catch (OZUserDataStoreException e) {
            setTrace(tabname, "delete", start, System.currentTimeMillis(), "false:" + e.getMessage());
            throw CPExceptionFactory.wrapBindException(
                10103000, getName(), e.getMessage(), e
            );
        }
    }

    /**
     * Passes the destination side to identify the row and the source side to carry the new values,
     * destination first in each of the three call forms.
     */
    public String updateRow(String tabname, OZDACItem item, Hashtable params)
        throws OZBindException {
        userDataStore = ((OZUDStore) dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore) dataStore).getUDS();
        }
        long start = System.currentTimeMillis();
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                String result =
                    ((OZUDSDataActionRefEx) userDataStore).updateRow(
                        tabname, item.m_destination, item.m_source, item.extArgument, params
                    );
                setTrace(tabname, "update", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String result =
                    ((OZUDSDataActionRef) userDataStore).updateRow(
                        tabname, item.getDestinationFields(), item.getDestinationValues(),
                        item.getSourceFields(), item.getSourceValues(), item.extArgument, params
                    );
                setTrace(tabname, "update", start, System.currentTimeMillis(), "true");
                return result;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore fuds = (OZFrameworkUserDataStore) userDataStore;
                String result =
                    "" + fuds.updateRow(
                        tabname, item.getDestinationFields(), item.getDestinationValues(),
                        item.getSourceFields(), item.getSourceValues(), item.extArgument
                    );
                setTrace(tabname, "update", start, System.currentTimeMillis(), "true");
                return result;
            } else {
                throw CPExceptionFactory.createException("update function is not supported by UDS class");
            }
        } catch (OZUserDataStoreException e) {
            setTrace(tabname, "update", start, System.currentTimeMillis(), "false:" + e.getMessage());
            throw CPExceptionFactory.wrapBindException(
                10103000, getName(), e.getMessage(), e
            );
        }
    }

    // OZUDSLogTarget interface

    public String getODIName() {
        return getDataModule().getODIFilename();
    }

    public String getDataSetName() {
        return this.getName();
    }

    public String getDataStoreName() {
        return this.getDataStore().getName();
    }

    /**
     * Builds a map from each parameter-set field name to its current value in the data module,
     * data fields first and then calc fields; a field name that appears in both keeps a single
     * entry. Returns an empty map when the module has no parameter set.
     */
    public HashMap getOZParam() {
        HashMap retVal = new HashMap();
        OZDataSet paramDS = getDataModule().getParameterSet();
        if (paramDS == null)
            return retVal;
        OZField[] dataFields = paramDS.getDataFields();
        OZField[] calcFields = paramDS.getCalcFields();
        int fieldnum = (dataFields == null ? 0 : dataFields.length) + (calcFields == null ? 0 : calcFields.length);

        for (int i = 0; i < dataFields.length; i++)
            retVal.put(
                dataFields[i].getFieldName(), getDataModule().getParameterValue(
                    dataFields[i].getFieldName()
                )
            );
        for (int i = 0; i < calcFields.length; i++)
            retVal.put(
                calcFields[i].getFieldName(), getDataModule().getParameterValue(
                    calcFields[i].getFieldName()
                )
            );
        return retVal;
    }

    public String getExecuteCommand() {
        return executeCommand;
    }

    public void setExecuteCommand(String executeCommand) {
        this.executeCommand = executeCommand;
    }

    public String getCRUDFlagName() {
        return crudFlagName;
    }

    public void setCRUDFlagName(String crudFlagName) {
        this.crudFlagName = crudFlagName;
    }

    public long getCommandExecuteTime() {
        return commandExecuteTime;
    }

    public void setCommandExecuteTime(long commandExecuteTime) {
        this.commandExecuteTime = commandExecuteTime;
    }

    public String getCommandState() {
        return commandState;
    }

    public void setCommandState(String commandState) {
        this.commandState = commandState;
    }

    /**
     * Select commands are always recorded on the data module, whether or not user logging is on.
     * The four fields are set before traceLog(this), so the log target's getters return this
     * call's values while the manager reads them.
     */
    public void setTrace(
        String executeCommand, String crudFlagName, long start, long stop, String commandState
    ) {
        // Only selects are registered through addDataInfo, with commandState as the outcome and
        // the command text as the last argument.
        if (crudFlagName.equalsIgnoreCase("select")) {
            getDataModule().addDataInfo(this.getName(), commandState, "", executeCommand);
        }

        if (udlManager == null) {
            udlManager = ResourceManager.getInstance().getUDLManager();
        }
        // When user logging is disabled, the trace fields keep the values from the last logged
        // command.
        if (udlManager.isUserLogEnabled()) {
            setExecuteCommand(executeCommand);
            setCRUDFlagName(crudFlagName);
            setCommandExecuteTime(stop - start);
            setCommandState(commandState);
            udlManager.traceLog(this);
        }
    }
}
