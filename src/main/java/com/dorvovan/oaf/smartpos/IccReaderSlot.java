/*
 * Maps card reader slots to int identifiers 0 to 4, each named by its inline comment.
 */
package com.dorvovan.oaf.smartpos;

public class IccReaderSlot {
	public static final int ICSlOT1 = 0;		//金融IC卡卡槽1
	public static final int PSAMSlOT1 = 1;		//SAM卡卡槽1
	public static final int PSAMSlOT2 = 2;		//SAM卡卡槽2
	public static final int PSAMSlOT3 = 3;		//SAM卡卡槽3
	public static final int RFSlOT = 4;			//非接触式IC卡卡槽
}
