package cn.ralrotra.client1290552;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;
import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.R;
import cn.ralrotra.client1290552.stub.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs each test class against the stub content server on 127.0.0.1, as the app's ApiURL names it.
 * Tests run in Robolectric's PAUSED looper mode: its LEGACY mode on SDK 35 now and then drops a
 * worker thread's post. Today's start-up notice counts as seen, because the notice ends with a
 * nested Looper.loop() that never returns in PAUSED mode; only the notice's own test shows it.
 */
public abstract class AppTestCase {
	protected static ContentServer server;

	@BeforeClass
	public static void startServer() {
		server = ContentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearAppState() {
		URLParam.LoginStr = "";
		StaticVariable.isLogin = false;
		StaticVariable.isResume = false;
		ActionHandle.appPad = null;
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("NotifyLastCheckDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
	}

	/** Starts the launcher activity as Android does and waits for its home pane. */
	protected static AppPadActivity launchMain() {
		AppPadActivity a = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		GridView home = a.findViewById(R.id.showgrid);
		waitUntil("the home pane", () -> home.getAdapter() != null);
		return a;
	}

	/** The text stands out from the colour behind it: a contrast ratio of at least 4.5 (WCAG AA). */
	protected static void assertReadable(TextView text, View behind) {
		double t = Color.luminance(text.getCurrentTextColor()), b = Color.luminance(((ColorDrawable) behind.getBackground()).getColor());
		assertTrue(text.getText() + " is hard to read", (Math.max(t, b) + 0.05) / (Math.min(t, b) + 0.05) >= 4.5);
	}

	/** The rows of the latest popup (QuickAction) the app showed, or null when it showed none. */
	protected static ViewGroup popupRows() {
		PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p == null ? null : (ViewGroup) p.getContentView().findViewById(R.id.tracks);
	}

	/** The rows of the list shown in the main screen's right pane, or -1 while it shows no list with an adapter. */
	protected static int paneRows(AppPadActivity a) {
		View list = a.findViewById(R.id.main_right).findViewById(R.id.content);
		return list instanceof ListView && ((ListView) list).getAdapter() != null ? ((ListView) list).getAdapter().getCount() : -1;
	}

	/** Lets the app's threads and posted work run until the condition holds (30 s at most). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (ShadowLooper.looperMode() == LooperMode.Mode.LEGACY)
				Robolectric.flushBackgroundThreadScheduler();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
