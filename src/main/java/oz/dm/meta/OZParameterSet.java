/*
 * Exposes the user-supplied report parameters as a data set with a single row. loadParameterValues
 * fetches each field's value from the data module by field name, turns a value equal to the
 * NULLMARK attribute into null, and stores it on the field. A ParameterResultSet over those fields
 * is then fed into the IDataSet one field at a time. bind, also used for batch runs, writes
 * through the data set's own output stream. The two real-time methods serialize into a memory
 * buffer and write one framed block to both the caller's stream and the module's real-time cache.
 * endLoading must run before any of them, because it builds the field arrays they read.
 */
package oz.dm.meta;

import com.forcs.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.CPExceptionFactory;

public final class OZParameterSet extends OZAbstractDataSet {

	private String nullMark = null;
    
    /**
     * NULLMARK is optional; when it is absent nullMark stays null and no parameter value is ever
     * replaced by null.
     */
    public void setAttr(AttributeList attributelist) {
    	super.setAttr(attributelist);
    	this.nullMark = attributelist.getValue("NULLMARK");
    }

    /**
     * The vectors filled during loading are copied into the arrays that bind, the real-time
     * methods, _write and loadParameterValues iterate over, so this must run first.
     */
    public void endLoading() {
    	dataFields = new OZParameterField[_dataFlds.size()];
    	_dataFlds.copyInto(dataFields);
        calcFields = new OZCalculatedField[_calcFlds.size()];
        _calcFlds.copyInto(calcFields);   
    }

    public void _write(PrintStream printstream) {
        printstream.println("  <OZParameterSet> [NAME:" + getName() + "]");
        for(int i = 0; i < dataFields.length; i++)
        	dataFields[i]._write(printstream);

        printstream.println("  </OZPatameterSet>");
    }

    /**
     * The name is fixed whatever the attributes say, so the invalid-set check, log lines and bind
     * exceptions all use this constant.
     */
    public final String getName(){
    	return "OZParam";
    }
    
	/**
	 * Returns without output when the module marks this set invalid; a missing parameter value
	 * throws from loadParameterValues before any stream is touched.
	 */
	public void bind( IDataModule idatamodule) throws OZBindException{
		if(getDataModule().IsInvalidSet(getName()))
			return;		

        loadParameterValues();
		IDataSetGrp idatasetgrp = GetIDataSetGrp(idatamodule);	
		IDataSet idataset = GetIDataSet();
		OZResultSet resultSet = null;
        // The stream is chosen by the group's hidden flag and the inherited name field, not by
        // getName().
        idataset.SetOutputStream(idatamodule.GetOutputStream(idatasetgrp.GetHidden(), name));
        idataset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
        try{
        	// The result set wraps the same field objects whose values were just set, so fillData
        	// reads the freshly loaded parameter values.
        	resultSet = new OZResultSet(new ParameterResultSet(dataFields));
        	idataset.SetStartPosition();
         	for(int idx = 0; idx < dataFields.length; idx++)
         		idataset.fillData(resultSet, dataFields[idx].getFieldName(), 
         						dataFields[idx].getFieldType(), dataFields[idx].isDecrypt);
        	// WEB-SERVICE-DRIVER
         	if("XML".equals(getDataModule().getServiceType())) {
         		// Calculated fields are written only for the XML service type, and their
         		// web-service value is passed directly instead of being read from the result set.
         		for(int idx = 0; idx < calcFields.length; idx++)
         			idataset.fillData(calcFields[idx].getWebServiceValue(), 
 									calcFields[idx].getFieldName(), 
 									calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
         	}
         	// A row is closed only if at least one field was filled; with zero data fields and
         	// zero calculated fields no row is written, but endup still runs.
         	if(dataFields.length > 0 || calcFields.length > 0)
         		idataset.next();
         	
           	// The data set is finalized and passed to endBind before it is registered in its
           	// group.
           	idataset.endup();
           	this.endBind(idataset);
           	idatasetgrp.AddDataSet(idataset);
          	cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> data-binding complete.");
           	if(resultSet != null) resultSet.close();
        }catch(SQLException e){       	
        	String errmsg = "Fail to read data from User Parameter.";
        	cat.error(Helper.msg(10101006, 
        					getDataModule().getODIFilename(), getName(), errmsg), e);
        	throw CPExceptionFactory.createBindException(10101006, getName(), errmsg, e);
        }catch(IOException eio){
        	String errmsg = "Occured I/O error for writing data to a buffer.";
        	cat.error(Helper.msg(10101007, 
        			getDataModule().getODIFilename(), getName(), errmsg), eio);
        	throw CPExceptionFactory.createBindException(10101007, getName(), errmsg, eio);
        }finally{
        	resultSet = null;
        }
    }

	/**
	 * Values are looked up by field name in array order. A null lookup is fatal, while a value
	 * matching nullMark becomes null; with NULLMARK "#N", "#N" yields null but "" stays "".
	 */
	private void loadParameterValues() throws OZBindException {
		for(int i = 0; i < dataFields.length; i++) {
			String paramValue = getDataModule().getParameterValue(dataFields[i].getFieldName());
			// Null here means the parameter was not supplied at all, which differs from an
			// explicit null marked by nullMark.
			if(paramValue == null) {
				String errmsg = "[Paramter Name : " + dataFields[i].getFieldName() + "] Can't find the user parameter value.";
				cat.error(Helper.msg(10101013, 
						getDataModule().getODIFilename(), getName(), errmsg));
				throw CPExceptionFactory.createBindException(10101013, getName(), errmsg);
			}
			if(nullMark != null) {
				if(nullMark.equals(paramValue)) paramValue = null;
			}
			dataFields[i].setValue(paramValue);
		}
	}
   	
    /**
     * The bind type is set before the invalid-set check, so a skipped set still carries it;
     * startBind precedes loading the values.
     */
    public void BindRealTimeReport(IDataModule idatamodule, OZDataOutputStream ozdataoutputstream)throws OZBindException{
    	this.setBindType(16);
		if(getDataModule().IsInvalidSet(getName()))
			return;

		startBind();
        loadParameterValues();
       	int dataSize = 0;
       	byte[] data = null;
		OZResultSet resultSet = null;
		try{		
            IDataSetGrp idatasetgrp = GetIDataSetGrp(idatamodule, ozdataoutputstream);
            IDataSet idataset = GetIDataSet();
			// The set ID taken from the group is written twice in the frame below and twice into
			// the cache.
			idataset.SetSetID(idatasetgrp.GetSetIDIndex());
			idataset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
 			resultSet = new OZResultSet(new ParameterResultSet(dataFields));
 			// Fields are serialized into memory first so their total length is known before the
 			// frame header is written.
 			MemoryOutputStream _memOut = new MemoryOutputStream();
 			OZDataOutputStream _out = new OZDataOutputStream(_memOut);
         	for(int idx = 0; idx < dataFields.length; idx++)
        		idataset.fillDataRealTime(_out, resultSet, dataFields[idx].getFieldName(), 
        							dataFields[idx].getFieldType(), dataFields[idx].isDecrypt);
         	
         	// WEB-SERVICE-DRIVER
			if("XML".equals(getDataModule().getServiceType())) {
         		for(int idx = 0; idx < calcFields.length; idx++)
         			idataset.fillDataRealTime(_out, calcFields[idx].getWebServiceValue(),
 											calcFields[idx].getFieldName(), 
 											calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
         	}
 			// Only the first dataSize bytes of the buffer are written below.
 			dataSize = _memOut.size();
 			data = _memOut.getBuffer();
     		// Frame layout: byte 18, set ID, payload length, payload, byte 19, set ID; with an
     		// empty payload the length 0 is written and no payload bytes follow.
     		ozdataoutputstream.writeByte(18);
    		ozdataoutputstream.writeInt(idataset.GetSetID());
    		
    		ozdataoutputstream.writeInt(dataSize);
    		if(dataSize > 0) {
    			ozdataoutputstream.write(data, 0, dataSize);
    		}
     	
    		ozdataoutputstream.writeByte(19);
    		ozdataoutputstream.writeInt(idataset.GetSetID());
    		// The same frame is mirrored byte for byte into the module's real-time cache, so the
    		// cache and the stream carry identical content.
    		idatamodule.WriteRTCacheByte((byte) 18);
    		idatamodule.WriteRTCacheInt(idataset.GetSetID());
       		idatamodule.WriteRTCacheInt(dataSize);
       		if(dataSize > 0) {
       			idatamodule.WriteRTCache(data, 0, dataSize);
       		}
    		idatamodule.WriteRTCacheByte((byte) 19);
    		idatamodule.WriteRTCacheInt(idataset.GetSetID());

			// The data set is finalized only after both copies of the frame have been written.
			idataset.endup();
			this.endBind(idataset);
        	_memOut.close();
        	_out.close();
        	cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> data-binding complete.");
        	if(resultSet != null) resultSet.close();
		}catch(SQLException e){       	
        	String errmsg = "Fail to read data from User Parameter.";
        	cat.error(Helper.msg(10101006, 
        					getDataModule().getODIFilename(), getName(), errmsg), e);
        	throw CPExceptionFactory.createBindException(10101006, getName(), errmsg, e);
        }catch(IOException eio){
        	String errmsg = "Occured I/O error for writing data to a buffer.";
        	cat.error(Helper.msg(10101007, 
        			getDataModule().getODIFilename(), getName(), errmsg), eio);
        	throw CPExceptionFactory.createBindException(10101007, getName(), errmsg, eio);
        }finally{
        	resultSet = null;
        }
    }

    /**
     * Shadow binding is not offered for this set; every call throws.
     */
    public HCDataSet bindORGRealTimeForShadow(OZResultSet ozresultset) throws OZBindException {
        throw CPExceptionFactory.createBindException("unsupported");
    }

    /**
     * Batch binding is plain bind with the module's own output stream.
     */
    public final void BindBatchApplication(IDataModule idatamodule) throws OZBindException {
        bind(idatamodule);
    }

    /**
     * Follows the same steps and frame layout as BindRealTimeReport, with one extra step: it
     * flushes the caller's stream after binding.
     */
    public final void BindRealTimeApplication(IDataModule idatamodule, OZDataOutputStream ozdataoutputstream)throws OZBindException{
    	this.setBindType(16);
		if(getDataModule().IsInvalidSet(getName()))
			return;

		startBind();
        loadParameterValues();
		int dataSize = 0;
		byte[] data = null;
		OZResultSet resultSet = null;
		try{		
            IDataSetGrp idatasetgrp = GetIDataSetGrp(idatamodule, ozdataoutputstream);
            IDataSet idataset = GetIDataSet();
			idataset.SetSetID(idatasetgrp.GetSetIDIndex());
			idataset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
 			resultSet = new OZResultSet(new ParameterResultSet(dataFields));
			MemoryOutputStream _memOut = new MemoryOutputStream();
			OZDataOutputStream _out = new OZDataOutputStream(_memOut);
         	for(int idx = 0; idx < dataFields.length; idx++)
        		idataset.fillDataRealTime(_out, resultSet, dataFields[idx].getFieldName(), 
        							dataFields[idx].getFieldType(), dataFields[idx].isDecrypt);
         	// WEB-SERVICE-DRIVER		
			if("XML".equals(getDataModule().getServiceType())) {
         		for(int idx = 0; idx < calcFields.length; idx++)
         			idataset.fillDataRealTime(_out, calcFields[idx].getWebServiceValue(), 
 											calcFields[idx].getFieldName(), 
 											calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
         	}
			dataSize = _memOut.size();
			data = _memOut.getBuffer();
      		
     		ozdataoutputstream.writeByte(18);
    		ozdataoutputstream.writeInt(idataset.GetSetID());
    		
    		ozdataoutputstream.writeInt(dataSize);
    		if(dataSize > 0) {
    			ozdataoutputstream.write(data, 0, dataSize);
    		}
     	
    		ozdataoutputstream.writeByte(19);
    		ozdataoutputstream.writeInt(idataset.GetSetID());
    		idatamodule.WriteRTCacheByte((byte) 18);
       		idatamodule.WriteRTCacheInt(idataset.GetSetID());
       		idatamodule.WriteRTCacheInt(dataSize);
    		if(dataSize > 0) {
    			idatamodule.WriteRTCache(data, 0, dataSize);
    		}
    		idatamodule.WriteRTCacheByte((byte) 19);
    		idatamodule.WriteRTCacheInt(idataset.GetSetID());

			idataset.endup();
			this.endBind(idataset);
			_memOut.close();
			_out.close();
        	cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> data-binding complete.");
			// The stream is flushed only when the concurrent-first-row setting is positive, so the
			// parameter block is sent before later sets.
			if(getConcurrentFirstRow() > 0) ozdataoutputstream.flush();
        	if(resultSet != null) resultSet.close();
		}catch(SQLException e){       	
        	String errmsg = "Fail to read data from User Parameter.";
        	cat.error(Helper.msg(10101006, 
        					getDataModule().getODIFilename(), getName(), errmsg), e);
        	throw CPExceptionFactory.createBindException(10101006, getName(), errmsg, e);
        }catch(IOException eio){
        	String errmsg = "Occured I/O error for writing data to a buffer.";
        	cat.error(Helper.msg(10101007, 
        			getDataModule().getODIFilename(), getName(), errmsg), eio);
        	throw CPExceptionFactory.createBindException(10101007, getName(), errmsg, eio);
        }finally{
        	resultSet = null;
        }
    }
    
    /**
     * Wraps the inherited info between markers and adds the configured null mark, which prints
     * "null" when unset.
     */
    public void PrintInfo(PrintStream printstream) {
    	printstream.println("<<OZParameterSet Info>>");
		super.PrintInfo(printstream);
		printstream.println("null string : " + nullMark);
		printstream.println("<</OZParameterSet Info>>");
		printstream.println();
    }

	public int getODI_ClassID() {
		return 400;
	}    
}
