/*
 * Base behaviour shared by data-module components. It chooses the logger when the component is
 * built and keeps NAME, INCLUDE and a private copy of the attributes from setAttr. The output,
 * loading and ID hooks here do nothing by default.
 */
package oz.dm.meta;

import com.forcs.log4oz.OZLog;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

import oz.OZThreadLocal;
import oz.framework.log.OZLogManager;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class OZAbstractComponent implements OZComponent {

	protected final OZLog logcat	= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.DataModule");
	protected final static OZLog forceDebug	= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm" + OZThreadLocal.FORCEDEBUG + "DataModule");
	protected OZLog cat	= null;
	protected String name;
	protected String include = "";
	protected OZAttributeList backupAttributeList = null;

	public String getInclude() {return include;};
	public void setInclude(String _include) {this.include = _include;};

	/**
	 * When the thread-local value is non-empty, the class-wide forceDebug logger is used and its
	 * priority is set to FORCEDEBUG. That setting is shared by every component using it. Otherwise
	 * the per-instance logger is used.
	 */
	public OZAbstractComponent() {

		if (StringUtil2.isEmpty(OZThreadLocal.get()) ==  false){
			forceDebug.setPriority("FORCEDEBUG");
			cat = forceDebug;
		} else {
			cat = logcat;
		}

	};

	public String getName() {
		return name;
	};

	public void setAttr(AttributeList atts) {
		name = atts.getValue("NAME");

		String include = atts.getValue("INCLUDE");
		// include keeps its "" default when the attribute is absent, whereas name becomes null.
		if (include != null) this.include = include;

		// A copy is taken because the loader reuses one attribute object across elements. getAttr
		// returns this copy.
		backupAttributeList = new OZAttributeList(atts);
	};

	public AttributeList getAttr() {
		return backupAttributeList;
	};

	public void _write(PrintStream out) {
		out.print("");
	};

	public void endLoading() {
	};

	public void PrintInfo(PrintStream out) {
		out.println("<<OZAbstractComponent Info>>");
		out.println("name : " + name);
		out.println("<</OZAbstractComponent Info>>");
		out.println();
	};

	public int getODI_ClassID() {
		return 0;
	};

	public int getJavaScriptEventID() {
		return 0;
	};

};
