package oz.framework.cp.client;

import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestParameterCM;
import oz.framework.cp.message.FrameworkRequestUSLCM;
import oz.framework.cp.message.FrameworkResponseParameter;
import oz.framework.cp.message.FrameworkResponseUSL;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestUser;
import oz.framework.cp.message.repositoryex.OZRepositoryResponseUser;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.util.OZAttributeList;

/**
 * The OZ Server calls the scheduler makes: login and administrator checks of a scheduler user,
 * the USL setting of a report and the ODIs of a report.
 */
public class OZFrameworkSchedulerAPI extends OZFrameworkMainServiceAPI {

	public OZFrameworkSchedulerAPI(String host, int port, String user, String password, boolean encrypted) {
		super(host, port, user, password, encrypted);
	}

	public OZFrameworkSchedulerAPI(String url, String user, String password, boolean encrypted) {
		super(url, user, password, encrypted);
	}

	/**
	 * The client USL class the server uses for the report (FrameworkRequestUSL 900); "" if USL is off.
	 * uslParameters are the USL client parameters of the request (may be null).
	 */
	public String getUSL(String reportName, String categoryName, OZAttributeList uslParameters) throws OZCPException {
		FrameworkRequestUSLCM request = new FrameworkRequestUSLCM();
		request.setType(OZFrameworkConst.GET_USL);
		request.setReportName(reportName);
		request.setCategoryName(categoryName);
		request.setUSLClientParameters(uslParameters);
		FrameworkResponseUSL response = new FrameworkResponseUSL();
		send(request, response);
		return response.getClientUSLName();
	}

	/** Checks the user and password at the repository (OZRepositoryRequestUser 64). */
	public boolean loginToServer() throws OZCPException {
		OZRepositoryRequestUser request = new OZRepositoryRequestUser();
		request.setType(64);
		request.setuID(user);
		request.setPwd(password);
		OZRepositoryResponseUser response = new OZRepositoryResponseUser();
		send(request, response);
		return response.isSuccessable();
	}

	/** Logs in with the given password and tells whether the user is an administrator (OZRepositoryRequestUser 256). */
	public boolean checkAdmin(String password) throws OZCPException {
		this.password = password;
		OZRepositoryRequestUser request = new OZRepositoryRequestUser();
		request.setType(256);
		request.setuID(user);
		OZRepositoryResponseUser response = new OZRepositoryResponseUser();
		send(request, response);
		return response.isSuccessable();
	}

	/**
	 * The ODIs of a report that take parameters: the aliases of the report's ODI parameters
	 * (FrameworkRequestParameter 387, names "alias.parameter"; "[FORM]." are the report's own).
	 */
	public String[] getODIList(String itemName, String categoryName) throws OZCPException {
		FrameworkRequestParameterCM request = new FrameworkRequestParameterCM();
		request.setType(OZFrameworkConst.GET_DEFAULT_PARAMETER_EX);
		request.setItemName(itemName);
		request.setItemType(OZItemInfoImpl.ITEM_TYPE_OZR);
		request.setCategoryName(categoryName);
		FrameworkResponseParameter response = new FrameworkResponseParameter();
		send(request, response);

		Parameter[] params = response.getParameters();
		Vector list = new Vector();
		for (int i = 0; params != null && i < params.length; i++) {
			int dot = params[i].name.indexOf('.');
			if (dot <= 0 || params[i].name.startsWith("[FORM].")) {
				continue;
			}
			String alias = params[i].name.substring(0, dot);
			if (!list.contains(alias)) {
				list.add(alias);
			}
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}
}
