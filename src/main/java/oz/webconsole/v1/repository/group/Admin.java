/*
 * Grants or revokes a user's group-administrator role through a JSON REST endpoint. call sends
 * POST to createAdmin and DELETE to deleteAdmin. Both parse the request body as JSON, require uID
 * and gID, and pass them with the caller's remote address to the repository group adapter. Both
 * report the adapter's boolean outcome as isResult. On failure, known exception-message fragments
 * are mapped to specific error codes, and a per-operation code is used otherwise.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class Admin extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer()+".GroupAdmin" );
	/*
	 * HTTP Method별 처리
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Methods other than POST and DELETE get no response from this method.
		String method = req.getMethod();
		String response = null;
		
		if(method.equals("POST")) {
			response = createAdmin(req);
			sendAsJson(res, response);
		} else if(method.equals("DELETE")) {
			response = deleteAdmin(req);
			sendAsJson(res, response);
		}
	}

	/**
	 * account에 그룹 관리자 권한 설정
	 */
	public String createAdmin(OZHttpServletRequest req)
	{
		// The caller's address is read before parsing and forwarded to the repository alongside
		// the account and group.
		String arg_remote_addr   = req.getRemoteAddr();
		String requestObject = getBody(req);
	
		JsonObject result = new JsonObject();
		
		try
		{
			// A malformed body throws here and is reported through the catch block with the
			// fallback code.
			JsonObject request = new JsonObject(requestObject);
			// The required keys are checked first; the blank checks below additionally reject keys
			// that are present but empty.
			validParameter(request, new String[] {"uID", "gID"});
			String arg_account_id    = request.getString("uID");
			String arg_group_id      = request.getString("gID");
			
			if ( StringUtil2.isBlank( arg_account_id ) )
				throw new ApiException( 1010407, "empty value not allowed as an variable: uID" );
			
			if ( StringUtil2.isBlank( arg_group_id ) )
				throw new ApiException( 1010317, "empty value not allowed as an variable: gID" );
			// The group adapter is cast to OZRepositoryGroup to reach addGroupAdmin, so the
			// configured repository must supply that type.
			boolean isResult = ((OZRepositoryGroup)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup()).addGroupAdmin(sID, arg_account_id, arg_group_id, arg_remote_addr);
				
			// isResult carries the adapter's own boolean, so a 200 status can still report false.
			result.put("isResult", isResult);
			
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		}
		catch ( Exception e )
		{
			log.error( e );
	
			Hashtable<String, Integer> messages = new Hashtable<String, Integer>();
			// Keys are fragments of exception messages paired with the error code to report; the
			// last two cover adding someone who is already an admin.
			messages.put( "permission to group", 1010314 );
			messages.put( "Guest user can not", 1010419 );
			messages.put( "group is not allowed", 1010315 );
			messages.put( "GroupAdmin already", 1010303 );
			messages.put( "is already an admin of", 1010322 );
	
			// 1010301 is the code this endpoint passes for exceptions that match none of the
			// fragments.
			int error_code = getErrorCode( e, messages, 1010301 );
	
			try
			{
				result.putInt("status", 500);
				result.put("message", e.getMessage() );
				result.putInt("errorCode", error_code);
			}
			catch ( JsonException je )
			{}
		}
	
		return result.toString();
	}
	
	/**
	 * 그룹 관리자 권한 삭제
	 */
	public String deleteAdmin(OZHttpServletRequest req)
	{
		// Same flow as createAdmin, but the adapter call is removeGroupAdmin.
		String arg_remote_addr   = req.getRemoteAddr();
		String requestObject = getBody(req);
	
		JsonObject result = new JsonObject();
		
		try
		{
			JsonObject request = new JsonObject(requestObject);
			validParameter(request, new String[] {"uID", "gID"});
			String arg_account_id    = request.getString("uID");
			String arg_group_id      = request.getString("gID");
			
			if ( StringUtil2.isBlank( arg_account_id ) )
				throw new ApiException( 1010407, "empty value not allowed as an variable: uID" );
			
			if ( StringUtil2.isBlank( arg_group_id ) )
				throw new ApiException( 1010317, "empty value not allowed as an variable: gID" );
			boolean isResult = ((OZRepositoryGroup)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup()).removeGroupAdmin(sID, arg_account_id, arg_group_id, arg_remote_addr);
				
			result.put("isResult", isResult);
			
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		}
		catch ( Exception e )
		{
			log.error( e );
	
			// Only the first three fragments are registered here, without the two "already"
			// entries used when adding.
			Hashtable<String, Integer> messages = new Hashtable<String, Integer>();
			messages.put( "permission to group", 1010314 );
			messages.put( "Guest user can not", 1010419 );
			messages.put( "group is not allowed", 1010315 );
	
			// 1010302 distinguishes failed removals from failed grants, which use 1010301.
			int error_code = getErrorCode( e, messages, 1010302 );
	
			try
			{
				result.putInt("status", 500);
				result.put("message", e.getMessage() );
				result.putInt("errorCode", error_code);
			}
			catch ( JsonException je )
			{}
		}
	
		return result.toString();
	}
}
