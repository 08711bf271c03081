/*
 * Exposes a data module to Rhino scripts as the host object This_DataModule, with members named in
 * Rhino's jsGet_, jsSet_ and jsFunction_ style so scripts see them as properties and methods.
 * jsConstructor must run first, because every member except getClassName and GetServerType
 * dereferences the field it sets. The name functions build NativeArrays and leave out internal
 * stores or the parameter set. The lookup functions wrap single stores or sets through the script
 * module's event. Several getters substitute fixed defaults when the module's value is zero or
 * below (only zero for the fetch type).
 */
package oz.script.js.wrapper;

import java.util.Vector;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZScriptModule;
import oz.server.MainService;
import oz.server.OZServlet;
import oz.server.ResourceManager;
import oz.server.ServiceLoop;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_DataModule extends ScriptableObject {

	/**
	 * Null until jsConstructor runs, so a member called before then fails with a
	 * NullPointerException.
	 */
	private OZDataModule dataModule=null;

	/**
	 * getClassName
	 *
	 * @return String
	 */
	public String getClassName() {
		return "This_DataModule";
	}
	
	/**
	 * The argument is cast without a check, so anything other than an OZDataModule throws
	 * ClassCastException when the script constructs the object.
	 */
	public void jsConstructor(Object dataModuleObject) {
		dataModule = 
			(OZDataModule)dataModuleObject;
	}
	
	
	//=================================< 属性 >=================================	
	
	public int jsGet_ConcurrentFetchSize(){
		return dataModule.getConcurrentFetchSize();
	}
	public void jsSet_ConcurrentFetchSize(int size){
		dataModule.setConcurrentFetchSize(size);
	}
	public String jsGet_OZParamMark(){
		return dataModule.getParameterFlag();
	}
	public void jsSet_OZParamMark(String mark){
		dataModule.setParameterFlag(mark);
	}

	/**
	 * 返回数字数据项是否显示0小数点
	 * @return int
	 */
	
	public int jsGet_ShowZeroDecimalPoint(){
		return dataModule.getNumericDecimalDisplayZero();
	}
	
	/*
	 * 设置数字数据项是否显示0小数点。
	 * @param value
	 */
	public void jsSet_ShowZeroDecimalPoint(int value){
		dataModule.setNumericDecimalDisplayZero(value);
	}
	

	//=================================< 函数 >=================================
 
	/**
	 * 返回是否为设计模式。
	 * ---
	 * @return		当开发为设计模式时返回 true 。
	 */
	public boolean jsFunction_IsDesignTime(){
		return dataModule.isDesignTime();
	}
	
	/**
	 * Classifies the running service: 1 for a ServiceLoop, 2 for an OZServlet, and -1 for anything
	 * else, including a null service, since instanceof is false for null.
	 */
	public int jsFunction_GetServerType(){
		MainService service = ResourceManager.getInstance().getService();
		if (service instanceof ServiceLoop)
			return 1;
		else if (service instanceof OZServlet)
			return 2;
		return -1;
	}	
	
	public String jsFunction_GetFileName(){
		return dataModule.getODIFilename();
	}
	
	/**
	 * 取得全部的OZParam项目名称Array。
	 * ---
	 * @return  	name 
	 */	
	public NativeArray jsFunction_GetOZParamNames(){
		// Names come out in the parameter set's field order; a set with no fields yields an empty
		// array.
		OZField[] fs = dataModule.getParameterSet().getDataFields();
		String[] names = new String[fs.length];
		for(int i=0;i<names.length;i++){
			names[i] = fs[i].getFieldName();
		}
		return new NativeArray(names);
	}
	
	/**
	 * 根据项目名返回OZParam项目的值，出错时返回 null 。
	 * ---
	 * @param fieldName 		项目名
	 * @return   	值
	 */	
	public String jsFunction_GetOZParam(String fieldName){
		// If getField returns null for the name, the read throws inside the try and the script
		// gets null.
		OZField f = dataModule.getParameterSet().getField(fieldName);
		try{ return f.getStringFromSession();	}
		catch(Exception ex){ return null;}
	}
	
	/**
	 * 返回DataStore名称Array（不含PARAMSTORE、HTTPSTORE、FILESTORE）。
	 * ---   
	 * @return   	NativeArray
	 */	
	public NativeArray jsFunction_GetDataStoreNames(){		
		Vector stores = dataModule.getDataStores();
		Vector names = new Vector();
		for(int i=0;i<stores.size();i++){			
			String n = ((OZDataStore)stores.elementAt(i)).getName();
			// Filtering ignores case, so a store named ParamStore or filestore is also left out;
			// the remaining names keep the module's order.
			if (n.equalsIgnoreCase("PARAMSTORE") ||
				n.equalsIgnoreCase("HTTPSTORE") ||
				n.equalsIgnoreCase("FILESTORE"))
				continue;
			names.addElement(n);
		}
		String[] ns = new String[names.size()];
		names.copyInto(ns);
		return new NativeArray(ns);
	}

	/**
	 * 返回DataStore对象。
	 * ---
	 * @return   	DataStore
	 */		
	public Object jsFunction_GetDataStore(String name){
		try {
			// Any failure while looking up or wrapping, such as a null store, is swallowed and the
			// script gets null instead of an error.
			OZScriptModule module = dataModule.getScriptModule();
			OZDataStore store = dataModule.getDataStore(name);
			return module.getEvent().createWrapperClass(store.getJavaScriptEventID(), store,
				module.getContext(), module.getScriptableObject());
		} catch (Exception ex) { return null;}
	}
	
	/**
	 * return all datasets name except OZParam
	 * ---
	 * @return NativeArray
	 */		
	public NativeArray jsFunction_GetDataSetNames(){
		Vector sets = dataModule.getDataSets();
		Vector names = new Vector();
		for(int i=0;i<sets.size();i++){			
			String n = ((OZDataSet)sets.elementAt(i)).getName();
			// Only the OZParam set is skipped, in any letter case; its fields are reached through
			// GetOZParamNames and GetOZParam.
			if (n.equalsIgnoreCase("OZParam"))
				continue;
			names.addElement(n);
		}
		String[] ns = new String[names.size()];
		names.copyInto(ns);
		return new NativeArray(ns);
	}	
	
	/**
	 * 返回DataSet对象。
	 * @return   	DataSet
	 */	
	public Object jsFunction_GetDataSet(String name){
		try {
			OZScriptModule module = dataModule.getScriptModule();
			OZDataSet set = dataModule.getDataSet(name);
			return module.getEvent().createWrapperClass(set.getJavaScriptEventID(), set,
				module.getContext(), module.getScriptableObject());
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * 返回指定的DataSet是否有效。
	 * @param name 		数据集名称
	 * @return			true ：有效，false ：无效。
	 */	
	public boolean jsFunction_IsEnableDataSet(String name){
			return !dataModule.IsInvalidSet(name);
	} 	

	/**
	 * 返回数据的存取规则。
	 * @return  	int
	 */	
	public int jsFunction_GetFetchType(){
		// Only zero is replaced, by 17; negative values pass through unchanged, unlike the fetch
		// unit and module type getters, which also replace negatives.
		if ( dataModule.getFetchType() == 0)
			return 17;
		return dataModule.getFetchType();
	}
	
	/**
	 * 返回从服务器获取数据时配置的单位记录数。
	 * @return  	记录数
	 */	
	public int jsFunction_GetFetchUnit(){
		 
		// Zero or negative falls back to 383: a stored unit of -5 returns 383, while 100 returns
		// 100.
		if ( dataModule.getFetchUnit() <= 0 )
			return 383;// 默认值
		
		return dataModule.getFetchUnit();
	}
		 
	/**
	 * 返回客户端数据模块的类型
	 * @return  	类型
	 */	
	public int jsFunction_GetClientDataModuleType(){
		// Same fallback rule as the fetch unit: a stored 0 or -1 returns 2, and 3 returns 3.
		if ( dataModule.getClientDMType() <= 0)
			return 2;
		
		return dataModule.getClientDMType();
	}
	
	/**
	 * 返回服务器数据模块的类型
	 * @return  	类型
	 */	
	public int jsFunction_GetServerDataModuleType(){
		 
		// A stored value of 0 or below returns 32; any positive type is returned as stored.
		if ( dataModule.getServerDMType() <= 0 )
			return 32;
		return dataModule.getServerDMType();
	} 
	
	/**
	 * 返回数据请求是否经过了压缩处理
	 * @return  	true:已经压缩处理
	 */	
	public boolean  jsFunction_IsCompressedDataRequest(){
		return dataModule.isCompress();
	} 
	
	/**
	 * 返回数据请求是否使用缓存
	 * @return  	true:使用缓存
	 */	
	public boolean  jsFunction_IsCachedDataRequest(){
		return dataModule.useCache();
	}
}
