package oz.dm.meta;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

/**
 * A store whose sets are made from the rows of another set of the module, the subject set
 * (SUBJECTSET): binding one of its sets needs the subject set bound first.
 */
public class OZShadowDataStore extends OZAbstractDataStore {

	private String subjectSetName;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		subjectSetName = atts.getValue("SUBJECTSET");
	}

	public String getSubjectSetName() {
		return subjectSetName;
	}

	public void init() {
	}

	public void free() {
	}

	public void _write(PrintStream out) {
		out.println("  <OZShadowDataStore> [NAME:" + getName() + "] [SubjectSet:" + subjectSetName + "]");
	}
}
