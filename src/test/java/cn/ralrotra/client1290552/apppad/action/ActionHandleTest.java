/*
 * Drives the pad screen in its extra-large landscape layout. A category row in the left list
 * either fills the right pane with a list or opens a popup of actions, and each test checks what a
 * chosen action starts. The helpers click rows and wait for the asynchronous loads through
 * waitUntil, so each step needs the one before it to have finished. ActionHandle is also called
 * directly, to open or run an item without any tap.
 */
package cn.ralrotra.client1290552.apppad.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Transformation;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.client.ActionShow;
import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.ContentShow_WebViewActivity;
import cn.ralrotra.client1290552.apppad.client.R;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ActionHandleTest extends AppTestCase {

	/**
	 * Taps the category row, then waits until the right pane's content view is a ListView with at
	 * least one child, because the rows arrive after a load; returns that list.
	 */
	private static ListView list(AppPadActivity a, int row) {
		ListView zid = a.findViewById(R.id.zidlist);
		zid.performItemClick(zid.getChildAt(row), row, row);
		waitUntil("the list", () -> a.findViewById(R.id.main_right).findViewById(R.id.content) instanceof ListView
				&& ((ListView) a.findViewById(R.id.main_right).findViewById(R.id.content)).getChildCount() > 0);
		return a.findViewById(R.id.main_right).findViewById(R.id.content);
	}

	/**
	 * Clicks an entry of the popup that the last category tap opened, so a category tap must come
	 * first.
	 */
	private static void popupItem(int index) {
		popupRows().getChildAt(index).performClick();
	}

	private static void choose(AppPadActivity a, int row, int index) {
		ListView zid = a.findViewById(R.id.zidlist);
		zid.performItemClick(zid.getChildAt(row), row, row);
		popupItem(index);
	}

	/**
	 * The chosen item travels as a serializable extra under the key ActionItem.
	 */
	private static Model.ActionItem item(Intent intent) {
		return (Model.ActionItem) intent.getSerializableExtra("ActionItem");
	}

	@Test
	public void tappingAnItemOpensItsContentPage() {
		AppPadActivity a = launchMain();
		ListView list = list(a, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Robolectric runs the tap's fade-in before its listener is set; a device starts it on the next frame
		shadowOf((View) a.findViewById(R.id.main_right)).getAnimations().get(0).getTransformation(SystemClock.uptimeMillis(), new Transformation());
		// The page runs as an embedded activity of the pad's LocalActivityManager, so it is found
		// there and not among started activities.
		waitUntil("content page", () -> a.getLocalActivityManager().getCurrentActivity() instanceof ContentShow_WebViewActivity);
		Activity page = a.getLocalActivityManager().getCurrentActivity();
		assertEquals("112", item(page.getIntent()).SourceID);
		// The page's decor view is the right pane's first child, which means the page is shown
		// inside the pad.
		assertSame(page.getWindow().getDecorView(), ((ViewGroup) a.findViewById(R.id.main_right)).getChildAt(0));
	}

	@Test
	public void eachActionTypeStartsWhatItNames() {
		// A saved user name, which the user-page action later puts into its URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("username", "demo").commit();
		AppPadActivity a = launchMain();
		ShadowActivity s = shadowOf(a);
		// Category 4, entry 2: while no launcher activity of some.package is known, the action
		// opens ActionShow carrying item 42 and the package parameter.
		choose(a, 4, 2);
		Intent started = s.getNextStartedActivity();
		assertEquals(ActionShow.class.getName(), started.getComponent().getClassName());
		assertEquals(42, item(started).ActionID);
		assertEquals("&PackageID=some.package", started.getStringExtra("ActionParam"));
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "some.package";
		app.activityInfo.name = "some.package.Main";
		// Once a launcher activity of some.package resolves, the same entry starts that activity
		// directly.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
		choose(a, 4, 2);
		assertEquals(new ComponentName("some.package", "some.package.Main"), s.getNextStartedActivity().getComponent());
		choose(a, 4, 3);
		started = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:4001234567", started.getDataString());
		choose(a, 4, 4);
		started = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertTrue(started.getDataString().endsWith("/page/about"));
		choose(a, 4, 5);
		assertTrue(s.getNextStartedActivity().getDataString().endsWith("/dl/intro.mp4"));
		choose(a, 4, 6);
		started = s.getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
		// The scanner gets the action id and the category id both as int extras and inside the
		// serialized item.
		assertEquals(57, started.getIntExtra("ActionID", 0));
		assertEquals(5, started.getIntExtra("ZID", 0));
		assertEquals(57, item(started).ActionID);
		choose(a, 3, 0);
		assertEquals(41, item(s.getNextStartedActivity()).ActionID);
		// Entry 1 opens a web page in the pad whose address ends with the saved user name.
		choose(a, 4, 1);
		waitUntil("web page", () -> a.getLocalActivityManager().getCurrentActivity() instanceof ContentShow_WebViewActivity);
		assertTrue(item(a.getLocalActivityManager().getCurrentActivity().getIntent()).SourceID.endsWith("/page/user/demo"));
	}

	@Test
	public void serverActionShowsTheServersAnswer() {
		AppPadActivity a = launchMain();
		list(a, 0);
		// The right-pane list must be shown first. The title bar's more button then opens a popup
		// whose entry 1 asks the server, and with no login saved the answer is its log-in prompt.
		a.findViewById(R.id.title_more).performClick();
		popupItem(1);
		waitUntil("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "请先登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void serverActionFromThePadOpensItsOneAnswerInThePad() throws Exception {
		AppPadActivity a = launchMain();
		// An ActionType 4 item carries its parameters in ActionParam and runs without any tap. Its
		// answer is item 31, whose 20 rows fill the pad's pane while the pad stays open.
		new ActionHandle(a, new Model.ActionItem(new JSONObject("{ActionType:4,ActionID:421,ActionParam:'&Topic=1&Phone=13800000000&Pin=1234'}")),
				new Handler(Looper.getMainLooper())).getActionType();
		waitUntil("the answer's rows", () -> a.actItem.ActionID == 31 && paneRows(a) == 20);
		assertFalse(a.isFinishing());
	}

	@Test
	public void anOpenedListReplacesTheRowsShown() throws Exception {
		AppPadActivity a = launchMain();
		list(a, 0);
		Model.ActionItem news = new Model.ActionItem(new JSONObject("{ActionType:1,UIControl:0,ActionID:11,ZID:1}"));
		// Opening an ActionType 1 item from code, after a list is already shown, swaps in that
		// item's 20 rows.
		new ActionHandle(a, news).GetOpenIntent(a, new Handler(Looper.getMainLooper()), news);
		waitUntil("its rows", () -> paneRows(a) > 0);
		assertEquals(20, paneRows(a));
	}
}
