/*
 * Holds negative int error codes returned as status values.
 */
package com.dorvovan.oaf.smartpos;

public class IccErrorCode {
	public static final int ERR_MACECB=-100;
	/**不支持此功能*/
	public static final int ERR_NOTSUPORT=-1;
	/**入参错误*/
	public static final int ERR_PARA=-2;	
}
