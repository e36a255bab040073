/*
 * Asks the server in the background for a share URL for one item, then offers it to other apps
 * through the system chooser. A modal progress dialog opens in the constructor and closes in
 * onPostExecute, so the task must be created and executed on the UI thread. An empty URL counts as
 * failure: the stored exception message is toasted, or nothing is shown if there was none.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.Content;

/**
 * 服务器处理标题分享AIID数据任务
 *
 */
public class ShareAIIDGetTask extends AsyncTask<Object, Object, String> {
	Activity activity = null;
	ProgressDialog progressDialog = null;
	// A failed request's message, shown to the user instead of the result.
	String error = null;

	public ShareAIIDGetTask(Activity activity) {
		this.activity = activity;
		progressDialog = ProgressDialog.show(activity, "", 
				"正在请求服务器，请稍后……", true);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String url = "";
		try {
			// Only params[0] is read, through toString. On an exception, url keeps its empty
			// default, so onPostExecute skips sharing.
			url = Content.Share2AIID(activity, params[0].toString(), "").URL;
		} catch(Exception e) {
			error = e.getMessage();
		}
		return url;
	}
	@Override
	protected void onPostExecute(String url) {
		progressDialog.dismiss();
		if(!url.equals("")) {
			// ACTION_SEND with text/plain lets any app that accepts text receive the URL, not only
			// mail apps.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
			intent.setType("text/plain");  
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "向您分享");  
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "向您推荐："+url);
			activity.startActivity(Intent.createChooser(intent, "选择程序发送邮件"));
		} else if(error != null)
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
	}
}
