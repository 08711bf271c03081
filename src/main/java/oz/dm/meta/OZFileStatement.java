package oz.dm.meta;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ResourceManager;
import oz.udl.OZFileStoreLogTarget;

public final class OZFileStatement
	extends OZAbstractStatement
	implements OZFileStoreLogTarget 
{
	/**
	 * Attribute key whose value setupDataSource copies into fileName.
	 */
	private final String fileNameAttribute = "FILENAME"; 
	private String fileName ;

	private long fileAccessTime = 0;
	private String fileAccessState = null;
	private String filePath;

	private UserDefinedLogManager udlManager;

	public void setFileName( String fileName )
	{
		this.fileName = fileName ;
	}

	public String getFileName()
	{
		return fileName;
	}
  
  
	public InputStream getStreamInternal()  throws OZBindException 
	{

		// A design-time stream skips name resolution and tracing entirely.
		if (useDesignFile()) {
			return getDesignTimeStream();
		}

		String dynamicFileName = null;
		long startTime = System.currentTimeMillis();
		try {
			dynamicFileName = getDynamicValue( fileName );
			OZRepositoryAdapterManager oZRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
			String type = oZRepositoryAdapterManager.getRepositoryType();
			InputStream inputStream=null;
			// "ozp://" paths are read from the repository unless no repository is configured
			if( type.equalsIgnoreCase("NONE")|| !fileName.startsWith("ozp://")){
				inputStream = new FileInputStream( dynamicFileName );
			}else{
				try{
					inputStream = oZRepositoryAdapterManager.getItems(getDataModule().getUserID(), new String[]{dynamicFileName.substring("ozp://".length())},new boolean[]{false},new boolean[]{false} ,new long[]{0}  ,new int[1],new String[1],0,0xff00)[0];
				}catch(OZRepositoryException e){
					// Rewrapping repository errors sends them to the same not-found handler, code
					// 10101011, as missing local files.
					throw new FileNotFoundException(e.getMessage());
				}

			}
			long endTime = System.currentTimeMillis();
			cat.debug( "<"+getDataModule().getODIFilename()+" Set Name : "+this.getName() + ", " + (endTime-startTime)+"msec> Open the file " + dynamicFileName);
			// A successful open is traced with state "true".
			setTrace(dynamicFileName,startTime,endTime,"true");
		
			return inputStream;
		} catch( FileNotFoundException e ) {
			String message = "[File Name : " + name + "] Can't find this file.";
			cat.error( Helper.msg( 10101011, getDataModule().getODIFilename(), getName(), message ), e );
			// Failures are traced with "false:" plus the exception message before the CP exception
			// is thrown, so the trace is written even though the caller gets an exception.
			setTrace(dynamicFileName,startTime,System.currentTimeMillis(),"false:" +e.getMessage());
			throw CPExceptionFactory.create( 10101011, getName(), message, e );
		} catch( IOException e ) {
			String message = "[File Name : " + name + "] Occured I/O error during read this file.";
			cat.error( Helper.msg( 10101012, getDataModule().getODIFilename(), getName(), message ), e);
			setTrace(dynamicFileName,startTime,System.currentTimeMillis(),"false:" +e.getMessage());
			throw CPExceptionFactory.create( 10101012, getName(), message, e );
		}
	}



	public void release()
	{
	}
  
	protected void setupDataSource( AttributeList attributeList )
	{
		super.setupDataSource( attributeList );

		fileName = attributeList.getValue( fileNameAttribute );
	}

	public String getODIName()
	{
		return getDataModule().getODIFilename();
	}

	public String getDataSetName()
	{
		return "";
	}
    
	public String getDataStoreName()
	{
		return set.getDataStore().getName();
	}
	
	/**
	 * Maps each data-field and calc-field name of the parameter set to its current parameter
	 * value; with no parameter set the map is empty. Calc fields are inserted second, so a calc
	 * field sharing a name with a data field wins.
	 */
	public HashMap getOZParam(){
		HashMap oZParam = new HashMap();
		OZField fields[] = null;
		OZDataSet paramSet = getDataModule().getParameterSet();
		if( paramSet == null )
			return oZParam;
		fields = paramSet.getDataFields();
		OZField calcFields[] = paramSet.getCalcFields();
		int size = 0;
		size = ( null == fields ?  0 : fields.length ); 
		size += ( null == calcFields ?  0 : calcFields.length ); 
		for( int ii=0; ii<fields.length; ii++ ) 
		{
			oZParam.put( fields[ ii ].getFieldName(), getDataModule().getParameterValue(fields[ ii ].getFieldName() ) );
		}
		for( int ii=0; ii<calcFields.length; ii++ ) 
		{
			oZParam.put( calcFields[ ii ].getFieldName(), getDataModule().getParameterValue(calcFields[ ii ].getFieldName() ) );
		}
		return oZParam;
	}	
	
	
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public void setFilePath( String filePath)
	{
		this.filePath = filePath;
	}
	
	public long getFileAccessTime()
	{
		return fileAccessTime;
	}
	
	public void setFileAccessTime( long fileAccessTime)
	{
		this.fileAccessTime = fileAccessTime;
	}
	
	
	public String getFileAccessState()
	{
		return fileAccessState;
	}
	
	public void setFileAccessState( String fileAccessState)
	{
		this.fileAccessState = fileAccessState;
	}
	
	/**
	 * The data module always receives the access record. The user-defined log manager is fetched
	 * lazily on first use and then cached. The fields are filled only while user logging is
	 * enabled, and traceLog reads them back through the getters. Example: a start of 1000 ms and
	 * an end of 1250 ms store an access time of 250.
	 */
	public void setTrace( String dynamicFileName, long startTime, long endTime, String fileAccessState )
	{
		getDataModule().addDataInfo(getName(),fileAccessState,"",dynamicFileName);
		if( udlManager == null ) {
			udlManager = ResourceManager.getInstance().getUDLManager();
		}
				
		if(udlManager.isUserLogEnabled())
		{
			setFilePath( dynamicFileName );
			setFileAccessTime( endTime - startTime );
			setFileAccessState( fileAccessState );
		
			udlManager.traceLog(this);
		}
		
	}
}
