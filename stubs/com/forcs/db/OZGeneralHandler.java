/*
 * Stand-in for the maker's database library (com.forcs.db, a separate jar).
 * OZGeneralHandler: the default vendor handler. CONCAT(a, b, ...) works on HSQLDB, PostgreSQL and MySQL/MariaDB;
 * BITAND(a, b) on HSQLDB, Oracle and DB2.
 */
package com.forcs.db;

public class OZGeneralHandler implements IVendorHandler
{
	public String makeBitAndStatement(String a, String b)
	{
		return "BITAND(" + a + ", " + b + ")";
	}

	public String makeConcatStatement(String[] args)
	{
		StringBuffer sb = new StringBuffer("CONCAT(");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(args[i]);
		}
		return sb.append(")").toString();
	}
}
