/*
 * Checks the background checks for new content. The settings screen stores the interval and the
 * on-off switch and restarts CheckNewService, which schedules a repeating alarm. A boot broadcast
 * starts that service only when a login is saved. CheckAlarmReceiver posts notification 1 only
 * when the AppID, hour window, background data and roaming state allow it. afterChecks waits for
 * the receiver's threads before reading the notification, so each check goes through it.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ListView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.ApiAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = BackgroundCheckTest.ContextImplBelow21.class)
public class BackgroundCheckTest extends AppTestCase {
	/**
	 * Serves both as the default preferences file's prefix and as the AppID a check must carry to
	 * be accepted.
	 */
	private static final String APP_ID = "cn.ralrotra.client1290552.client";
	private final Application app = RuntimeEnvironment.getApplication();

	/** As Android's ContextImpl: implicit service intents are refused only from targetSdkVersion 21 on. */
	@Implements(className = "android.app.ContextImpl")
	public static class ContextImplBelow21 extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Below 21 the check is skipped, so an implicit start of the service goes through.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}
	}

	@Test
	public void settingsMenuReachesPreferencesAndService() {
		loggedIn();
		AppPadActivity main = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 4, 0); // 通知设置
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalSettingsActivity.class.getName(), next.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(LocalSettingsActivity.class, next).setup().get().getListView();
		shadowOf(Looper.getMainLooper()).idle(); // the screen binds its preferences in a posted message
		assertReadable(list.getAdapter().getView(0, null, list).findViewById(android.R.id.title), list);

		shadowOf(list).performItemClick(2); // 检查新内容: 每30分钟
		shadowOf(Looper.getMainLooper()).idle();
		// Option 1 is 30 minutes, stored as milliseconds: 30 × 60 × 1000 = 1800000.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1800000", prefs().getString("interval", ""));
		// Changing the interval stops the service and starts it again. Creating the new service
		// schedules the alarm with that interval.
		assertNotNull(shadowOf(app).getNextStoppedService());
		Robolectric.buildService(CheckNewService.class, shadowOf(app).getNextStartedService()).create();
		assertEquals(1800000, shadowOf(alarms()).peekNextScheduledAlarm().interval);

		shadowOf(list).performItemClick(0); // 启用后台通知: off
		assertFalse(prefs().getBoolean("bgnotification", true));
		// Switching notifications off stops the service.
		assertEquals(CheckNewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootWithLoginNotifiesNewItems() throws Exception {
		loggedIn();
		// Last seen id 300: the four new items reported below move it to 304.
		prefs().edit().putString("lastID", "300").commit();
		boot();
		Intent start = shadowOf(app).getNextStartedService();
		// The boot receiver's intent may be implicit, so it is resolved to see which service it
		// reaches.
		assertEquals(CheckNewService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		Robolectric.buildService(CheckNewService.class, start).create();
		// Firing the scheduled alarm sends the check broadcast at once.
		shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());

		Notification n = afterChecks();
		assertEquals("有4条新内容", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue("vibrates, as 通知设置 shows when never set", (n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(AppPadActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("304", prefs().getString("lastID", ""));
	}

	@Test
	public void checksNeedLoginHoursOwnAppIdAndNetwork() throws Exception {
		boot(); // no saved login
		assertNull(shadowOf(app).getNextStartedService());
		// With no saved login, the boot receiver kills its own process instead of starting the
		// service.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		loggedIn();
		prefs().edit().putBoolean("bgnotification", false).commit();
		boot();
		// With notifications switched off, a boot starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		prefs().edit().putBoolean("bgnotification", true).commit();

		prefs().edit().putString("starttime", "24").commit(); // no hour 0–23 is in 24–24
		assertNull(check(APP_ID));
		prefs().edit().putString("starttime", "0").commit();
		// A check carrying another AppID posts nothing.
		assertNull(check("other.app"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With background data off, a check posts nothing.
		shadowOf(cm).setBackgroundDataSetting(false);
		assertNull(check(APP_ID));
		shadowOf(cm).setBackgroundDataSetting(true);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(true); // the default network is mobile
		assertNull(check(APP_ID));
		shadowOf(tm).setIsNetworkRoaming(false);
		assertNotNull(check(APP_ID));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(APP_ID + "_preferences", 0);
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** A saved login, a whole-day window, background data allowed (a device's default), a fresh count. */
	private void loggedIn() {
		// Saves the demo login in preferences, then empties URLParam.LoginStr, leaving only the
		// saved login.
		assertTrue(new ApiAction().login(app, "demo", "demo123"));
		URLParam.LoginStr = "";
		prefs().edit().putString("starttime", "0").putString("endtime", "24").commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		// A static counter shared across tests, reset here.
		CheckAlarmReceiver.ShowCount = 0;
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the broadcast's receivers on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification check(String appId) throws InterruptedException {
		app.sendBroadcast(new Intent(app, CheckAlarmReceiver.class).putExtra("AppID", appId));
		return afterChecks();
	}

	/** Lets the broadcast run, waits for the check threads it started, and gives notification 1. */
	private Notification afterChecks() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The check threads belong to the receiver's own nested classes. They are found by
		// class-name prefix and joined, so their notification has been posted.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(CheckAlarmReceiver.class.getName()))
				t.join();
		// Returns null when the checks posted nothing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
}
