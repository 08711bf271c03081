package oz.dm.meta;

/**
 * An input of a web service call (OZWSINPUTFIELD in OZWSDAC).
 */
public class OZWSInputField extends OZAbstractComponent {

	public void setParent(OZComponent parent) {
		((OZWSDAC)parent).addInputField(this);
	}

	public int getODI_ClassID() {
		return 302;
	}
}
