/*
 * Carries a scheduler control response across an OZ data stream, with the int type code choosing
 * which single payload follows the base message fields. read and write must walk the same per-type
 * layout: count-prefixed entries where there is a map, and length-prefixed bytes for file content.
 * For code 136, read differs from write: it saves each received file into a fresh directory under
 * the sent temp path and keeps that directory's path in place of the bytes. getUniqueFile supplies
 * those directories.
 */
package oz.scheduler.cp.message;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;
import oz.webconsole.util.CloseUtil;

public class OZSCHDResponseControl extends OZSCHDResponseAbstract implements
		IMessageConst {

	private static final OZLog logger = OZLogManager
			.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDResponseControl");

	/**
	 * Selects which payload field is serialized; fields belonging to other codes stay at their
	 * defaults.
	 */
	private int type;
	private boolean result;
	private SortProperties schedulerVersions;
	private String threadDump;
	private DirectPrintResult directPrintResult;
	private DirectExportResult directExportResult;
	private HashMap udeClass;
	/**
	 * Maps file name to byte[] for code 98 and when writing code 136; after reading code 136 it
	 * maps file name to the directory path string instead.
	 */
	private Hashtable directExportByteArray;
	public OZSCHDResponseControl() {
		this.setClassName("oz.scheduler.cp.message.OZSCHDResponseControl");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
	
	public SortProperties getSchedulerVersions() {
		return schedulerVersions;
	}

	public void setSchedulerVersions(SortProperties schedulerVersions) {
		this.schedulerVersions = schedulerVersions;
	}
	
	public String getThreadDump() {
		return threadDump;
	}

	public void setThrreadDumpLog(String threadDump) {
		this.threadDump = threadDump;
	}	
	
	public DirectPrintResult getDirectPrintResult()
	{
		return directPrintResult;
	}
	
	public DirectExportResult getDirectExportResult()
	{
		return directExportResult;
	}
	
	public void setDirectPrintResult(DirectPrintResult directPrintResult)
	{
		this.directPrintResult = directPrintResult;
	}
	
	public void setDirectExportResult(DirectExportResult directExportResult)
	{
		this.directExportResult = directExportResult;
	}
	 
	public void setUDEClass(HashMap udeClass) {
		this.udeClass = udeClass;
	}
	
	public Hashtable getDirectExportByteArray() 
	{
		return directExportByteArray;
	}
	
	/**
	 * Starts as an empty string and is replaced by the path read from the stream for code 136.
	 */
	private String localTempPath = "";
	public String getLocalTempPath() {
		return localTempPath;
	}

	public void setLocalTempPath(String localTempPath) {
		this.localTempPath = localTempPath;
	}

	public void setDirectExportByteArray(Hashtable directExportByteArray) 
	{
		this.directExportByteArray = directExportByteArray;
	}
	
	/**
	 * Base fields come first, then the type, then its payload; a code with no case here reads
	 * nothing further.
	 */
	public void read(OZDataInputStream dis, int messageVer) throws IOException { 
		super.read(dis,messageVer);
		type = dis.readInt();
		int cnt = 0;
		switch (type) {
		case 32:
		case 33:
		case 40:
		case 47:		
			result = dis.readBoolean();
			break;
		case 80:
			schedulerVersions = readProperties(dis);
			break;
		case 82:
			directPrintResult = new DirectPrintResult();
			directPrintResult.read(dis, messageVer);
			break;
		case 81:
		case 95:
			directExportResult = new DirectExportResult();
			directExportResult.read(dis, messageVer);
			break;
		case 85:
			this.threadDump = dis.readString();
			break;
		case 98:
			directExportByteArray = new Hashtable();
			cnt = dis.readInt();
			for (int i=0; i<cnt; i++) {
				String fileName = dis.readString();
				int fileSize = dis.readInt();
				byte[] fileBytes = new byte[fileSize];
				int count = 0;
				while (count < fileSize) count += dis.read(fileBytes, count, fileSize - count);
				directExportByteArray.put(fileName, fileBytes);
			}
			break;
		case 136:
			directExportByteArray = new Hashtable();
			String tempPath = dis.readString();
			this.setLocalTempPath(tempPath);
			cnt = dis.readInt();
			for (int i=0; i<cnt; i++) {
				String fileName = dis.readString();
				// Each file gets its own new directory, so two files with the same name in one
				// message do not overwrite each other.
				File uniqueDirectory = getUniqueFile(tempPath);
				int fileSize = dis.readInt();
				byte[] fileBytes = new byte[fileSize];
				int count = 0;
				while (count < fileSize) count += dis.read(fileBytes, count, fileSize - count);
				FileOutputStream fos = null;
				boolean saved = false;
				try{
					fos = new FileOutputStream(new File(uniqueDirectory.getAbsolutePath(),fileName));
					fos.write(fileBytes, 0, fileBytes.length);
					fos.flush();
					saved = true;
					fileBytes = null;					
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}finally{
					CloseUtil.closeQuietly(fos);
				}				
				// A file that failed to save is left out, so the map can hold fewer than cnt
				// entries.
				if (saved) {
					directExportByteArray.put(fileName, uniqueDirectory.getAbsolutePath());
				}
			}
			break;
		}
	}
	
	/**
	 * Names the directory after the current millisecond count; if that exists it tries suffixes in
	 * order, e.g. "12345" and "12345(1)" taken gives "12345(2)". The chosen path is created with
	 * mkdirs and returned.
	 */
	public File getUniqueFile(String parentPath){
		File resultFile = null;
		String newFileName = null; 
		String baseFileName = System.currentTimeMillis()+"";
		resultFile = new File(parentPath, baseFileName);
		boolean bCreated = false;
		if(!resultFile.exists()){
			resultFile.mkdirs();
			bCreated = true;
		}
		int fileCount = 1;
		while(!bCreated){
			newFileName = baseFileName + "(" + fileCount + ")";
			resultFile = new File(parentPath, newFileName);
			if(!resultFile.exists()){
				resultFile.mkdirs();
				bCreated = true;
				break;
			}else{
				fileCount = fileCount + 1;
			}
		}
		return resultFile;
	}

	/**
	 * Writes base fields, type, then the payload in the order read expects; code 86 is handled
	 * only here.
	 */
	public void write(OZDataOutputStream dos) throws IOException {
		super.write(dos);
		dos.writeInt(type);
		switch (type) {
		case 32:
		case 33:
		case 40:
		case 47:		
			dos.writeBoolean(result);
			break;
		case 80:
			writeProperties(dos, schedulerVersions);
			break;
		case 82:
			// Uses this message's own version rather than a caller-supplied one.
			directPrintResult.write(dos, this.getVersion());
			break;
		case 81:
		case 95:
			directExportResult.write(dos, this.getVersion());
			break;
		case 85:
			dos.writeString(threadDump);
			break;
		case 86: {
			// Entry count first, then a key/value string pair per entry; every key and value must
			// be a String or the casts below throw.
			dos.writeInt(udeClass.size());
			String key = "";
			String value = "";
			for (String key1: (Set<String>)udeClass.keySet()) {
				key = key1;
				value = (String)udeClass.get(key1);
				dos.writeString(key);
				dos.writeString(value);
			}
			break;
		}
		case 98:
			dos.writeInt(directExportByteArray.size());
			for (Enumeration e = directExportByteArray.keys(); e.hasMoreElements();) {
				String fileName = (String)e.nextElement();
				dos.writeString(fileName);
				byte[] fileBytes = (byte[])directExportByteArray.get(fileName);
				dos.writeInt(fileBytes.length);
				dos.write(fileBytes, 0, fileBytes.length);
				fileBytes = null;
				fileName = null;
			} 
			// The map is cleared and dropped once sent, so a second write of this message would
			// hit a null map.
			directExportByteArray.clear();
			directExportByteArray = null;
			break;
		case 136:
			// Writes the temp path before the count, matching the order read takes for code 136.
			dos.writeString(localTempPath);
			dos.writeInt(directExportByteArray.size());
			for (Enumeration e = directExportByteArray.keys(); e.hasMoreElements();) {
				String fileName = (String)e.nextElement();
				dos.writeString(fileName);
				byte[] fileBytes = (byte[])directExportByteArray.get(fileName);
				dos.writeInt(fileBytes.length);
				dos.write(fileBytes, 0, fileBytes.length);
				fileBytes = null;
				fileName = null;
			} 
			directExportByteArray.clear();
			directExportByteArray = null;
			break;			
		}
	}

}
