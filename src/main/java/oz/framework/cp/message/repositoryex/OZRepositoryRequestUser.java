/*
 * Carries user-management requests between client and server and runs them against the
 * repository's user component. An int type selects both the wire body and the operation. read and
 * write must handle each type with the same fields in the same order, and write also emits the
 * class name first. After read has filled the fields, fetchMessage picks the operation from the
 * type and builds a response with the same type. It chooses between the plain interface call and
 * an OZRepositoryUser call that also takes the client IP by testing bits of getAccessTypeUser().
 * Unsupported newer types raise error 10611001.
 */
package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUser extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryRequestUser");
	
	/**
	 ID of User 
	*/
	private String	uID;
	
	/**
	 Name of User 
	*/
	private String	uName;	
	
	/**
	 Password of User
	*/	
	private String	pwd;
	
	/**
	 Description of User 
	*/
	private String  desc; 	
	
	/**
	 Old password of User 
	*/
	private String  oldPwd;
	
	/**
	 New password of User 
	*/
	private String  newPwd;
	
	/**
	 ID of User Group
	*/
	private String	gID;
	
	/**
	 Whether or not to search recursively, used by request type 512
	*/
	private boolean recursive;

	/**
	 Allow IP of user 
	*/
	private String allowip;

	/**
	 * historyFrom, historyTo, historyKind and historyFilter travel only with type 2304 and are
	 * passed unchanged to getUserHistory.
	 */
	private String historyFrom;

	private String historyTo;

	private String historyKind;

	private String historyFilter;

	private String historyExtraOne;

	private String historyExtraTwo;


	public OZRepositoryRequestUser() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestUser");
	}
	
	/**
	 Set User ID
	 @param uID User ID
	*/
	public void setuID (String uID) {
		this.uID = uID;		
	}
	
	/**
	 Get User ID
	 @return User ID
	*/
	public String getuID () {
		return uID;		
	}
	
	/**
	 Set User Name
	 @param uName User Name
	*/
	public void setuName (String uName) {
		this.uName = uName;		
	}
	
	/**
	 Get User Name
	 @return User Name
	*/
	public String getuName () {
		return uName;		
	}
	
	/**
	 Set Password
	 @param pwd Password
	*/
	public void setPwd (String pwd) {
		this.pwd = pwd;		
	}
	
	/**
	 Get Password 
	 @return Password  
	*/
	public String getPwd () {
		return pwd;		
	}
	
	/**
	 Set Description of User
	 @param desc Description of User
	*/
	public void setDesc (String desc) {
		this.desc = desc;		
	}
	
	/**
	 Get Description of User
	 @return Description of User
	*/
	public String getDesc () {
		return desc;		
	}
	
	/**
	 Set old Password of User
	 @param oldPwd old Password of User
	*/
	public void setOldPwd (String oldPwd) {
		this.oldPwd = oldPwd;		
	}
	
	/**
	 Get old Password of User
	 @return old Password of User
	*/
	public String getsetOldPwd () {
		return oldPwd;		
	}
	
	public void setNewPwd (String newPwd) {
		this.newPwd = newPwd;		
	}

	/**
	 Get new Password of User
	 @return new Password of User
	*/
	public String getNewPwd () {
		return newPwd;		
	}
	
	
	/**
	 Set ID of User Group
	 @param gID of User Group
	*/
	public void setgID (String gID) {
		this.gID = gID;		
	}

	/**
	 Get ID of User Group
	 @return ID of User Group
	*/
	public String getgID () {
		return gID;		
	}
	
	
	/**
	 Set whehter or not to search
	 @param recursive whehter or not to search
	*/
	public void setRecursive (boolean recursive) {
		this.recursive = recursive;		
	}

	/**
	 Set allow ip of user
	 @param allowip allow ip of user 
	*/
	public void setAllowip (String allowip) {
		this.allowip = allowip;		
	}
	
	/**
	 Get allow ip of user
	 @return allow ip of user 
	*/
	public String getAllowiop () {
		return allowip;		
	}
	
	/**
	 * Each case must read exactly what the same case in write emits, in the same order; reading
	 * one field too few or too many shifts every later read in the stream.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read ( dis );			
			setType ( dis.readInt ());	
			StringBuffer sb;
			switch (type) {
			case 1:
				uName 	= dis.readString ();
				// Passwords are read into fields but never added to serviceParameter; only
				// identifiers, names and descriptions are.
				pwd 	= dis.readString ();
				desc	= dis.readString ();	
				sb = new StringBuffer();
				sb.append("uName=");
				sb.append(uName);
				sb.append(", desc=");
				sb.append(desc);
				serviceParameter.append(sb.toString());	
				break;

			case 2:				
				uID 	= dis.readString ();
				uName 	= dis.readString ();			
				sb = new StringBuffer();
				sb.append("uID=");
				sb.append(uID);
				sb.append(", uName=");
				sb.append(uName);
				serviceParameter.append(sb.toString());		
				break;
			
			case 4:				
				uID = dis.readString ();				
				oldPwd 	= dis.readString();
				newPwd 	= dis.readString ();
				
				sb = new StringBuffer();
				sb.append("uID=");
				sb.append(uID);				
				serviceParameter.append(sb.toString());	
				break;
				
			case 8:				
				uID = dis.readString ();			
				desc 	= dis.readString ();
				sb = new StringBuffer();
				sb.append("uName=");
				sb.append(uName);
				sb.append(", desc=");
				sb.append(desc);
				serviceParameter.append(sb.toString());	
				break;
				
			case 16:
			case 32:							
				uID = dis.readString ();		
				sb = new StringBuffer();
				sb.append("uID=");
				sb.append(uID);
				serviceParameter.append(sb.toString());			
				break;
			
			case 64:							
				uID 	= dis.readString ();
				pwd 	= dis.readString ();	
				sb = new StringBuffer();
				sb.append("uID=");
				sb.append(uID);
				serviceParameter.append(sb.toString());	
				break;	
			
			case 256:							
				uID = dis.readString ();		
				sb = new StringBuffer();
				sb.append("uID=");
				sb.append(uID);
				serviceParameter.append(sb.toString());			
				break;
			
			case 512:							
				gID = dis.readString ();
				// recursive is read as a boolean, not a string, matching writeBoolean in write; it
				// only matters for type 512.
				recursive 	= dis.readBoolean ();	
				sb = new StringBuffer();
				sb.append("gID=");
				sb.append(gID);
				sb.append(", isRecursive");
				sb.append(recursive);
				serviceParameter.append(sb.toString());	
				break;
		
			// Types 768, 1024, 1280 and 2304 fill their fields but add nothing to
			// serviceParameter.
			case 768 :							
				uID 	= dis.readString ();		
				break;

			case 1024 :							
				uID 	= dis.readString ();		
				break;

			case 1280 :							
				uID 	= dis.readString ();		
				allowip = dis.readString ();
				break;

			case 2304 :							
				uID 	= dis.readString ();
				historyFrom = dis.readString ();		
				historyTo = dis.readString ();
				historyKind = dis.readString ();
				historyFilter = dis.readString ();
				break;
			
			// Types 128, 1536, 1792 and 2048 land here: they have no body and rely only on sID and
			// the environment.
			default :				
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}		
	}
	
	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString( getClassName() );		
			env.write ( dos );
			dos.writeInt ( getType ());
			switch (type) {
			case 1:
				dos.writeString ( uName );
				dos.writeString (  pwd );
				dos.writeString ( desc );
				break;

			case 2:	
				dos.writeString ( uID );
				dos.writeString ( uName );
				break;

			case 4:	
				dos.writeString ( uID );
				dos.writeString( oldPwd );
				dos.writeString ( newPwd );
				break;
				
			case 8:	
				dos.writeString ( uID );
				dos.writeString ( desc );
				break;

			case 16:
			case 32:	
				dos.writeString ( uID );			
				break;
			
			case 64:	
				dos.writeString ( uID );
				dos.writeString ( pwd );
				break;

			case 256:	
				dos.writeString ( uID );			
				break;
				
			case 512:
				dos.writeString ( gID );
				dos.writeBoolean ( recursive );
				break;
				
			case 768 :
				dos.writeString ( uID );		
				break;

			case 1024 :
				dos.writeString ( uID );		
				break;
				
			case 1280 :
				dos.writeString ( uID );
				dos.writeString ( allowip );		
				break;

			case 2304 :
				dos.writeString ( uID );
				dos.writeString ( historyFrom );
				dos.writeString ( historyTo );
				dos.writeString ( historyKind);
				dos.writeString ( historyFilter);
				
				break;
				
			default :				
			}
			dos.flush ();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
	
	/**
	 * The result is always written through the response's write, so a type that matches no case
	 * still returns a response carrying only the type and the environment.
	 */
	public void fetchMessage(OZDataOutputStream dos, OZHttpServer server,
			OZHttpServletRequest servletRequest) throws OZCPException {		
		try {
			cat.debug("Reading Message is successfully completed");


			OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance(); 		
			IOZRepositoryUser repositoryUser = repositoryAdapterManager.getOZRepository().getRepositoryUser ();
			OZRepositoryResponseUser res = new OZRepositoryResponseUser ();	
			
			if(cat.isDebugEnabled()){
				StringBuffer sb = new StringBuffer();
				sb.append("Function Type [");
				sb.append(SecurityPolicy.getInstance().findFieldName(IOZRepositoryUser.class, getType()));
				sb.append("]");
				
				cat.debug(sb.toString());
			}
			
			res.setType(getType());
			translateEnv(res.getEnvironment());
			switch (getType()) {
			// create user
			case 1:
				// getAccessTypeUser() is a bitmask. When the operation's bit is set, the
				// repository is cast to OZRepositoryUser to call the overload that also takes the
				// client IP; otherwise the interface method runs. For example, a mask of 3 sets
				// bits 1 and 2, so types 1, 2 and 4 all take the IP path.
				if((repositoryUser.getAccessTypeUser() & 1) ==1){
					
					res.setUserID (((OZRepositoryUser)repositoryUser).createUser ( sID, uName, pwd, desc, getClientIP()) );				
				}else{
					res.setUserID (repositoryUser.createUser ( sID, uName, pwd, desc) );
				}
				
				break;

			// modify user name
			case 2:
				if((repositoryUser.getAccessTypeUser() & 2) ==2){
					res.setUserID (((OZRepositoryUser)repositoryUser).modifyUserName ( sID, uID, uName, getClientIP()) );				
				}else{
					res.setUserID (repositoryUser.modifyUserName ( sID, uID, uName) );
				}
				
				break;
				
			case 4:
				boolean isSuccess = false;
				// Password change reuses bit 2, the same bit as the name change, so the two always
				// take the same path.
				if((repositoryUser.getAccessTypeUser() & 2) ==2){
					isSuccess =((OZRepositoryUser)repositoryUser).modifyUserPwd ( sID, uID, oldPwd, newPwd, getClientIP());				
				}else{
					isSuccess =repositoryUser.modifyUserPwd ( sID, uID, oldPwd, newPwd);
				}
				res.setSuccessable(isSuccess);
				
				// On success, if the changed account is the one in the request environment, the
				// response environment gets newPwd so the caller's stored credential stays valid;
				// a failed change leaves it untouched.
				if (isSuccess) {
					if ( env.getUser().equals(uID)) {
						res.getEnvironment().setPasswd ( newPwd );						
					}
				}
				break;			

			// modify user description
			case 8:					
				// Description changes have no bit test and no IP overload, so they always use the
				// interface method.
				res.setSuccessable(repositoryUser.modifyUserDesc ( sID, uID, desc ) );				
				break;
			//delete user
			case 16:
				if((repositoryUser.getAccessTypeUser() & 16) ==16){
					res.setSuccessable(((OZRepositoryUser)repositoryUser).deleteUser ( sID, uID, getClientIP() ) );				
				}else{
					res.setSuccessable(repositoryUser.deleteUser ( sID, uID ) );					
				}
				
				break;

			//get user information onto object
			case 32:					
				res.setUserInfo ( new OZUserInfoImpl ( repositoryUser.getUserInfo ( sID, uID ) ));				
				break;
			//check password of request user
			case 64:		
				
				//external login
				if(repositoryAdapterManager.getOZRepositoryExternalLoginEx()!=null && repositoryAdapterManager.getOZRepositoryExternalLogin().isEnabled() ){
					
					String ldapUrl = repositoryAdapterManager.getOZRepositoryExternalLogin().login(sID, uID, pwd);
					
					boolean	result = false;
					
					if ( StringUtil2.isNotEmpty(ldapUrl) ) {
						result = true;
					}				
					res.setSuccessable(result);
					
				}else{
					//repository login
					res.setSuccessable(repositoryUser.checkUserPwd ( sID, uID, pwd ) );
				}
				break;
			//get user information list
			case 128:						
				res.setUserInfoList( new OZUserInfoListImpl ( repositoryUser.getUserInfoList ( sID ) ) );	
				break;
			//check if request user is administrator
			case 256:					
				res.setSuccessable(repositoryUser.isCheckAdmin ( sID, uID ) );			
				
				break;
			//get user information list belonged to group
			case 512:	
				
				// From type 512 on there is no fallback, so a cleared bit raises 10611001. That
				// OZCPException is not caught below and reaches the caller as is.
				if((repositoryUser.getAccessTypeUser() & 512) ==512){
					res.setUserInfoList ( new OZUserInfoListImpl ( ((OZRepositoryUser)repositoryUser).getUserInfoListInGroup( sID, gID, recursive ) ));		
				}else{
					throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				
				break;
			//set administrator at request user
			case 768 :
				// 768 is 256|512, so this test passes only when both bits are set; a mask with
				// just 512 fails it. Likewise 1280, 1536, 1792 and 2304 each need all of their
				// component bits.
				if((repositoryUser.getAccessTypeUser() & 768) ==768){
					res.setSuccessable(((OZRepositoryUser)repositoryUser).addAdmin( sID, uID, getClientIP() ));		
				}else{
					throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;

			//remove administrator from request user
			case 1024 :
					if((repositoryUser.getAccessTypeUser() & 1024) ==1024){
						res.setSuccessable(((OZRepositoryUser)repositoryUser).removeAdmin( sID, uID, getClientIP() ));		
					}else{
						throw new OZCPException( 10611001,
								"MNGR_REPOSITORY_NOT_SUPPORT");
					}
				break;
				
			//set allow ip at request user
			case 1280 :
				if((repositoryUser.getAccessTypeUser() & 1280) ==1280){
					
					res.setSuccessable(((OZRepositoryUser)repositoryUser).modifyAllowip( sID, uID, allowip, getClientIP() ));		
				}else{
						throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
				
			//check whether external login is used
			case 1536 :
				if((repositoryUser.getAccessTypeUser() & 1536) ==1536){
					
					res.setSuccessable(((OZRepositoryUser)repositoryUser).isExternalLogin());		
				}else{
						throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
				
			//get admin count
			case 1792 :
				if((repositoryUser.getAccessTypeUser() & 1792) ==1792){
					
					// The admin count goes back through setCount rather than the success flag.
					res.setCount(((OZRepositoryUser)repositoryUser).getAdminCount(sID));		
				}else{
						throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
				
			//get admin list
			case 2048 :
				if((repositoryUser.getAccessTypeUser() & 2048) ==2048){
					
					res.setUserInfoList(new OZUserInfoListImpl(((OZRepositoryUser)repositoryUser).getAdminList(sID)));		
				}else{
						throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
			
			//get user history
			case 2304 :
				if((repositoryUser.getAccessTypeUser() & 2304) ==2304){
					
					res.setUserHistoryInfoList(new OZUserHistoryInfoListImpl(((OZRepositoryUser)repositoryUser).getUserHistory(sID,uID, historyFrom, historyTo, historyKind, historyFilter))); 
				}else{
						throw new OZCPException( 10611001,
							"MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
							
			default :
			}	
			res.write ( dos );
		}  catch (IOException e) {
			cat.error("IOException occured during fetching", e);
			// I/O errors map to code 10901000, while repository errors keep their own code and
			// message.
			throw new OZCPException( 10901000, e.getMessage());  
		}  catch (OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException( e.getErrorCode(), e.getMessage());
		}
	}
	
}
