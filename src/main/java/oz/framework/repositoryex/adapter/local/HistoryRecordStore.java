package oz.framework.repositoryex.adapter.local;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.helper.StringUtil;
import oz.util.StringUtil2;

/**
 * 
 * <p>The class stores history information of item in repository modification.</p>
 * 
 * <p>Each record holds four fields separated by "$OZ$":
 * check-in time, user, description and comment.</p>
 * 
 */
public class HistoryRecordStore {
	
	public static OZLocalRepositoryAdapter adapter = null ;
	
	private static String[] loadHistoryFields(String aHistoryFilePath) throws OZRepositoryException {

		OZFileWapper historyFile = new OZFileWapper(adapter.getHistoryWebDAV() ,adapter.NONE_HISTORY_PATH, aHistoryFilePath.substring(adapter.NONE_HISTORY_PATH.length())) ;
		String[] fields = null ;

		if(!historyFile.exists()){
			fields = new String[4];
			return fields ;
		}

		InputStreamReader isr = null;
		StringBuffer contents = new StringBuffer();
		try {
			isr = new InputStreamReader(historyFile.getInputStream(), "utf-8");
			char[] buf = new char[64];
			for (int len; 0 < (len = isr.read(buf)); ) {
				contents.append(buf, 0, len);
			}
		} catch (UnsupportedEncodingException e) {
			throw new OZRepositoryException("Invalid encoding. " + e.getMessage());
		} catch (IOException e) {
			throw new OZRepositoryException("Failed to read history record. " + e.getMessage());
		} finally {
			try {
				if (null != isr) {
					isr.close();
				}
			} catch (IOException e) {
				throw new OZRepositoryException("Failed to close history record file. ");
			}
		}
		fields = StringUtil.split(contents.toString(), "$OZ$", true);
		if (null == fields || 4 > fields.length) { // Invalid info.
			throw new OZRepositoryException("Invalid history information. ");
		}
		
		return fields;
	}

	private static void saveHistoryFields(String aHistoryFilePath, String[] fields) throws OZRepositoryException {

		StringBuffer contents = new StringBuffer();
		for (int idx = 0; idx < fields.length - 1; idx++) {
			contents.append(fields[idx]).append("$OZ$");
		}
		contents.append(fields[fields.length - 1]);

		OutputStreamWriter osw = null;
		try {
			
			OZFileWapper historyFile = new OZFileWapper(adapter.getHistoryWebDAV() ,adapter.NONE_HISTORY_PATH, aHistoryFilePath.substring(adapter.NONE_HISTORY_PATH.length())) ;
			historyFile.getParentFile().mkdirs() ;
			osw = new OutputStreamWriter(historyFile.getOutputStream(), "utf-8");
			osw.write(contents.toString());
		} catch (UnsupportedEncodingException e) {
			throw new OZRepositoryException("Invalid encoding. " + e.getMessage());
		} catch (IOException e) {
			throw new OZRepositoryException("Failed to write history record. " + e.getMessage());
		} finally {
			try {
				if (null != osw) {
					osw.close();
				}
			} catch (IOException e) {
				throw new OZRepositoryException("Failed to close history record file. ");
			}
		}
	}

	/**
	 * <p>It returns the history information stored in the record.</p>
	 * 
	 * @param historyFilePathInfile history file path name in the repository.
	 * @return {@link OZHistoryInfoImpl} object.
	 * @throws OZRepositoryException raised when getting history information failed.
	 * 
	 */
	protected static OZHistoryInfoImpl getHistoryInfo(String historyFilePathInfile)throws OZRepositoryException{
		String[] fields = loadHistoryFields(historyFilePathInfile);
		OZHistoryInfoImpl info = new OZHistoryInfoImpl();
		info.setHistoryCheckInTime(StringUtil2.parseLong(fields[0]));
		info.setHistoryCheckInUser(fields[1]);
		info.setHistoryCheckInComment(fields[3]);
		return info ;
	}
	
	/**
	 * <p>The method returns only description.</p>
	 * 
	 * @param historyFilePathInfile a history file name in the repository .
	 * @return description of item.
	 */
	protected static String getDescription(String historyFilePathInfile) throws OZRepositoryException{
		String[] fields = loadHistoryFields(historyFilePathInfile);
		return fields[2];
	}
	
	/**
	 * <p>The method returns only comment in file.</p>
	 * 
	 * @param historyFilePathInfile a history file name in the repository .
	 * @return comment of item.
	 * @throws OZRepositoryException 
	 */
	protected static String getComment(String historyFilePathInfile) throws OZRepositoryException{
		String[] fields = loadHistoryFields(historyFilePathInfile);
		return fields[3];
	}
	
	/**
	 * <p>The method sets history information.</p>
	 * 
	 * @param historyFilePathInfile history file path in the repository.
	 * @param timemillis modified time.
	 * @param noneUserID user Id string.
	 * @param workingComment at the modification.
	 * @throws OZRepositoryException raising exception that setting information fail.
	 */
	protected static void set(String historyFilePathInfile ,long timemillis ,String noneUserID ,String workingComment) throws OZRepositoryException {
		String[] fields = new String[4];
		fields[0] = "" + timemillis;
		fields[1] = noneUserID;
		fields[2] = "";
		fields[3] = workingComment;

		saveHistoryFields(historyFilePathInfile, fields) ;
	}

	/**
	 * <p>The method sets description of item in the store.</p>
	 * 
	 * @param historyFilePathInfile a history file name in the repository.
	 * @param description of item.
	 * @throws OZRepositoryException 
	 */
	protected static void setDescription(String historyFilePathInfile ,String description) throws OZRepositoryException{
		String[] fields = loadHistoryFields(historyFilePathInfile);
		fields[2] = description;
		
		saveHistoryFields(historyFilePathInfile, fields) ;
	}
	
	/**
	 * <p>The method sets comment of item in the store.</p>
	 * 
	 * @param historyFilePathInfile a history file name in the repository.
	 * @param comment user comment of item.
	 * @throws OZRepositoryException 
	 * 
	 */
	protected static void setComment(String historyFilePathInfile ,String comment) throws OZRepositoryException{
		String[] fields = loadHistoryFields(historyFilePathInfile);
		fields[3] = comment;
		
		saveHistoryFields(historyFilePathInfile, fields) ;
	}
}
