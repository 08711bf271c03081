/*
 * Extends the SAP client manager contract with extended alias and property tables, and looks up
 * one alias's attributes by name.
 */
package oz.framework.sap;

import java.util.Hashtable;

import oz.util.OZAttributeList;

public abstract class OZSAPClientManager extends SAPClientManager
{
	public abstract Hashtable getAliasListEx();
	public abstract Hashtable getPropertyListEx();
	public abstract OZAttributeList getAlias(String name);
}
