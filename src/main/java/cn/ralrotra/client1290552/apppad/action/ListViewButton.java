/*
 * Pairs a button's label with the click handler to attach.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.view.View;

public class ListViewButton {
	public String text;
	public View.OnClickListener onClickListener;
}
