package oz.xml;

import java.util.Properties;

/**
 * The XML parser settings (xml.properties): the kinds of SAX, DOM and XPath parser to use, each SUN,
 * XERCES, CRIMSON, SYSTEM_DEFAULT or a factory class name. Unset kinds are SYSTEM_DEFAULT.
 */
public class XMLProperties extends Properties
{
	public static final String SAX_PARSER = "sax.parser";
	public static final String DOM_PARSER = "dom.parser";
	public static final String XPATH_PARSER = "xpath.parser";
	public static final String SYSTEM_DEFAULT = "SYSTEM_DEFAULT";

	private String parserName(String key)
	{
		String value = getProperty(key);
		return value == null || value.trim().length() == 0 ? SYSTEM_DEFAULT : value.trim();
	}

	public String getSaxParserName()
	{
		return parserName(SAX_PARSER);
	}

	public String getDomParserName()
	{
		return parserName(DOM_PARSER);
	}

	public String getXPathParserName()
	{
		return parserName(XPATH_PARSER);
	}

	public void setSaxParserName(String name)
	{
		setProperty(SAX_PARSER, name);
	}

	public void setDomParserName(String name)
	{
		setProperty(DOM_PARSER, name);
	}
}
