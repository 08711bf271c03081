package oz.framework.repositoryex.info;

import java.util.HashMap;

public interface IOZGroupInfo {

	public String getGroupID();
	public String getGroupName();
	public String getParentGroupID();
	public String getParentGroupName();
	public String getDesc();
	public int getPerm();
	public long getUpdateTime();
	/** 그룹 관리자: 사용자 아이디 - 사용자 이름 */
	public HashMap<String, String> getGroupAdminList();
}
