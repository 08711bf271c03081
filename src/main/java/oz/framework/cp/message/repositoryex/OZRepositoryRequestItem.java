/*
 * Carries one repository item request between client and server. read() decodes the parameters for
 * the current request type from the stream, and write() encodes the same layout. fetchMessage()
 * runs the USL access check, sends the request to the repository adapter, and writes an
 * OZRepositoryResponseItem with per-item results and error codes. The type is a power-of-two code
 * that decides which fields are read, written and passed on. Multi-item types keep parallel arrays
 * in which index i always refers to the same item. fetchMessage must run after read, because the
 * fields read fills are the arguments it hands to the adapter.
 */
package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.framework.cp.Crypto;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.framework.repositoryex.adapter.OZRepositoryItem;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.usl.IOZUSLServer;
import oz.usl.OZUSLServer;
import oz.util.FilePathUtil;
import oz.util.ReflectionHelper;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/** 
 * Repository에 대한 요청을 처리하는 Message 클래스이다.<br>
 * <p>
 * 하나의 Message 클래스를 이용하여 여러가지 서비스를 처리하기 때문에 type에 따라, 요청에 대한 Parameter 처리가 바뀌게 된다.<br>
 * Parameter 값은 클라이언트에서 전달해 받은 것을 그대로 사용한다.
 * 
 */
public class OZRepositoryRequestItem extends OZCPRequestAbstract {
    // category name
    protected static final OZLog logCat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestItem");
    /**
     * Used in place of logCat when the request carries a force-debug value; fetchMessage then also
     * sets the thread-local flag and the FORCEDEBUG priority.
     */
    protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG + "OZRepositoryRequestItem");
    /**
     * Chosen at the start of each fetchMessage call. It stays null before that, so the error
     * handlers in read and write fall back to logCat.
     */
    protected OZLog cat = null;
    
    /**
     * Types 2, 16, 32, 64 and 16384 use this single-item field. Multi-item types fill itemIDs
     * instead, and checkUSL tests itemIDs before itemID.
     */
    private String      itemID           ;// Item 식별을 위한 ID
    private String      itemName         ;// Item 이름
    private String      itemDesc         ;// Item 설명
    /**
     * Read only by type 65536. checkUSL also overwrites it with the category part of itemID when
     * itemIDs is null.
     */
    private String      categoryID       ;// Category 식별을 위한 ID
    private String      itemComment      ;// Item을 생성하거나 수정하기 위한 comment
    
    /**
     * Parallel arrays: for every multi-item type, read fills position i of each array for the same
     * item, and write and the adapter calls rely on them having at least the same length as the
     * driving array.
     */
    private String[]    itemIDs          ;// Item 식별을 위한 ID들
    private String[]    itemNames        ;// Item 이름들
    private String[]    itemDescs        ;// Item 설명들
    private String[]    categoryIDs      ;// Category 식별을 위한 ID들
    /**
     * read consumes every stream fully from the wire, compressed or plain according to
     * compress[i]. write sends each one back out with the matching method.
     */
    private InputStream[] itemStreams    ;// Item InputStream을 OutputStream으로 변환한 이미지들의 배열
    private boolean[]   destroys         ;// Item을 완전히 삭제하기 위한 boolean 배열
    private boolean[]   keepCheckOut     ;// Item의 Check-out 상태유지를 위한 boolean 배열
    private String[]    localCheckOutFolders    ;// Item의 Check-out 폴더를 위한 배열
    private long[]      localFileTimes   ;// Item의 해당 Lock 수행한 사용자의 파일 시간
    private boolean[]   replaces         ;// Item의 Check-out 해제시 다운로드를 위한 boolean 배열
    /**
     * Type 256 takes these values from the client. Type 128 replaces the array in fetchMessage
     * with one zero per item before calling getItems.
     */
    private long[]      modifiedTimes    ;// ItemInfoList 비교를 위한 수정시간 배열
    private boolean[]   compress         ;// 전송시 압축하기 위한 boolean 배열
    private boolean[]   objStreams       ; // 전송시 Object Stream을 사용하기 위한 boolean 배열
    private boolean     isPartialItem    ; // Partial Item 사용여부
    
    /**
     * The three local-cache arrays are filled only when type 256 arrives with isPartialItem set.
     * fetchMessage zeroes a length whose cached modified time no longer matches.
     */
    protected int[]       nLoaclCacheLengths;     // Partial Item 사용시 길이들
    protected long[]      LoaclCacheModifiedTimes;// Partial Item 사용시 수정시간들
    protected String[]    strLoaclCacheKeys; // Partial Item 사용시 키들
    
    private String[]    checkOutCmts     ;// Item의 Check-out comment배열
    private long[]      createdTimes     ;// Item 생성할 아이템 최문서 생성시간 배열
    /**
     * Type 256 derives this from a date string and falls back to 0 when the string is empty,
     * missing or unparsable. Type 16384 receives it as a raw long.
     */
    private long        dateTime  = 0    ;// Item 조회 및 시간 변경에 사용하는 기준 시간
    /**
     * Read, written and used only by type 65536, where it goes to getItemInfoListInCategory
     * together with categoryID.
     */
    private boolean     recursive        ;// 하위카테고리 및 아이템 포함여부

    /**
     * 생성자 클래스
     */
    public OZRepositoryRequestItem() {
        // write() sends this name first, ahead of the environment and the type, so the stored name
        // must stay identical to the class's real name.
        setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestItem");
    }

    /**
     * Item 식별을 위한 ID를 입력받는다.<br>
     * <br>
     * @param itemID Item 식별을 위한 ID
     */
    public void setiID(String itemID) {
        this.itemID = itemID;
    }

    /**
     * Item 이름을 입력받는다.<br>
     * <br>
     * @param itemName Item 이름
     */
    public void setiName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * Item 설명을 입력받는다.<br>
     * <br>
     * @param itemDesc Item 설명
     */
    public void setiDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    /**
     * Item에 대한 Category 식별을 위한 ID를 입력받을 때 사용한다.<br>
     * 해당 Item이 속해 있는 Container의 ID를 입력받는다.<br>
     * <br>
     * @param categoryID Category 식별을 위한 ID
     */
    public void setcID(String categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Item 생성이나 수정시 입력받는 Comment
     * @param itemComment 주석
     */
    public void setiComment(String itemComment) {
        this.itemComment = itemComment;
    }

    /**
     * Item 식별을 위한 ID들을 배열로 입력받는다.<br>
     * 복수 개의 Item에 대한 처리를 하지 않는 경우, 배열의 크기를 1로 입력받고, 사용하면 된다.<br>
     * <br>
     * @param itemIDs Item 식별을 위한 ID들
     */
    public void setiIDs(String[] itemIDs) {
        this.itemIDs = itemIDs;
    }

    /**
     * getItemIDs 
     * @return Item 식별을 위한 ID들
     */
    public String[] getiIDs() {
    	// Returns the field itself, so changes made by the caller to the elements show up in this
    	// message.
    	return itemIDs;
    }
    
    /**
     * Item 이름들을 배열로 입력받는다.<br>
     * 복수 개의 Item에 대한 처리를 하지 않는 경우, 배열의 크기를 1로 입력받고, 사용하면 된다.<br>
     * <br>
     * @param itemNames Item 이름들
     */
    public void setiNames(String[] itemNames) {
        this.itemNames = itemNames;
    }

    /**
     * Item 설명들을 배열로 입력받는다.<br>
     * 복수 개의 Item에 대한 처리를 하지 않는 경우, 배열의 크기를 1로 입력받고, 사용하면 된다.<br>
     * <br>
     * @param itemDescs Item 설명들
     */
    public void setiDescs(String[] itemDescs) {
        this.itemDescs = itemDescs;
    }

    /**
     * Category 식별을 위한 ID들을 배열로 입력받는다.<br>
     * 복수 개의 Category에 대한 처리를 하지 않는 경우, 배열의 크기를 1로 입력받고, 사용하면 된다.<br>
     * <br>
     * @param categoryIDs Category 식별을 위한 ID들
     */
    public void setcIDs(String[] categoryIDs) {
        this.categoryIDs = categoryIDs;
    }

    /**
     * Item InputStream을 OutputStream으로 변환한 이미지들의 배열을 전달받는다.<br>
     * 배열은 클라이언트에서 전달한 순서 및 개수를 그대로 처리한다.<br>
     * <br>
     * @param itemStreams Item InputStream을 OutputStream으로 변환한 이미지들의 배열
     */
    public void setItemStreams(InputStream[] itemStreams) {
        this.itemStreams = itemStreams;
    }

    /**
     * Item을 완전히 삭제하기 위한 boolean 배열을 전달받는다.<br>
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Category 식별을 위한 ID, Item 식별을 위한 ID와 같은 순서로 전달한다.<br>
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.<br>
     * <br>
     * @param destroys Item을 완전히 삭제하기 위한 boolean 배열
     */
    public void setDestorys(boolean[] destroys) {
        this.destroys = destroys;
    }

    /**
     * Item의 Check-out 상태유지를 위한 boolean 배열을 전달받는다.<br>
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Category 식별을 위한 ID, Item 식별을 위한 ID와 같은 순서로 전달한다.<br>
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.<br>
     * <br>
     * @param keepCheckOut Item의 Check-out 상태유지를 위한 boolean 배열
     */
    public void setKeepCheckOut(boolean[] keepCheckOut) {
        this.keepCheckOut = keepCheckOut;
    }

    /**
     * Item의 Check-out 폴더를 위한 로컬 경로 배열
     * @param localCheckOutFolders Item의 Check-out 폴더를 위한 로컬 경로 배열
     */
    public void setLocalChekcOutFolders(String[] localCheckOutFolders) {
        this.localCheckOutFolders = localCheckOutFolders;
    }
    /**
     * Item의 Check-out 폴더를 위한 로컬 시간 배열
     * @param localFileTimes Item의 Check-out 폴더를 위한 로컬 시간 배열
     */
    public void setLocalFiletimes(long[] localFileTimes) {
        this.localFileTimes = localFileTimes;
    }
    
    /**
     * Item의 Check-out 해제시 다운로드를 위한 boolean 배열을 전달받는다.<br>
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Item 식별을 위한 ID와 같은 순서로 전달한다.<br>
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.<br>
     * <br>
     * @param replaces Item의 Check-out 해제시 다운로드를 위한 boolean 배열
     */
    public void setReplaces(boolean[] replaces) {
        this.replaces = replaces;
    }

    /**
     * ItemInfoList 비교를 위한 수정시간 배열을 전달받는다. 
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Item 식별을 위한 ID와 같은 순서로 전달한다.
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.
     * @param modifiedTimes ItemInfoList 비교를 위한 수정시간 배열
     */
    public void setModifiedTimes(long[] modifiedTimes) {
        this.modifiedTimes = modifiedTimes;
    }

    /**
     * 전송시 압축하기 위한 boolean 배열을 전달받는다.<br>
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Item 식별을 위한 ID와 같은 순서로 전달한다.<br>
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.<br>
     * <br>
     * @param compress 전송시 압축하기 위한 boolean 배열
     */
    public void setCompress(boolean[] compress) {
        this.compress = compress;
    }

    /**
     * 전송시 ObjectStream을 사용하기 위한 boolean 배열을 전달받는다. 
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Item 식별을 위한 ID와 같은 순서로 전달한다. 
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.
     * @param objStreams 전송시 ObjectStream을 사용하기 위한 boolean 배열
     */
    public void setObjStreams(boolean[] objStreams) {
        this.objStreams = objStreams;
    }
    
    /**
     * Partial Item 사용여부를 입력받는다.
     * @param isPartialItem Partial Item 사용여부
     */
    public void setIsPartialItem(boolean isPartialItem) {
        this.isPartialItem = isPartialItem;
    }

    /**
     * Partial Item 사용여부를 반환한다.
     * @return Partial Item 사용여부
     */
    public boolean getIsPartialItem() {
        return this.isPartialItem;
    }

   
    /**
     * PartialItem 업데이트를 위한 로컬 캐시 키들
     * @return PartialItem 업데이트를 위한 로컬 캐시 키들
     */
    public String[] getLoaclCacheKeys() {
        return strLoaclCacheKeys;
    }

     /**
     * PartialItem 업데이트를 위한 로컬 캐시 키들
     * @param strLoaclCacheKeys PartialItem 업데이트를 위한 로컬 캐시 키들
     */
    public void setLoaclCacheKeys(String[] strLoaclCacheKeys) {
        this.strLoaclCacheKeys = strLoaclCacheKeys;
    }
    
    /**
     * Item의 Check-out comment 배열을 전달받는다.<br>
     * 사용자가 클라이언트에서 선택한 각각의 Item에 대한 정보를 Item 식별을 위한 ID와 같은 순서로 전달한다.<br>
     * 배열의 개수는 반드시 선택한 Item의 개수와 같아야 한다.<br>
     * <br>
     * @param checkOutCmts Item의 Check-out comment배열
     */
    public void setCheckOutCmts(String[] checkOutCmts) {
        this.checkOutCmts = checkOutCmts;
    }
    
    /**
     * Item 생성할 아이템의 최문서 생성시간 배열 
     * @param createdTimes
     */
    public void setCreatedTimes(long[] createdTimes) {
        this.createdTimes = createdTimes;
    }
    
    /** Item 조회 및 시간 변경에 사용하는 기준 시간을 입력받는다. */
    public void setDateTime(long dateTime) {
        // write for type 256 formats this value only to whole seconds, while type 16384 sends the
        // raw long unchanged.
        this.dateTime = dateTime;
    }
    /**
     * Only type 65536 reads or writes this flag.
     */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
    
    /** 전달받은 기준 시간 문자열을 해석하기 위한 포맷 */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * 전달받은 type에 맞는 Input Parameter를 읽는다.<br>
     * @param in 요청 메시지를 읽을 stream
     * @exception IOException
     */
    @Override
    public void read(OZDataInputStream in) throws IOException {
        try {
            // The order is environment, then type, then the type-specific body. This mirrors
            // write() after the class name it puts first, and any change must be made on both
            // sides.
            env.read(in);
            setType(in.readInt());
            // 암호화 prefix를 검사할 문자열 내 시작 위치
            int pos = 1;
            switch (type) {
            // Create items. Wire layout: a count, then per item the name (possibly encrypted),
            // description, category ID, compress flag and content stream, then one comment for the
            // whole batch.
            case 1:
                int iae = readCount(in);
                itemNames   = new String[0]; itemDescs = new String[0]; categoryIDs  = new String[0]; itemStreams = new InputStream[0]; compress = new boolean[0];
                for (int i = 0; i < iae; i++) {
                    // Arrays start empty and grow only as elements actually arrive, so a large
                    // declared count does not allocate up front. For a count of 5 the lengths go
                    // 0, 1, 2, 4, 5.
                    itemNames = grow(itemNames, i, iae); itemDescs = grow(itemDescs, i, iae); categoryIDs = grow(categoryIDs, i, iae); itemStreams = grow(itemStreams, i, iae); compress = grow(compress, i, iae);
                    itemNames[i]   = decryptServerString(in.readString(),pos);
                    itemDescs[i]   = in.readString();
                    categoryIDs[i] = in.readString();
                    compress[i]    = in.readBoolean();      
                    // The compress flag read just above decides the stream format, and it must
                    // match what the sender wrote. Otherwise the rest of the message would be
                    // misread.
                    if(compress[i]) { itemStreams[i] = StreamUtil.readCompressedStream(in);}
                    else            { itemStreams[i] = StreamUtil.readStream(in); };
                    // serviceParameter collects a readable trace of the request parameters, one
                    // entry per field and item.
                    serviceParameter.append("iNames[" + i + "]=" + itemNames[i] + ", iDescs[" + i + "]=" + itemDescs[i] + ", ");
                    serviceParameter.append("cIDs[" + i + "]=" + categoryIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
                }
                // The batch comment follows all the items, so it can only be read after the loop
                // has consumed every stream.
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // Rename an item. Only the item ID goes through decryption; the new name and the
            // comment are used as received.
            case 2:
                itemID = decryptServerString(in.readString(),pos);
                itemName = in.readString();
                itemComment = in.readString();
                serviceParameter.append("iID="+itemID+", iName="+itemName+", iComment="+itemComment);   
                break;
            // Delete items. Each ID is paired with a flag, and the adapter receives the same index
            // order for IDs and flags.
            case 4:
                int id = readCount(in);
                itemIDs  = new String[0]; destroys = new boolean[0];
                for (int i = 0; i < id; i++) {
                    itemIDs = grow(itemIDs, i, id); destroys = grow(destroys, i, id);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    destroys[i] = in.readBoolean();
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isDestorys[" + i + "]=" + destroys[i] + ", ");
                }
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // Restore deleted items. The layout is a count, the IDs, then one comment.
            case 8:
                int iia = readCount(in);
                itemIDs  = new String[0];
                for (int i = 0; i < iia; i++) {
                    itemIDs = grow(itemIDs, i, iia);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", ");
                }
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // Change an item description. The ID is decrypted and the description is taken as
            // received.
            case 16:
                itemID = decryptServerString(in.readString(),pos);
                itemDesc = in.readString();
                serviceParameter.append("iID="+itemID+", iDesc="+itemDesc);   
                break;
            // Existence check. Here the ID is stored as received, without passing through
            // decryptServerString, unlike type 64.
            case 32:
                itemID = in.readString();
                serviceParameter.append("iID="+itemID);   
                break;
            case 64:
                itemID = decryptServerString(in.readString(),pos);
                serviceParameter.append("iID="+itemID);   
                break;
            // Fetch items. Each ID carries two flags, compress and object stream, which
            // fetchMessage passes on to getItems and copies into the response.
            case 128:
                int gia = readCount(in);
                itemIDs = new String[0]; compress = new boolean[0]; objStreams = new boolean[0];
                for (int i = 0; i < gia; i++) {
                    itemIDs = grow(itemIDs, i, gia); compress = grow(compress, i, gia); objStreams = grow(objStreams, i, gia);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    compress[i]    = in.readBoolean();
                    objStreams[i] = in.readBoolean();
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
                    serviceParameter.append("isObjStreams[" + i + "]=" + objStreams[i] + ", ");
                }
                break;
            // Fetch items with modified times. Layout: the partial flag, a cutoff date string for
            // new enough peers, a count, then per item the ID, modified time and two flags, plus
            // three local-cache fields when partial.
            case 256:
                isPartialItem = in.readBoolean(); // Partial Item 처리
                serviceParameter.append("isPartialItem="+isPartialItem+";");
                // Older peers do not send the date string, and write() omits it for them too.
                // Reading it unconditionally would shift every later field by one string.
                if(env.getCPYourVersion() >= 20140527) { // 이 버전부터 기준 시간 문자열을 전달받는다
                    String dt = in.readString();
                    try {
                        if(StringUtil2.isEmpty(dt)) {
                            dateTime = 0;
                        } else {
                            // The string carries whole seconds. Appending ".999" puts the cutoff
                            // at the last millisecond of that second, so a second starting at T ms
                            // parses to T + 999.
                            dt += ".999"; // 해당 초의 마지막 millisecond까지 포함
                            Date dateTimeDate = dateFormat.parse(dt);
                            dateTime = dateTimeDate.getTime();
                        }
                    } catch(ParseException e) {
                        // An unparsable string gives the same result as an empty one, 0, instead
                        // of failing the whole read.
                        dateTime = 0;
                    }
                } else {
                    dateTime = 0;
                }
                int gpa = readCount(in);
                itemIDs = new String[0]; modifiedTimes = new long[0]; compress = new boolean[0]; objStreams = new boolean[0]; 
                // The two branches differ only in the three cache fields read after the per-item
                // flags. The partial flag read first therefore decides the layout of every entry.
                if (!isPartialItem) {
                    for (int i = 0; i < gpa; i++) {
                        itemIDs = grow(itemIDs, i, gpa); modifiedTimes = grow(modifiedTimes, i, gpa); compress = grow(compress, i, gpa); objStreams = grow(objStreams, i, gpa);
                        itemIDs[i] = decryptServerString(in.readString(),pos);
                        modifiedTimes[i] = in.readLong();
                        compress[i] = in.readBoolean();
                        objStreams[i] = in.readBoolean();
                        serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", modifiedTimes[" + i + "]=" + modifiedTimes[i] + ", ");
                        serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", isObjStreams[" + i + "]=" + objStreams[i] + ", ");
                    }
                } else {
                    // These arrays are reset only in the partial branch. In the other branch they
                    // keep whatever they held before.
                    strLoaclCacheKeys = new String[0]; nLoaclCacheLengths = new int[0]; LoaclCacheModifiedTimes = new long[0]; 
                    for (int i = 0; i < gpa; i++) {
                        itemIDs = grow(itemIDs, i, gpa); modifiedTimes = grow(modifiedTimes, i, gpa); compress = grow(compress, i, gpa); objStreams = grow(objStreams, i, gpa);
                        strLoaclCacheKeys = grow(strLoaclCacheKeys, i, gpa); nLoaclCacheLengths = grow(nLoaclCacheLengths, i, gpa); LoaclCacheModifiedTimes = grow(LoaclCacheModifiedTimes, i, gpa);
                        itemIDs[i] = decryptServerString(in.readString(),pos);
                        modifiedTimes[i] = in.readLong();
                        compress[i] = in.readBoolean();
                        objStreams[i] = in.readBoolean();
                        strLoaclCacheKeys[i] = in.readString();
                        nLoaclCacheLengths[i] = in.readInt();
                        LoaclCacheModifiedTimes[i] = in.readLong();
                        serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", modifiedTimes[" + i + "]=" + modifiedTimes[i] + ", ");
                        serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", isObjStreams[" + i + "]=" + objStreams[i] + ", ");
                        serviceParameter.append("strLoaclCacheKeys[" + i + "]=" + strLoaclCacheKeys[i] + ", nLoaclCacheLengths[" + i + "]=" + nLoaclCacheLengths[i] + ", ");
                        serviceParameter.append("LoaclCacheModifiedTimes[" + i + "]=" + LoaclCacheModifiedTimes[i] + ", ");
                    }
                }
                break;
            // Check out items. Per item: the ID, local check-out folder, local file time and
            // compress flag, plus a check-out comment from new enough peers.
            case 512:
                int ids = readCount(in);
                itemIDs  = new String[0]; localCheckOutFolders = new String[0]; this.localFileTimes = new long[0]; compress = new boolean[0]; checkOutCmts=new String[0];
                for (int i = 0; i < ids; i++) {
                    itemIDs = grow(itemIDs, i, ids); localCheckOutFolders = grow(localCheckOutFolders, i, ids); this.localFileTimes = grow(this.localFileTimes, i, ids); compress = grow(compress, i, ids); checkOutCmts = grow(checkOutCmts, i, ids);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    localCheckOutFolders[i] = in.readString();
                    this.localFileTimes[i] = in.readLong();
                    compress[i] = in.readBoolean();
                    // For older peers the comment is set to "" and not left null, so the comment
                    // array always has a value at every index passed to checkOutItem.
                    if(env.getCPYourVersion() >= 20101030) // 이 버전부터 Check-out comment를 전달받는다
                        checkOutCmts[i] = in.readString();
                    else 
                    	checkOutCmts[i]="";
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", localCheckOutFolders[" + i + "]=" + localCheckOutFolders[i] + ", ");
                    serviceParameter.append("localFileTimes[" + i + "]=" + this.localFileTimes[i] + ", isCompress[" + i + "]=" + compress[i] + ", checkOutCmt[" + i + "]=" + checkOutCmts[i] + ", ");
                }
                break;
            // Check in items with new content. The stream sits between the compress flag and the
            // keepCheckOut flag, so it must be read fully before that flag.
            case 1024:
                int iie = readCount(in);
                itemIDs  = new String[0]; compress = new boolean[0]; itemStreams = new InputStream[0]; keepCheckOut = new boolean[0]; 
                for (int i = 0; i < iie; i++) {
                    itemIDs = grow(itemIDs, i, iie); compress = grow(compress, i, iie); itemStreams = grow(itemStreams, i, iie); keepCheckOut = grow(keepCheckOut, i, iie);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    compress[i]    = in.readBoolean();
                    if(compress[i]) { itemStreams[i] = StreamUtil.readCompressedStream(in); }
                    else            { itemStreams[i] = StreamUtil.readStream(in); };
                    keepCheckOut[i] = in.readBoolean();
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
                    serviceParameter.append("keepCheckOut[" + i + "]=" + keepCheckOut[i] + ", ");
                }
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // Undo check-out. The replace flag and the compress flag per item are both passed back
            // in the response.
            case 2048:
                int iud = readCount(in);
                itemIDs = new String[0]; replaces = new boolean[0]; compress = new boolean[0];
                for (int i = 0; i < iud; i++) {
                    itemIDs = grow(itemIDs, i, iud); replaces = grow(replaces, i, iud); compress = grow(compress, i, iud);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    replaces[i] = in.readBoolean();
                    compress[i] = in.readBoolean();
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isReplaces[" + i + "]=" + replaces[i] + ", ");
                    serviceParameter.append("isCompress[" + i + "]=" + compress[i] + ", ");
                }
                break;
            // Ask whether the caller holds the check-out of each item. Only the IDs are sent.
            case 4096:
                int ica = readCount(in);
                itemIDs  = new String[0];
                for (int i = 0; i < ica; i++) {
                    itemIDs = grow(itemIDs, i, ica);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", ");
                }
                break;
            // iae is the variable declared under case 1. Switch cases share one scope, so it is
            // assigned here and not declared again. The layout is type 1's with a created time
            // after each stream.
            case 8192:
                iae = readCount(in);
                itemNames = new String[0]; itemDescs = new String[0]; categoryIDs = new String[0]; itemStreams = new InputStream[0]; compress = new boolean[0]; this.createdTimes = new long[0];
                for (int i = 0; i < iae; i++) {
                    itemNames = grow(itemNames, i, iae); itemDescs = grow(itemDescs, i, iae); categoryIDs = grow(categoryIDs, i, iae); itemStreams = grow(itemStreams, i, iae); compress = grow(compress, i, iae); this.createdTimes = grow(this.createdTimes, i, iae);
                    itemNames[i] = decryptServerString(in.readString(),pos);
                    itemDescs[i] = in.readString();
                    categoryIDs[i] = in.readString();
                    compress[i]    = in.readBoolean();
                    if(compress[i]) { itemStreams[i] = StreamUtil.readCompressedStream(in); }
                    else            { itemStreams[i] = StreamUtil.readStream(in); };
                    createdTimes[i] = in.readLong();
                    serviceParameter.append("iNames[" + i + "]=" + itemNames[i] + ", iDescs[" + i + "]=" + itemDescs[i] + ", ");
                    serviceParameter.append("cIDs[" + i + "]=" + categoryIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
                    serviceParameter.append("createdTimes[" + i + "]=" + createdTimes[i] + ",");
                }
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // Change an item's time. Unlike type 256, the time travels as a raw long, so no string
            // parsing or ".999" adjustment happens.
            case 16384:
                itemID = decryptServerString(in.readString(),pos);
                dateTime = in.readLong();
                serviceParameter.append("iID="+itemID+", datetime=" + dateTime);   
                break;
            // Check in with created times: type 1024's layout with a long created time after each
            // keepCheckOut flag.
            case 32768:
                int ice = readCount(in);
                itemIDs  = new String[0]; compress = new boolean[0]; itemStreams = new InputStream[0]; keepCheckOut = new boolean[0]; this.createdTimes = new long[0];
                for (int i = 0; i < ice; i++) {
                    itemIDs = grow(itemIDs, i, ice); compress = grow(compress, i, ice); itemStreams = grow(itemStreams, i, ice); keepCheckOut = grow(keepCheckOut, i, ice); this.createdTimes = grow(this.createdTimes, i, ice);
                    itemIDs[i] = decryptServerString(in.readString(),pos);
                    compress[i] = in.readBoolean();
                    if(compress[i]) { itemStreams[i] = StreamUtil.readCompressedStream(in); }
                    else            { itemStreams[i] = StreamUtil.readStream(in); };
                    keepCheckOut[i] = in.readBoolean();
                    this.createdTimes[i] = in.readLong();
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ", isCompress[" + i + "]=" + compress[i] + ", ");
                    serviceParameter.append("keepCheckOut[" + i + "]=" + keepCheckOut[i] + ", createdTimes[" + i + "]=" + createdTimes[i] + ",");
                }
                itemComment = in.readString();
                serviceParameter.append("comment=" + itemComment);
                break;
            // List the items of a category. The category ID is read without decryption, and the
            // recursive flag follows it.
            case 65536:
                categoryID = in.readString();
                recursive = in.readBoolean();
                serviceParameter.append("cID="+categoryID+", isRecursive="+recursive);   
                break;
            // Distribute items. Two separate counted lists are read: category IDs first, then item
            // IDs, both decrypted. gia is the variable declared under case 128.
            case 131072:
                int cida = readCount(in);
                categoryIDs = new String[0];
                for(int i=0; i<cida; i++){
                	categoryIDs = grow(categoryIDs, i, cida);
                	categoryIDs[i] = decryptServerString(in.readString(),pos);
                	System.out.println("## " + i + " = " + categoryIDs[i]);
                	serviceParameter.append("cIDs[" + i + "]=" + categoryIDs[i] + ",");
                }
                gia = readCount(in);
                itemIDs = new String[0];
                for(int i=0; i<gia; i++){
                	itemIDs = grow(itemIDs, i, gia);
                	itemIDs[i] = decryptServerString(in.readString(),pos);
                	System.out.println("## " + i + " = "  + itemIDs[i]);
                    serviceParameter.append("iIDs[" + i + "]=" + itemIDs[i] + ",");
                }
                break;            
            }
        } catch (IOException e) {
            /*
             * 네트웍으로부터 데이타를 읽어 들이는 과정에서 예외가 발생한 경우
             */
            (cat != null ? cat : logCat).error("Error occured during reading Message via network", e);
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // read failure.
            throw e;
        }
    }

    /**
     * 현재 type에 맞는 Output Parameter를 쓴다.<br>
     * @exception 요청에 대한 수행중 오류가 발생할 경우, IOException
     */
    @Override
    public void write(OZDataOutputStream out) throws IOException {
        try {
            // The class name goes first, then the environment and the type. The body after that
            // must stay in the same order that read() expects.
            out.writeString(getClassName());
            env.write(out);
            out.writeInt(getType());
            int pos = 0;
            switch (type) {
            case 1:
                // The count comes from itemNames. Every other parallel array for this type must be
                // at least as long, or indexing throws.
                int iae = itemNames.length;
                out.writeInt(iae);
                for (int i = 0; i < iae; i++) { 
                    out.writeString(itemNames[i]);
                    out.writeString(itemDescs[i]);
                    out.writeString(categoryIDs[i]);
                    out.writeBoolean(compress[i]);
                    // The stream is written in the format named by the flag written just before
                    // it, which is how read() knows how to decode it.
                    if(compress[i]) { StreamUtil.writeCompressedStream(out, itemStreams[i]); }
                    else            { StreamUtil.writeStream(out, itemStreams[i]); };
                }
                // One batch comment closes the message after all items.
                out.writeString(itemComment);
                break;
            case 2:
                // The ID is written as held. Any encryption prefix was already removed when read()
                // decoded it.
                out.writeString(itemID);
                out.writeString(itemName);
                out.writeString(itemComment);
                break;
            case 4:
                // For deletion the destroys array must hold a flag for every ID in itemIDs.
                int id = itemIDs.length;
                out.writeInt(id);
                for (int i = 0; i < id; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeBoolean(destroys[i]);
                }
                out.writeString(itemComment);
                break;
            case 8:
                int iua = itemIDs.length;
                out.writeInt(iua);
                for (int i = 0; i < iua; i++) {
                    out.writeString(itemIDs[i]);
                }
                out.writeString(itemComment);
                break;
            case 16:
                // Single-item types 16, 32 and 64 write only the fields their read case expects,
                // in the same order.
                out.writeString(itemID);
                out.writeString(itemDesc);
                break;
            case 32:
                out.writeString(itemID);
                break;
            case 64:
                out.writeString(itemID);
                break;
            case 128:
                // Each ID is followed by its compress and object-stream flags, matching read's
                // order for type 128.
                int gia = itemIDs.length;
                out.writeInt(gia);
                for (int i = 0; i < gia; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeBoolean(compress[i]);
                    out.writeBoolean(objStreams[i]);
                }
                break;
            case 256:
                // The date string is sent only for new enough peers, matching the check in read().
                // dateTime <= 0 is sent as "", which read() turns back into 0.
                out.writeBoolean(isPartialItem);
                if(env.getCPYourVersion() >= 20140527) { // 이 버전부터 기준 시간 문자열을 전달한다
                    try {
                        // The value is formatted to whole seconds, and read() appends ".999". So T
                        // + 500 ms arrives as the end of its second, T + 999.
                        out.writeString(dateTime <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(dateTime)));
                    } catch(Exception e) {
                        // A formatting failure sends an empty string, so the field is still
                        // present and later fields stay aligned.
                        out.writeString("");
                    }
                }
                int gpa = itemIDs.length;
                out.writeInt(gpa);
                // The partial flag written above tells the reader whether each entry carries the
                // three extra cache fields. The flag and the layout must agree.
                if(!isPartialItem) {
                    for (int i = 0; i < gpa; i++) { 
                        out.writeString(itemIDs[i]);
                        out.writeLong(modifiedTimes[i]);
                        out.writeBoolean(compress[i]);
                        out.writeBoolean(objStreams[i]);
                    }
                } else {
                    for (int i = 0; i < gpa; i++) { 
                        out.writeString(itemIDs[i]);
                        out.writeLong(modifiedTimes[i]);
                        out.writeBoolean(compress[i]);
                        out.writeBoolean(objStreams[i]);
                        out.writeString(strLoaclCacheKeys[i]);
                        out.writeInt(nLoaclCacheLengths[i]);
                        out.writeLong(LoaclCacheModifiedTimes[i]);
                    }
                }
                break;
            case 512:
                // The count comes from itemIDs, and the folder, file-time and compress arrays must
                // each cover every index.
                int ids = itemIDs.length;
                out.writeInt(ids);
                for (int i = 0; i < ids; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeString(localCheckOutFolders[i]);
                    out.writeLong(localFileTimes[i]);
                    out.writeBoolean(compress[i]);  
                    // The comment is sent only for new enough peers. A null array or null element
                    // is sent as "", and older peers get no comment field at all.
                    if(env.getCPYourVersion() >= 20101030) // 이 버전부터 Check-out comment를 전달한다
                        if(checkOutCmts != null && checkOutCmts[i] != null)
                            out.writeString(checkOutCmts[i]);
                        else 
                            out.writeString("");
                }
                break;
            case 1024:
                // Check-in writes the content stream before keepCheckOut, mirroring read's order
                // for type 1024.
                int iie = itemIDs.length;
                out.writeInt(iie);
                for (int i = 0; i < iie; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeBoolean(compress[i]);
                    if(compress[i]) { StreamUtil.writeCompressedStream(out, itemStreams[i]); }
                    else            { StreamUtil.writeStream(out, itemStreams[i]); };
                    out.writeBoolean(keepCheckOut[i]);
                }
                out.writeString(itemComment);
                break;
            case 2048:
                // Undo check-out sends the replace flag before the compress flag for each ID.
                int iud = itemIDs.length;
                out.writeInt(iud);
                for (int i = 0; i < iud; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeBoolean(replaces[i]);
                    out.writeBoolean(compress[i]);
                }
                break;
            case 4096:
                int ica = itemIDs.length;
                out.writeInt(ica);
                for (int i = 0; i < ica; i++) {
                    out.writeString(itemIDs[i]);
                }
                break;
            case 8192:
                // Same layout as type 1, plus each item's created time after its stream.
                // createdTimes must therefore cover every item name.
                int iaa = itemNames.length;
                out.writeInt(iaa);
                for (int i = 0; i < iaa; i++) {
                    out.writeString(itemNames[i]);
                    out.writeString(itemDescs[i]);
                    out.writeString(categoryIDs[i]);
                    out.writeBoolean(compress[i]);
                    if(compress[i]) { StreamUtil.writeCompressedStream(out, itemStreams[i]); }
                    else            { StreamUtil.writeStream(out, itemStreams[i]); };
                    out.writeLong(createdTimes[i]);
                }
                out.writeString(itemComment);
                break;
            case 16384:
                // The raw millisecond value is sent without any formatting.
                out.writeString(itemID);
                out.writeLong(dateTime);
                break;
            case 32768:
                // Same layout as type 1024, plus each item's created time after keepCheckOut.
                int ica2 = itemIDs.length;
                out.writeInt(ica2);
                for (int i = 0; i < ica2; i++) {
                    out.writeString(itemIDs[i]);
                    out.writeBoolean(compress[i]);
                    if(compress[i]) { StreamUtil.writeCompressedStream(out, itemStreams[i]); }
                    else            { StreamUtil.writeStream(out, itemStreams[i]); };
                    out.writeBoolean(keepCheckOut[i]);
                    out.writeLong(createdTimes[i]);
                }
                out.writeString(itemComment);
                break;
            case 65536:
                out.writeString(categoryID);
                out.writeBoolean(recursive);
                break;
            case 131072:
            	// Two counted lists, categories before items. read() depends on that order to tell
            	// them apart.
            	int dcida = categoryIDs.length;
            	out.writeInt(dcida);
            	for (int i = 0; i < dcida; i++) {
            		out.writeString(categoryIDs[i]);
                }
            	int dida = itemIDs.length;
            	out.writeInt(dida);
            	for (int i = 0; i < dida; i++) {
            		out.writeString(itemIDs[i]);
                }
                break;
            }
            // Flushing here pushes the whole message out before the method returns.
            out.flush();
        } catch (IOException e) {
            /*
             * 네트웍으로 데이타를 쓰는 과정에서 예외가 발생한 경우
             */
            (cat != null ? cat : logCat).error("Error occured in writing Message on network", e);
            throw e;
        }
    }

    /**
     * USL 요청처리
     * @throws OZCPException 
     */
    private void checkUSL() throws OZCPException {
    	// When USL is disabled the method does nothing, and fetchMessage continues to the
    	// repository.
    	if(ResourceManager.getInstance().getUSLManager().isUseUSL()) {
            if(itemIDs != null) {

                // For multi-item requests only the first item's path is checked. splitPath gives
                // the category at index 0 and the item at index 1.
                String[] categorys = FilePathUtil.splitPath(itemIDs[0]);
                // An empty category part means the item sits at the root, so "/" is used for the
                // USL lookup.
                if(StringUtil2.isEmpty(categorys[0]))
                    categorys[0] = "/";

                // A non-empty value means USL is configured for this path. A request not flagged
                // as USL is then refused with code 11101003 before anything else runs.
                String uslIf = ResourceManager.getInstance().getUSLManager().getServerUSL(categorys[1], categorys[0]);
                if(uslIf != null && !uslIf.equals("") && !isUSLRequest())
                    throw new OZCPException(11101003, "Security violation: category [" + categorys[0] + "] and item [" + categorys[1] + "]"+ " has been enabled USL. But Client does not do USL enabled request.");
            } else if(itemID != null) {
                // The single-item path also overwrites the categoryID field with the category part
                // of itemID. Later code in this message that reads categoryID sees that value.
                String[] categorys = FilePathUtil.splitPath(itemID);
                categoryID = categorys[0];
                String uslIf = ResourceManager.getInstance().getUSLManager().getServerUSL(itemID, categoryID);
                if(uslIf != null && !uslIf.equals("") && !isUSLRequest())
                    throw new OZCPException(11101003, "Security violation: category [" + categoryID + "] and item [" + itemID + "]"+ " has been enabled USL. But Client does not do USL enabled request.");
            } 
            
            String categoryName = "";
            String itemName = "";
            try {
                // A USL server object is created only when none is attached yet. The value from
                // getServerUSL is used as a class name and loaded by reflection. With itemIDs null
                // the lookup throws, and the catch below turns that into the same security
                // violation.
                if(getUSL() == null) {
                    String useUSL = ResourceManager.getInstance().getUSLManager().getServerUSL(itemIDs[0],"");
                    IOZUSLServer uslServer = (IOZUSLServer)Class.forName(useUSL).newInstance();
                    // OZUSLServer instances receive the request from getHttpRequest; any other
                    // implementation receives the one from getHttpRequest_Servlet5. In both cases
                    // setHttpRequest is called by reflection.
                    if (uslServer instanceof OZUSLServer) {
                        ReflectionHelper.invokeMethod(uslServer, new Object[]{getHttpRequest()},"setHttpRequest");
                    } else {
                        ReflectionHelper.invokeMethod(uslServer, new Object[]{getHttpRequest_Servlet5()},"setHttpRequest");
                    }
                    uslServer.setClientIP("");
                    setUSL(uslServer);
                }
                
                // The arrays win whenever either of them is set. For example, with itemIDs set and
                // categoryIDs null, the check runs with category "" and the first item ID.
                if(itemIDs != null || categoryIDs != null){
                    categoryName = ( categoryIDs == null ? "" : categoryIDs[0]);
                    itemName = ( itemIDs == null ? "" : itemIDs[0]);
                } else {
                    categoryName = ( categoryID == null ? "" : categoryID);
                    itemName = ( itemID == null ? "" : itemID);
                }

                // A non-empty string back from check means access is denied, and the string
                // becomes part of the exception message.
                String ss = getUSL().check(categoryName, itemName);  
                if(!StringUtil2.isEmpty(ss))
                    throw new OZCPException(11101003, "Security violation: category [" + categoryName + "] and item [" + itemName + "]"+ " has been enabled USL. " + ss);
            } catch (Exception e) {
                // Every exception in the block is rewrapped with code 11101003. This includes the
                // one thrown just above, so its text appears nested in the final message.
                throw new OZCPException(11101003, "Security violation: category [" + categoryName + "] and item [" + itemName + "]"+ " has been enabled USL. " + e.getMessage());
            }
        }
    }
    
    /**
     * 각 type에 대한 요청을 처리한다.<br>
     * <br>
     * @param out 클라이언트로 결과 메시지를 전달할 model
     * @param svr HTTP protocol 해석을 위한 클래스
     * @param req HttpServletRequest
     * @exception OZCPException
     */
    @Override
    public void fetchMessage(OZDataOutputStream out, OZHttpServer svr, OZHttpServletRequest req) throws OZCPException {
        try {
            // With force debug set, the thread-local flag and the force-debug logger stay active
            // for this call. The finally block unsets the flag again.
            if(!StringUtil2.isEmpty(getForceDebug())) {
                OZThreadLocal.set(getForceDebug());
                forceDebug.setPriority("FORCEDEBUG");
                cat = forceDebug;
            } else {
                cat = logCat;
            }
            
            cat.debug("Reading Message is successfully completed");
            
            // The USL check runs before any adapter is touched. If it throws, the request ends
            // without a response being written.
            checkUSL(); // USL 처리
            
            // The manager supplies both the item adapter used by most types and, for some types, a
            // category adapter and the batch fetch methods.
            OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
            IOZRepositoryItem item = manager.getOZRepository().getRepositoryItem();
            OZRepositoryResponseItem response = new OZRepositoryResponseItem();
            // The log line looks up the name of the IOZRepositoryItem field whose value equals the
            // type code.
            cat.debug(getTaskID()+"Function Type ["+SecurityPolicy.getInstance().findFieldName(IOZRepositoryItem.class, getType())+"]");
            // response의 type 설정.
            response.setType(getType());
            // response의 Environment 설정.
            translateEnv(response.getEnvironment());
            // error 발생시 error code 처리
            int[] errorCode = null;
            // The error arrays stay null for single-item types, and null means the status is set
            // to OK below without any error scan. Multi-item types size them to one slot per item
            // for the adapter to fill.
            String [] errorMessage = null;
             
            switch (getType()) {
               case 1:
                   
                    // The count comes from itemNames, because type 1 carries names and not IDs.
                    errorCode = new int[itemNames.length];
                    errorMessage = new String[itemNames.length];
                    // category adapter가 있으면 category adapter로 처리한다.
                    IOZRepositoryCategory category = null;
                    // Any failure to get a category adapter counts as having none, and the item
                    // adapter is used instead.
                    try {
                        category = manager.getOZRepositoryCategory();
                    } catch (Exception ee) {
                        category = null;
                    }
                    
                    if( category != null) {
                        // Bit 0x8000 of the category adapter's access type selects the concrete
                        // class's overload, which also takes the client IP. The other branch calls
                        // the interface method.
                        if( (category.getAccessTypeCategory() & 0x8000) == 32768 ){
                            response.setItemIDs(((OZRepositoryCategory) category).createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, itemComment, errorCode, errorMessage,getClientIP()));
                        } else {
                            response.setItemIDs(category.createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, itemComment, errorCode, errorMessage));
                        }
                    }   else {
                        // Each access-type bit works the same way. Bit 1 here, and bits 2 and 4
                        // below, switch to the OZRepositoryItem overload that adds the client IP.
                        if( (item.getAccessTypeItem() & 1) == 1 ) {
                            response.setItemIDs(((OZRepositoryItem) item).createItem(sID, itemNames, itemDescs, itemStreams, itemComment, errorCode, errorMessage,getClientIP()));
                        } else {
                            response.setItemIDs(item.createItem(sID, itemNames, itemDescs, itemStreams, itemComment, errorCode, errorMessage));
                        }
                    }
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 2:
                    if( (item.getAccessTypeItem() & 2) == 2 ) {
                        response.setItemID(((OZRepositoryItem) item).modifyItemName(sID, itemID, itemName, itemComment,getClientIP()));
                    } else {
                        response.setItemID(item.modifyItemName(sID, itemID, itemName, itemComment));
                    }
                    break;
                case 4:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    if( (item.getAccessTypeItem() & 4) == 4 ) {
                        response.setSuccessables(((OZRepositoryItem) item).deleteItem(sID, itemIDs, destroys, itemComment, errorCode, errorMessage, getClientIP()));
                    } else {
                        response.setSuccessables(item.deleteItem(sID, itemIDs, destroys, itemComment, errorCode, errorMessage));
                    }
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 8:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // Restoring has no client-IP variant, so the interface method is always
                    // called.
                    response.setSuccessables(item.unDeleteItem(sID, itemIDs, itemComment, errorCode, errorMessage));
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 16:
                    response.setSuccessable(item.modifyItemDesc(sID, itemID, itemDesc));
                    break;
                case 32:
                    // Existence goes to the category adapter when one can be obtained, and to the
                    // item adapter otherwise.
                    category = null;
                    try {
                        category = manager.getOZRepositoryCategory();
                    } catch (Exception ee) {
                        category = null;
                    }
                    
                    if( category != null) {
                        response.setExists(category.hasTheItemInCategory(sID, itemID));
                    }else {
                        response.setExists(item.hasTheItem(sID, itemID));
                    }
                    break;
                case 64:
                    // The adapter's item info is wrapped in OZItemInfoImpl before it is placed in
                    // the response.
                    response.setItemInfoImpl(new OZItemInfoImpl(item.getItemInfo(sID,itemID)));
                    break;
                case 128:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // The modified times are replaced by a fresh array of zeros, one per item, so
                    // getItems never sees earlier values here.
                    modifiedTimes = new long[itemIDs.length];
                    Arrays.fill(modifiedTimes,0);
                    response.setItemStreams(manager.getItems(sID, itemIDs, compress, objStreams, modifiedTimes, errorCode, errorMessage, env.getViewerType())); 
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    response.setCompress(compress);
                    response.setObjStreams(objStreams);
                    break;
                case 256:
                    
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];                  
                    // Unlike type 128, the client's modified times and the parsed cutoff dateTime
                    // are passed to getItems. The same modifiedTimes array is then put into the
                    // response.
                    response.setItemStreams(manager.getItems(sID, itemIDs, compress, objStreams, modifiedTimes, errorCode, errorMessage, dateTime, env.getViewerType())); 
                    response.setItemIDs(itemIDs);
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    response.setModifiedTimes(modifiedTimes);
                    response.setCompress(compress);
                    response.setObjStreams(objStreams);
                    response.setIsPartialItem(isPartialItem);                 
                    if(isPartialItem) { // partial에 경우 만 알 수 있음.
                        for(int i = 0; i < itemIDs.length; i++) { 
                            // 로컬 캐시의 수정시간이 다르면 캐시를 사용하지 않는다
                            if(!(nLoaclCacheLengths[i] == 0 || modifiedTimes[i] == LoaclCacheModifiedTimes[i])) { 
                                nLoaclCacheLengths[i] = 0;
                            }
                        }
                        response.setLoaclCacheKeys(strLoaclCacheKeys);
                        response.setLoaclCacheLengths(nLoaclCacheLengths);
                    }                    
                    // With the cache framework on and cache IDs present, the item infos for these
                    // IDs are inserted at the front of the first vector.
                    if(ResourceManager.getInstance().getCacheFramworkManager().isEnabled()&&getCacheItemIDs() != null) {
                        Vector[] isVQ = getCacheItemIDs();
                        isVQ[0].add(0,manager.getItemInfos(sID, itemIDs));
                        setCacheItemIDs(isVQ);
                    }
                    break;
                case 512:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // Check-out passes the folders, file times and comments read for type 512. The
                    // compress flags only go into the response.
                    response.setItemStreams(item.checkOutItem(sID, itemIDs,localCheckOutFolders,localFileTimes,checkOutCmts, errorCode, errorMessage));
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    response.setCompress(compress);
                    break;
                case 1024:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // Mask 0x400 equals 1024, so this selects the client-IP overload when that bit
                    // is set.
                    if((item.getAccessTypeItem()  & 0x400) == 1024) {
                        response.setSuccessables(((OZRepositoryItem) item).checkInItem(sID, itemIDs, itemStreams, itemComment, keepCheckOut, errorCode, errorMessage, getClientIP()));
                    } else {
                        response.setSuccessables(item.checkInItem(sID, itemIDs, itemStreams, itemComment, keepCheckOut, errorCode, errorMessage));
                    }
                    
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 2048:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // The replace flags go both to the adapter and back into the response.
                    response.setItemStreams(item.undoCheckOutItem(sID, itemIDs, replaces, errorCode, errorMessage));
                    response.setIsReplaces(replaces);
                    response.setCompress(compress);
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 4096:
                    response.setSuccessables(item.isCheckOutUser(sID, itemIDs));
                    break;
                case 8192:
                    errorCode = new int[itemNames.length];
                    errorMessage = new String[itemNames.length];
                    // A message built without created times gets one zero per item, so the adapter
                    // always receives an array matching itemNames.
                    if(createdTimes == null) {
                        createdTimes = new long[itemNames.length];
                    }
                    
                    category = null;
                    try {
                        category = manager.getOZRepositoryCategory();
                    } catch (Exception e) {
                        category = null;
                    }
                    
                    if( category != null ) {
                        // Unlike type 1, creating with times has no fallback: a category adapter
                        // without bit 0x8000, or an item adapter without bit 0x2000, fails with
                        // 10611001.
                        if((category.getAccessTypeCategory() & 0x8000) != 32768 ){
                            throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
                        }
                        response.setItemIDs(((OZRepositoryCategory) category).createItemInCategory(sID, itemNames, itemDescs, categoryIDs, itemStreams, itemComment,createdTimes, errorCode, errorMessage));
                    } else {
                        if((item.getAccessTypeItem()     & 0x2000) != 8192 ){
                            throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
                        }
                        response.setItemIDs(((OZRepositoryItem) item).createItem(sID, itemNames, itemDescs, itemStreams, itemComment,createdTimes, errorCode, errorMessage));
                    }
                    
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 16384:
                    // Bit 0x4000 is required; without it the request fails with 10611001 and no
                    // interface fallback.
                    if((item.getAccessTypeItem() & 0x4000) == 16384){
                        response.setSuccessable(((OZRepositoryItem) item).modifyItemTime(sID, itemID,dateTime));
                    }else {
                        throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
                    }
                    break;
                case 32768:
                    errorCode = new int[itemIDs.length];
                    errorMessage = new String[itemIDs.length];
                    // Check-in with created times needs bit 0x8000 on the item adapter, or the
                    // request fails with 10611001.
                    if((item.getAccessTypeItem()  & 0x8000) == 32768 ){
                        response.setSuccessables(((OZRepositoryItem) item).checkInItem(sID, itemIDs, itemStreams, itemComment, keepCheckOut, createdTimes, errorCode, errorMessage));
                    }else{
                        throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
                    }
                    response.setErrorCode(errorCode);
                    response.setErrorMsg(errorMessage);
                    break;
                case 65536:
                    // Listing needs bit 0x10000. The adapter's list is wrapped in
                    // OZItemInfoListImpl for the response.
                    if((item.getAccessTypeItem() & 0x10000) == 65536){
                        response.setItemInfoList(new OZItemInfoListImpl(((OZRepositoryItem) item).getItemInfoListInCategory(sID, categoryID, recursive)));
                    }else {
                        throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
                    }
                    break;
               case 131072:
                    // Distribution goes through the manager, not the item adapter, with both ID
                    // lists and the viewer type.
                    response.setSuccessable(manager.distributeItem(sID, categoryIDs, itemIDs, -1, env.getViewerType()));
                    break;
            }            
            
            if (errorMessage != null) {
            StringBuffer sbError = new StringBuffer();
            StringBuffer sbComment = new StringBuffer();
	            for (int i = 0; i < errorMessage.length; i++) {
	                String strError = "";
	            	if(errorMessage[i] != null){
		                // Each message may have an error part and a comment part separated by the
		                // first "//". For example, "E1//note" keeps "E1" as the error and adds
		                // "note" to the comment text.
		                int idx = errorMessage[i].indexOf("//");
		                // A "//" at index 0 is not treated as a separator, so that message is kept
		                // whole as the error.
		                if (idx > 0) {
	                        strError = errorMessage[i].substring(0, idx);
		                    sbComment.append(errorMessage[i].substring(idx + 2, errorMessage[i].length()));
	                        sbComment.append("\n\n");
	                    } else{
		                    strError = errorMessage[i];
	                    }
	            		sbError.append(strError);
                        sbError.append("\n\n");
	            		// The array element is replaced by its error part, dropping any comment
	            		// after "//".
	            		errorMessage[i] = strError;
	            	}
	            }
	                
	            // Any non-null message fails the service with code 10601000. Even "" counts,
	            // because it still appends the blank-line separator. Only all-null entries give
	            // OK.
	            if (sbError.length() > 0) {
	                setServiceFail(10601000, sbError.toString(), sbComment.toString());
	            } else {
	                setServiceOK();
	            }
            } else {
                setServiceOK();
            }
            // The response is written after the status has been set and the error messages
            // shortened.
            response.write(out);
        } catch (IOException e) {
            cat.error("IOException occured during fetching", e);
            // I/O failures become code 10901000. Repository failures below keep their own error
            // code, and any other exception propagates unchanged.
            throw new OZCPException(10901000, e.getMessage());
        } catch (OZRepositoryException e) {
            cat.error("OZRepositoryException occured during fetching", e);
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        } finally {
            if(!StringUtil2.isEmpty(getForceDebug())) {
                // This mirrors the set at the start and runs on success and failure alike, so the
                // force-debug flag does not remain on the thread.
                OZThreadLocal.unset();
            }
        }
    }
    
    /**
     * A negative count becomes an IOException, which read's catch logs and rethrows. A count of
     * zero leaves the type's arrays empty.
     */
    private static int readCount(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid element count: " + count);
        }
        return count;
    }

    /**
     * The size doubles from the current length, is at least 1, and is capped at the declared
     * count. The long arithmetic keeps 2 * length from overflowing int.
     */
    private static int nextCapacity(int length, int count) {
        return (int) Math.min(count, Math.max(1L, 2L * length));
    }

    /**
     * The array is returned unchanged while index fits. Otherwise a copy of the next capacity is
     * returned, with new slots null, false or 0, so callers must always assign the result back.
     */
    private static <T> T[] grow(T[] array, int index, int count) {
        return index < array.length ? array : Arrays.copyOf(array, nextCapacity(array.length, count));
    }

    /**
     * Same rule as the generic version, for the boolean, long and int arrays that cannot use a
     * type parameter.
     */
    private static boolean[] grow(boolean[] array, int index, int count) {
        return index < array.length ? array : Arrays.copyOf(array, nextCapacity(array.length, count));
    }

    private static long[] grow(long[] array, int index, int count) {
        return index < array.length ? array : Arrays.copyOf(array, nextCapacity(array.length, count));
    }

    private static int[] grow(int[] array, int index, int count) {
        return index < array.length ? array : Arrays.copyOf(array, nextCapacity(array.length, count));
    }

    /**
     * Here type is a character offset, not the request type. The prefix test is case-insensitive,
     * but the payload is cut from the original string, so its case is kept.
     */
    private String decryptServerString(String encryptedStr, int type) {
        if (encryptedStr.toLowerCase().startsWith("[encryptedforserver].", type)){
            // The utf-8 prefix begins with the plain prefix, so it must be tested first. Otherwise
            // the plain branch would match and leave "[utf-8]." in front of the cipher text.
            if (encryptedStr.toLowerCase().startsWith("[encryptedforserver].[utf-8].", type)){
                return Crypto.decryptWithEncoding(encryptedStr.substring(("[encryptedforserver].[utf-8].").length()+type), true);
            } else {
                return Crypto.decrypt(encryptedStr.substring(("[encryptedforserver].").length()+type));
            }
        } else {
            // Strings without the prefix at the given offset are returned unchanged, offset
            // character included.
            return encryptedStr;
        }
    }

}
