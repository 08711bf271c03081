/*
 * Answers a framework request for the user parameters of one repository item by reading the
 * request from the network and writing a response that lists those parameters. read fills the
 * environment and the function type. For types 381, 387, 390 and 391 it also reads the item name,
 * item type and category name and records them in serviceParameter. fetchMessage must be called
 * after read, since it depends on those fields. It picks a logger, updates the session state,
 * loads the item through the repository adapter, collects the parameters and writes the response
 * to the output stream.
 */
package oz.framework.cp.message;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oz.OZThreadLocal;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.meta.UserParameterLoader;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.odm.ODMItemCollector;
import oz.framework.odm.ODMItemInfo;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.server.OZHttpServer;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestParameter extends FrameworkRequestParameterCM {
	
	/**
	 * Shared by all instances and used only when a force-debug value is present; fetchMessage
	 * raises its priority before use.
	 */
	protected static final OZLog forceDebug = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+OZThreadLocal.FORCEDEBUG+"FrameworkRequestParameterCM");	
	protected OZLog cat = null;
	
	public FrameworkRequestParameter() {
		super();
	}
	
	public void read(OZDataInputStream idis) throws IOException {
		try {
			env.read(idis);
			
			setType(idis.readInt());
	
			// Any other type reads nothing more here, and fetchMessage later rejects it with error
			// 10903000.
			switch(type) {
				case 381 :
				case 387 :
				case 390 :
				case 391 : {
					setItemName(idis.readString());
					setItemType(idis.readInt());
					setCategoryName(idis.readString());
					
					// Builds a text such as "item name;sales.ozr,item type;N,category
					// name;/reports", with ";" between a label and its value and "," between
					// entries.
					serviceParameter.append("item name");
					serviceParameter.append(";");
					serviceParameter.append(itemName);
					serviceParameter.append(",");
					serviceParameter.append("item type");
					serviceParameter.append(";");
					serviceParameter.append(itemType);
					serviceParameter.append(",");
					serviceParameter.append("category name");
					serviceParameter.append(";");
					serviceParameter.append(categoryName);
				}
				
				break;
			}
		} catch (IOException e) {
			// cat is only assigned in fetchMessage, so fall back to the class logger here
			(cat != null ? cat : logCat).error("Error occured during reading Message via network", e);
			
			throw e;
		}
	}
	
	private InputStream fetchFileHeader(InputStream is, String strType)
		throws OZCPException {
		try {
			// Any failure while reading the header becomes an OZCPException carrying only the type
			// and the message, so the original cause and its stack trace are lost.
			return new OZCommonFileHeader(strType).FetchHeader(is);			
		}
		catch (Exception e) {
			throw new OZCPException("Error occured during file header fatching " + strType + " :: " + e.getMessage());
		}
	}

	public void fetchMessage(OZDataOutputStream idos, OZHttpServer server, OZHttpServletRequest request) throws OZCPException {

		try {
			// With no force-debug value the class logger is used; otherwise the value is stored
			// thread-locally, and the finally block removes it again.
			if (StringUtil2.isEmpty(getForceDebug())) {
				cat = logCat;
			} else {
				OZThreadLocal.set(getForceDebug());
				forceDebug.setPriority("FORCEDEBUG");
				cat = forceDebug;
			}
			
			cat.debug("Reading Message is successfully completed");
			
			FrameworkResponseParameter response = new FrameworkResponseParameter();
	
			cat.debug(getTaskID() + "Function Type [" + getTypeName(getType()) + "]");
	
			OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
	
			manager.getOZRepository().updateSesssionState(sID, 2);
	
			response.setType(getType());
			
			translateEnv(response.getEnvironment());
			
			InputStream is = null; 
			String key = null;
			UserParameterLoader loader = null;
			
			switch(getType()) {
				case 381 :
				case 387 : {
					
					Vector pInputList = new Vector();
					
					loader = UserParameterLoaderFactory.getLoader();
					// For a report, its form parameters are prefixed with their fx item name, or
					// with "[FORM]" when they are not fx parameters, so a plain parameter "id"
					// becomes "[FORM].id".
					if(getItemType() == OZItemInfoImpl.ITEM_TYPE_OZR) {
							Parameter[] p1 = loader.load(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/" + getItemName(), env.getViewerType()), "OZR"));
	
							for(int i=0;i<p1.length;i++){
								if(p1[i].isFxParameter){
								    pInputList.add(new Parameter(p1[i].fxItemName+"."+p1[i].name, p1[i].value));							
								}else{
					                pInputList.add(new Parameter("[FORM]."+p1[i].name, p1[i].value));										                
								}
							}
	
							ODMItemCollector dm = new ODMItemCollector(getCategoryName(), getItemName());
							// A fresh stream for the same item is requested for the parser,
							// because the first one has already been read by the loader.
							ODMItemInfo[] file = dm.parse(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/" + getItemName(), env.getViewerType()), "OZR"), false).getItems();
	
							for(int i=0;i<file.length;i++){
								key = "";
								String r1 = file[i].getPath();
								String r2 = file[i].getCategory();
								
								// An empty category falls back to "/", so a data item named
								// "a.odi" with no category is requested as "//a.odi".
								if(r1 == null || r1.length() == 0) r1 = "/";
								if(r2 == null || r2.length() == 0) r2 = "/";
								
								Parameter[] p2 = UserParameterLoaderFactory.getLoader().load(fetchFileHeader(manager.getItem(sID, r2 + "/" + file[i].getItemName(), env.getViewerType()), "ODI"));
								
								for(int j=0;j<p2.length;j++){
									// Parameters of each data item are prefixed with that item's
									// alias, so two items with the same parameter name stay
									// distinct.
									pInputList.add(new Parameter(file[i].getAlias()+"."+p2[j].name, p2[j].value));
								}
							}
					} else if(getItemType() == OZItemInfoImpl.ITEM_TYPE_ODI) {
							// An ODI item's parameters are passed through unchanged; any other
							// item type leaves the list empty.
							Parameter[] p1 = loader.load(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/" + getItemName(), env.getViewerType()), "ODI"));
							for(int i=0;i<p1.length;i++){
								pInputList.add(p1[i]);
							}
					}
	
					Parameter[] inputParam = new Parameter[pInputList.size()];
					pInputList.copyInto(inputParam);
					response.setParameters(inputParam);
				}
				
				
				break;
				
				case 390 :
				case 391 : {
					Vector pInputList = new Vector();
				    String strFXItemTemp = "";
					
					loader = UserParameterLoaderFactory.getLoader();
					if(getItemType() == OZItemInfoImpl.ITEM_TYPE_OZR) {
							Parameter[] p1 = loader.load(fetchFileHeader(manager.getItem(sID, getCategoryName() + "/" + getItemName(), env.getViewerType()), "OZR"));
							for(int i=0;i<p1.length;i++){
							    if(p1[i].isFxParameter){
							        // Only fx parameters are kept, and only the first one of each
							        // run that shares an fx item name, compared without case. For
							        // example, A.x, A.y, B.z yield A.x and B.z, but a later A.w
							        // after B would be added again.
							        if(!strFXItemTemp.equalsIgnoreCase(p1[i].fxItemName)){
										strFXItemTemp = p1[i].fxItemName;
							            Parameter paramTemp;
								    	paramTemp = new Parameter(p1[i].fxItemName+"."+p1[i].name, p1[i].value);
								    	paramTemp.fxItemName = strFXItemTemp;
								    	paramTemp.frameworkURL = p1[i].frameworkURL;
								    	paramTemp.paramcharSet = p1[i].paramcharSet;
							            pInputList.add(paramTemp);
							        }										                							    
								}							    
							}
					}
	
					Parameter[] inputParam = new Parameter[pInputList.size()];
					pInputList.copyInto(inputParam);
					response.setParameters(inputParam);
				}
				break;
				default :
					throw new OZCPException(10903000, "Requested service is not supported in this version");
			}
	
			// The response is written only if every step above succeeded; any exception skips it.
			response.write(idos);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			
			// I/O failures are reported under the fixed code 10901000, while repository and
			// binding errors keep their own codes.
			throw new OZCPException(10901000, e.getMessage());
		} catch (OZRepositoryException e) {
			cat.error("Exception occured during fetching", e);
			
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} catch (OZBindException e) {
			cat.error("Exception occured during fetching", e);
			
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		} finally {
			// The thread-local value is removed only in the case where fetchMessage set it.
			if (StringUtil2.isEmpty(getForceDebug())) {
			} else {
				OZThreadLocal.unset();
			}
		}
	}
}
