/*
 * Sends parameter-item requests. write emits the class name, the env block and an int type. For
 * types 381, 387, 390 and 391 it then writes the item name, the item type and the category name,
 * in that order, while other types send only the header. The message can only be written, because
 * read always throws an IOException.
 */
package oz.framework.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestParameterCM extends OZCPRequestAbstract implements OZFrameworkConst {
	
	protected static final OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestParameterCM");	
	
	protected String itemName;
	protected int itemType;
	protected String categoryName;
	
	public FrameworkRequestParameterCM() {
		super();
		setClassName("oz.framework.cp.message.FrameworkRequestParameter");		
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public int getItemType() {
		return itemType;
	}
	
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void read(OZDataInputStream idis) throws IOException {
		// Any attempt to decode this message from a stream ends here with an IOException.
		throw new IOException("valid read function FrameworkRequestParameterCM .." );
	}

	public void write(OZDataOutputStream idos) throws IOException {
		try {
			idos.writeString(getClassName());
			
			env.write(idos);
			
			// Neither type nor getType is declared in this class.
			idos.writeInt(getType());
			
			switch(type) {
				case 381 :
				case 387 :
				case 390 :
				case 391 : {
					idos.writeString(getItemName());
					idos.writeInt(getItemType());
					idos.writeString(getCategoryName());
				}
				
				break;
			}
	
			idos.flush();
			
		} catch (IOException e) {
			// The error is logged and the original exception is rethrown, so the caller still
			// handles the failure.
			logCat.error("Error occured in writing Message on network", e);
			
			throw e;
		}
		
		return ;
	}
	
}
