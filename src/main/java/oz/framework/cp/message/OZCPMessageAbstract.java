package oz.framework.cp.message;

import java.lang.reflect.Field;

import oz.framework.cp.io.Environment;
import oz.framework.cp.message.qd.OZQDConst;
import oz.util.OZAttributeList;

/**
 * CPMessage's parent Class.
 * Implements sub-methods.
 */
public abstract class OZCPMessageAbstract {
	/** Connection environment */
	protected Environment env; 
	
	/** class type information */
	protected String className;
	
	/**
	 * Class Type of the CPMessage Subclass.
	 * @return CPMessage Subclass's ClassType <code>String</code>.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Every CPMessage Subclass should have the ClassType.
	 * @param className CPMessage Subclass's ClassType <code>String</code>.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
	
	/** Construction */
	public OZCPMessageAbstract() {
		env = new Environment( );
	}
	
	/**
	 * 프레임웍 클라이언트 프로그램에서 서버에 접속했을때 부여받은 환경정보를 돌려준다. 
	 * 
	 * @return 접속환경정보 <code>Environment</code>
	 */
	public Environment getEnvironment( ){
		return env;
	}	

	/**
	 * Return type name corresponding to int value.
	 * @param type value of one of the int constants of OZFrameworkConst.
	 * @return value and name of the int constant specifying parameter <code>type</code>.
	 */
	public static String getTypeName(int type) {
		Field[] flds = OZFrameworkConst.class.getDeclaredFields();
		return findConstantName( type, flds );
	}

	public static String getQDTypeName(int type) {
		Field[] flds = OZQDConst.class.getDeclaredFields();
		return findConstantName( type, flds );
	}
	
	
	// returns "value : fieldName" of the int field with the given value, or just the value
	private static String findConstantName( int type, Field[] flds ){
		try {
			for(int i=0; i<flds.length; i++ ) {
				if(flds[i].getType().getName().equalsIgnoreCase("int") && flds[i].getInt( OZFrameworkConst.class ) == type )
					return type+" : " + flds[i].getName();
			}
		} catch(Exception e) {}
		return type+"";		
	}
	OZAttributeList uslClientParameters=null;
	OZAttributeList uslServerParameters=null;
	public void setUSLClientParameters( OZAttributeList user ){
		uslClientParameters = user;
	}
	public OZAttributeList getUSLClientParameters(){
		return uslClientParameters;
	}
	public void setUSLServerParameters( OZAttributeList user ){
		uslServerParameters = user;
	}
	public OZAttributeList getUSLServerParameters( ){
		return uslServerParameters;
	}
	
	private String serviceType = "CP";
	public void setServiceType(String serviceType ){
		this.serviceType = serviceType;
	}
	public String getServiceType(){
		return this.serviceType;
	}	
}
