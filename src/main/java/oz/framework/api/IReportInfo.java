package oz.framework.api;

/**
 * One report added to an OZD being made (OZDMaker.addReport): what the report is bound with.
 */
public interface IReportInfo {

	/**
	 * @param name a report parameter
	 * @param value its value
	 */
	public void addParameter(String name, String value);

	/**
	 * @param odiName the ODI of the parameter
	 * @param name an ODI parameter
	 * @param value its value
	 */
	public void addODIParameter(String odiName, String name, String value);

	/**
	 * @param name a viewer property of the report
	 * @param value its value
	 */
	public void addProperties(String name, String value);

	/**
	 * @param urls the export targets of the report
	 */
	public void addURL(String[] urls);

	/**
	 * @param name a framework (FX) item of the report
	 * @param url its URL
	 * @param option its option
	 */
	public void addFrameworkURL(String name, String url, String option);
}
