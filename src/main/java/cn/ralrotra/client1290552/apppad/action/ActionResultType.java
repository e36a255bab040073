/*
 * Integer codes naming what follows an action. ActionHandle's selectActionResultType acts on BACK,
 * BACKRELOAD, BACKMAIN and BACKMAINRELOAD, matched against an item's UIControl.
 */
package cn.ralrotra.client1290552.apppad.action;

public class ActionResultType {
	public static final int NONE=0;
	public static final int BACK=1;
	public static final int RELOAD=2;
	public static final int RELOADALL=3;
	public static final int DELCURRENT=4;
	public static final int HIDEBUTTON=5;
	public static final int BACKRELOAD=6;
	public static final int BACKMAIN=7;
	public static final int BACKMAINRELOAD=8;
	public static final int BACKMAINRELOADALL=9;
}
