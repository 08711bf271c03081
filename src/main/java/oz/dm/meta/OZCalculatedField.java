package oz.dm.meta;

/**
 * A calculated field (CALCFIELD): computed by the client; the server only describes it,
 * and writes its value for web service clients.
 */
public class OZCalculatedField extends DataField {

	public int getODI_ClassID() {
		return 303;
	}
}
