/*
 * Serves, on GET, a JSON description of the viewer's export parameters, read from the parameter
 * XML file whose path PathProperties supplies. getInfo parses the file and first builds lookup
 * tables of combo lists and file-format validations with getComboLists and getValidateFormat. It
 * then walks the category elements, keeps those and their options marked for EM_ACTIVEX, orders
 * the options with dependencyOrder so that parents come first, and sorts the categories into
 * connection, export and component groups by name. The response object and its loaded flag are
 * static, so every instance shares one cached answer once a build succeeds. A failed build writes
 * an error status into that same object and is retried on the next request.
 */
package oz.webconsole.v1.config.scheduler.parameter;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oz.framework.log.OZLogManager;
import oz.server.PathProperties;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Export extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ExportParameter");
	// cached response, reused once it has been built successfully
	private static JsonObject result = new JsonObject();
	/**
	 * Set to true only at the end of a successful build. After an exception it stays false, so the
	 * next request parses the file again and overwrites the error fields.
	 */
	private static boolean loaded = false;

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Only GET requests get a response body here; for any other method this returns without
		// writing to resp.
		if (req.getMethod().equals("GET"))
			sendAsJson(resp, getInfo(req));
	}

	/**
	 * These hold XML element and attribute names and JSON keys. Attribute names are reused as
	 * output keys, so each option's JSON mirrors its XML attributes.
	 */
	private static String textAttr = "text";
	private static String typeAttr = "type";
	private static String comboListsTag = "ComboLists";
	private static String validatesTag = "Validates";
	private static String categoriesTag = "Categories";
	private static String forAttr = "for";
	private static String activeXType = "EM_ACTIVEX";
	private static String connectionKey = "connection";
	private static String exportKey = "export";
	private static String componentKey = "component";
	private static String defaultAttr = "default";
	private static String comboIdAttr = "comboid";
	private static String groupAttr = "group";
	private static String tooltipAttr = "tooltip";
	private static String validateAttr = "validate";
	static String dependencyParentAttr = "dependencyparent";
	private static String dependencyParentValueAttr = "dependencyparentvalue";
	private static String dependencyParentNotValueAttr = "dependencyparentnotvalue";
	private static String comboType = "combo";
	private static String attributesKey = "attributes";

	/**
	 * Returns the serialized static result, whether built now or earlier. Success and failure are
	 * both reported through its status, message and errorCode fields rather than by throwing.
	 */
	public String getInfo(OZHttpServletRequest req) {
		if (loaded) {
			return result.toString();
		}
		InputStream is = null;
		String sValues = null;
		try {
			String parameterXmlFilePath = PathProperties.getInstance().getViewerParameterFileName();
			JsonArray jo = new JsonArray();
			Document doc = null;
			logger.info("Loading viewer_parameter_en_us.xml");
			File f = new File(parameterXmlFilePath);
			// A missing file raises ApiException, which the catch below turns into a 500 status
			// carrying that exception's message.
			if (!f.exists()) {
				String errorMsg = "viewer_parameter_en_us.xml is not found.";
				logger.error(errorMsg);
				throw new ApiException(3000002, errorMsg);
			}
			DocumentBuilder dom10Parser = ParserFactory.getDOM10Parser();
			is = getStream(f);
			doc = dom10Parser.parse(is);
			JsonObject connectionGroup = new JsonObject();
			JsonObject exportGroup = new JsonObject();
			JsonObject componentGroup = new JsonObject();
			JsonArray connectionArray = new JsonArray();
			JsonArray exportArray = new JsonArray();
			JsonArray componentArray = new JsonArray();
			// Non-element children of the document, such as comments, are skipped. The loops look
			// only at the direct children of each element found here for the Categories,
			// ComboLists and Validates sections.
			NodeList nl = doc.getChildNodes();
			// Both tables are built before the category walk because options look up entries in
			// them by their comboid and validate attributes.
			JsonObject comboListsBase = getComboLists(nl);
			JsonObject validateFormats = getValidateFormat(nl);
			for (int i = 0; i < nl.getLength(); i++) {
				if (!(nl.item(i) instanceof Element))
					continue;
				NodeList childNl = nl.item(i).getChildNodes();
				for (int j = 0; j < childNl.getLength(); j++) {
					if (!(childNl.item(j) instanceof Element))
						continue;
					Node node = childNl.item(j);
					if (node.getLocalName().equalsIgnoreCase(categoriesTag)) {
						NodeList categoryChildren = node.getChildNodes();
						for (int k = 0; k < categoryChildren.getLength(); k++) {
							if (!(categoryChildren.item(k) instanceof Element))
								continue;
							Element categoryChild = (Element) categoryChildren.item(k);
							// indexOf is a substring test, so a for value that lists EM_ACTIVEX
							// among other types still qualifies. Categories without it are skipped
							// entirely.
							if (categoryChild.getAttribute(forAttr).indexOf(activeXType) < 0)
								continue;
							NodeList options = categoryChild.getChildNodes();
							List<JsonObject> opsList = new ArrayList<JsonObject>();
							JsonArray attributeJa = new JsonArray();
							for (int l = 0; l < options.getLength(); l++) {
								if (!(options.item(l) instanceof Element))
									continue;
								JsonObject attributeJo = new JsonObject();
								Element op = (Element) options.item(l);
								// Options are filtered by the same substring test; for any other
								// option, attributeJo stays unused.
								if (op.getAttribute(forAttr).indexOf(activeXType) >= 0) {
									String name = op.getAttribute(NAME);
									String valid = op.getAttribute(validateAttr);
									attributeJo.put(NAME, name);
									attributeJo.put(textAttr, op.getAttribute(textAttr));
									attributeJo.put(defaultAttr, op.getAttribute(defaultAttr));
									attributeJo.put(groupAttr, op.getAttribute(groupAttr));
									attributeJo.put(tooltipAttr, op.getAttribute(tooltipAttr));
									attributeJo.put(validateAttr, valid);
									attributeJo.put(dependencyParentAttr, op.getAttribute(dependencyParentAttr));
									attributeJo.put(dependencyParentValueAttr, op.getAttribute(dependencyParentValueAttr));
									attributeJo.put(dependencyParentNotValueAttr,
											op.getAttribute(dependencyParentNotValueAttr));
									// Only options whose name ends in .filename get a format
									// array. It is taken from the validation table under the
									// option's validate attribute, or is an empty array when that
									// key has no entry.
									if (name.endsWith(".filename"))
										attributeJo.put("format", validateFormats.opt(valid) == null ? new JsonArray()
												: validateFormats.opt(valid));
									// For combo-type options, comboid holds the list found under
									// the option's comboid attribute rather than the id itself;
									// every other type gets an empty array.
									if (op.getAttribute(typeAttr).equalsIgnoreCase(comboType)) {
										attributeJo.put(comboIdAttr, comboListsBase.opt(op.getAttribute(comboIdAttr)));
									} else {
										attributeJo.put(comboIdAttr, new JsonArray());
									}

									opsList.add(attributeJo);
								}
							}
							// an option named as another option's dependency parent is placed before it
							final List<JsonObject> listed = new ArrayList<JsonObject>(opsList);
							Collections.sort(opsList, new Comparator<JsonObject>() {
								@Override
								public int compare(JsonObject o1, JsonObject o2) {
									return dependencyOrder(listed, o1) - dependencyOrder(listed, o2);
								}
							});
							for (JsonObject jsonObject : opsList) {
								attributeJa.put(jsonObject);
							}
							JsonObject categoryJo = new JsonObject();
							categoryJo.put(NAME, categoryChild.getAttribute(NAME));
							categoryJo.put(textAttr, categoryChild.getAttribute(textAttr));
							categoryJo.put(tooltipAttr, categoryChild.getAttribute(tooltipAttr));
							categoryJo.put(attributesKey, attributeJa);
							// Routing uses a full-name match against each pattern, and a category
							// that matches none of them is left out of the response. A group
							// object gets its key only when a category lands in it, so a group
							// with no match stays an empty object.
							if (Pattern.matches("connection|viewer|Global|information|find|export",
									categoryChild.getAttribute(NAME))) {
								connectionArray.put(categoryJo);
								connectionGroup.put(connectionKey, connectionArray);

							}
							if (Pattern.matches(
									"ozd|pdf|excel|xlsx|word|ppt|hdm|csv|text|html|jpg|png|gif|tiff|svg|hml|hml97|mht|gul|",
									categoryChild.getAttribute(NAME))) {
								exportArray.put(categoryJo);
								exportGroup.put(exportKey, exportArray);

							}
							if (Pattern.matches("usercomponent|line|arrow|rectangle|circle|ozsystem",
									categoryChild.getAttribute(NAME))) {
								componentArray.put(categoryJo);
								componentGroup.put(componentKey, componentArray);
							}
						}
					} else {
						continue;
					}
				}
			}
			// The output array always holds three objects, in this order: connection, export,
			// component.
			jo.put(connectionGroup);
			jo.put(exportGroup);
			jo.put(componentGroup);
			result.put("result", jo);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
			loaded = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				// 1040904 is passed to getErrorCode as the fallback code. A JsonException while
				// writing the error fields is swallowed, so the method still returns result.
				int errorCode = getErrorCode(e, new Hashtable(), 1040904);
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch (JsonException je) {
			}
		} finally {
			// Closing in finally releases the file stream whether parsing succeeded or threw.
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException ex) {
				}

			}
			sValues = null;
		}
		return result.toString();
	}

	// the option's place in the list, moved behind the last listed of its dependency parents, then its depth in the chain
	private static int dependencyOrder(List<JsonObject> list, JsonObject o) {
		// place starts as the option's index in the document-order copy.
		int place = list.indexOf(o);
		int depth = 0;
		String parent = o.getString(dependencyParentAttr);
		// depth < list.size() bounds the walk, so a cycle of dependency parents, such as two
		// options naming each other, ends after at most list.size() steps.
		while (parent != null && parent.length() > 0 && depth < list.size()) {
			JsonObject found = null;
			for (JsonObject candidate : list) {
				// Parent names match case-insensitively, and the first option with that name is
				// the one taken.
				if (candidate.getString(NAME).equalsIgnoreCase(parent)) {
					found = candidate;
					break;
				}
			}
			if (found == null)
				break;
			depth++;
			place = Math.max(place, list.indexOf(found));
			parent = found.getString(dependencyParentAttr);
		}
		// Multiplying by size+1 makes place dominate, so depth only breaks ties. Take a list of A,
		// B (parent C), C. A gives 0 and C gives 2*4+0=8. B's parent C sits at index 2, so B's
		// place becomes 2 with depth 1, giving 9, and the sort yields A, C, B.
		return place * (list.size() + 1) + depth;
	}

	/**
	 * Maps each combo list's NAME attribute to an array of pairs: "name" comes from an item's text
	 * attribute and "value" from its NAME attribute. Any exception is swallowed, so the caller
	 * gets whatever lists were added before it, possibly none.
	 */
	public static JsonObject getComboLists(NodeList nl) {
		JsonObject resultJo = new JsonObject();
		try {
			for (int i = 0; i < nl.getLength(); i++) {
				if (!(nl.item(i) instanceof Element))
					continue;
				NodeList childNl = nl.item(i).getChildNodes();
				for (int j = 0; j < childNl.getLength(); j++) {
					if (!(childNl.item(j) instanceof Element))
						continue;
					Node node = childNl.item(j);
					if (node.getLocalName().equalsIgnoreCase(comboListsTag)) {
						NodeList comboListChildren = node.getChildNodes();
						for (int k = 0; k < comboListChildren.getLength(); k++) {
							if (!(comboListChildren.item(k) instanceof Element))
								continue;
							Element comboListChild = (Element) comboListChildren.item(k);
							NodeList comboList = comboListChild.getChildNodes();
							JsonArray comboListJa = new JsonArray();
							for (int l = 0; l < comboList.getLength(); l++) {
								if (!(comboList.item(l) instanceof Element))
									continue;
								Element op = (Element) comboList.item(l);
								JsonObject combo = new JsonObject();
								combo.put("name", op.getAttribute(textAttr));
								combo.put("value", op.getAttribute(NAME));
								comboListJa.put(combo);
							}
							resultJo.put(comboListChild.getAttribute(NAME), comboListJa);
						}
					} else {
						continue;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return resultJo;
	}

	/**
	 * Maps each FileFormatValidate element under Validates, keyed by its NAME attribute, to the
	 * pieces of its format attribute as StringUtil2.split divides it at "/". Other validate kinds
	 * are ignored, and as in getComboLists, an exception ends the walk and the partial map is
	 * returned.
	 */
	public static JsonObject getValidateFormat(NodeList nl) {
		JsonObject resultJo = new JsonObject();
		try {
			for (int i = 0; i < nl.getLength(); i++) {
				if (!(nl.item(i) instanceof Element))
					continue;
				NodeList childNl = nl.item(i).getChildNodes();
				for (int j = 0; j < childNl.getLength(); j++) {
					if (!(childNl.item(j) instanceof Element))
						continue;
					Node node = childNl.item(j);
					if (node.getLocalName().equalsIgnoreCase(validatesTag)) {
						NodeList validateChildren = node.getChildNodes();
						for (int k = 0; k < validateChildren.getLength(); k++) {
							if (!(validateChildren.item(k) instanceof Element))
								continue;
							Element validateChild = (Element) validateChildren.item(k);
							// The element name match is case-insensitive, like the section tag
							// matches above.
							if (validateChild.getLocalName().equalsIgnoreCase("FileFormatValidate")) {
								JsonArray formatJa = new JsonArray();
								String[] splitStrings = StringUtil2.split(validateChild.getAttribute("format"), "/");
								for (String string : splitStrings) {
									formatJa.put(string);
								}
								resultJo.put(validateChild.getAttribute(NAME), formatJa);
							}
						}
					} else {
						continue;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return resultJo;
	}
}
