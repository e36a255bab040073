/*
 * Click listener that opens the share dialog for one item, creating a new ActionHandle on each
 * click with the activity and item given at construction.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.view.View;

import cn.ralrotra.client1290552.api.Model.ActionItem;

public class ShareOnClickListener implements View.OnClickListener {
	private ActionItem ai = null;
	private Activity activity = null;
	
	public ShareOnClickListener(Activity activity, ActionItem ai) {
		this.ai = ai;
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		new ActionHandle().GetShareDialog(activity, ai);
	}
}
