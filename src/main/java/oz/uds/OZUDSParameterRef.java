package oz.uds;

import java.util.Hashtable;

/**
 * Implemented by a user data store that wants the data module's parameters: before init() it is given
 * the request's parameters, name to value.
 */
public interface OZUDSParameterRef {

	public void setParameters(Hashtable parameters);
}
