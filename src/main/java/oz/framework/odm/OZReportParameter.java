package oz.framework.odm;

/**
 * The parameters of a report, as the client API gives them: the report's own (form) parameters and its
 * ODIs with theirs.
 */
public class OZReportParameter {

	private final OZParameter[] formParameters;
	private final OZODIItem[] odiItems;

	public OZReportParameter(OZParameter[] formParameters, OZODIItem[] odiItems) {
		this.formParameters = formParameters == null ? new OZParameter[0] : formParameters;
		this.odiItems = odiItems == null ? new OZODIItem[0] : odiItems;
	}

	public OZParameter[] getFormParameters() {
		return formParameters;
	}

	public OZODIItem[] getODIItems() {
		return odiItems;
	}
}
