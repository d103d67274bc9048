package com.cyteto.v20.history;

/**
 * Change types and field names shared by history and archive reports.
 */
public interface History {

	//Fields for Archiving reports:
	/**
	 * 	a field in an archiv has this type, if field was created. 
	 */
	public static byte CREATED = (byte) 1;
	/**
	 * 	a field in an archiv has this type, if field was changed. 
	 */
	public static byte CHANGED = (byte) 2;
	/**
	 * 	a field in an archiv has this type, if field was deleted. 
	 */
	public static byte DELETED = (byte) 3;
	/**
	 * 	the type of the field isn't determined. 
	 */
	public static byte ANY	= (byte) 4;
	
	/**
	 * Field name used for the access-rights row, e.g. components "Caption_bsmSysAccess" and
	 * "Value_bsmSysAccess".
	 */
	public static String ACCESS_RIGHTS_FIELD = "bsmSysAccess";
}
