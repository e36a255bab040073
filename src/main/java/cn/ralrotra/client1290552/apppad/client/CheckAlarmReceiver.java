/*
 * Handles each alarm broadcast by asking the server for new content and posting one status-bar
 * notification when some arrives. onReceive runs a chain of guards in order: the
 * background-notification preference, an AppID extra that must equal this client's id, a usable
 * network and the allowed hour window. Any failed guard returns silently. The request itself runs
 * on a new thread. That thread stores the server's newest id in the shared preferences, so the
 * next alarm sends it, and adds the new count to a static running total shown in the notification.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.ralrotra.client1290552.api.Content;
import cn.ralrotra.client1290552.api.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * 监听闹钟广播，检查新信息
 */
public class CheckAlarmReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive and used later from the worker thread to post the notification.
	 */
	NotificationManager mNotificationManager;
	static final int NOTIFY_ID = 1;
	/**
	 * Running total of new items shown in the notification text; each check that finds new items
	 * adds to it here.
	 */
	public static int ShowCount = 0;
	/**
	 * Assigned at the start of onReceive; CheckIsNetworkConnect reads it, so that method must only
	 * be called after this assignment.
	 */
	Context _context;

	/**
	 * Returns true only when background data is allowed and the active network is either a
	 * connected Wi-Fi link or a connected mobile link with a known subtype (above 0) that is not
	 * roaming; no active network or any other type gives false.
	 */
	public boolean CheckIsNetworkConnect() {
		ConnectivityManager mConnectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mTelephony = (TelephonyManager) _context
				.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		boolean CheckIsOK = false;
		if (info != null && mConnectivity.getBackgroundDataSetting()) { // 判断网络连接
			int netType = info.getType();
			int netSubtype = info.getSubtype();

			if (netType == ConnectivityManager.TYPE_WIFI) {
				CheckIsOK = info.isConnected();
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& netSubtype > 0 && !mTelephony.isNetworkRoaming()) {
				CheckIsOK = info.isConnected();
			}
		}
		return CheckIsOK;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		_context = context;
		Log.d("CheckNewService", "CheckAlarmReceiver:onReceive");
		this.mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 是否开启后台通知
		SharedPreferences sp = context.getSharedPreferences(
				"cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE);
		// A saved preference wins; when none was saved, the default is true only if the
		// BackgroundNotification string resource is exactly "1".
		boolean BgNotification = sp.getBoolean("bgnotification", context
				.getString(R.string.BackgroundNotification).equals("1"));
		if (!BgNotification) {
			return;
		}
		// Missing extras leave bun null, so getString throws and the catch returns quietly; only
		// broadcasts tagged with this client's AppID go on.
		try {
			Bundle bun = intent.getExtras();
			String appId = bun.getString("AppID");
			if (appId == null) {
				Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:"
						+ "null");
				return;
			} else if (appId != null
					&& !appId.equals("cn.ralrotra.client1290552.client")) {
				Log.d("CheckNewService", "CheckAlarmReceiver:Extras:AppID:"
						+ appId);
				return;
			}
		} catch (Exception e) {
			return;
		}
		// 取出数据
		int starttime = Integer.parseInt(sp.getString("starttime", "7"));
		// Both bounds are inclusive hours stored as strings; with the defaults 7 and 20, a check
		// at 20:59 (hh 20) proceeds and one at 21:00 (hh 21) is skipped.
		int endtime = Integer.parseInt(sp.getString("endtime", "20"));
		Log.d("CheckNewService", "starttime:" + starttime + ",endtime"
				+ endtime);

		// "HH" yields the hour of day, 00 to 23, which is parsed to an int for the window test.
		SimpleDateFormat formatter = new SimpleDateFormat("HH");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		int hh = Integer.parseInt(formatter.format(curDate));

		if (!CheckIsNetworkConnect()) {
			Log.d("CheckNewService", "Network not connect");
			return;
		}
		// 检查时段
		if (hh < starttime || hh > endtime) {
			Log.d("CheckNewService", "Time error");
			return;
		}
		// The server request runs off the receiver's thread; onReceive returns as soon as this
		// thread is started.
		new Thread() {
			public void run() {
				try {

					Log.d("CheckNewService", "Checking new content...");

					SharedPreferences spc = context.getSharedPreferences(
							"cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE);
					boolean Vibrate = spc.getBoolean("vibrate", true);

					// "0" is used when no id has been stored yet.
					String LastID = spc.getString("lastID", "0");

					Model.NewCheck newCheck = Content.NewCheck(context,LastID);			
										
						if (newCheck.Status.Status) {

							// A reply id of "0" or empty leaves the stored id as it was, so such a
							// reply does not overwrite it.
							if (!newCheck.NewLastID.equals("0") && !newCheck.NewLastID.equals("")) {
								LastID = newCheck.NewLastID;	
								SharedPreferences.Editor spcf = spc.edit();
								spcf.putString("lastID", LastID);
								spcf.commit();
							}
							int newCount = newCheck.NewCount;
							Log.d("CheckNewService", "OK,LastID:" + LastID + ",newCount:" + newCount);

							if (newCount != 0) {
								// The total grows across checks, e.g. 3 new and later 2 new gives
								// "有5条新内容".
								CheckAlarmReceiver.ShowCount += newCount;

									String tickerText = context
											.getString(R.string.app_name);
									long when = System.currentTimeMillis();
									CharSequence contentTitle = "新"
											+ context
													.getString(R.string.app_name)
											+ "消息";
									CharSequence contentText = "有"
											+ CheckAlarmReceiver.ShowCount
											+ "条新内容";

									Intent notificationIntent = new Intent(
											context, AppPadActivity.class);
									//虚假的
									notificationIntent.putExtra("ZID", 0);
									notificationIntent.putExtra("ActionID", 0);
									
									// Request code 0 and no flags; tapping opens AppPadActivity
									// with ZID and ActionID both 0.
									PendingIntent contentIntent = PendingIntent
											.getActivity(context, 0,
													notificationIntent, 0);

									Notification notification = new Notification(
											R.drawable.icon32x32, tickerText,
											when);
									//有声音默认
									notification.defaults |= Notification.DEFAULT_SOUND;
									// Sound is always on; vibration follows the "vibrate"
									// preference, which defaults to true.
									if(Vibrate)
									{
										notification.defaults |= Notification.DEFAULT_VIBRATE;	
									}
									//点击后自动清除
									notification.flags |= Notification.FLAG_AUTO_CANCEL;

									notification.setLatestEventInfo(context,contentTitle, contentText, contentIntent);
									Log.d("CheckNewService", "Ready notify:"+ newCount);
									// Reusing NOTIFY_ID replaces any earlier notification from
									// this receiver instead of adding another one.
									CheckAlarmReceiver.this.mNotificationManager.notify(CheckAlarmReceiver.NOTIFY_ID, notification);									

							}
						}
				}catch(Exception e2) {
					
					// Any failure in the request or the notification is logged, and this check
					// ends.
					Log.d("CheckNewService", "error2:"+e2.getMessage());
				}
			}
		}.start();

	}
}
