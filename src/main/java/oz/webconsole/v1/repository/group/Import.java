/*
 * Imports users and groups into the OZ repository from a CSV file uploaded by POST, and answers
 * with a JSON report. The multipart body is parsed into a per-request temp directory and the first
 * uploaded file is read. For each CRLF-separated row, the missing groups along the path in column
 * 3 onward are created under the pgID parent. The user in column 0 is then created, or, when
 * allowUpdate is set, an existing user's password, description and group are updated. Each group
 * or user action appends one entry to a shared array, so a failed row is recorded and the import
 * goes on; an error outside those steps gives status 500.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;
import oz.webconsole.upload.MultipartFormParser;
import oz.webconsole.util.GzipUtil;
import oz.webconsole.util.StringUtil2;

/**
 * <b>사용자 일괄등록 API</b>
 * <p>
 * CSV 파일을 이용하여 일괄 등록
 */
public class Import extends BaseRestService {

	/**
	 * Used only by the outer catch of userImport, which logs any exception that ends the whole
	 * import.
	 */
	private static final OZLog importLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Import");

	/**
	 * Only POST requests run the import; for any other method nothing is written to the response.
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("POST")) {
			sendAsJson(res, userImport(req));
		}
	}

	/**
	 * Returns the JSON text that call sends: message, status, errorCode, and result, the array of
	 * per-action entries with name, type, status, errorCode and message.
	 */
	public String userImport(OZHttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		JsonObject jo = new JsonObject();
		int status = 200;
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (!tmpDir.endsWith(File.separator))
			tmpDir += File.separator;
		// The millisecond timestamp gives each request its own folder under the system temp
		// directory, so uploads from separate requests do not share a path.
		String extractDir = tmpDir + System.currentTimeMillis();
		extractDir += File.separator;
		String errorMsg = "";
		JsonArray ar = new JsonArray();
		try {
			MultipartFormParser mfp = new MultipartFormParser();
			mfp.parse(request, extractDir);

			Vector v = mfp.getFiles(); // 첨부파일 리스트 가져오기
			Hashtable ht = mfp.getParameters();
			String pgId = (String) ht.get("pgID");
			// A missing or unparsable allowUpdate value means existing users are left unchanged
			// and get no report entry.
			boolean allowUpdate = StringUtil2.parseBooleanOrDefault((String) ht.get("allowUpdate"), false);

			if (StringUtil2.isBlank(pgId)) { // null, empty값 체크 (error code 정의되어 있음)
				throw new ApiException(1010317, "empty value not allowed as an variable: pgID");
			}

			// Only the first uploaded file is read; with no file, v.get(0) throws and the outer
			// catch returns status 500. A leading UTF-8 byte order mark is stripped so that it
			// does not become part of the first user ID.
			String result = new String(GzipUtil.readAllBytes(new FileInputStream((String) v.get(0))),"UTF-8");
			if (result.startsWith("\uFEFF"))
				result = result.substring(1);

			if (StringUtil2.isBlank(result))
				result = "";

			// Rows are split on CRLF only, so a file with bare LF line endings is read as one row.
			String[] lines = result.split("\r\n");
			// 0 유저아이디, 1 비번, 2 설명, 3 이후 그룹 경로
			OZRepositoryAdapterManager ram = OZRepositoryAdapterFactory.getInstance();

			IOZRepositoryGroup alwaysRepoGroup = ram.getOZRepository().getRepositoryGroup();
			IOZRepositoryUser alwaysRepoUser = ram.getOZRepository().getRepositoryUser();

			java.util.List passedList = new ArrayList();
			for (String s : lines) {
				String cols[] = StringUtil2.splitByString(s, ",");

				// Rows with fewer than three columns are skipped, which also guarantees that
				// cols[1] and cols[2] exist further down.
				if (cols.length < 3)
					continue;

				String groupName = StringUtil2.joinFrom(cols, "/", 3).trim();
				
				// A joined value of exactly "/" is treated as a row without a group path, so the
				// group loop is skipped and the user goes straight into pgID.
				if(!groupName.equals("/")) {
					String fullPath = (String) ht.get("pgID");
					
					// The path grows one column at a time, and each prefix is checked and created
					// in order, so parents exist before their children. For example, with pgID
					// "/dept" and columns group1 and sub, the loop checks "/dept/group1" and then
					// "/dept/group1/sub"; with pgID "/", it checks "/group1" and then
					// "/group1/sub".
					for (int i = 3; i < cols.length; i++) {
						if (!fullPath.equalsIgnoreCase("/"))
							fullPath += "/";
						fullPath += cols[i];
						
						// 그룹이 존재하는가?
						boolean isExistGroup = ((OZRepositoryGroup) alwaysRepoGroup).hasTheGroup(sID, fullPath);
						
						// For "/dept/group1/sub", gname is "sub", and pID at the next step is
						// "/dept/group1".
						String gname = fullPath.substring(fullPath.lastIndexOf("/") + 1);
						
						if (!isExistGroup) { // 그룹이 없으면..
							try {
								// Recording the name of a newly created group means later rows
								// that walk the same path do not report it again as "has group".
								passedList.add(gname);
								String pID = fullPath.substring(0, fullPath.lastIndexOf("/"));
								String desc = "";
	
								alwaysRepoGroup.createGroup(sID, gname, pID, desc);
	
								JsonObject jo_ = new JsonObject();
								jo_.put("name", gname);
								jo_.put("type", "Create group");
								jo_.put("status", true);
								jo_.putInt("errorCode", 0);
								jo_.put("message", "");
								ar.put(ar.length(), jo_); // 어레이에 추가
								
							} catch (OZRepositoryException e) {
								JsonObject jo_ = new JsonObject();
								if (e instanceof OZRepositoryException) {
									// The error code is chosen by matching text in the repository
									// message; any other text maps to the general group-creation
									// code 1010306.
									if (e.getMessage().indexOf("permission to group") > 0) {
										jo_.putInt("errorCode", 1010314);
									} else if (e.getMessage().indexOf("already exists") > 0) {
										jo_.putInt("errorCode", 1010312);
									}else {
										jo_.putInt("errorCode", 1010306);
									}
								} else {
									jo_.putInt("errorCode", 1010306);
								}
								jo_.put("name", gname);
								jo_.put("type", "Create group");
								jo_.put("status", false);
								jo_.put("message", e.getMessage());
								ar.put(ar.length(), jo_); // 어레이에 추가
							}
						} else {
							// passedList holds only the last path segment, so same-named groups
							// under different parents are reported as existing just once.
							if (passedList.contains(gname))
								continue;
							
							passedList.add(gname);
							JsonObject jo_ = new JsonObject(); 
							jo_.put("name", gname);
							jo_.put("type", "Create group");
							jo_.put("status", false);
							jo_.putInt("errorCode", 1010312);
							jo_.put("message", "has group");
							ar.put(ar.length(), jo_); // 어레이에 추가
						}
					} // end of for
				}

				// 유저 생성
				// 존재하면 업데이트 => 비밀번호, 설명 등등 변경.. 이런거.
				boolean isExistUser = false;
				// User IDs shorter than two characters skip both the existence check and creation;
				// the row then only produces its group entries.
				if (cols[0].length() > 1) {
					isExistUser = ((OZRepositoryUser) alwaysRepoUser).hasTheUser(sID, cols[0]);
				}

				JsonObject jo_ = null;
				String newPgId = (String) ht.get("pgID");
				String transfergroupName = "";
				// The target group is derived from pgID. With groupName "/", it is pgID itself;
				// with pgID "/", it is groupName as is; otherwise the two are concatenated.
				if (groupName.equalsIgnoreCase("/")) {
					transfergroupName = newPgId;
				} else {
					if (newPgId.equalsIgnoreCase("/")) {
						transfergroupName = groupName;
					} else {
						transfergroupName = newPgId + groupName;
					}
				}

				// New users are created with the password from column 1 and an empty description;
				// column 2 is used only when an existing user is updated.
				if (!isExistUser && cols[0].length() > 1) { // 유저를 생성
					try {
						alwaysRepoGroup.createUserInGroup(sID, cols[0], cols[1], transfergroupName, "");
						jo_ = new JsonObject();
						jo_.put("name", cols[0]);
						jo_.put("type", "Create User");
						jo_.put("status", true);
						jo_.put("message", "");
						jo_.putInt("errorCode", 0);
						ar.put(ar.length(), jo_); // 어레이에 추가						
					} catch (OZRepositoryException e) {
						jo_ = new JsonObject();
						jo_.put("name", cols[0]);
						jo_.put("type", "Create User");
						jo_.put("status", false);
						jo_.put("message", e.getMessage());
						jo_.putInt("errorCode", 1010401);
						ar.put(ar.length(), jo_); // 어레이에 추가	
					}
				} else if (allowUpdate && isExistUser) { // 유저를 업데이트						
					// The password, description and group are changed in three separate calls. A
					// failure reports one "Move User" error with code 1010404, while the changes
					// from earlier calls stay in place.
					try {
						((OZRepositoryUser) alwaysRepoUser).modifyUserPwd(sID, cols[0], cols[1], cols[1], remoteAddr);
						((OZRepositoryUser) alwaysRepoUser).modifyUserDesc(sID, cols[0], cols[2]);
						((OZRepositoryGroup) alwaysRepoGroup).transferUser(sID, cols[0], transfergroupName, remoteAddr);
						
						jo_ = new JsonObject();
						jo_.put("name", cols[0]);
						jo_.put("type", "Move User");
						jo_.put("status", true);
						jo_.put("message", "");				
						jo_.putInt("errorCode", 0);	
						ar.put(ar.length(), jo_); // 어레이에 추가		
					} catch (OZRepositoryException e) {
						jo_ = new JsonObject();
						jo_.put("name", cols[0]);
						jo_.put("type", "Move User");
						jo_.put("status", false);
						jo_.put("message", e.getMessage());
						jo_.putInt("errorCode", 1010404);
						ar.put(ar.length(), jo_); // 어레이에 추가	
					}
				}
			}

			// This status-200 reply is sent even when some entries in the result array failed;
			// callers must check each entry's status.
			jo.put("message", errorMsg);
			jo.putInt("status", 200);
			jo.put("result", ar);
			jo.putInt("errorCode", 0);
			
		} catch (Exception e) {
			importLogger.error(e);
			status = 500;
			errorMsg = e.getMessage();

			Hashtable codeMap = new Hashtable();
			// getErrorCode picks the reply code for this exception, falling back to 1010305.
			// Entries gathered before the failure are still returned in result.
			int errorCode = getErrorCode(e, codeMap, 1010305);
			jo.put("message", errorMsg);
			jo.putInt("status", status);
			jo.put("result", ar);
			jo.putInt("errorCode", errorCode);
			
		} finally {
			if (in != null) {
				try {in.close();} catch (IOException e) {}
				in = null;
			}
			if (baos != null) {
				try {baos.close();} catch (IOException e) {}
				baos = null;
			}
		}
		return jo.toString();
	}

	/**
	 * Lists every group under the root "/", recursively; any exception is swallowed and null is
	 * returned.
	 */
	public IOZGroupInfoList getGroupList() {
		String pgID = null;
		boolean isRecursive = true;
		pgID = "/";
		IOZGroupInfoList infoList = null;
		try {
			OZRepositoryAdapterManager rm = rm = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryGroup grpRepo = rm.getOZRepository().getRepositoryGroup();
			infoList = ((OZRepositoryGroup) grpRepo).getGroupInfoListInGroup(sID, pgID, isRecursive);
		} catch (Exception e) {
		}

		return infoList;
	}
	
	public static void main(String args[]) {
		String r = System.getProperty("\r\n");
		System.out.println(r);

		String b1 = ",,,group1,group1_sub2,group1_sub2_sub1";
		String b2 = ",,,consoleGroup1";
		String b3 = "user124,encripted_QVJ5VVh6RE9MTHI4UlM4NWhBOENWcE16bkVJPQ==,,";
		String b4 = "group1_sub2_user1,encripted_QVJ5VVh6RE9MTHI4UlM4NWhBOENWcE16bkVJPQ==,,group1,group1_sub2";

		// Runs the path split used by the import on the sample row b4 and prints the full path,
		// the last segment and its parent.
		String cols[] = StringUtil2.splitByString(b4, ",");

		String fullPath = StringUtil2.joinFrom(cols, "/", 3);
		String groupName = "";
		String pID = "/";

		pID = fullPath.substring(0, fullPath.lastIndexOf("/"));
		groupName = fullPath.substring(fullPath.lastIndexOf("/") + 1);

		// Empty pieces fall back to "/": the parent when the last slash is at index 0, and the
		// name when the path ends with a slash.
		if (pID.length() == 0) {
			pID = "/";
		}

		if (groupName.length() == 0) {
			groupName = "/";
		}

		System.out.println("fullPath=" + fullPath);
		System.out.println("groupName=" + groupName);
		System.out.println("pgID=" + pID);
	}

}
