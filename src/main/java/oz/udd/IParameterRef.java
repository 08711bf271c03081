package oz.udd;

import java.util.Hashtable;

/**
 * Implemented by a user DAC delegate that wants the data module's parameters (name to value).
 */
public interface IParameterRef {

	public void setParameter(Hashtable parameters);
}
