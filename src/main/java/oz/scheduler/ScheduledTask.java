/*
 * Holds one scheduled task's identity, schedule text and status, and moves it over the OZ data
 * streams. Each read overload mirrors the write overload with the same signature, field by field
 * and in the same order. A stream therefore has to be read with the overload, and the version
 * value, that wrote it. The versioned pair adds task name and group name when the version is 6549
 * or higher.
 */
package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.SortProperties;

public class ScheduledTask implements Serializable
{
	public String taskID = "";
	public String categoryName = "";
	public String reportName = "";
	public int schedulingType;
	public String schedulingTypeStr = "";
	public String nextRunTimeStr = "";
	public String lastRunTimeStr = "";
	public char status = ' ';
	public String taskName = "";
	/**
	 * Defaults to "/" and keeps that value whenever the versioned read gets a version below 6549.
	 */
	public String taskGroupName = "/";
	public int taskType;
	
	// 설정, 보내기 관련 속성 관리
	public SortProperties configMap = null;
	/**
	 * Neither these two maps nor taskType is read or written by any of the four stream methods, so
	 * they never travel with the stream.
	 */
	public SortProperties exportMap = null;
	
	public ScheduledTask()
	{
		
	}
	
	/**
	 * Reads the eight base fields in a fixed order. taskName and taskGroupName keep whatever
	 * values they already hold.
	 */
	public void read(OZDataInputStream stream) throws IOException 
	{
		this.taskID = stream.readString();
		this.categoryName = stream.readString();
		this.reportName = stream.readString();
		this.schedulingType = stream.readInt();
		this.schedulingTypeStr = stream.readString();
		this.nextRunTimeStr = stream.readString();
		this.lastRunTimeStr = stream.readString();
		this.status = stream.readChar();
		
	}


	public void read(OZDataInputStream stream, int ozserver_version) throws IOException 
    {
		this.taskID = stream.readString();
		this.categoryName = stream.readString();
		this.reportName = stream.readString();
		this.schedulingType = stream.readInt();
		this.schedulingTypeStr = stream.readString();
		this.nextRunTimeStr = stream.readString();
		this.lastRunTimeStr = stream.readString();
		this.status = stream.readChar();
		// 작업이름, 작업그룹명
		if(ozserver_version >= 6549) { 
			// Example: version 6548 stops after status, while 6549 reads two more strings. A
			// writer and reader on different sides of 6549 would misalign every later read.
			this.taskName = stream.readString();
			this.taskGroupName = stream.readString();
		}
	}

	
	public void write(OZDataOutputStream stream) throws IOException
	{
		stream.writeString(this.taskID);
		stream.writeString(this.categoryName);
		stream.writeString(this.reportName);
		stream.writeInt(this.schedulingType);
		stream.writeString(this.schedulingTypeStr);
		stream.writeString(this.nextRunTimeStr);
		stream.writeString(this.lastRunTimeStr);
		stream.writeChar(this.status);
	}


	/**
	 * Must use the same version value the reader will pass, or the two trailing strings are left
	 * unread or read as missing.
	 */
	public void write(OZDataOutputStream stream, int ozserver_version) throws IOException
    {
		stream.writeString(this.taskID);
		stream.writeString(this.categoryName);
		stream.writeString(this.reportName);
		stream.writeInt(this.schedulingType);
		stream.writeString(this.schedulingTypeStr);
		stream.writeString(this.nextRunTimeStr);
		stream.writeString(this.lastRunTimeStr);
		stream.writeChar(this.status);
		// 작업이름, 작업그룹명
		if(ozserver_version >= 6549) {
			stream.writeString(this.taskName);
			stream.writeString(this.taskGroupName);
		}
	}
	
}
