/*
 * Gives clients one object for remote scheduler operations by forwarding every instance call,
 * arguments unchanged, to one of three API objects. Published-file calls go to publishedFiles.
 * Their Program-named counterparts go to externalPrograms. Task, scheduler, export, print, login
 * and log calls go to outterProc. The two static helpers write and read a Properties object as a
 * count followed by key/value string pairs, so a stream written by writeProperties can be read
 * back by readProperties in the same order.
 */
package oz.scheduler.cp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.RecentLogData;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.FileInfo;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.util.SortProperties;

public class ClientManager {
	private static ClientManager instance = null;
    public static ClientManager getInstance() {
        if (instance == null) {
            return new ClientManager();
        }
        return instance;
    }
    private ExternalProgramsAPI externalPrograms = new ExternalProgramsAPI();
    private OutterProcAPI outterProc = new OutterProcAPI();
    private PublishedFilesAPI publishedFiles = new PublishedFilesAPI();
	/**
	 * The published-file group lists, reads and removes files and creates and removes directories
	 * under a path on the given server; any SchedulerException from the API reaches the caller
	 * unchanged.
	 */
	public FileInfo[] getFileList(ServerInfo info, String path) throws SchedulerException{
		return publishedFiles.getFileList(info, path);
	}
	public void removeDirectory(ServerInfo info, String path, boolean okWithFil) throws SchedulerException{
		publishedFiles.removeDirectory(info,path,okWithFil);
	}
	public void createDirectory(ServerInfo info, String path) throws SchedulerException{
		publishedFiles.createDirectory(info, path);
	}
	public byte[] getFile(ServerInfo info, String path) throws SchedulerException{
		return publishedFiles.getFile(info, path);
	}
	public void removeFiles(ServerInfo info, String path, String[] removeNames) throws SchedulerException{
		publishedFiles.removeFiles(info, path, removeNames);
	}
	/**
	 * These mirror the published-file operations but act on the external-programs area; only this
	 * area also has a putFile call for uploading contents.
	 */
	public FileInfo[] getProgramFileList(ServerInfo info, String path) throws SchedulerException{
		return externalPrograms.getFileList(info, path);
	}
	public void removeProgramDirectory(ServerInfo info, String path, boolean okWithFil) throws SchedulerException{
		externalPrograms.removeDirectory(info,path,okWithFil);
	}
	public void createProgramDirectory(ServerInfo info, String path) throws SchedulerException{
		externalPrograms.createDirectory(info, path);
	}
	public byte[] getProgramFile(ServerInfo info, String path) throws SchedulerException{
		return externalPrograms.getFile(info, path);
	}
	public void removeProgramFiles(ServerInfo info, String path, String[] removeNames) throws SchedulerException{
		externalPrograms.removeFiles(info, path, removeNames);
	}
	public void putProgramFile(ServerInfo info, String path, byte[] contents) throws SchedulerException{
		externalPrograms.putFile(info, path, contents);
	}
	
	/**
	 * The task and scheduler group passes the task configuration and its extra configuration as
	 * separate SortProperties, and results come back as whatever outterProc builds.
	 */
	public String setTaskInfo(ServerInfo info,SortProperties config,SortProperties extraConfig) throws SchedulerException{
		return outterProc.setTaskInfo(info,config,extraConfig);
	}
	public SortProperties[] getTaskInfo(ServerInfo info,String taskName) throws SchedulerException{
		return outterProc.getTaskInfo(info,taskName);
	}
	public ScheduledTask[] getTaskInfoList(ServerInfo info) throws SchedulerException{
		return outterProc.getTaskInfoList(info);
	}
	public TaskResult[] getTaskResultList(ServerInfo info,String orderStatus,String sdate, String edate) throws SchedulerException{
		return outterProc.getTaskResultList(info,orderStatus,sdate,edate);
	}
	public byte[] getTaskInfoFile(ServerInfo info,String fileNamePath) throws SchedulerException{
		return outterProc.getTaskInfoFile(info, fileNamePath);
	}
	public void removeTaskInfo(ServerInfo info,String fileNamePath) throws SchedulerException{
		outterProc.removeTaskInfo(info, fileNamePath);
	}
	public void stopScheduler(ServerInfo info,boolean force) throws SchedulerException{
		outterProc.stopScheduler(info,force);
	}
	public void restartScheduler(ServerInfo info) throws SchedulerException{
		outterProc.restartScheduler(info);
	}
	public SortProperties getSchedulerConfig(ServerInfo info) throws SchedulerException{
		return outterProc.getSchedulerConfig(info);
	}
	public void setSchedulerConfig(ServerInfo info,SortProperties prop) throws SchedulerException{
		outterProc.setSchedulerConfig(info, prop);
	}
	public void setTaskPause(ServerInfo info, String fileName) throws SchedulerException{
		outterProc.setTaskPause(info, fileName);
	}
	public void setTaskResume(ServerInfo info, String fileName) throws SchedulerException{
		outterProc.setTaskResume(info, fileName);
	}
	public boolean makePDF(ServerInfo info,SortProperties config,SortProperties extraConfig) throws SchedulerException{
		return outterProc.makePDF(info,config,extraConfig);
	}
	
	public DirectExportResult export(ServerInfo info,SortProperties config,SortProperties extraConfig, boolean createPdf) throws SchedulerException{
		return outterProc.export(info,config,extraConfig,createPdf);
	}
	public DirectPrintResult print(ServerInfo info,SortProperties config,SortProperties extraConfig) throws SchedulerException{
		return outterProc.print(info,config,extraConfig);
	}
	public Hashtable exortByteArray(ServerInfo info, SortProperties config, SortProperties extraConfig,boolean createPdf) throws SchedulerException{
		return outterProc.exortByteArray(info,config,extraConfig,createPdf);
	}
	/**
	 * Login takes a ServerInfo, but the log methods below take none, so which server's logs they
	 * reach is decided inside outterProc.
	 */
	public boolean loginToServer(ServerInfo si)throws SchedulerException{
		return outterProc.login(si);
	}
	public SortProperties getLogConfiguration()throws SchedulerException{
		return outterProc.getLogConfiguration();
	}
	public byte[] getLogFile(String logFileName)throws SchedulerException{
		return outterProc.getLogFile(logFileName);
	}
	public RecentLogData getRecentLogs(long logSendId ,int row,boolean order)throws SchedulerException{
		return outterProc.getRecentLogs(logSendId,row,order);
	}
	public RecentLogData getMonRecentLogs(long logSendId ,int row,boolean order)throws SchedulerException{
		return outterProc.getMonRecentLogs(logSendId,row,order);
	}
	public String[] getLogFileNames()throws SchedulerException{
		return outterProc.getLogFileNames();
	}
	public String[] getMonLogFileNames()throws SchedulerException{
		return outterProc.getMonlogFileNames();
	}
	public void setLogConfiguration(SortProperties prop)throws SchedulerException{
		outterProc.setLogConfiguration(prop);
	}
	
	public void setLogConfigurationEx(SortProperties prop)throws SchedulerException{
		outterProc.setLogConfigurationEx(prop);
	}
	
	public InputStream getLogFileStream()throws SchedulerException{
		return outterProc.getLogFileStream();
	}
	public File[] getLogFileList(long l)throws SchedulerException{
		return outterProc.getLogFileList(l);
	}
	public File[] getMonLogFileList(long l)throws SchedulerException{
		return outterProc.getMonLogFileList(l);
	}
	/**
	 * Writes the property count as an int, then each name and its value as strings. For example
	 * {a=1, b=2} becomes 2, "a", "1", "b", "2", with pair order following the enumeration, which
	 * Properties does not fix.
	 */
	public static void writeProperties(OZDataOutputStream stream,Properties prop) throws IOException{
		// propertyNames also yields names that come only from the defaults table, so those are
		// written out as ordinary entries.
		Enumeration e = prop.propertyNames();
		// The names are gathered first because the count must be written before any pair.
		Vector v = new Vector();
		while(e.hasMoreElements()){
			v.add((String)e.nextElement());
		}
		stream.writeInt(v.size());
		for(int i=0;i<v.size();i++){
			stream.writeString((String)v.elementAt(i));
			// The "" fallback writes a value for every name the enumeration listed, so each name
			// is always followed by a value string.
			stream.writeString(prop.getProperty((String)v.elementAt(i),""));
		}
	}
	/**
	 * Reads the layout written by writeProperties. A count of zero or less gives an empty
	 * Properties, and a repeated key keeps the value read last.
	 */
	public static Properties readProperties(OZDataInputStream stream) throws IOException{
		int len = stream.readInt();
		Properties prop = new Properties();
		for(int i=0;i<len;i++){
			// Java evaluates arguments left to right, so the first readString is the key and the
			// second the value, matching the write order.
			prop.setProperty(stream.readString(),stream.readString());
		}
		return prop;
	}
}
