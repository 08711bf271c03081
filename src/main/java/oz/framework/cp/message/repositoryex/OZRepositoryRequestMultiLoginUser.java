/*
 * Carries a multi-login-user request between client and server and runs it on the server. The wire
 * layout is the environment, an int type, then uID for types 1, 2 and 4 only. write also emits the
 * class name first, and read does not consume it. fetchMessage runs after read has filled the
 * fields. It gets the multi-login-user component from the repository factory, runs the operation
 * the type selects, and writes a response with the same type to the output stream. I/O and
 * repository failures leave as OZCPException.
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
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.rdb.MultiLoginUserHandler;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestMultiLoginUser extends OZCPRequestAbstract {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryRequestMultiLoginUser");
	
	/**
	 ID of User 
	*/
	private String	uID;
	
	public OZRepositoryRequestMultiLoginUser() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestMultiLoginUser");
	}
	
	/**
	 Set ID of User 
	 @param uID ID of User 
	*/
	public void setuID (String uID) {
		this.uID = uID;		
	}
	
	/**
	 Get ID of User 
	 @return ID of User 
	*/
	public String getuID () {
		return uID;		
	}
	
	/**
	 * The field order here must match write from the environment onward, or every later field is
	 * read at the wrong offset; types other than 1, 2 and 4 carry no body.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {
			env.read ( dis );			
			setType ( dis.readInt ());				
			switch (type) {
			case 1 :	
			case 2 :
			case 4 :	
				uID 	= dis.readString ();
				// Only uID is recorded in serviceParameter, so this request's parameter text is
				// simply "uID=<id>".
				serviceParameter.append("uID=" + uID);				
				break;	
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
			case 1 :	
			case 2 :
			case 4 :					
				dos.writeString ( uID );
				break;
			default :							
			}
			dos.flush ();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
	
	public void fetchMessage(OZDataOutputStream dos, OZHttpServer server,
			OZHttpServletRequest servletRequest) throws OZCPException {		
		try {
			cat.debug("Reading Message is successfully completed");

			// The repository is fetched on every call rather than cached, so it always reflects
			// whatever the factory currently returns.
			IOZRepositoryMultiLoginUser repositoryMultiLoginUser = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryMultiLoginUser ();
			OZRepositoryResponseMultiLoginUser res = new OZRepositoryResponseMultiLoginUser ();	
			
			
			if(cat.isDebugEnabled()){
				StringBuffer sb = new StringBuffer();
				sb.append("Function Type [");
				sb.append(SecurityPolicy.getInstance().findFieldName(IOZRepositoryMultiLoginUser.class, getType()));
				sb.append("]");
				
				cat.debug(sb.toString());
			}
			// The response copies the request type, so its own write emits the body that matches
			// this switch; translateEnv receives the response environment before any case runs.
			res.setType(getType());
			translateEnv(res.getEnvironment());
			switch (getType()) {		
			// Disable User login
			case 1 :					
				// When the component is a MultiLoginUserHandler, isGroupAdmin(sID, uID) must be
				// true before login is disabled; otherwise error 10702002 is raised, and the catch
				// below turns it into an OZCPException with the same code. Other implementations
				// disable without this check.
				if (repositoryMultiLoginUser instanceof MultiLoginUserHandler) {
					boolean isAdmin =
						((MultiLoginUserHandler)repositoryMultiLoginUser).isGroupAdmin(sID, uID);
					if (isAdmin) {
						repositoryMultiLoginUser.disableUserLogin(uID);
					}  else {
						throw new OZRepositoryException(
								10702002,
								"To change the user group GROUPADMIN or ADMIN privileges must");
					}
				}  else {
					repositoryMultiLoginUser.disableUserLogin(uID); 
				}
				break;
			// Enable User login
			case 2 :					
				// Same gate as type 1, applied to re-enabling login.
				if (repositoryMultiLoginUser instanceof MultiLoginUserHandler) {
					boolean isAdmin =
						((MultiLoginUserHandler)repositoryMultiLoginUser).isGroupAdmin(sID, uID);
					if (isAdmin) {
						repositoryMultiLoginUser.enableUserLogin(uID);
					}  else {
						throw new OZRepositoryException(
								10702002,
								"To change the user group GROUPADMIN or ADMIN privileges must");
					}
				}  else {
					repositoryMultiLoginUser.enableUserLogin(uID); 
				}
				break;
			// To be enable to login 
			case 4 :					
				// Type 4 changes nothing; it only reports whether uID may log in, through the
				// response's loginable flag.
				boolean isEnable = repositoryMultiLoginUser.isLoginEnabled(uID);
				res.setLoginable(isEnable);
				break;
			default :
			}	
			res.write ( dos );
		}  catch (IOException e) {
			cat.error("IOException occured during fetching", e);		
			// I/O errors all map to code 10901000, while repository errors keep their own code and
			// message.
			throw new OZCPException( 10901000, e.getMessage());  
		}  catch (OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException( e.getErrorCode(), e.getMessage());
		}
	}
	
}
