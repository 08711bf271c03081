package oz.framework.cp.message.repositoryex;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Answer to OZRepositoryRequestItem: class name, Environment, int type, then by type
 * (arrays are int count, -1 for none, then the elements; a stream is framed, -1 for none):
 * <pre>
 * 1, 8192             String[] item ids, int[] error codes, String[] error messages
 * 2                   String item id
 * 4, 8, 1024, 32768   boolean[] successes, int[] error codes, String[] error messages
 * 4096                boolean[] successes
 * 16, 16384, 131072   boolean success
 * 32                  boolean exists
 * 64                  the item info
 * 65536               the item info list
 * 128                 int[] error codes, String[] error messages, int count, per item:
 *                     boolean compress, boolean objStream, the stream as the manager gives it
 *                     (zipped when compress; none when the client's cache is valid)
 * 256                 String[] item ids, int[] error codes, String[] error messages, long[] modified times,
 *                     boolean partial, int count, per item: boolean compress, boolean objStream,
 *                     [partial: String local cache key, int cached length], the stream as in 128
 *                     without its first cached-length bytes (the client has them)
 * 512                 int[] error codes, String[] error messages, int count, per item:
 *                     boolean compress, the stream (GZIP framed when compress)
 * 2048                int[] error codes, String[] error messages, int count, per item:
 *                     boolean replace, boolean compress, the stream (GZIP framed when compress)
 * </pre>
 */
public class OZRepositoryResponseItem extends OZCPResponseAbstract {
	private static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseItem");

	private String itemID;
	private String[] itemIDs;
	private boolean successable;
	private boolean[] successables;
	private boolean exists;
	private OZItemInfoImpl itemInfo;
	private OZItemInfoListImpl itemInfoList;
	private InputStream[] itemStreams;
	private int[] errorCode;
	private String[] errorMsg;
	private boolean[] compress;
	private boolean[] objStreams;
	private boolean[] replaces;
	private long[] modifiedTimes;
	private boolean isPartialItem;
	private String[] loaclCacheKeys;
	private int[] loaclCacheLengths;

	public OZRepositoryResponseItem() {
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseItem");
	}

	public void setItemID(String itemID) { this.itemID = itemID; }
	public String getItemID() { return itemID; }

	public void setItemIDs(String[] itemIDs) { this.itemIDs = itemIDs; }
	public String[] getItemIDs() { return itemIDs; }

	public void setSuccessable(boolean successable) { this.successable = successable; }
	public boolean isSuccessable() { return successable; }

	public void setSuccessables(boolean[] successables) { this.successables = successables; }
	public boolean[] getSuccessables() { return successables; }

	public void setExists(boolean exists) { this.exists = exists; }
	public boolean isExists() { return exists; }

	public void setItemInfoImpl(OZItemInfoImpl itemInfo) { this.itemInfo = itemInfo; }
	public OZItemInfoImpl getItemInfoImpl() { return itemInfo; }

	public void setItemInfoList(OZItemInfoListImpl itemInfoList) { this.itemInfoList = itemInfoList; }
	public OZItemInfoListImpl getItemInfoList() { return itemInfoList; }

	public void setItemStreams(InputStream[] itemStreams) { this.itemStreams = itemStreams; }
	public InputStream[] getItemStreams() { return itemStreams; }

	public void setErrorCode(int[] errorCode) { this.errorCode = errorCode; }
	public int[] getErrorCode() { return errorCode; }

	public void setErrorMsg(String[] errorMsg) { this.errorMsg = errorMsg; }
	public String[] getErrorMsg() { return errorMsg; }

	public void setCompress(boolean[] compress) { this.compress = compress; }
	public boolean[] getCompress() { return compress; }

	public void setObjStreams(boolean[] objStreams) { this.objStreams = objStreams; }
	public boolean[] getObjStreams() { return objStreams; }

	public void setIsReplaces(boolean[] replaces) { this.replaces = replaces; }
	public boolean[] getIsReplaces() { return replaces; }

	public void setModifiedTimes(long[] modifiedTimes) { this.modifiedTimes = modifiedTimes; }
	public long[] getModifiedTimes() { return modifiedTimes; }

	public void setIsPartialItem(boolean isPartialItem) { this.isPartialItem = isPartialItem; }
	public boolean getIsPartialItem() { return isPartialItem; }

	public void setLoaclCacheKeys(String[] loaclCacheKeys) { this.loaclCacheKeys = loaclCacheKeys; }
	public String[] getLoaclCacheKeys() { return loaclCacheKeys; }

	public void setLoaclCacheLengths(int[] loaclCacheLengths) { this.loaclCacheLengths = loaclCacheLengths; }
	public int[] getLoaclCacheLengths() { return loaclCacheLengths; }

	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			setType(in.readInt());
			int count;
			switch (type) {
			case 1:
			case 8192:
				itemIDs = readStrings(in);
				errorCode = readInts(in);
				errorMsg = readStrings(in);
				break;
			case 2:
				itemID = in.readString();
				break;
			case 4:
			case 8:
			case 1024:
			case 32768:
				successables = readBooleans(in);
				errorCode = readInts(in);
				errorMsg = readStrings(in);
				break;
			case 4096:
				successables = readBooleans(in);
				break;
			case 16:
			case 16384:
			case 131072:
				successable = in.readBoolean();
				break;
			case 32:
				exists = in.readBoolean();
				break;
			case 64:
				itemInfo = new OZItemInfoImpl();
				itemInfo.read(in);
				break;
			case 65536:
				itemInfoList = new OZItemInfoListImpl();
				itemInfoList.read(in);
				break;
			case 128:
			case 256:
				if (type == 256) {
					itemIDs = readStrings(in);
				}
				errorCode = readInts(in);
				errorMsg = readStrings(in);
				if (type == 256) {
					modifiedTimes = readLongs(in);
					isPartialItem = in.readBoolean();
				}
				count = readCount(in);
				itemStreams = new InputStream[count];
				compress = new boolean[count];
				objStreams = new boolean[count];
				if (isPartialItem) {
					loaclCacheKeys = new String[count];
					loaclCacheLengths = new int[count];
				}
				for (int i = 0; i < count; i++) {
					compress[i] = in.readBoolean();
					objStreams[i] = in.readBoolean();
					if (isPartialItem) {
						loaclCacheKeys[i] = in.readString();
						loaclCacheLengths[i] = in.readInt();
					}
					itemStreams[i] = StreamUtil.readStream(in);
				}
				break;
			case 512:
			case 2048:
				errorCode = readInts(in);
				errorMsg = readStrings(in);
				count = readCount(in);
				itemStreams = new InputStream[count];
				compress = new boolean[count];
				if (type == 2048) {
					replaces = new boolean[count];
				}
				for (int i = 0; i < count; i++) {
					if (type == 2048) {
						replaces[i] = in.readBoolean();
					}
					compress[i] = in.readBoolean();
					itemStreams[i] = compress[i] ? StreamUtil.readCompressedStream(in) : StreamUtil.readStream(in);
				}
				break;
			default:
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());
			int count;
			switch (type) {
			case 1:
			case 8192:
				writeStrings(out, itemIDs);
				writeInts(out, errorCode);
				writeStrings(out, errorMsg);
				break;
			case 2:
				out.writeString(itemID);
				break;
			case 4:
			case 8:
			case 1024:
			case 32768:
				writeBooleans(out, successables);
				writeInts(out, errorCode);
				writeStrings(out, errorMsg);
				break;
			case 4096:
				writeBooleans(out, successables);
				break;
			case 16:
			case 16384:
			case 131072:
				out.writeBoolean(successable);
				break;
			case 32:
				out.writeBoolean(exists);
				break;
			case 64:
				(itemInfo == null ? new OZItemInfoImpl() : itemInfo).write(out);
				break;
			case 65536:
				(itemInfoList == null ? new OZItemInfoListImpl() : itemInfoList).write(out);
				break;
			case 128:
			case 256:
				if (type == 256) {
					writeStrings(out, itemIDs);
				}
				writeInts(out, errorCode);
				writeStrings(out, errorMsg);
				boolean partial = (type == 256) && isPartialItem;
				if (type == 256) {
					writeLongs(out, modifiedTimes);
					out.writeBoolean(partial);
				}
				count = (itemStreams == null) ? 0 : itemStreams.length;
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					out.writeBoolean(flag(compress, i));
					out.writeBoolean(flag(objStreams, i));
					int cached = 0;
					if (partial) {
						out.writeString(loaclCacheKeys == null ? "" : loaclCacheKeys[i]);
						cached = (loaclCacheLengths == null || itemStreams[i] == null) ? 0 : Math.max(loaclCacheLengths[i], 0);
						out.writeInt(cached);
					}
					try {
						if (cached > 0) {
							skipFully(itemStreams[i], cached);
						}
						StreamUtil.writeStream(out, itemStreams[i]);
					} finally {
						StreamUtil.closeQuietly(itemStreams[i]);
					}
				}
				break;
			case 512:
			case 2048:
				writeInts(out, errorCode);
				writeStrings(out, errorMsg);
				count = (itemStreams == null) ? 0 : itemStreams.length;
				out.writeInt(count);
				for (int i = 0; i < count; i++) {
					if (type == 2048) {
						out.writeBoolean(flag(replaces, i));
					}
					out.writeBoolean(flag(compress, i));
					try {
						if (flag(compress, i)) {
							StreamUtil.writeCompressedStream(out, itemStreams[i]);
						} else {
							StreamUtil.writeStream(out, itemStreams[i]);
						}
					} finally {
						StreamUtil.closeQuietly(itemStreams[i]);
					}
				}
				break;
			default:
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	private static boolean flag(boolean[] flags, int i) {
		return flags != null && i < flags.length && flags[i];
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					return;
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	private static int readCount(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		return count;
	}

	private static void writeStrings(OZDataOutputStream out, String[] values) throws IOException {
		out.writeInt(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeString(values[i]);
		}
	}

	private static String[] readStrings(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readString();
		}
		return values;
	}

	private static void writeInts(OZDataOutputStream out, int[] values) throws IOException {
		out.writeInt(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	private static void writeLongs(OZDataOutputStream out, long[] values) throws IOException {
		out.writeInt(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeLong(values[i]);
		}
	}

	private static long[] readLongs(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		long[] values = new long[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readLong();
		}
		return values;
	}

	private static void writeBooleans(OZDataOutputStream out, boolean[] values) throws IOException {
		out.writeInt(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; i++) {
			out.writeBoolean(values[i]);
		}
	}

	private static boolean[] readBooleans(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) {
			return null;
		}
		boolean[] values = new boolean[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}
}
