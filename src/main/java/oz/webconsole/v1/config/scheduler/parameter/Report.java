/*
 * Answers a GET request by loading the stored parameters of an .ozr or .odi repository item and
 * returning them as a JSON string. call hands the request to getInfo. getInfo checks the required
 * request values and picks a branch from the item's extension. It strips each item's file header
 * with fetchHeaderStream, loads parameters through a UserParameterLoader and collects name/value
 * entries in one input array, plus per-group counts. For .ozr items it also walks the items found
 * by ODMItemCollector and adds their parameters, and any failure is returned as a status 500
 * envelope instead of being thrown.
 */
package oz.webconsole.v1.config.scheduler.parameter;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.log4oz.OZLog;

import java.io.InputStream;
import java.util.Hashtable;

import oz.dm.Parameter;
import oz.dm.meta.UserParameterLoader;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Report extends BaseRestService
{

	/** OZLog */
	private final static OZLog log10 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ReportParameter");
	
	/**
	 * Request values passed to validParameter before either one is read.
	 */
	private final static String[] requiredParams = {"itemName", "categoryName"};
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		// Only GET writes a response; any other method returns without sending anything.
		if (req.getMethod().equals("GET"))
		{
			sendAsJson(res, getInfo(req));
		}
	}
	
	public String getInfo(OZHttpServletRequest req)
	{
		JsonObject resultBuilder = new JsonObject();
		try
		{
			// Runs inside the try, so whatever it throws ends up in the status 500 envelope.
			validParameter(req,requiredParams);
			OZRepositoryAdapterManager reposAdapter = OZRepositoryAdapterFactory.getInstance();
			
			String itemName = getParameter(req, "itemName");
			String categoryName = getParameter(req, "categoryName");
			// Text after the last dot, e.g. "sales.ozr" gives "ozr"; with no dot lastIndexOf is
			// -1, so the whole name is used and neither branch matches.
			String extension = itemName.substring(itemName.lastIndexOf(".") + 1);
			
			UserParameterLoader ul = UserParameterLoaderFactory.getLoader();
			JsonObject resultObject = new JsonObject();
			JsonArray	inputArray = new JsonArray();
			
			if (extension.equalsIgnoreCase("ozr"))
			{				
				String odiNames = "";
				Parameter paramsList1[] = ul.load( this.fetchHeaderStream(reposAdapter.getItem(sID, categoryName + SLASH + itemName, 0xff00), "OZR") );
				JsonArray paramsArray = new JsonArray();
				
				String lastFXParamName = "";
				JsonArray fxArray = new JsonArray();
				int paramCount = 0;
				int fxParamCount=0;
				
				// Plain parameters go into the input array first and are numbered 1, 2, 3 in their
				// order in the loaded array.
				for (int i = 0; i < paramsList1.length; i++)
				{
					if (!paramsList1[i].isFxParameter)
					{
						JsonObject jo = new JsonObject();
						jo.put(PARAMETER, connectionPrefix + ++paramCount);
						jo.put(NAME, paramsList1[i].name);
						jo.put(VALUE, paramsList1[i].value);
						inputArray.add(jo);
					}
				}
				for (int i = 0; i < paramsList1.length; i++)
				{
					if (paramsList1[i].isFxParameter)
					{
						// A change of fxItemName closes the previous group and writes its count.
						// For fx items A, A, B this gives A args 1 and 2, A.pcount 2, then B args
						// 1. The comparison ignores case and only notices changes between
						// neighbouring entries.
						if (fxParamCount > 0 && !lastFXParamName.equalsIgnoreCase(paramsList1[i].fxItemName))
						{
							resultObject.putInt(odiPrefix + lastFXParamName + ".pcount", fxParamCount);
							fxParamCount = 0;
						}
						JsonObject jo = new JsonObject();
						jo.put( PARAMETER, odiPrefix + paramsList1[i].fxItemName + DOT_ARGS + ++fxParamCount);
						jo.put(NAME, paramsList1[i].name);
						jo.put(VALUE, paramsList1[i].value);
						inputArray.add(jo);
						// Only the first entry of each group adds its name to odiNames and records
						// its frameworkURL.
						if (!lastFXParamName.equalsIgnoreCase(paramsList1[i].fxItemName))
						{
							lastFXParamName = paramsList1[i].fxItemName;

							if (!StringUtil2.isEmpty(odiNames))
								odiNames += ",";
							odiNames += lastFXParamName;
							
							JsonObject odiObject = new JsonObject();
							odiObject.put(NAME, odiPrefix + paramsList1[i].fxItemName + SUFFIX_FRAMEWORKURL);
							odiObject.put(VALUE, paramsList1[i].frameworkURL);
							resultObject.put("FXParameter", fxArray.add(odiObject));
						}	
					}
				}
				// The last group is never closed inside the loop, so its count is written here.
				if (fxParamCount > 0)
					resultObject.putInt(odiPrefix + lastFXParamName + ".pcount", fxParamCount);
				
				resultObject.putInt("connection.pcount", paramCount);
				paramsArray.add(resultObject);
				
				oz.framework.odm.ODMItemCollector odm = new oz.framework.odm.ODMItemCollector(categoryName, itemName);				
				oz.framework.odm.ODMItemInfo odms[] = odm.parse(this.fetchHeaderStream(reposAdapter.getItem(sID, categoryName + SLASH + itemName, 0xff00), "OZR"), false).getItems();
				for (int i = 0; i < odms.length; i++)
				{
					String odiCategoryName = odms[i].getPath();
					String odiGroupName = odms[i].getCategory();
					// An empty or null path or category falls back to SLASH.
					if (odiCategoryName == null || odiCategoryName.length() == 0)
						odiCategoryName = SLASH;
					if (odiGroupName == null || odiGroupName.length() == 0)
						odiGroupName = SLASH;
					
					UserParameterLoader odiUl = UserParameterLoaderFactory.getLoader();
					Parameter paramsList[] = odiUl.load( this.fetchHeaderStream(reposAdapter.getItem(sID, odiGroupName + SLASH + odms[i].getItemName(), 0xff00), "ODI") );
					

					int idx = 0;
					// Drops the last four characters, e.g. "orders.odi" gives "orders"; this
					// assumes the name ends in a four-character extension.
					String odiItemName = odms[i].getItemName().substring(0, odms[i].getItemName().length() - 4);
					for (int j = 0; j < paramsList.length; j++)
					{
						
						JsonObject paramObject = new JsonObject();
						paramObject.put(PARAMETER, odiPrefix + odiItemName + DOT_ARGS + ++idx);
						paramObject.put(NAME, paramsList[j].name);
						paramObject.put(VALUE, paramsList[j].value);
						inputArray.add(paramObject);
					}
					resultObject.putInt(odiPrefix + odiItemName + ".pcount", idx);
					// Appends to the same comma-separated list that the fx groups started.
					if (StringUtil2.isEmpty(odiNames))
						odiNames += odiItemName;
					else
					{
						odiNames += ",";
						odiNames += odiItemName;
					}
				}
				resultObject.put(ODI_ODINAMES, odiNames);
			}
			else if (extension.equalsIgnoreCase("odi"))
			{
				Parameter paramsList[] = ul.load( this.fetchHeaderStream(reposAdapter.getItem(sID, categoryName + SLASH + itemName, 0xff00), "ODI") );
				int idx = 0;
				for (int i = 0; i < paramsList.length; i++)
				{
					JsonObject paramObject = new JsonObject();
					paramObject.put(NAME, paramsList[i].name);
					paramObject.put(VALUE, paramsList[i].value);
					inputArray.add(paramObject);
				}
				// Same four-character trim as in the .ozr branch.
				String odiItemName = itemName.substring(0, itemName.length() - 4);
				resultObject.put("odi_category_name", categoryName);
				resultObject.put("odi_group_name", "");
				resultObject.put("odi_name", odiItemName);
				resultObject.putInt(odiPrefix + odiItemName + ".pcount", idx);
			}
			// Stored even when the extension matched neither branch, in which case the array is
			// empty.
			resultObject.put("InputParameter", inputArray);
			
			resultBuilder.put("result", resultObject);
			resultBuilder.putInt("status", 200);
			resultBuilder.put("message", "");
			resultBuilder.putInt("errorCode", 0);
		}
		catch (Exception e)
		{
			log10.error(e.getMessage(), e);
			try
			{
				// Builds the error code from the exception, passing an empty table and 1040903.
				int eCode = getErrorCode(e, new Hashtable(), 1040903);
				resultBuilder.putInt("status", 500);
				resultBuilder.put("message", e.getMessage());
				resultBuilder.putInt("errorCode", eCode);
			}
			catch (JsonException je) {}
		}
		
		return resultBuilder.toString();
	}
	
	/**
	 * Returns the stream positioned past the header of the given type. Any failure is rethrown as
	 * a plain Exception whose text names the file type and the original message, without attaching
	 * the original exception.
	 */
	private InputStream fetchHeaderStream(InputStream is, String fileType) throws Exception
	{
		try
		{
			OZCommonFileHeader fh = new OZCommonFileHeader(fileType);
			return fh.FetchHeader(is);
		}
		catch (Exception ex)
		{
			throw new Exception("Error occured during file header fatching " + fileType + " :: " + ex.getMessage());
		}
	}
}
