/*
 * Schedules the repeating wake-up alarm that drives CheckAlarmReceiver. onCreate sets it only when
 * background notification is enabled, taking the period in milliseconds from the "interval"
 * preference, and onDestroy cancels it. Binding hands back the service object itself through
 * LocalBinder.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class CheckNewService extends Service {

	AlarmManager alarmManager = null;
	PendingIntent pendingIntent = null;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		CheckNewService getService() {
			return CheckNewService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("CheckNewService", "service onBind");
		return mBinder;
	}

	/**
	 * Default period of 300000 ms, five minutes; onCreate overwrites this static value from
	 * preferences.
	 */
	static long interval = 1000 * 60 * 5;

	@Override
	public void onCreate() {

		Log.d("CheckNewService", "service create");

		// 是否开启后台通知
		SharedPreferences spc = getSharedPreferences(
				"cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE);
		boolean BgNotification = spc.getBoolean("bgnotification", getString(
				R.string.BackgroundNotification).equals("1"));

		if (BgNotification) {
			Log.d("CheckNewService", "startING");
			interval = Long.parseLong(spc.getString("interval", "300000"));
			Log.d("CheckNewService", "interval:" + interval);

			// The AppID extra is what CheckAlarmReceiver checks before doing any work.
			Intent intent = new Intent(this, CheckAlarmReceiver.class);
			intent.putExtra("AppID", "cn.ralrotra.client1290552.client");
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// With request code 0 and FLAG_UPDATE_CURRENT, a later onCreate updates the same
			// pending broadcast rather than making a second one.
			pendingIntent = PendingIntent
					.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Because the start time is now, the first alarm fires at once, and each alarm wakes
			// the device.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), interval, pendingIntent);

		} else {
			Log.d("CheckNewService", "service:bgnotification false");
		}
	}

	@Override
	public void onDestroy() {
		Log.d("CheckNewService", "onDestroy");
		// Both fields stay null when background notification was off, so there is nothing to
		// cancel.
		if (alarmManager != null && pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}
		super.onDestroy();
	}

}
