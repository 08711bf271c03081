/*
 * Builds a CSV of the users in a group and, recursively, in all its subgroups, and sends it in
 * reply to GET requests. call runs userExport, which stores the requested file name in the
 * instance field csvFileName. It then has getUserList and getSubGroupList append rows to one
 * shared StringBuilder. Afterwards sendAsCsv reads that field. Any exception is turned into a JSON
 * body with status 500 and an error code. Other HTTP methods get no response from this method.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZBase64;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

/**
 * 그룹의 사용자 목록을 CSV 파일 형태로 Export하여 준다.
 */

public class Export extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer()+".Export" );
	/**
	 * Written by userExport and read afterwards by call, so this is per-instance state shared
	 * between the two steps.
	 */
	private String csvFileName = "";
	/**
	 * HTTP Method별 처리
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		String method = req.getMethod();
		String response = null;
	
		if(method.equals("GET")) {
			try {
				response = userExport(req);
				sendAsCsv(res, response, csvFileName);
			}  catch(Exception e) {
				JsonObject result = new JsonObject();
				Hashtable<String, Integer> messages = new Hashtable<String, Integer>();
				
				int error_code = getErrorCode( e, messages, 1010304 );
			
				try
				{
					result.putInt("status", 500);
					result.put("message", e.getMessage() );
					result.putInt("errorCode", error_code);
				}
				catch ( JsonException je )
				{}
				sendAsJson(res, result.toString());
			}
		}
	}

	/**
	 * 사용자 CSV로 익스포트
	 */
	public String userExport(OZHttpServletRequest req) throws Exception
	{
		StringBuilder buf = new StringBuilder();
		String group_id = getParameter(req, "gID");
		// A missing fileName parameter gives "noname.csv", but an empty one passes through
		// unchanged.
		csvFileName = (getParameter(req, "fileName") == null)? "noname.csv" : getParameter(req, "fileName");
		if(StringUtil2.isBlank(group_id))
			throw new ApiException( 1010317, "empty value not allowed as an variable: gID" );
		// The group's own users come first, then each subgroup's rows in depth-first order.
		getUserList(buf, group_id);
		getSubGroupList(buf, group_id);
		return buf.toString();
	}

	/**
	 * 그룹의 사용자 목록을 CSV 행으로 추가함
	 * @return 그룹에 사용자가 없으면 true
	 */
	public boolean getUserList(StringBuilder buf, String groupId) throws ApiException {
		
		boolean isEmptyGroup = true;
		try {
			IOZUserInfo[] userInfos =
					OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup().getUserInfoListInGroup(sID, groupId).getUserInfos();
			for(int i=0; i<userInfos.length; i++) {
				// The flag clears for any member, even a skipped administrator, so a group holding
				// only that user gets no placeholder row.
				isEmptyGroup = false;
				IOZUserInfo user = userInfos[i];
				if(user.getDesc().trim().equalsIgnoreCase("the administrator of OZServer"))
					continue;
				buf.append(user.getUserID());                              	//계정
				buf.append(",");
				buf.append("encripted_");
				// The password is written as Base64 of its bytes in the platform default charset,
				// behind the literal prefix "encripted_".
				buf.append(OZBase64.encode(user.getPassword().getBytes()));  //비밀번호
				buf.append(",");
				buf.append(csvField(user.getDesc()));         //설명
				buf.append(",");
				// The leading slash is dropped and each path level becomes its own column, e.g.
				// "/sales/east" becomes "sales,east".
				buf.append(user.getGroupID().substring(1).replaceAll("/", ","));
				buf.append("\r\n");
			}
			return isEmptyGroup;
		}  catch (Exception e) {
			log.error( e );
			throw new ApiException( 1010321, e.getMessage() );
		}
	}

	/**
	 * 하위그룹의 경우 목록을 가져오기 위해 사용
	 * 사용자가 없더라도 Export하여 구조를 파악할 수 있다.
	 */
	public void getSubGroupList(StringBuilder buf, String groupId) throws ApiException {
		
		try {
			IOZGroupInfo[] groupInfos = ((OZRepositoryGroup)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup()).getSubGroupInfoList(sID, groupId).getGroupInfos();
			for(int i=0; i<groupInfos.length; i++) {
				IOZGroupInfo group = groupInfos[i];
				// A group with no users still gets a row: three empty columns then its path, e.g.
				// ",,,sales,east".
				if(getUserList(buf, group.getGroupID()) == true){
					buf.append(",");
					buf.append(",");
					buf.append(",");
					buf.append(group.getGroupID().substring(1).replaceAll("/", ","));
					buf.append("\r\n");
				}
				// Recursion goes into every subgroup, whether or not it had users.
				getSubGroupList(buf, group.getGroupID());
			}
		}  catch (Exception e) {
			log.error( e );
			throw new ApiException( 1010313, e.getMessage() );
		}
	}

	/**
	 * CSV 구분자와 줄바꿈은 공백으로 바꾼다.
	 */
	private static String csvField(String value) {
		// For example, "a,b\nc" becomes "a b c", so a description can't add columns or rows.
		return value.replace(',', ' ').replace('\r', ' ').replace('\n', ' ');
	}
}
