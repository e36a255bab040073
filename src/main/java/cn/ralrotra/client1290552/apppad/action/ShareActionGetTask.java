/*
 * Fetches in the background the item behind a shared value, and opens it once it has loaded. The
 * progress dialog is created in the constructor and dismissed in onPostExecute, so the task is
 * built and run on the UI thread. A null item means failure, reported by a toast when an exception
 * message was captured.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.Content;
import cn.ralrotra.client1290552.api.Model.ActionItem;

/**
 * 服务器处理标题分享数据任务
 *
 */
public class ShareActionGetTask extends AsyncTask<Object, Object, ActionItem> {
	Activity activity = null;
	ProgressDialog progressDialog = null;
	// A failed request's message, shown to the user instead of the result.
	String error = null;

	public ShareActionGetTask(Activity activity) {
		this.activity = activity;
		progressDialog = ProgressDialog.show(activity, "", 
				"正在请求服务器，请稍后……", true);
	}
	
	@Override
	protected ActionItem doInBackground(Object... params) {
		ActionItem ai = null;
		try {
			// Only params[0] is used, converted with toString.
			ai = Content.Share2ActionItem(activity, params[0].toString()).ActionItem;
		} catch(Exception e) {
			error = e.getMessage();
		}
		return ai;
	}
	
	@Override
	protected void onPostExecute(ActionItem ai) {
		progressDialog.dismiss();
		if(ai != null) {
			// onPostExecute runs on the UI thread, so the new Handler is bound to that thread for
			// whatever ActionHandle posts.
			new ActionHandle(activity, ai).GetOpenIntent(activity, new Handler(), ai);
		} else if(error != null)
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
	}
}
