/*
 * Runs when a broadcast arrives. If background notification is enabled and a saved login string
 * exists, it copies that string into URLParam.LoginStr, starts the new-content check service and
 * shows a toast; otherwise it kills its own process.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.URLParam;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("CheckNewService", "program start");
		SharedPreferences settings = context.getSharedPreferences("cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE);
		SharedPreferences sp = context.getSharedPreferences("login",Context.MODE_PRIVATE);

		// When the setting has never been saved, the default is true only if the
		// BackgroundNotification string resource equals "1".
		if (settings.getBoolean("bgnotification", context.getString(R.string.BackgroundNotification).equals("1")))// 读取设置的值
		{
			String s = sp.getString("loginstr", "");
			if (!s.equals("")) {
				Log.d("CheckNewService", "user has login");
				// Set in this process before the service is started.
				URLParam.LoginStr = s;// 写入登陆参数
				// 启动通知服务
				Intent i = new Intent(
						"cn.ralrotra.client1290552.client.CheckNewService");
				context.startService(i);
				Toast.makeText(context,
						context.getString(R.string.app_name) + "已启动新内容通知检测", Toast.LENGTH_LONG)
						.show();

			} else {
				Log.d("CheckNewService", "user has no login");
				// Ends the app's own process; nothing after this call runs.
				android.os.Process.killProcess(android.os.Process.myPid());// 结束进程
			}

		} else {
			Log.d("CheckNewService", "bgnotification is false");
			android.os.Process.killProcess(android.os.Process.myPid());// 结束进程
		}

	}

}
