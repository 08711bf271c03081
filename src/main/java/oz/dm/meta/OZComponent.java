package oz.dm.meta;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

/**
 * A component of an ODI file: one XML element (data module, store, set, field...) built by
 * OZComponentFactory and attached to its parent element's component.
 */
public interface OZComponent {

	public String getName();

	public void setAttr(AttributeList atts);

	public AttributeList getAttr();

	public void setParent(OZComponent parent);

	/** Called once the component and all its children are loaded. */
	public void endLoading();

	public void _write(PrintStream out);

	public void PrintInfo(PrintStream out);

	public int getODI_ClassID();

	public int getJavaScriptEventID();

	public String getInclude();

	public void setInclude(String include);
}
