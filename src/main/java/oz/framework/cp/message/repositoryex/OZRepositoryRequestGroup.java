/*
 * Carries one group or group-administrator operation between client and server, chosen by an
 * integer type code that is a power of two from 1 to 131072. The sender's write emits the class
 * name, the environment, the type and then only the fields that type uses. The receiver's read
 * takes the environment, the type and the same fields in the same order, and records a text
 * summary in serviceParameter. fetchMessage then runs the operation against the repository group
 * adapter, fills an OZRepositoryResponseGroup and writes it to the output. The fields each type
 * uses must stay the same across read, write and fetchMessage.
 */
package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Group, admin關連的request
 */
public class OZRepositoryRequestGroup extends OZCPRequestAbstract {

	/**
	 * Logger
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroup");

	/**
	 * Target Group ID
	 */
	private String groupID;
	
	/**
	 * Actual 所屬的Group ID
	 */
	private String oldGroupID;
	
	/**
	 * 要更換 所屬的Group ID
	 */
	private String newGroupID;

	/**
	 * Group名稱
	 */
	private String groupName;

	/**
	 * 上層Group ID
	 */
	private String parentGroupID;

	/**
	 * Group描述
	 */
	private String groupDesc;

	/**
	 * User ID
	 */
	private String userID;

	/**
	 * 使用者名稱
	 */
	private String userName;

	/**
	 * 密碼
	 */
	private String password;
	
	/**
	 * 是否由上至下 顯示所有資訊
	 */
	private boolean recursive;

	/**
	 * constructor
	 */
	public OZRepositoryRequestGroup() {
		// The name set here is the first string write puts on the stream.
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup");
	}

	/**
	 * 設定Group ID
	 * 
	 * @param groupID Group ID
	 */
	public void setgID(String groupID) {
		this.groupID = groupID;
	}

	/**
	 * 取得Group ID
	 * 
	 * @return Group ID
	 */
	public String getgID() {
		return groupID;
	}
	
	/**
	 * 設定原本Group ID
	 * 
	 * @param oldGroupID Group ID
	 */
	public void setOldgID(String oldGroupID) {
		this.oldGroupID = oldGroupID;
	}

	/**
	 * 取得原本Group ID
	 * 
	 * @return Group ID
	 */
	public String getOldgID() {
		return oldGroupID ;
	}

	/**
	 * 設定要更換的Group ID
	 * 
	 * @param newGroupID Group ID
	 */
	public void setNewgID(String newGroupID) {
		this.newGroupID = newGroupID;
	}

	/**
	 * 取得要更換的Group ID
	 * 
	 * @return Group ID
	 */
	public String getNewgID() {
		return newGroupID ;
	}
	
	/**
	 * 設定Group名稱
	 * 
	 * @param groupName Group名稱
	 */
	public void setgName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * 取得Group名稱
	 * 
	 * @return Group名稱
	 */
	public String getgName() {
		return groupName;
	}

	/**
	 * 設定上層Group ID
	 * 
	 * @param parentGroupID 上層Group ID
	 */
	public void setpgID(String parentGroupID) {
		this.parentGroupID = parentGroupID;
	}

	/**
	 * 取得上層Group ID
	 * 
	 * @return 上層Group ID
	 */
	public String getpgID() {
		return parentGroupID;
	}

	/**
	 * 設定Group描述
	 * 
	 * @param groupDesc Group描述
	 */
	public void setDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	/**
	 * 取得Group描述
	 * 
	 * @return Group描述
	 */
	public String getDesc() {
		return groupDesc;
	}

	/**
	 * 設定User ID
	 * 
	 * @param userID User ID
	 */
	public void setuID(String userID) {
		this.userID = userID;
	}

	/**
	 * 取得User ID
	 * 
	 * @return User ID
	 */
	public String getuID() {
		return userID;
	}

	/**
	 * 設定User名稱
	 * 
	 * @param userName User名稱
	 */
	public void setuName(String userName) {
		this.userName = userName;
	}

	/**
	 * 取得User名稱
	 * 
	 * @return User名稱
	 */
	public String getuName() {
		return userName;
	}

	/**
	 * 設定密碼
	 * 
	 * @param password 密碼
	 */
	public void setPwd(String password) {
		this.password = password;
	}

	/**
	 * 取得密碼
	 * 
	 * @return 密碼
	 */
	public String getPwd() {
		return password;
	}
	
	/**
	 * 設定是否由上而下取得所有資料
	 * @param recursive 是否由上而下取得所有資料
	 */
	public void setRecursive(boolean recursive) {
		// recursive is sent and used only for type 65536, and has no getter.
		this.recursive = recursive;
	}

	/**
	 * Get InputStream
	 * 
	 * @param input OZDataInputStream 
	 */
	@Override
	public void read(OZDataInputStream input) throws java.io.IOException {
		// Reading starts at the environment, so the class name that write emits first is not
		// consumed here. Each case must read the same fields, in the same order and with the same
		// types, that the matching case in write emits.
		try {
			env.read(input);
			// The type decides which fields follow. An unknown type falls to default, which reads
			// nothing and leaves any following bytes unread.
			setType(input.readInt());

			switch (type) {
			case 1               : //建立group
				groupName = input.readString();
				parentGroupID = input.readString();
				groupDesc = input.readString();

				// serviceParameter is appended to, not replaced, so reading into the same instance
				// twice concatenates the two summaries.
				serviceParameter.append("gName="+groupName+", pgID="+parentGroupID+" desc="+groupDesc);
				break;
				
			case 2          : //修改group名稱
				groupID = input.readString();
				groupName = input.readString();

				serviceParameter.append("gID="+groupID+", gName="+groupName);
				break;				
				
			case 4          : //修改group描述
				groupID = input.readString();
				groupDesc = input.readString();

				serviceParameter.append("gID="+groupID+", desc="+groupDesc);
				break;	
				
			case 8               : //刪除group
				groupID = input.readString();

				serviceParameter.append("gID="+groupID);
				break;			
				
			case 16             : //新增group使用者
				userName = input.readString();
				password = input.readString();
				groupID = input.readString();
				groupDesc = input.readString();

				// The password is read into its field but left out of the summary text.
				serviceParameter.append("uName="+userName+", gID="+groupID+", desc="+groupDesc);
				break;			
				
			case 32        : //移轉 使用者
				userID = input.readString();
				newGroupID = input.readString();

				serviceParameter.append("uID="+userID+", target_gID="+newGroupID);
				break;
				
			case 64        : //取得 直屬於該group的 所有使用者資料
				groupID = input.readString();

				serviceParameter.append("gID="+groupID);
				break;

			// Types 128, 256 and 512 share one payload, a single groupID, and are told apart only
			// in fetchMessage.
			case 128                 : //取得 group資料	
			case 256        : //取得 直屬於該group的 所有group資料
			case 512           : //取得 上一層group資料
				groupID = input.readString();

				serviceParameter.append("gID="+groupID);
				break;
				
			case 1024         : //取得 該使用者 所屬的group
				userID = input.readString();

				serviceParameter.append("uID="+userID);
				break;
				
			// Types 2048, 4096 and 8192 all carry userID followed by groupID.
			case 2048      : //group管理者
			case 4096   : 
			case 8192       : 
				userID = input.readString();
				groupID = input.readString();

				serviceParameter.append("uID="+userID+", gID="+groupID);
				break;
				
			case 16384      : //取得 管理某個group的 所有使用者資料
				groupID = input.readString();

				serviceParameter.append("gID="+groupID);
				break;
				
			case 32768       : //移轉 group
				groupID = input.readString();
				newGroupID = input.readString();
				
				serviceParameter.append("gID="+groupID+", target_gID="+newGroupID);
				break;
				
			case 65536: 
				groupID = input.readString();
				// The only case that carries a boolean on the stream.
				recursive = input.readBoolean();
				
				serviceParameter.append("gID="+groupID+", isRecursive="+recursive);
				break;
				
			case 131072:
				groupID = input.readString();
				
				serviceParameter.append("gID="+groupID);
				break;
				
			default:
				break;
			}
		} catch (java.io.IOException ex) {
			// The error is logged and rethrown unchanged. Fields read before the failure keep
			// their values.
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	/**
	 * Set OutputSteam
	 * 
	 * @param out OZDataOutputStream
	 */
	@Override
	public void write(oz.framework.cp.io.OZDataOutputStream out) throws java.io.IOException {
		try {
			// Class name, then environment, then type, then the type's payload. Example: type 16
			// writes userName, password, groupID and groupDesc, which is exactly what read's case
			// 16 expects.
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case 1               : //建立group
				out.writeString(groupName);
				out.writeString(parentGroupID);
				out.writeString(groupDesc);
				break;
				
			case 2          : //修改group名稱
				out.writeString(groupID);
				out.writeString(groupName);
				break;				
				
			case 4          : //修改group描述
				out.writeString(groupID);
				out.writeString(groupDesc);
				break;	
				
			case 8               : //刪除group
				out.writeString(groupID);
				break;			
				
			case 16             : //新增group使用者
				out.writeString(userName);
				out.writeString(password);
				out.writeString(groupID);
				out.writeString(groupDesc);
				break;			
				
			case 32        : //移轉 使用者
				out.writeString(userID);
				out.writeString(newGroupID);
				break;
				
			case 64        : //取得 直屬於該group的 所有使用者資料
				out.writeString(groupID);
				break;

			case 128                 : //取得 group資料	
			case 256        : //取得 直屬於該group的 所有group資料
			case 512           : //取得 上一層group資料
				out.writeString(groupID);
				break;
				
			case 1024         : //取得 該使用者 所屬的group
				out.writeString(userID);
				break;
				
			case 2048      : //group管理者
			case 4096   : 
			case 8192       :
				out.writeString(userID);
				out.writeString(groupID);
				break;
				
			case 16384      : //取得 管理某個group的 所有使用者資料
				out.writeString(groupID);
				break;
				
			case 32768       : //移轉 group
				out.writeString(groupID);
				out.writeString(newGroupID);
				break;
				
			case 65536:
				out.writeString(groupID);
				out.writeBoolean(recursive);
				break;
							
			case 131072:
				out.writeString(groupID);
				break;
				
			default:
				break;
			}
			
			// Flushed once, after the payload, so a partly written message is not pushed out
			// mid-switch by this method.
			out.flush();
			
		} catch (java.io.IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}		
	}

	/**
	 * 取得Repository Information
	 * 
	 * @param output OZDataOutputStream
	 * @param server OZHttpServer
	 * @param request OZHttpServletRequest
	 */
	@Override
	public void fetchMessage(oz.framework.cp.io.OZDataOutputStream output, oz.server.OZHttpServer server, oz.server.servlet.OZHttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			//取得Repository Adapter, 並向Repository索取資料
			IOZRepositoryGroup rep = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
			
			//設定指回去的資料
			OZRepositoryResponseGroup vo = new OZRepositoryResponseGroup();
			// The field-name lookup on IOZRepositoryGroup runs only when debug logging is on.
			if (cat.isDebugEnabled()) cat.debug("Function Type [" + SecurityPolicy.getInstance().findFieldName(IOZRepositoryGroup.class,getType()) + "]");
			// The response echoes the request's type, so its payload layout is chosen by the same
			// code.
			vo.setType( getType() );
			translateEnv( vo.getEnvironment() );

			// Several cases test a bit of getAccessTypeGroup(). When the bit is set, they cast the
			// adapter to OZRepositoryGroup and call the overload that also takes getClientIP().
			// Otherwise they call the plain interface method.
			switch (getType()) {
			case 1               : //建立group
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 1) == 1) {
					// Example: an access type of 3 gives 3 & 1 = 1, so the client-IP overload
					// runs. An access type of 2 gives 2 & 1 = 0, so the plain createGroup runs.
					// Either result overwrites the groupID field and is returned in the response.
					groupID = ((OZRepositoryGroup)rep).createGroup(sID, groupName, parentGroupID, groupDesc, getClientIP());
				}
				else {
					groupID = rep.createGroup(sID, groupName, parentGroupID, groupDesc);
				}
				vo.setGroupID(groupID);
				break;
				
			case 2          : //修改group名稱
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 2) == 2) {
					// Rename tests bit 2. Delete in case 8 tests the same bit 2.
					groupID = ((OZRepositoryGroup)rep).modifyGroupName(sID, groupID, groupName, getClientIP());
				}
				else {
					groupID = rep.modifyGroupName(sID, groupID, groupName);
				}
				vo.setGroupID(groupID);
				break;		
				
			case 4          : //修改group描述
				// Description changes have only the plain call, with no client-IP variant.
				vo.setSuccessable(rep.modifyGroupDesc(sID, groupID, groupDesc));
				break;	
				
			case 8               : //刪除group
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 2) == 2) {
					vo.setSuccessable(((OZRepositoryGroup)rep).deleteGroup(sID, groupID, getClientIP()));
				}
				else {
					vo.setSuccessable(rep.deleteGroup(sID, groupID));
				}
				break;
				
			case 16             : //新增group使用者
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 16) == 16) {
					// Bit 16 selects the client-IP overload for types 16, 32, 2048, 4096 and
					// 32768.
					vo.setUserID(((OZRepositoryGroup)rep).createUserInGroup(sID, userName, password, groupID, groupDesc, getClientIP()));
				}
				else {
					vo.setUserID(rep.createUserInGroup(sID, userName, password, groupID, groupDesc));
				}
				break;
				
			case 32        : //移轉 使用者
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 16) == 16) {
					vo.setSuccessable(((OZRepositoryGroup)rep).transferUser(sID, userID, newGroupID, getClientIP()));
				}
				else {
					vo.setSuccessable(rep.transferUser(sID, userID, newGroupID));
				}
				break;
				
			case 64        : //取得 直屬於該group的 所有使用者資料
				// Each list or info returned by the repository is wrapped in its Impl class before
				// being put on the response.
				vo.setUserInfoList(new OZUserInfoListImpl(rep.getUserInfoListInGroup(sID, groupID)));
				break;

			case 128                 : //取得 group資料
				vo.setGroupInfo(new OZGroupInfoImpl(rep.getGroupInfo(sID, groupID)));
				break;
				
			case 256        : //取得 直屬於該group的 所有group資料
				vo.setGroupInfoList(new OZGroupInfoListImpl(rep.getSubGroupInfoList(sID, groupID)));
				break;
				
			case 512           : //取得 上一層group資料
				vo.setGroupInfo(new OZGroupInfoImpl(rep.getParentGroupInfo(sID, groupID)));
				break;
				
			case 1024         : //取得 該使用者 所屬的group
				// The user's group ID goes back through the same groupID slot that group creation
				// uses.
				vo.setGroupID(rep.getGroupIdOfUser(sID, userID));
				break;
				
			case 2048      : //group管理者
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 16) == 16) {
					vo.setSuccessable(((OZRepositoryGroup)rep).addGroupAdmin(sID, userID, groupID, getClientIP()));
				}
				else {
					vo.setSuccessable(rep.addGroupAdmin(sID, userID, groupID));
				}				
				break;
				
			case 4096   : 
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 16) == 16) {
					vo.setSuccessable(((OZRepositoryGroup)rep).removeGroupAdmin(sID, userID, groupID, getClientIP()));
				}
				else {
					vo.setSuccessable(rep.removeGroupAdmin(sID, userID, groupID));
				}							
				break;
				
			case 8192       : 
				// This admin check reports through setGroupable, not setSuccessable.
				vo.setGroupable(rep.isUserGroupAdmin(sID, userID, groupID));
				break;
				
			case 16384      : //取得 管理某個group的 所有使用者資料
				vo.setUserInfoList(new OZUserInfoListImpl(rep.getUserAdminListInGroup(sID, groupID)));
				break;
				
			case 32768       : //移轉 group
				//Repository支援時, 一併傳入Client IP
				if ((rep.getAccessTypeGroup() & 16) == 16) {
					vo.setSuccessable(((OZRepositoryGroup)rep).transferGroup(sID, groupID, newGroupID, getClientIP()));
				}
				else {
					vo.setSuccessable(rep.transferGroup(sID, groupID, newGroupID));
				}							
				break;
			case 65536:
				//Repository不支援時回傳錯誤
				if ((rep.getAccessTypeGroup() & 0x10000) ==
					 0x10000) {
				// Only runs when bit 0x10000, equal to the type code itself, is set. Otherwise
				// exception 10611001 is thrown and no response is written.
				vo.setGroupInfoList(new OZGroupInfoListImpl(((OZRepositoryGroup)rep).getGroupInfoListInGroup(sID, groupID, recursive)));
			}
				else
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				break;
			case 131072:
				vo.setGroupInfoList(new OZGroupInfoListImpl(rep.getAuthGroupInfoList(sID, groupID)));
				break;
			// For an unknown type, the response carries only the type and the environment.
			default:
				break;
			}
			
			// The response is written only after the switch completes, so any exception above
			// leaves nothing written here.
			vo.write(output);
			
		} catch (java.io.IOException ex) {
			cat.error("IOException occured during fetching", ex);
			// I/O failures become error code 10901000. Repository exceptions keep their own error
			// code and message.
			throw new OZCPException(10901000, ex.getMessage());
		} catch (oz.framework.repositoryex.OZRepositoryException ex) {
			cat.error("OZRepositoryException occured during fetching", ex);
			throw new OZCPException(ex.getErrorCode(), ex.getMessage());
		}
	}
}
