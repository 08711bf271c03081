/*
 * Loads the print parameter definitions from the viewer parameter XML file and returns them as a
 * JSON status envelope to GET requests. getInfo reads the file path from PathProperties, parses it
 * with a DOM parser and first collects the combo lists through Export.getComboLists. It then walks
 * the Categories elements for print categories marked EM_PRINT and turns each of their EM_PRINT
 * parameters into a JSON object. The envelope lives in static state shared by all instances, so
 * after one successful build every later call returns that same text without reading the file
 * again.
 */
package oz.webconsole.v1.config.scheduler.parameter;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oz.framework.log.OZLogManager;
import oz.server.PathProperties;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.xml.ParserFactory;

public class Print extends BaseRestService
{

	/** OZLog */
	private final static OZLog log9 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".PrintParameter");
	/**
	 * Shared by every instance and request. On failure it keeps the status 500, message and
	 * errorCode fields, and the next call writes into this same object again, overwriting those
	 * fields.
	 */
	private static JsonObject resultBuilder = new JsonObject();
	// set after the first successful load; later calls return the cached result
	private static boolean loaded = false;
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		// Only GET gets an answer; any other method returns without this class writing a response.
		if (req.getMethod().equals("GET"))
		{
			sendAsJson(res, getInfo(req));
		}
	}
	
	private static String textAttr = "text";
	private static String categoriesTag = "Categories";
	private static String forAttr = "for";
	private static String emPrintValue = "EM_PRINT";
	private static String printName = "print";
	private static String typeAttr = "type";
	private static String defaultAttr = "default";
	private static String comboIdAttr = "comboid";
	private static String groupAttr = "group";
	private static String tooltipAttr = "tooltip";
	private static String validateAttr = "validate";
	private static String dependencyParentAttr = "dependencyparent";
	private static String dependencyParentValueAttr = "dependencyparentvalue";
	private static String dependencyParentNotValueAttr = "dependencyparentnotvalue";
	private static String comboType = "combo";
	private static String attributesKey = "attributes";
	
	
	public String getInfo(OZHttpServletRequest req)
	{
		// Cache hit: the envelope built earlier is returned without touching the file.
		if(loaded)
		{
			return resultBuilder.toString();
		}
		InputStream is = null;
		String xmlPath = null;
		try
		{
			xmlPath = PathProperties.getInstance().getViewerParameterFileName();
			JsonArray resultParamArray = new JsonArray();
			
			log9.info("Loading viewer_parameter_en_us.xml");
			File file = new File(xmlPath);
			// A missing file raises an ApiException. The catch below turns it into a 500 envelope,
			// and because loaded stays false the next request tries the file again.
			if (!file.exists())
			{
				String errMsg = "viewer_parameter_en_us.xml is not found.";
				log9.error(errMsg);
				throw new ApiException(3000002, errMsg);
			}
			DocumentBuilder db = ParserFactory.getDOM10Parser();
			is = getStream(file);
			Document document = db.parse(is);
			
			JsonObject emPrintResult = new JsonObject();
			JsonArray emPrintParamArray = new JsonArray();
			NodeList root = document.getChildNodes();
			// Combo lists are built from the same top-level nodes before the walk, so a combo
			// parameter can be resolved from them by its comboid attribute.
			JsonObject comboList = Export.getComboLists(root);
			
			// The walk goes two levels down: the document's children, then the element children of
			// each top-level element; text, comment and other non-element nodes are skipped at
			// every level.
			for (int i = 0; i < root.getLength(); i++)
			{
				if (!(root.item(i) instanceof org.w3c.dom.Element))
					continue;
				NodeList first = root.item(i).getChildNodes();
					
				for (int j = 0; j < first.getLength(); j++)
				{
					if (!(first.item(j) instanceof org.w3c.dom.Element))
						continue;
						
					org.w3c.dom.Node p = first.item(j);
					String tag_name = p.getLocalName();
						
					// Only elements whose local name matches Categories, ignoring case, are
					// searched for print categories.
					if(tag_name.equalsIgnoreCase(categoriesTag))
					{
						org.w3c.dom.Node cval = p;
						NodeList many = cval.getChildNodes();
							
						for (int k = 0; k < many.getLength(); k++)
						{
							if (!(many.item(k) instanceof org.w3c.dom.Element))
								continue;
									
							Element e = (org.w3c.dom.Element) many.item(k);
							String name = e.getAttribute(NAME);
							// The name test ignores case, but the for test is a case-sensitive
							// substring check, so for="EM_VIEW,EM_PRINT" passes and for="em_print"
							// does not.
							if ((name.equalsIgnoreCase(printName)) && (e.getAttribute(forAttr).indexOf(emPrintValue) >= 0))
							{
								NodeList mval = e.getChildNodes();
								JsonArray printArray = new JsonArray();
										
								for (int l = 0; l < mval.getLength(); l++)
								{
									if (!(mval.item(l) instanceof org.w3c.dom.Element))
										continue;

									Element param = (org.w3c.dom.Element) mval.item(l);
									// Each parameter inside a matched category is filtered by the
									// same substring rule on its own for attribute.
									if( param.getAttribute(forAttr).indexOf( emPrintValue ) >= 0)
									{
										JsonObject callParam = new JsonObject();
										callParam.put(NAME, param.getAttribute(NAME));
										callParam.put(textAttr, param.getAttribute(textAttr));
										callParam.put(defaultAttr, param.getAttribute(defaultAttr));
										callParam.put(groupAttr, param.getAttribute(groupAttr));
										callParam.put(tooltipAttr, param.getAttribute(tooltipAttr));
										callParam.put(validateAttr, param.getAttribute(validateAttr));
										callParam.put(dependencyParentAttr, param.getAttribute(dependencyParentAttr));
										callParam.put(dependencyParentValueAttr, param.getAttribute(dependencyParentValueAttr));
										callParam.put(dependencyParentNotValueAttr, param.getAttribute(dependencyParentNotValueAttr));
										// Combo parameters get their list from comboList; every
										// other type gets an empty array, so the comboid key
										// appears on each parameter object.
										if(param.getAttribute(typeAttr).equalsIgnoreCase(comboType))
										{
											callParam.put(comboIdAttr, comboList.get(param.getAttribute(comboIdAttr)));
										}
										else
										{
											callParam.put(comboIdAttr, new JsonArray());
										}
										printArray.add(callParam);
									}
								}
								JsonObject emPrint = new JsonObject();
								emPrint.put(NAME, e.getAttribute(NAME));
								emPrint.put(textAttr, e.getAttribute(textAttr));
								emPrint.put(tooltipAttr, e.getAttribute(tooltipAttr));
								emPrint.put(attributesKey, printArray);
								emPrintParamArray.add(emPrint);
								// The same array is stored again on each match, which leaves a
								// single print entry. If no category matches, emPrintResult stays
								// empty and result becomes an array holding one empty object.
								emPrintResult.put(printName, emPrintParamArray);
							}
						}
					}
				}
			}
			resultParamArray.add(emPrintResult);
			
			resultBuilder.put("result", resultParamArray);
			resultBuilder.putInt("status", 200);
			resultBuilder.put("message", "");
			resultBuilder.putInt("errorCode", 0);
			// Set only after the envelope is fully filled, so an exception anywhere above leaves
			// the cache unset.
			loaded = true;
		}
		catch (Exception e)
		{
			log9.error(e.getMessage(), e);
			try
			{
				int eCode = getErrorCode(e, new Hashtable(), 1040902);
				resultBuilder.putInt("status", 500);
				resultBuilder.put("message", e.getMessage());
				resultBuilder.putInt("errorCode", eCode);
			}
			catch (JsonException je) {}
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
					is = null;
				}
				catch(IOException e)
				{}
			}
			xmlPath = null;
		}
		return resultBuilder.toString();
	}
}
