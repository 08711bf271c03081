package oz.framework.cp.message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.ws.ExceptionXMLWriter;

/**
 * CPMessage subclass that carries an error code and message to the client.
 * It implements read,write methods to exchange them over the network.
 */
public class OZCPExceptionMessage extends OZCPResponseAbstract {
	/** Exception Target Message */
	private String message;
	
	/** Error code sent to the client (field default -1905)*/
	private int code = -1905;

	/** Construction */
	public OZCPExceptionMessage() {
		code = 0;
		message = "";
	}
	public OZCPExceptionMessage(String message) {
		code = 0;
		this.message = message;
	}
	public OZCPExceptionMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	/** get Message */
	public String getMessage(){
		return message;
	}
	
	/** get Code */
	public int getCode(){
		return code;
	}

	public void read(OZDataInputStream oisIn) throws IOException {
		code = oisIn.readInt();
		message = oisIn.readString();
	}

	public void write(OZDataOutputStream oosOut) throws IOException {
		if( getServiceType().endsWith("XML") ){
			OutputStream os = oosOut.getOriginalOutputStream();
			OutputStreamWriter out = new OutputStreamWriter( os, "UTF-8");
			new ExceptionXMLWriter().writeException(out, code, message );	
		}else{	
			oosOut.writeInt(code);
			oosOut.writeString(message==null ? "" : message);
			oosOut.flush();
		}
	}

	/** @see java.lang.Object#toString()  */
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append("[Exception Message ::  ErrCode=");
		buff.append(code);
		buff.append(" Message= ");
		buff.append(message);		
		buff.append(" }");
		return buff.toString();
	}
}
