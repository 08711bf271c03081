/*
 * Holds one debug record as single string fields plus five growable string lists. The constructor
 * creates every list, so callers can append with the add methods in any order without null checks.
 * Each get method copies its list into a new String array in the order the entries were added.
 */
package oz.webconsole.v1.monitoring.viewerdebug;

import java.util.ArrayList;

public class DebugDetail {
	/**
	 * The default of 1 is overwritten, since the only constructor assigns type from its argument.
	 */
	private int type = 1;

	String paramInfo = null;
	String reportName = null;
	String requestTime = null;

	String odiName = null;

	/**
	 * These raw lists receive entries through this class's add methods, each of which takes a
	 * String, so the getters can copy them into String arrays.
	 */
	ArrayList setNames = null;
	ArrayList states = null;
	ArrayList parameterValues = null;
	ArrayList errors = null;
	ArrayList inquirys = null;

	public DebugDetail(int type) {
		this.type = type;
		setNames = new ArrayList();
		states = new ArrayList();
		parameterValues = new ArrayList();
		errors = new ArrayList();
		inquirys = new ArrayList();
	}

	public int getType() {
		return type;
	}

	public void setParamInfo(String paramInfo) {
		this.paramInfo = paramInfo;
	}

	public String getParamInfo() {
		return paramInfo;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setODIName(String odiName) {
		this.odiName = odiName;
	}

	public String getODIName() {
		return odiName;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void addSetName(String setName) {
		setNames.add(setName);
	}

	public void addState(String state) {
		states.add(state);
	}

	public void addParameterValue(String value) {
		parameterValues.add(value);
	}

	public void addError(String error) {
		errors.add(error);
	}

	public void addInquiry(String inquiry) {
		inquirys.add(inquiry);
	}

	public String[] getSetNames() {
		// Sizing the array to the list length lets toArray fill it directly; an empty list gives a
		// zero-length array rather than null.
		return (String[]) setNames.toArray(new String[setNames.size()]);
	}

	public String[] getStates() {
		return (String[]) states.toArray(new String[states.size()]);
	}

	public String[] getParameterValues() {
		return (String[]) parameterValues.toArray(new String[parameterValues
				.size()]);
	}

	public String[] getErrors() {
		return (String[]) errors.toArray(new String[errors.size()]);
	}

	public String[] getInquirys() {
		return (String[]) inquirys.toArray(new String[inquirys.size()]);
	}

}
