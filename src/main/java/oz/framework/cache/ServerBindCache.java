/*
 * Caches server bind results as files on disk, keyed by the request's bind parameters. Both public
 * methods turn the parameters into a sorted key string and hash it to a short file name.
 * writeCache stores a version, the key string, the write time, each item's ID and update time, the
 * result bytes and session attributes in a temporary file, then renames it into a two-level
 * directory. readCache finds a file only through the shared filePaths table, so it only sees files
 * this instance wrote since the last clear.
 */
package oz.framework.cache;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpSession;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class ServerBindCache {

	OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZServerBindCache");

	/**
	 * Maps the hashed cache name to the full file path; an entry is dropped when its file has
	 * vanished or a write fails.
	 */
	private Hashtable filePaths = new Hashtable(); // <cachefilename:cachefilepath>
	
	/**
	 * Builds the cache key string from the bind parameters, sorted by name.
	 */
	private String toKeyString ( Hashtable reqBindInfo ) {
		// The TreeMap orders keys naturally, so the same parameters in any insertion order give
		// the same string; for {B=2, a=1} the result is "b=2$OZ$a=1$OZ$", since uppercase sorts
		// first and only the printed name is lowercased.
		Set keys = Collections.synchronizedSortedMap(new TreeMap(reqBindInfo)).keySet();
		
		StringBuffer bindInfoBuffer = new StringBuffer();
		Iterator iterator = keys.iterator();
		while ( iterator.hasNext() ) {
			String key = iterator.next().toString();
			bindInfoBuffer.append(key.toLowerCase());
			bindInfoBuffer.append("=");
			bindInfoBuffer.append(reqBindInfo.get(key));
			bindInfoBuffer.append("$OZ$");
		}
		return bindInfoBuffer.toString();
	}
	
	/**
	 * Folds the hash code of the key string into a short and formats it as a sign digit plus five digits.
	 */
	private String hashKey ( String keyString ) {
		// The 32-bit hash is folded to 16 bits by XOR of its halves, so different key strings can
		// share a name; readCache guards against this by comparing the stored key string.
		int cacheHashedVal = keyString.hashCode();
		
		short lowerHalf = (short)cacheHashedVal;
		short upperHalf = (short)(cacheHashedVal>>16);
		short result = (short)(lowerHalf^upperHalf);
		
		StringBuffer cacheFileName = new StringBuffer();
		// The first character encodes the sign: "0" for positive, "1" for zero or negative, which
		// is then made positive.
		if(result>0){
			cacheFileName.append("0");
		} else {
			cacheFileName.append("1");
			result = (short)Math.abs(result);
		}
		
		
		// Pads to five digits after the sign digit, e.g. -42 becomes "1" + "00042" = "100042", and
		// 0 becomes "100000".
		switch( ((result+"").length()) ){
			case 1:
				cacheFileName.append("0000");
				cacheFileName.append(result);
				break;
			case 2:
				cacheFileName.append("000");
				cacheFileName.append(result);
				break;
			case 3:
				cacheFileName.append("00");
				cacheFileName.append(result);
				break;
			case 4:
				cacheFileName.append("0");
				cacheFileName.append(result);
				break;
			default:
				cacheFileName.append(result);
		}
		return cacheFileName.toString();
	}
	
	/**
	 * Returns the path of the cache file, creating its directory if needed.
	 */	
	private String getCacheFilePath(String cacheFileName) throws IOException{
		String cacheDirectoryPath = ResourceManager.getInstance().getCacheFramworkManager().getCacheDirectoryPath();
		// The first two and next two characters become nested directories, e.g. "100042" is stored
		// as ".../10/00/100042.serverbind_cache", which spreads files over subdirectories; names
		// shorter than four characters would fail here.
		String directoryName1 = cacheFileName.substring(0,2);
		String directoryName2 = cacheFileName.substring(2,4);
		cacheDirectoryPath = cacheDirectoryPath + "/" + directoryName1 + "/" + directoryName2;
		
		cacheDirectoryPath = oz.util.path.PathNormalizer.normalize(cacheDirectoryPath);
		File cacheDir = new File(cacheDirectoryPath);
		if ( !cacheDir.exists() ) {
			if ( !cacheDir.mkdirs() ) throw new IOException("Server bind cache directory does not created :"+cacheDir.getAbsolutePath());
		}		

		return cacheDirectoryPath+"/"+cacheFileName+".serverbind_cache";
	}
	
	/**
	 * Creates a temporary file in the cache file's directory.
	 */	
	private File createTempCacheFile(String cacheFileName) throws IOException {
		String cacheDirectoryPath = ResourceManager.getInstance().getCacheFramworkManager().getCacheDirectoryPath();
		String directoryName1 = cacheFileName.substring(0,2);
		String directoryName2 = cacheFileName.substring(2,4);
		cacheDirectoryPath = cacheDirectoryPath + "/" + directoryName1 + "/" + directoryName2;
		
		cacheDirectoryPath = oz.util.path.PathNormalizer.normalize(cacheDirectoryPath);
		File cacheDir = new File(cacheDirectoryPath);
		if ( !cacheDir.exists() ) {
			if ( !cacheDir.mkdirs() ) throw new IOException("Server bind cache directory does not created :"+cacheDir.getAbsolutePath());
		}
		// The temporary file is made in the same directory as the final file so the rename in
		// writeCache moves it within one directory.
		return File.createTempFile("oz_","_temp", cacheDir);
	}
	
	/**
	 * 서버 바인드 캐쉬 파일이 실제 존재하는지 확인
	 */
	private String findCachedFile ( String cacheKey ) {
		if ( filePaths.containsKey(cacheKey) ) {
			String cachedFilePath = filePaths.get(cacheKey).toString();
			if ( new File(cachedFilePath.toString()).exists() ) {
				return cachedFilePath;
			} else {
				filePaths.remove(cacheKey);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @param reqBindInfo	: 인자 Table
	 * @param req		: Http request
	 * @param cacheUsedLastUpdateTime : Client 에게 로컬 캐쉬를 이용하도록 하려면 이 값을 셋팅해야 한다.
	 */
	public byte[] readCache (Hashtable reqBindInfo, OZHttpServletRequest req, long[] cacheUsedLastUpdateTime ) {
		
		// timeOut = -1 파라미터를 전달받은 값으로 부터 계산된 유예시간이다. 
		int timeOut = -1;
		// The parameter is in seconds; when absent or not a number, timeOut stays -1 and the
		// configured valid time is used instead.
		String customTimeout = req.getParameter("ozservercachevalidtime");
		if ( customTimeout != null ) {
			try {
				timeOut = Integer.parseInt(customTimeout.toString());
			} catch ( Exception e ) {
				timeOut = -1;
			}
		}
		// A value of zero disables reading, so the caller binds afresh.
		if ( timeOut == 0 ) {
			logger.debug("ServerBind cache valid time is zero. Created the cache.");
			return null;
		}

		
		
		int tmpTimeOut = timeOut;
		if ( timeOut < 0 ) {
			tmpTimeOut = ResourceManager.getInstance().getCacheFramworkManager().getCacheValidTime();
		}
		
		// Converts seconds to milliseconds, e.g. 60 becomes 60000.
		timeOut = tmpTimeOut*1000;
		String keyString = toKeyString(reqBindInfo);
		String cacheKey = hashKey(keyString);
		
		String cacheFile = findCachedFile(cacheKey);
		if ( cacheFile == null ) {
			logger.debug("ServerBind Cache is not exist.");
			return null;
		}
		
		FileInputStream fis = null;
		OZDataInputStream ois = null;

		try {
			fis = new FileInputStream(cacheFile);
			ois = new OZDataInputStream(new BufferedInputStream(fis));
			// skip the cache version
			ois.readInt();
			String cacheKeyFromFile = ois.readString();

			// A differing key string means another parameter set hashed to the same file name, so
			// it is treated as a miss.
			if ( !cacheKeyFromFile.equals(keyString)) {
				logger.debug("ServerBind cache key is not equals.");
				return null;
			}
			
			// 먼저 쓰여진 시간을 읽는다.
			long cacheStartTime = ois.readLong();
			
			int itemSize = ois.readInt();

			String[] ids = new String[itemSize];
			long[] origLastUpdateTimes = new long[itemSize];

			// Each recorded item's stored update time is compared with the repository's current
			// one, looked up as "guest"; any change invalidates the whole entry.
			for ( int a = 0; a < itemSize; a++ ) {
				ids[a] = ois.readString();
				origLastUpdateTimes[a] = ois.readLong();
				long curLastUpdateTime = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryItem()
						.getItemInfo("guest", ids[a]).getUpdateTime();

				if ( origLastUpdateTimes[a] != curLastUpdateTime ) {
					logger.debug("ServerBind this item has been changed :"+ids[a]);
					return null;
				}
			}
			
			long curTime = System.currentTimeMillis();
			long clientLastTimeOut = -1; 

			
			String clientCacheHeaderETGV = req.getHeader("If-None-Match");
			String clientCacheHeaderIMS = null;
			
				// An If-None-Match header takes priority; If-Modified-Since is only read when it
				// is empty.
				if ( !StringUtil2.isEmpty(clientCacheHeaderETGV) ) {
					// the ETag value from index 2 up to the first '-' is read as a long
					int sepIndex = clientCacheHeaderETGV.indexOf("-");
					if ( -1 < sepIndex ) {
						// Skips the first two characters and reads the text up to the first '-' as
						// a long, e.g. "xx5000-1" gives 5000; without a '-' the client time stays
						// -1.
						clientLastTimeOut = StringUtil2.toLong( clientCacheHeaderETGV.substring(2,sepIndex ) ); 
					}
				} else if ( !StringUtil2.isEmpty(req.getHeader("If-Modified-Since")) ) {
					
					clientCacheHeaderIMS = req.getHeader("If-Modified-Since");

					// The pattern has no weekday, and any parse failure leaves the client time at
					// -1, which falls through to the server-side age check.
					SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'",Locale.US);
					Date dateAlphabet = null;
					try {
						dateAlphabet = format.parse(clientCacheHeaderIMS);
						clientLastTimeOut = dateAlphabet.getTime(); 
					} catch ( Exception e ) {
						clientLastTimeOut = -1;
					}
				}
			
			
			if ( clientLastTimeOut >= 0 ) {
				// With timeOut 60000 and a client time 30000 ms old, the client is told to keep
				// its own copy by -1 in cacheUsedLastUpdateTime[0] and null is returned; otherwise
				// the file's own age decides.
				if ( curTime-clientLastTimeOut <= timeOut ) {
					// 이전 캐쉬를 이용하라고 명령한다.
					cacheUsedLastUpdateTime[0] = -1;
					logger.debug("ServerBind WebCache used.");
					return null;
				} else if ( curTime-cacheStartTime > timeOut ) {
					// 서버 바인드 캐쉬가 타임아웃 됐으므로 바인딩을 새로 해야 한다.
					logger.debug("ServerBind Cache timeout.");
					return null;
				}
			} else {
				// ETag 나 IMS가 캐쉬에 들어 있지 않는 경우 서버 바인드 캐쉬의 만료시간을 계산한다.
				if ( curTime-cacheStartTime > timeOut ) {
					// 서버 바인드 캐쉬가 타임아웃 됐으므로 바인딩을 새로 해야 한다.
					logger.debug("ServerBind Cache timeout.");
					return null;
				}
				
			}
			
			
			// 이시점이 되면 Client Timeout 조건이 맞지 않았으므로 캐쉬를 새로 서비스 해야 한다. 
			
			int variableSize = ois.readInt();
			byte[] returnBytes = new byte[variableSize];

			ois.read(returnBytes);

			// restore session attributes
			int sessionAttribute = ois.readInt();
			// Restored attributes are set on the session as raw byte arrays, exactly as they were
			// written.
			if ( sessionAttribute > 0 ) {
				OZHttpSession serverSession = req.getSession();
				for ( int a = 0; a < sessionAttribute; a++ ) {
					String key = ois.readString();
					int size = ois.readInt();
					byte[] value = new byte[size];
					ois.read(value);

					serverSession.setAttribute(key, value);
				}
			}

			logger.debug("use the cache file :"+cacheFile);
			// A hit reports the original write time to the caller.
			cacheUsedLastUpdateTime[0] = cacheStartTime; 
			return returnBytes;
		} catch (Throwable e ) {
			logger.error("Server Bind Cache Error : "+e.getMessage(), e);
			return null;
		} finally {
			if ( ois != null ) try { ois.close(); } catch (Exception e ) {}
			if ( fis != null ) try { fis.close(); } catch (Exception e ) {}
		}
	}

	/**
	 * Writes the bind result to a temporary file and moves it to the cache file path.
	 */		
	public void writeCache (
			Hashtable reqBindInfo, Vector lastUpdateTime, byte[] retVal, 
			long[] cacheUsedLastUpdateTime, Hashtable sessionAttributes ) {
		
		// One timestamp serves as the stored write time, the value handed back to the caller and
		// the file's last-modified time.
		long lastUpdateTimeByNow = System.currentTimeMillis();
		
		String keyString = toKeyString(reqBindInfo);
		String cacheKey = hashKey(keyString);
		
		FileOutputStream fos = null;
		OZDataOutputStream oos = null;
		File tempCacheFile = null;
		
		try {

			String cachedFile = getCacheFilePath(cacheKey);
			tempCacheFile = createTempCacheFile(cacheKey);
			
			// The path is registered before any data is written; the catch block removes it again
			// if writing fails.
			filePaths.put(cacheKey, cachedFile);
			
			fos = new FileOutputStream(tempCacheFile);
			oos = new OZDataOutputStream(new BufferedOutputStream(fos));

			int CACHE_VERSION = 20100801; // 캐쉬 버전과 관계된다.
			oos.writeInt(CACHE_VERSION);
			oos.writeString(keyString);
			
			oos.writeLong(lastUpdateTimeByNow);
			
			int validCount = 0;
			// Counts all item infos across the vector's arrays so they can be flattened into one
			// array in order.
			for ( int a = 0; a < lastUpdateTime.size(); a++ ) {
				IOZItemInfo[] info = (IOZItemInfo[])lastUpdateTime.elementAt(a);
				validCount = validCount + info.length; 
			}
			
			IOZItemInfo[] tmpInfo = new IOZItemInfo[validCount];
			int cursor = 0;
			for ( int a = 0; a < lastUpdateTime.size(); a++ ) {
				IOZItemInfo[] info = (IOZItemInfo[])lastUpdateTime.elementAt(a);
				for ( int b = 0; b < info.length; b++ ) {
					tmpInfo[cursor++] = info[b];
				}
			}
			
			
			int itemSize = tmpInfo.length;
			oos.writeInt(itemSize);
			// Items are written as ID then update time, the pairs readCache reads back in its item
			// loop.
			for ( int a = 0; a < itemSize; a++ ) {
				oos.writeString(tmpInfo[a].getItemID());
				oos.writeLong(tmpInfo[a].getUpdateTime());
			}

			// write data
			int variableSize = retVal.length;
			oos.writeInt(variableSize);
			oos.write(retVal);

			// write session
			if ( sessionAttributes != null && sessionAttributes.size() > 0 ) {
				Hashtable attributes = sessionAttributes;
				oos.writeInt(attributes.size());
				Enumeration attrKeys = attributes.keys();
				while ( attrKeys.hasMoreElements() ) {
					String key = (String)attrKeys.nextElement();
					byte[] val = (byte[])attributes.get(key);
					oos.writeString(key);
					oos.writeInt(val.length);
					oos.write(val);
				}
			} else {
				oos.writeInt(0);
			}

			oos.flush();
			// The stream is closed before the rename so all buffered data is in the temporary
			// file.
			oos.close();
			
			cacheUsedLastUpdateTime[0] = lastUpdateTimeByNow;
			try {
				// 유효한 캐쉬를 이미 저장중이므로 현재 시점의 시간을 이전 캐쉬 수정시간으로 사용한다.
				File cache = new File(cachedFile);
				// Any existing file is deleted first, then the temporary file is renamed into
				// place; failures here are ignored and the entry stays registered.
				if ( cache.exists() ) cache.delete(); 
				tempCacheFile.renameTo(cache);
				new File(cachedFile).setLastModified(lastUpdateTimeByNow);
			} catch ( Exception te ) {
			}
		} catch (Throwable e ) {
			
			logger.error("ServerBind cache does not registered."+e.getMessage(), e);
			
			// On failure the name is forgotten so readCache cannot pick up a partial or missing
			// file.
			if ( filePaths.containsKey(cacheKey) ) {
				filePaths.remove(cacheKey);
				
			}
			// for browser cache
			cacheUsedLastUpdateTime[0] = -1;
		} finally {
			if ( oos != null ) try { oos.close(); } catch (Exception e ) {}
			if ( fos != null ) try { fos.close(); } catch (Exception e ) {}
			// Deletes the temporary file if it is still there.
			if ( tempCacheFile != null ) try { tempCacheFile.delete(); } catch (Exception e ) {}
		}
	}


	/**
	 * Forgets all known cache file paths.
	 */	
	public void clear () {
		// Only the in-memory table is emptied; files stay on disk but readCache can no longer find
		// them.
		filePaths.clear();
	}
}
