/*
 * Builds JAXP SAX and DOM parsers from one static XMLProperties object that names which
 * implementation to use. The name setters store SUN, XERCES or CRIMSON and only log other names.
 * The properties object can also be replaced whole, which is the only way other values such as
 * SYSTEM_DEFAULT or a class name reach it. getSAX10Parser and getSAX20Parser go through
 * createSaxParserFactory, and getDOM10Parser goes through getDocumentBuilderFactory. Each of these
 * turns off validation and namespace awareness before creating the parser. Every method picks its
 * logger the same way: a normal logger when OZThreadLocal holds a blank value, otherwise a
 * FORCEDEBUG-named logger set to FORCEDEBUG priority.
 */
package oz.xml;

import com.forcs.log4oz.OZLog;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oz.Helper;
import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * XML Parser 를 얻기위한 factory class<br>
 */
public class ParserFactory {

	/**
	 * Shared by all callers in the JVM; a change here affects every parser created afterwards.
	 */
	private static XMLProperties properties = new XMLProperties();

	/**
	 * XMLProperties 를 설정한다.
	 */
	public static void setProperties(XMLProperties ozProperties){
		// Replaces the whole object, so later calls to setSAXParserName or setDOMParserName modify
		// the new one.
		properties = ozProperties;
	}

	/**
	 * XMLProperties 를 얻는다.
	 */
	public static XMLProperties getProperties(){
		// Returns the live shared object, not a copy made here, so changes through it affect later
		// parser creation.
		return properties;
	}

	/**
	 * SAX Parser 이름을 설정한다.
	 */
	public static void setSAXParserName(String parserName){
		// Matching ignores case and stores the upper-case form; an unknown name is only logged,
		// and the previous SAX setting stays in effect.
		if("SUN".equalsIgnoreCase(parserName)){
			properties.setSaxParserName("SUN");
		}else if("XERCES".equalsIgnoreCase(parserName)){
			properties.setSaxParserName("XERCES");
		}else if("CRIMSON".equalsIgnoreCase(parserName)){
			properties.setSaxParserName("CRIMSON");
		}else{
			OZLog logger = null;
			// When the thread-local value is non-blank, the error goes to a FORCEDEBUG logger
			// raised to that priority instead of the normal configurator logger.
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error("Sax parser not supported name : " + parserName);
		}
	}

	/**
	 * DOM Parser 이름을 설정한다.
	 */
	public static void setDOMParserName(String parserName){
		// Same rules as the SAX setter, applied to the DOM parser name; an unknown name leaves the
		// previous DOM setting unchanged.
		if("SUN".equalsIgnoreCase(parserName)){
			properties.setDomParserName("SUN");
		}else if("XERCES".equalsIgnoreCase(parserName)){
			properties.setDomParserName("XERCES");
		}else if("CRIMSON".equalsIgnoreCase(parserName)){
			properties.setDomParserName("CRIMSON");
		}else{
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error("Dom parser not supported name : " + parserName);
		}
	}

	/**
	 * XML SAX 1.0  Parser를 얻는다.
	 * @exception ParserException
	 *					새로운 Parser instance를 생성 할 수 없는 경우.
	 */
	public static SAXParser getSAX10Parser() throws ParserException {
		try{
			// createSaxParserFactory logs load failures itself and returns null rather than
			// throwing, so its failures surface through the general catch below with code
			// 10170002.
			SAXParserFactory factory = createSaxParserFactory();
			// Validation and namespace awareness are turned off on whichever factory is chosen, so
			// SAX 1.0 and SAX 2.0 callers get identically configured parsers.
			factory.setValidating(false);
			factory.setNamespaceAware(false);

			return factory.newSAXParser();
		}catch(ClassNotFoundException e){
			String message = "Can't load XML (SAX) Parser class. Check your CLASSPATH or xml.properties.";
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			// The message is logged with its code through Helper.msg, then rethrown with the same
			// code and the original cause.
			logger.error(Helper.msg(10170001,  message), e);
			throw new ParserException(10170001,  message, e);
		}catch(Exception e){
			String message = "Fail to create SAX XML Parser.";
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error(Helper.msg(10170002,  message), e);
			throw new ParserException(10170002,  message, e);
		}
	}

	/**
	 * XML SAX 2.0  Parser를 얻는다.
	 * @exception ParserException
	 *					새로운 Parser instance를 생성 할 수 없는 경우.
	 */
	public static SAXParser getSAX20Parser() throws ParserException{
		// SUN is refused for SAX 2.0 with a ParserException that carries no code; every other name
		// gets exactly what getSAX10Parser returns.
		if(properties.getSaxParserName().equalsIgnoreCase("SUN")){
			String message = "[OZ Internal Error] SUN parser do not supports SAX 2.0";
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error(message);
			throw new ParserException(message);
		}else{
			return getSAX10Parser();
		}
	}

	/**
	 * XML DOM 1.0  Parser를 얻는다.
	 * @exception ParserException
	 *					새로운 Parser instance를 생성 할 수 없는 경우.
	 */
	public static DocumentBuilder getDOM10Parser() throws ParserException{
		try{
			// For the built-in names a failed class load propagates as ClassNotFoundException and
			// maps to 10170001; other failures map to 10170003.
			DocumentBuilderFactory factory = getDocumentBuilderFactory();
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			// A new DocumentBuilder is made on every call; callers do not share a parser instance.
			return factory.newDocumentBuilder();
		}catch(ClassNotFoundException e){
			String message = "Can't load XML (DOM) Parser class. Check your CLASSPATH or xml.properties.";
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error(Helper.msg(10170001,  message), e);
			throw new ParserException(10170001,  message, e);
		}catch(Exception e){
			String message = "Fail to create DOM XML Parser.";
			OZLog logger = null;
			if( StringUtil2.isBlank( OZThreadLocal.get() )){
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
			}else{
				logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
				logger.setPriority("FORCEDEBUG");
			}
			logger.error(Helper.msg(10170003,  message), e);
			throw new ParserException(10170003,  message, e);
		}
	}

	/**
	 * Returns a new DOM parser factory of the configured kind
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		OZLog logger = null;
		if( StringUtil2.isBlank( OZThreadLocal.get() )){
			logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
		}else{
			logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
			logger.setPriority("FORCEDEBUG");
		}
		// Names are compared ignoring case. SUN, CRIMSON and XERCES load fixed implementation
		// classes by reflection, SYSTEM_DEFAULT uses the standard JAXP lookup, and anything else
		// is treated as a fully qualified class name.
		String domParserName = properties.getDomParserName();
		if(domParserName.equalsIgnoreCase("SUN")){
			    logger.debug("try to get DOM10_SUN parser factory...");
			    logger.debug("Class.forName(com.sun.xml.parser.DocumentBuilderFactoryImpl).newInstance()");
	            return (DocumentBuilderFactory)
                    Class.forName("com.sun.xml.parser.DocumentBuilderFactoryImpl").newInstance();
		}else if(domParserName.equalsIgnoreCase("CRIMSON")){
					logger.debug("try to get DOM10_CRIMSON parser factory...");
					logger.debug("Class.forName(org.apache.crimson.jaxp.DocumentBuilderFactoryImpl).newInstance()");
					return (DocumentBuilderFactory)
                    Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl").newInstance();
		}else if(domParserName.equalsIgnoreCase("XERCES")){
			logger.debug("try to get DOM10_XERCES parser factory...");
			logger.debug("Class.forName(org.apache.xerces.jaxp.DocumentBuilderFactoryImpl).newInstance()");
			return (DocumentBuilderFactory)
                  Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
		}else if(domParserName.equalsIgnoreCase("SYSTEM_DEFAULT")){
			logger.debug("try to get SYSTEM_DEFAULT(javax.xml.parsers) DOM parser factory...");
			// The standard JAXP lookup decides the implementation here; this code names no class
			// for it.
			return DocumentBuilderFactory.newInstance();
		}else{
	            	// 사용자 configure된 플스 클래스에 대해서...
			logger.debug("try to get user DOM parser factory...");
			logger.debug("Class.forName("+domParserName+").newInstance()");
			DocumentBuilderFactory factory = null;
			try{
				// A failure loading or instantiating the configured class is logged and printed,
				// not thrown, so null is returned. getDOM10Parser then fails when it configures
				// the factory and reports code 10170003.
				factory = (DocumentBuilderFactory) Class.forName(domParserName).newInstance();
			}catch(Exception e){
				logger.error("error: " + e);
				e.printStackTrace();
			}
			if(factory != null){
				logger.debug("getting user parser factory done...");
			}else{
				logger.error("error: DocumentBuilderFactory is null!");
			}

			return factory;
		}
	}

	/**
	 * Mirrors getDocumentBuilderFactory for SAX, but all branches sit inside one try. Any failure,
	 * including a missing class for the built-in names, is logged and printed instead of
	 * propagating.
	 */
	private static SAXParserFactory createSaxParserFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		OZLog logger = null;
		if( StringUtil2.isBlank( OZThreadLocal.get() )){
			logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
		}else{
			logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"XML-Parser-Configurator");
			logger.setPriority("FORCEDEBUG");
		}
		String saxParserName = properties.getSaxParserName();
		SAXParserFactory factory = null;
		try{
			// Each branch returns as soon as its factory is created, so the variable below stays
			// null only when an exception was caught.
			if(saxParserName.equalsIgnoreCase("SUN")){
				logger.debug("try to get SAX10_SUN parser factory...");
				logger.debug("Class.forName(com.sun.xml.parser.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("com.sun.xml.parser.SAXParserFactoryImpl").newInstance();
				return factory;
			}else if(saxParserName.equalsIgnoreCase("CRIMSON")){
				logger.debug("try to get SAX10_CRIMSON parser factory...");
				logger.debug("Class.forName(org.apache.crimson.jaxp.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("org.apache.crimson.jaxp.SAXParserFactoryImpl").newInstance();

				return factory;
			}else if(saxParserName.equalsIgnoreCase("XERCES")){
				logger.debug("try to get SAX10_XERCES parser factory...");
				logger.debug("Class.forName(org.apache.xerces.jaxp.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("org.apache.xerces.jaxp.SAXParserFactoryImpl").newInstance();

				return factory;
			}else if(saxParserName.equalsIgnoreCase("SYSTEM_DEFAULT")){
				logger.debug("try to get SYSTEM_DEFAULT(javax.xml.parsers) SAX parser factory...");
				factory = SAXParserFactory.newInstance();
				return factory;
			}else{
		            	// 사용자 configure된 플스 클래스에 대해서...
				logger.debug("try to get user SAX parser factory...");
				logger.debug("Class.forName("+saxParserName+").newInstance()");
				// A configured name that is not a SAXParserFactory subclass fails the cast; the
				// catch logs it, and null is returned like any other failure.
				factory = (SAXParserFactory) Class.forName(saxParserName).newInstance();
				return factory;
			}
		}catch(Exception e){
			logger.error("Error: can't get sax parser factory: " + e);
			e.printStackTrace();
		}

		// Reached only after a caught exception, so the value returned here is always null.
		return factory;
	}
}
