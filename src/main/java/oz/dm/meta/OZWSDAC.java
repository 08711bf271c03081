package oz.dm.meta;

import java.util.Vector;

/**
 * A web service call of a web service set (OZWSDAC): its attributes name the operation, its OZWSINPUTFIELD
 * children the inputs.
 */
public class OZWSDAC extends OZAbstractComponent {

	private Vector inputFields = new Vector();

	public void setParent(OZComponent parent) {
		((OZWSSet)parent).addWSDAC(this);
	}

	public void addInputField(OZWSInputField field) {
		inputFields.add(field);
	}

	public OZWSInputField[] getInputField() {
		OZWSInputField[] array = new OZWSInputField[inputFields.size()];
		inputFields.copyInto(array);
		return array;
	}

	public int getODI_ClassID() {
		return 220;
	}
}
