/*
 * Carries one item-history operation, such as rollback, fetching a version, listing or removing
 * history, editing a history entry's time or comment, or distributing an item. The operation is
 * chosen by a type code that is a power of two from 1 to 512. write emits the class name,
 * environment, type and that type's fields, and read consumes the same sequence after the class
 * name. fetchMessage picks a logger for the call, runs the operation against the item-history
 * adapter or the adapter manager, and writes an OZRepositoryResponseItemHistory. Types 32, 64, 128
 * and 256 each need an access-type bit equal to their own code.
 */
package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Item history 的相關作業, ex :rollback, 取得指定版本, 刪除history...等
 */
public class OZRepositoryRequestItemHistory extends OZCPRequestAbstract {

	/**
	 * Item ID
	 */
	private String itemID;
	
	/**
	 * Item留言
	 */
	private String itemComment;
	
	/**
	 * Item版本
	 */
	private int itemVersion;
	
	
	/**
	 * 是否壓縮DB內容
	 */
	private boolean compress;
	

	/**
	 * 指定取得的 history
	 */
	private long dateTime;

	/**
	 * 是否將物件Sterialize
	 */
	private boolean objStream;
	
	/**
	 * constructor
	 */
	public OZRepositoryRequestItemHistory() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestItemHistory");
	}


	/** 
	 * 設定Item ID
	 * 
	 * @param itemID Item ID
	 */
	public void setiID(String itemID) {
		this.itemID = itemID;
	}

	/**
	 * 取得Item ID
	 * 
	 * @return itemID
	 */
	public String getiID() {
		return itemID;
	}
		
	/**
	 * 設定Item 留言
	 * 
	 * @param itemComment Item 留言
	 */
	public void setiComment(String itemComment) {
		this.itemComment = itemComment;
	}

	/**
	 * 取得Item 留言
	 * 
	 * @return itemComment
	 */
	public String getiComment() {
		return itemComment;
	}
	
	/**
	 * 設定Item版本
	 * 
	 * @param itemVersion Item版本
	 */
	public void setItemVersion(int itemVersion) {
		this.itemVersion = itemVersion;
	}

	/**
	 * 取得Item版本
	 * 
	 * @return itemVersion
	 */
	public int getItemVersion() {
		return itemVersion;
	}
	
	/**
	 * 指定是否要壓縮伺服器端內容
	 * @param compress 是否壓縮
	 */
	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/**
	 * 取得是否要壓縮伺服器端內容
	 * @return 是否壓縮
	 */
	public boolean isCompress() {
		return compress;
	}
	
	/**
	 * 指定要的history時間
	 * @param dateTime history時間
	 */
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
	
	/**
	 * 取得要的history時間
	 * @return history時間
	 */
	public long getDateTime() {
		return dateTime;
	}
	
	/**
	 * TRUE :將 Object Sterialize ,若設定成 false, 直接取得該item的內容
	 * @param objStream 是否將物件Sterialize
	 */
	public void setObjStream(boolean objStream) {
		// objStream travels on the stream only for type 32.
		this.objStream = objStream;
	}
	
	/**
	 * TRUE :將 Object Sterialize ,若設定成 false, 直接取得該item的內容
	 * @return 是否將物件Sterialize
	 */
	public boolean isObjStream() {
		return objStream;
	}

	/**
	 * Get InputStream
	 * 
	 * @param input OZDataInputStream 
	 */
	@Override
	public void read(OZDataInputStream input) throws java.io.IOException {
		// cat stays null until fetchMessage has run on this instance, so the error logging here
		// and in write falls back to logCat.
		try {
			env.read(input);
			setType(input.readInt());
			
			// The payload is read in write's order. Example: type 2 reads itemID, then an int
			// version, then a boolean compress.
			switch (type) {
			case 1        : //rollback
				itemID = input.readString();
				itemVersion = input.readInt();
				itemComment = input.readString();

				serviceParameter.append("iID="+itemID+", itemVersion="+itemVersion+", Comment"+itemComment);
				break;				
				
			case 2 : //取得指定版本的物件
				itemID = input.readString();
				itemVersion = input.readInt();
				compress = input.readBoolean();

				serviceParameter.append("iID="+itemID+", itemVersion="+itemVersion+", isCompress"+compress);
				break;
							
			case 4        : //取得 history列表
			// Types 4 and 256 share a payload of a single itemID.
			case 256: //依時間取得 history列表
				itemID = input.readString();

				serviceParameter.append("iID="+itemID);
				break;
				
			case 8     : //取得item資料
				itemID = input.readString();

				serviceParameter.append("iID="+itemID);
				break;
				
			case 16     : //刪除iteminfo資料
			// Types 16 and 512 share a payload of itemID followed by an int version.
			case 512: //發佈Item
				itemID = input.readString();
				itemVersion = input.readInt();
				
				serviceParameter.append("iID="+itemID+", itemVersion="+itemVersion);
				break;
				
			// The only type carrying dateTime as a long together with both booleans, compress
			// before objStream.
			case 32: //取得指定時間的物件
				itemID = input.readString();
				dateTime = input.readLong();
				compress = input.readBoolean();
				objStream = input.readBoolean();
				
				serviceParameter.append("iID="+itemID+", datetime="+dateTime+",isCompress="+compress+",isObjStream="+objStream);
				break;
				
			case 64: //更新指定iteminfo的時間
				itemID = input.readString();
				itemVersion = input.readInt();
				dateTime = input.readLong();

				serviceParameter.append("iID="+itemID+", itemVersion="+itemVersion+",datetime="+dateTime);
				break;
				
			case 128 : //更新指定iteminfo的註解
				itemID = input.readString();
				itemVersion = input.readInt();
				itemComment = input.readString();
				
				serviceParameter.append("iID="+itemID+", itemVersion="+itemVersion+",iComment="+itemComment);
				break;
				
			default:
				break;
			}
		} catch (java.io.IOException ex) {
			(cat != null ? cat : logCat).error("Error occured during reading Message via network", ex);
			// Rethrown after logging, so the caller still sees the original exception.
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
			// Class name first, then environment and type. read begins at the environment.
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			// Each case must match read's case field for field, because neither side writes
			// lengths or tags.
			switch (type) {
			case 1        : //rollback
				out.writeString(itemID);
				out.writeInt(itemVersion);
				out.writeString(itemComment);
				break;
								
			case 2 : //取得指定版本的物件
				out.writeString(itemID);
				out.writeInt(itemVersion);
				out.writeBoolean(compress);
				break;
								
			case 4        : //取得 history列表
			case 256: //依時間取得 history列表
				out.writeString(itemID);
				break;
				
			case 8     : //取得item資料
				out.writeString(itemID);
				
				break;
				
			case 16     : //刪除iteminfo資料
			case 512: //發佈Item
				out.writeString(itemID);
				out.writeInt(itemVersion);

				break;
			
			case 32: //取得指定時間的物件
				out.writeString(itemID);
				out.writeLong(dateTime);
				out.writeBoolean(compress);
				out.writeBoolean(objStream);
				
				break;
				
			case 64: //更新指定iteminfo的時間
				out.writeString(itemID);
				out.writeInt(itemVersion);
				out.writeLong(dateTime);

				break;
				
			case 128 : //更新指定iteminfo的註解
				out.writeString(itemID);
				out.writeInt(itemVersion);
				out.writeString(itemComment);
				break;
				
			default:
				break;
			}

			// Flushed once, after the full payload.
			out.flush();
		} catch(java.io.IOException e) {
			(cat != null ? cat : logCat).error("Error occured in writing Message on network", e);
			throw e;
		}		
	}
	
	/**
	 * Per-instance logger, reassigned at the start of every fetchMessage call.
	 */
	protected OZLog cat = null;
	protected final static OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestItemHistory");
    /**
     * Static and shared, so the priority set on it in fetchMessage applies to all instances.
     */
    protected final static OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() +  ( oz.OZThreadLocal.FORCEDEBUG +  "OZRepositoryRequestItemHistory" )  );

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
			// A non-empty force-debug value is stored in OZThreadLocal for this thread, and the
			// force-debug logger becomes cat. Otherwise cat is the shared logCat.
			if (!StringUtil2.isEmpty(getForceDebug())) {
				oz.OZThreadLocal.set(getForceDebug());
				forceDebug.setPriority( "FORCEDEBUG" );
				cat = forceDebug;
			}else
				cat = logCat;
			cat.debug("Reading Message is successfully completed");

			//取得Repository Adapter, 並向Repository索取資料
			OZRepositoryAdapterManager mgr = OZRepositoryAdapterFactory.getInstance();
			// mgr is kept because cases 32 and 512 call the manager directly instead of rep.
			IOZRepositoryItemHistory rep = mgr.getOZRepositoryItemHistory();
			
			//設定指回去的資料
			OZRepositoryResponseItemHistory vo = new OZRepositoryResponseItemHistory();
			// Debug lines are prefixed with the task ID, and the type is shown by its field name
			// on IOZRepositoryItemHistory.
			cat.debug(getTaskID() + "Function Type [" + SecurityPolicy.getInstance().findFieldName(IOZRepositoryItemHistory.class,getType()) + "]");
			vo.setType( getType() );
			translateEnv( vo.getEnvironment() );

			switch (getType()) {
			case 1        : //rollback		
				vo.setSuccessable(rep.rollBackItem(sID, itemID, itemVersion, itemComment));
				break;
						
			case 2 : //取得指定版本的物件
				vo.setItemStream(rep.getItemByVersion(sID, itemID, itemVersion));		
				// The requested compress flag is echoed so the response matches what was asked
				// for.
				vo.setCompress(compress);
				break;
				
			case 4        : //取得 history列表
				vo.setHistoryInfoList(new OZHistoryInfoListImpl(rep.getHistoryItemList(sID, itemID)));
				break;
				
			case 8   : //取得item資料
				// Despite the item-data label, this case calls getDeleteHistoryItemInfo and
				// returns a history list.
				vo.setHistoryInfoList(new OZHistoryInfoListImpl(rep.getDeleteHistoryItemInfo(sID, itemID)));
				break;
				
			case 16     : //刪除iteminfo資料
				vo.setSuccessable(rep.removeHistoryItem(sID, itemID, itemVersion));
				
				break;
			
			case 32: //取得指定時間的物件
				// The capability bit equals the type code. Example: an access type of 0x60 gives
				// 0x60 & 0x20 = 0x20, so the call proceeds. An access type of 0x40 gives 0, so
				// 10611001 is thrown.
				if ( (rep.getAccessTypeItemHistory() & 0x20 ) == 0x20 ) {
					// Fetched through the manager, which is given rep along with the time and both
					// flags. objStream and compress are echoed.
					vo.setItemStream(mgr.getHistoryItemByDatetime(rep, sID, itemID,dateTime,compress,objStream)); 
					vo.setObjSteam(objStream);
					vo.setCompress(compress);
				} else
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				break;
			case 64 : //更新指定iteminfo的時間
				// Needs bit 0x40 and the cast to OZRepositoryItemHistory for the date-time edit.
				if ( (rep.getAccessTypeItemHistory() & 0x40 ) == 0x40 ) 
					vo.setSuccessable(((OZRepositoryItemHistory)rep).modifyHistoryItemDatetime(sID, itemID, itemVersion, dateTime));
				else
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				break;
			case 128: //更新指定iteminfo的註解
				// Same pattern with bit 0x80 for editing the comment.
				if ( (rep.getAccessTypeItemHistory() & 0x80 ) == 0x80 ) 
					vo.setSuccessable(((OZRepositoryItemHistory)rep).modifyHistoryItemComment(sID, itemID, itemVersion, itemComment));
				else
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				break;
			case 256: //依時間取得 history列表
				// Same pattern with bit 0x100 for the time-ordered history list.
				if ( (rep.getAccessTypeItemHistory() & 0x100 ) == 0x100 ) 
					vo.setHistoryInfoList(new OZHistoryInfoListImpl(((OZRepositoryItemHistory)rep).getHistoryItemListByDatetime(sID, itemID)));
				else
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				break;
			
			case 512: //發佈Item
				// Distribution goes through the manager with an empty first array, a one-element
				// array holding itemID, the version, and the viewer type from the request
				// environment.
				vo.setSuccessable(mgr.distributeItem(sID, new String[0], new String[]{itemID}, itemVersion, env.getViewerType()));
				break;
				
			default:
				break;
			}
	
			vo.write(output);
		} catch (java.io.IOException ex) {
			// I/O failures map to 10901000. Repository errors keep their own code and message.
			cat.error("IOException occured during fetching", ex);
			throw new OZCPException(10901000, ex.getMessage());
		} catch (oz.framework.repositoryex.OZRepositoryException ex) {
			cat.error("OZRepositoryException occured during fetching", ex);
			throw new OZCPException(ex.getErrorCode(), ex.getMessage());			
		} finally {
			// Runs on success and on failure alike, and clears the thread-local only when it was
			// set at the start of the call.
			if (!StringUtil2.isEmpty(getForceDebug())) {
				oz.OZThreadLocal.unset();	
			}
		}
	}
}
