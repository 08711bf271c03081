package oz.dm;

/**
 * A parameter of a data module or report: name and value, with what the ODI or report says of it.
 */
public class Parameter {

	public String name;
	public String value;
	/** java.sql.Types of the parameter field */
	public int type = java.sql.Types.VARCHAR;
	/** the ODI marks the parameter field ENCRYPTION */
	public boolean isEncrypt = false;
	/** a parameter of a form (FX) item of a report */
	public boolean isFxParameter = false;
	public String fxItemName;
	public String frameworkURL;
	public String paramcharSet;

	public Parameter() {
	}

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
