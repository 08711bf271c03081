/*
 * Handles a PUT whose JSON body names a target parent in new_gID and a req array of gID entries,
 * moving each listed group under that parent. Each entry gets its own result object, at the same
 * index as in req, with isResult and usually an errorCode, so one failed move does not stop the
 * others. Only a blank new_gID, a malformed body, or a failure outside the per-move try turns the
 * whole reply into a status 500.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

/**
 * <b>그룹 이동 API</b>
 * <p>
 * 특정 그룹을 다른 부모 그룹 하위로 이동함.
 */
public class Transfergroup extends BaseRestService {

	private final static OZLog transferGroupLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
			.getLogVer() + ".Transfergroup");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("PUT")) {
			sendAsJson(res, transferGroup(req));
		}
	}

	public String transferGroup(final OZHttpServletRequest request) {
		String remoteAddress = request.getRemoteAddr();
		String newGID = null;
		String json = getBody(request);

		JsonObject js = new JsonObject();
		try {
			int status = 200;
			JsonObject reqParam = new JsonObject(json);
			JsonObject jo = null;
			newGID = reqParam.getString("new_gID");

			if (StringUtil2.isBlank(newGID)) { // null, empty값 체크 (error code 정의되어
												// 있음)
				throw new ApiException(1010317, "empty value not allowed as an variable: new_gID");
			}

			IOZRepositoryGroup repoGrp = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
			JsonArray jarr = new JsonArray();
			JsonArray param = reqParam.getJsonArray("req");
			// All gID values are read before any group is moved.
			String[] gID = new String[param.length()];

			for (int i = 0; i < param.length(); i++) {
				gID[i] = param.getJsonObject(i).getString("gID");
			}

			for (int i = 0; i < gID.length; i++) {
				jo = new JsonObject();
				jo.put("id", gID[i]);

				String errMsg = " ";
				if(StringUtil2.isBlank(gID[i])) {
					errMsg = "empty value not allowed as an variable: gID";
					int code = 2010001;
					
					jo.put("errorMsg", errMsg);
					jo.put("isResult", false);
					jo.putInt("errorCode", code);
					jarr.put(i, jo);
				} else {	//gid가 있을 경우
					// getGroupInfo sits outside the inner try, so a lookup failure here aborts all
					// remaining entries with a 500.
					IOZGroupInfo info = repoGrp.getGroupInfo(sID, gID[i]);
					// A group already under new_gID counts as success with no repository call, and
					// no errorCode is set on this entry.
					if(newGID.equals(info.getParentGroupID())) {	//변경을 하지 않았을 경우
						jo.put("errorMsg", "");
						jo.put("isResult", true);
						jarr.put(i, jo);
					} else if ((newGID+"/"+info.getGroupName()).getBytes().length > 255) {
						errMsg = "Full path(Parent Group Name + Group Name) is too long.";
						int code = 1010307;
						
						jo.put("errorMsg", errMsg);
						jo.put("isResult", false);
						jo.putInt("errorCode", code);
						jarr.put(i, jo);
					} else {		
						
						boolean isResult = false;
						
						try {
							isResult = ((OZRepositoryGroup) repoGrp)
							.transferGroup(sID, gID[i], newGID, remoteAddress);

							jo.put("errorMsg", "");	//정상일때 에러메시지를 공백으로 내려줌
							jo.putInt("errorCode", 0);
						} catch (Exception e) { 
							
							// Repository errors are classified by message text: permission gives
							// 1010314, not found gives 1010316, same name gives 1010323, and
							// anything else 1010310.
							if(e instanceof OZRepositoryException) {
								if(e.getMessage().indexOf("permission to group") > -1) {
									jo.putInt("errorCode", 1010314);
								} else if (e.getMessage().indexOf("not found") > -1) {
									jo.putInt("errorCode", 1010316);
								} else if (e.getMessage().indexOf("Same group name") > -1) {
									jo.putInt("errorCode", 1010323);
								} else {
									jo.putInt("errorCode", 1010310);
								}
							} else {		
								jo.putInt("errorCode", 1010310);
							}

							jo.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()) );
						}

						// isResult stays false when the move threw; otherwise it holds the
						// repository's return value.
						jo.put("isResult", isResult);
						jarr.put(i, jo);
					}
				}
			} // for

			js.put("result", jarr);
			// Status stays 200 even when every entry failed; per-entry outcomes appear only in
			// result.
			js.putInt("status", status);
			js.put("message", "");
			js.putInt("errorCode", 0);
		} catch (Exception e) {
			transferGroupLogger.error(e);

			Hashtable codeMap = new Hashtable();
			
			int errorCode = getErrorCode(e, codeMap , 1010310);
			try {
				js.putInt("status", 500);
				js.put("message", e.getMessage());
				js.putInt("errorCode", errorCode);
			} catch (JsonException e1) {
				
			}
		}

		return js.toString();
	}

}
