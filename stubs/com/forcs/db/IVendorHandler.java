/*
 * Stand-in for the maker's database library (com.forcs.db, a separate jar).
 * IVendorHandler: writes the SQL expressions that differ between database vendors. The class is named by
 * the vendor's HANDLER in dbconfig.xml; OZGeneralHandler is the default.
 */
package com.forcs.db;

public interface IVendorHandler
{
	/** an expression for the bitwise AND of the two expressions */
	public String makeBitAndStatement(String a, String b);

	/** an expression for the concatenation of the string expressions */
	public String makeConcatStatement(String[] args);
}
