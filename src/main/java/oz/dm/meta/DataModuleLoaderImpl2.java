/*
 * Turns a stream of this XML format into an OZDataModule tree. The stream's file header is
 * stripped, then the rest is SAX-parsed with this object as the handler. startElement creates a
 * component for each known tag and links it to the component on top of componentStack. endElement
 * pops that component, finishes its text and loads any included module with a fresh loader.
 * characters feeds text to the open component. An instance keeps per-parse state in its fields, so
 * each nested include uses a new loader so that its stack and result stay apart from the outer
 * parse.
 */
package oz.dm.meta;

import com.forcs.file.OZCommonFileHeader;
import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.framework.policy.CPExceptionFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.ParserException;
import oz.xml.ReportInputStream;

public final class DataModuleLoaderImpl2 extends DefaultHandler implements DataModuleLoader {
	public static final int ERR_BASE = 11500;

	private static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.loader2");
	private Stack componentStack = new Stack();
	private Attributes2List attributes2List = new Attributes2List();
	private OZDataModule dataModule;
	private OZAttributeList attributeList = null;

	private Object owner;
	private boolean createObjStream = false;

	public DataModuleLoaderImpl2(Object owner) {
		this.owner = owner;
 };

	/**
	 * Opens the file and hands it to the stream overload. That overload closes the stream and
	 * leaves createObjStream false. A missing file is logged and mapped to code -1003. Any other
	 * failure keeps its message under a generic ReportLoader exception.
	 */
	public OZDataModule getDataModule(File file) throws OZBindException {
		try {
			return getDataModule(new BufferedInputStream(new FileInputStream(file)), false);
		} catch (FileNotFoundException e) {
			String info = "Can't find report file : '" + file.getAbsolutePath() + "'";
			log.error(info, e);
			throw CPExceptionFactory.createException(-1003, "ReportLoader", info, e);
		} catch (Exception e) {
			throw CPExceptionFactory.createException("ReportLoader", e.getMessage(), e);
		}
	};

	/**
	 * The flag is saved on the loader before parsing because endElement passes it on to the
	 * loaders it creates for included modules.
	 */
	public OZDataModule getDataModule(InputStream in, boolean createObjStream) throws OZBindException {
		try {
			this.createObjStream = createObjStream;
			SAXParser parser = ParserFactory.getSAX20Parser();

 			OZCommonFileHeader header = new OZCommonFileHeader("ODI");
 			in = header.FetchHeader(in);

   		ReportInputStream reportStream = new ReportInputStream(in);
			parser.parse(new InputSource(reportStream), this);

			// dataModule is set by the handler callbacks during parse. The post-load steps run
			// only after the whole document, including its includes, has been read.
			dataModule.setCreateObjStream(createObjStream);
			dataModule.endLoading();

 			return dataModule;
		} catch (IOException e) {
			String info = "Fail to error read a report";
			log.error(info, e);
			throw CPExceptionFactory.createException(-1004, "ReportLoader", info, e);
		} catch (SAXParseException e) {
			String info = "Invaild XML or OZ Report. ";
			log.error(info, e);
			throw CPExceptionFactory.createException(-1008, "ReportLoader", info, e);
		} catch (SAXException e) {
			log.error("Invalid XML or OZ Report.", e);
			throw CPExceptionFactory.createException(-1008, "ReportLoader", "Invalid XML or OZ Report file.", e);
		} catch (ParserException e) {
			String info = e.getMessage();
			log.error(info);
			throw CPExceptionFactory.createException("ReportLoader", info, e);
		} catch (Exception e) {
			throw CPExceptionFactory.createException("ReportLoader", e.getMessage(), e);
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) { }
		}
	};

	public void startElement(String namespaceURI, String localName, String tagName, Attributes attrs) throws SAXException {
		try {
			// The factory returns null for tags it does not model. Those tags are skipped without
			// a push, and their text then goes to the nearest enclosing component.
			OZComponent component = OZComponentFactory.getComponent(tagName);
			if (component == null) return;

			if (component instanceof OZDataModule) {
				dataModule = (OZDataModule)component;
			}

			// The parent link is made before setAttr, so a component's setParent cannot rely on
			// its own attributes.
			if (componentStack.empty() == false) {
				component.setParent((OZComponent)componentStack.peek());
			}

			componentStack.push(component);
			// One Attributes2List object is reused for every element. A component that keeps
			// attributes must copy them during setAttr.
			attributes2List.setAttributes(attrs);
			component.setAttr(attributes2List);

			return;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	};

	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException {
		try {
			// This check must accept the same tags for which getComponent returned a component.
			// Otherwise pops would no longer match pushes.
			if (OZComponentFactory.isDataModuleComponentTag(tagName) == false) return;

			OZComponent component = (OZComponent)componentStack.pop();
			if (tagName.equals("OZDATAMODULE")) {
				if (component instanceof OZDataModule) {
					dataModule = (OZDataModule)component;
				} else {
					throw new SAXException("[endElement] [Popped component is expected OZDataModule but " + component.getName());
				}
			}

			// completeText runs at the closing tag, once characters has delivered every chunk of
			// the element's text.
			if (component instanceof OZTextable) {
				((OZTextable)component).completeText();
			}

			if (component instanceof OZIncludeField) {
				//base가 되는 datamodule을 먼저 load하고 현재 datamodule에 setting해준다.

				OZIncludeField aOZIncludeField = (OZIncludeField)component;
				// The included module is read from the repository path category + "/" + server
				// file name, so category "A" and file "b.odi" give "A/b.odi". It is fully loaded
				// before being merged under the include field's name.
				OZDataModule incDataModule = new DataModuleLoaderImpl2(owner).getDataModule(
					OZRepositoryAdapterFactory.getInstance().getItem(null
															 ,aOZIncludeField.getCategory() + "/" + aOZIncludeField.getServerFileName()
															 ,1),
															 createObjStream);
				dataModule.include(incDataModule, aOZIncludeField.getFieldName());
			}

			return;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	};

	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text before the first known element has no component to receive it and is dropped.
		if (componentStack.empty()) return;

		OZComponent component = (OZComponent)componentStack.peek();
		if (component instanceof OZTextable) {
			((OZTextable)component).addChars(ch, start, length);
		}
	};

	/**
	 * Rethrowing makes recoverable parse errors abort the load like fatal ones, while warnings are
	 * only logged.
	 */
	public void error(SAXParseException exception) throws SAXParseException {
		log.error(formatParseError(exception));
		throw exception;
	};

	public void warning(SAXParseException exception) throws SAXParseException {
		log.warn(formatParseError(exception));
	};

	public void fatalError(SAXParseException exception) throws SAXException {
		String msg = formatParseError(exception);
		log.error(msg);
		throw exception;
	};

	private String formatParseError(SAXParseException exception) {
		return "(Line :" + exception.getLineNumber() + " Col :" + exception.getColumnNumber() + ") " + exception.getMessage();
	};

	public void setQDAttributeList(OZAttributeList attrlist)
	{
		attributeList = attrlist;
	}
};
