/*
 * Holds the server's reply to an archive request and moves it over the wire. The int type selects
 * the body: a byte stream through StreamUtil for types 1, 4, 16 and 32, or a success boolean for
 * type 2. Other types send only the environment and the type. read and write mirror each other,
 * except that write first emits the class name.
 */
package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseArchive extends OZCPResponseAbstract{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseArchive");

	private int type;
	/**
	 * A stream body for the stream types: it is set by the caller before write, and after read it
	 * holds the stream that StreamUtil.readStream built.
	 */
	private InputStream itemStream;
	private boolean successable;

	public OZRepositoryResponseArchive(){
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseArchive");	
	}
	
	
	/**
	 Get message type
	 @return message type
	*/
	public final int getType() {
		return type;
	}
	
	/**
	 Set message type
	 @param type message type
	*/	
	public final void setType(int type) {
		this.type = type;	
	}
	
	/**
	 Set Item contents
	 @param itemStream Contents
	*/	
	public void setItemStream (InputStream itemStream) {		
		this.itemStream = itemStream;		
	}
	
	/**
	 See Item Contents
	 @return Contents of item
	*/	
	public InputStream getItemStream () {			
		return itemStream;		
	}

	/**
	 Set Successable
	 @param successable whether it succeeded
	*/	
	public void setSuccessable(boolean successable) {		
		this.successable = successable;	
	}
	
	/**
	 Check Successable
	 @return whether it succeeded
	*/	
	public boolean isSuccessable() {
		return successable;	
	}
	
	/**
	 * The type must be read before the switch, because it alone decides whether a stream, a
	 * boolean or nothing follows.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		try {		
			env.read(dis);			
			setType(dis.readInt());
			
			switch (type) {
			case 1 :						
			case 4 :
			case 32 :
				itemStream = StreamUtil.readStream(dis);
				break;
				
			case 2 :
				successable = dis.readBoolean(); 
				break;
			// Type 16 is decoded exactly like 1, 4 and 32, only in a separate case.
			case 16 :
				itemStream = StreamUtil.readStream(dis);
				break;
			default :
			}
			
		} catch (IOException e) {
			log.error("Error occured during reading Message via network", e);
			throw e;
		}
	}
	
	public void write(OZDataOutputStream dos) throws IOException {
		try {
			dos.writeString( getClassName() );
			env.write(dos);
			dos.writeInt(getType());
									
			switch (type) {
			case 1 :						
			case 4 :
			case 32 :
				// getItemStream() must be set for these types before write, since its contents
				// become the message body.
				StreamUtil.writeStream(dos, getItemStream());
				break;
				
			case 2 :
				dos.writeBoolean(successable);			
				break;
			case 16 :
				StreamUtil.writeStream(dos, getItemStream());
				break;
			default :
			}	
			// Flushing after the body pushes the whole reply out before the method returns.
			dos.flush();
		} catch (IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;			
		 }
	}

}
