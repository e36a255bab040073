/*
 * Robolectric tests of the main screen, AppPadActivity, against the stub content server. They
 * cover the category list, the home grid and gallery, menu action buttons, the server home page
 * with its links, icon decoding, the once-a-day notice, the login prompt, and the options menu
 * that follows login results. Tests that need other server data go through onData. It writes an
 * edited copy of stubs/server/data.json, restarts the server on it, runs the steps, and in a
 * finally restarts the server on its default data. dialog finds the latest shown alert by title,
 * while optionsMenu, click and titles drive the menu the activity builds.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.ApiAction;
import cn.ralrotra.client1290552.apppad.action.ZhuiWebViewClient;
import cn.ralrotra.client1290552.stub.ContentServer;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The main screen. Only the notice test runs in LEGACY mode: the notice ends with a nested
 * Looper.loop(), which returns at once there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainScreenTest extends AppTestCase {
	/**
	 * Formatted once, when the class loads, with the same yyyy-MM-dd pattern as the check date the
	 * notice stores.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Test
	public void launchShowsCategoriesHomeAndMenuActions() {
		AppPadActivity a = launchMain();
		ListView zid = a.findViewById(R.id.zidlist);
		// titles joins each adapter map's title with single spaces.
		assertEquals("要闻 图片 分类 互动 服务", titles(zid.getAdapter()));
		Map<?, ?> first = (Map<?, ?>) zid.getAdapter().getItem(0);
		assertEquals("今日新闻", first.get("summary"));
		// The first row carries an image under img and its summary under summary.
		assertNotNull(first.get("img"));
		// the home grid shows at most four categories
		assertEquals("要闻 图片 分类 互动", titles(((GridView) a.findViewById(R.id.showgrid)).getAdapter()));
		Gallery home = a.findViewById(R.id.showgallery);
		assertEquals(20, home.getAdapter().getCount());
		View item = home.getAdapter().getView(0, null, home);
		assertNotNull(item.findViewById(R.id.listItem_img));
		item.measure(0, 0); // unbounded: image, title and summary whole
		// When an item is taller than the gallery, the message shows both heights.
		assertTrue("item " + item.getMeasuredHeight() + " > gallery " + home.getHeight(), item.getMeasuredHeight() <= home.getHeight());
		LinearLayout menu = a.findViewById(R.id.menuActionItems);
		// There are three menu action buttons, the first being 栏目导航.
		assertEquals(3, menu.getChildCount());
		assertEquals("栏目导航", ((TextView) menu.getChildAt(0).findViewById(R.id.bt_txt)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_more).getVisibility());
	}

	@Test
	public void menuActionButtonsOpenTheirActionsAndMakeTheirListCurrent() {
		AppPadActivity a = launchMain();
		LinearLayout menu = a.findViewById(R.id.menuActionItems);
		menu.getChildAt(1).performClick(); // 意见反馈, the first tap after start
		// 意见反馈 starts ActionShow as a separate activity instead of filling the pane.
		assertEquals(ActionShow.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ListView zid = a.findViewById(R.id.zidlist);
		zid.performItemClick(zid.getChildAt(1), 1, 1);
		// Picking from row 1's popup makes another list current before 栏目导航 is tapped.
		popupRows().getChildAt(1).performClick(); // 画廊
		menu.getChildAt(0).performClick(); // 栏目导航, a list laid out as its own UIControl says
		// The button's action, 81, then becomes actItem, and its list has 4 rows.
		assertEquals(81, a.actItem.ActionID);
		assertEquals(4, ((ListView) a.findViewById(R.id.main_right).findViewById(R.id.content)).getAdapter().getCount());
	}

	@Test
	public void serverHomePageLinksShowEachCategoryInPlaceOfTheLast() throws Exception {
		JSONObject data = data();
		// OrgHTML gives the server a home page, here made of two actiongroup links.
		data.put("OrgHTML", "<a href=\"actiongroup:1\">要闻</a> <a href=\"actiongroup:2\">图片</a>");
		onData(data, () -> {
			View right = homePage().findViewById(R.id.main_right);
			WebView page = right.findViewById(R.id.content);
			// The home page is loaded as data, so its links are found in the loaded HTML.
			assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("actiongroup:2"));
			WebViewClient links = shadowOf(page).getWebViewClient();
			// Both links go through the client of the same page WebView, even once the pane shows
			// a list, so the second shows in place of the first.
			links.shouldOverrideUrlLoading(page, "actiongroup:1");
			waitUntil("要闻's rows", () -> right.findViewById(R.id.content) instanceof ListView
					&& ((ListView) right.findViewById(R.id.content)).getAdapter() != null);
			// 要闻's first page has 20 rows; 图片 then shows a grid of 6.
			assertEquals(20, ((ListView) right.findViewById(R.id.content)).getAdapter().getCount());
			links.shouldOverrideUrlLoading(page, "actiongroup:2");
			waitUntil("图片's grid", () -> right.findViewById(R.id.content) instanceof GridView
					&& ((GridView) right.findViewById(R.id.content)).getAdapter() != null);
			assertEquals(6, ((GridView) right.findViewById(R.id.content)).getAdapter().getCount());
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does
	public void iconThatIsNotAnImageLeavesItsRowWithoutOne() throws Exception {
		JSONObject data = data();
		// Only the first category's icon is changed, so row 1 keeping its image shows the result
		// is per row.
		data.getJSONArray("zids").getJSONObject(0).put("ZIMG", "$BASE/page/about"); // an HTML page
		onData(data, () -> {
			ListView zid = launchMain().findViewById(R.id.zidlist);
			// With native graphics the page fails to decode as an image, and the row is left with
			// no img entry.
			assertNull(((Map<?, ?>) zid.getAdapter().getItem(0)).get("img"));
			assertNotNull(((Map<?, ?>) zid.getAdapter().getItem(1)).get("img"));
		});
	}

	@Test
	@LooperMode(LooperMode.Mode.LEGACY)
	public void noticeShowsOncePerDay() {
		// Removing the last check date makes the notice due on this launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().remove("NotifyLastCheckDate").commit();
		AppPadActivity a = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		AlertDialog notice = dialog("通知");
		assertEquals("新版本 2.2 已发布，修复若干问题。", shadowOf(notice).getMessage().toString());
		assertEquals("更新软件", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The update button opens the package address in a viewer.
		assertTrue(view.getDataString().endsWith("/dl/app-2.2.apk"));
		SharedPreferences p = a.getSharedPreferences("login", 0);
		assertEquals("2", p.getString("NotifyLastID", ""));
		// Accepting records the notice's id and today's date.
		assertEquals(TODAY, p.getString("NotifyLastCheckDate", ""));
		Robolectric.buildActivity(AppPadActivity.class).setup();
		// A second launch on the same day shows no new notice, so the latest 通知 is still the first
		// dialog.
		assertSame(notice, dialog("通知"));
		// An older date and a lower id make the notice due again, so a third launch shows a new
		// one.
		p.edit().putString("NotifyLastCheckDate", "2000-01-01").putString("NotifyLastID", "1").commit();
		Robolectric.buildActivity(AppPadActivity.class).setup();
		assertNotSame(notice, dialog("通知"));
	}

	@Test
	public void promptWithoutLoginOffersLoginRegisterAutoReg() {
		AppPadActivity a = launchMain();
		AlertDialog prompt = dialog("提示");
		assertEquals("您尚未登录", shadowOf(prompt).getMessage().toString());
		// The same prompt is pressed three times; press idles the looper so each button's work has
		// finished before the check.
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		press(prompt, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(ReLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		press(prompt, AlertDialog.BUTTON_NEGATIVE);
		// The negative button registers automatically and reports the new account, whose text
		// contains pad100.
		assertTrue(shadowOf(dialog("自动注册成功")).getMessage().toString().contains("pad100"));
		// The login string that the server returned is saved under loginstr.
		assertEquals(URLParam.LoginStr, a.getSharedPreferences("login", 0).getString("loginstr", "-"));
	}

	@Test
	public void menuSetFollowsLoginResults() {
		AppPadActivity a = launchMain();
		Menu menu = optionsMenu(a);
		// Before login the menu holds only the three login items.
		assertEquals("登录 注册 自动注册", titles(menu));
		click(menu, "登录");
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
		// A RESULT_OK from Login swaps in the six logged-in items. The same Menu object is read
		// again, so the activity rebuilds the menu it was given.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals("订制新栏目 栏目管理 绑定通知 通知设置 追信账户 软件信息", titles(menu));
		click(menu, "订制新栏目");
		// 订制新栏目 starts an activity with UIControl 3 in its intent.
		assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("UIControl", 0));
		click(menu, "通知设置");
		assertEquals(LocalSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(menu, "追信账户");
		IntentForResult account = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ManageAccountActivity.class.getName(), account.intent.getComponent().getClassName());
		// RESULT_FIRST_USER from the account screen brings the login items back.
		shadowOf(a).receiveResult(account.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals("登录 注册 自动注册", titles(menu));
		// 自动注册 logs in without another screen, so the logged-in items return at once.
		click(menu, "自动注册");
		assertEquals("订制新栏目 栏目管理 绑定通知 通知设置 追信账户 软件信息", titles(menu));
	}

	@Test
	public void actionReturnedForRequestTwoBecomesCurrent() throws Exception {
		AppPadActivity a = launchMain();
		Model.ActionItem item = new Model.ActionItem(new JSONObject("{ActionType:1,UIControl:1,ActionID:21}"));
		// Request code 2 with an ActionItem extra makes that action current.
		a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("ActionItem", item));
		assertEquals(21, a.actItem.ActionID);
	}

	@Test
	public void savedLoginSkipsPromptAndShowsOwnCategories() {
		// ApiAction.login runs before launch, so the main screen starts logged in.
		assertTrue(new ApiAction().login(RuntimeEnvironment.getApplication(), "reader", "reader123"));
		AppPadActivity a = launchMain();
		// The logged-in user's categories replace the default ones in the home grid.
		assertEquals("生活 要闻 分类", titles(((GridView) a.findViewById(R.id.showgrid)).getAdapter()));
		Gallery home = a.findViewById(R.id.showgallery);
		// This user's first home item has no image view.
		assertNull(home.getAdapter().getView(0, null, home).findViewById(R.id.listItem_img));
		assertNull(dialog("提示"));
		// Six items is the size of the logged-in menu.
		assertEquals(6, optionsMenu(a).size());
	}

	@Test
	public void scanButtonOpensScanner() {
		AppPadActivity a = launchMain();
		a.findViewById(R.id.title_code).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles so that the button's posted work, such as a started activity or the next dialog,
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest shown alert with that title, or null. */
	private static AlertDialog dialog(String title) {
		AlertDialog found = null;
		// Every shown dialog is scanned and the last match kept, so a title shown twice gives the
		// newer dialog.
		for (Dialog d : ShadowAlertDialog.getShownDialogs())
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				found = (AlertDialog) d;
		return found;
	}

	/** What the menu key shows: the options menu the activity builds. */
	private static Menu optionsMenu(AppPadActivity a) {
		// PopupMenu serves only to supply a real Menu to pass to onCreateOptionsMenu.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.title_more)).getMenu();
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void click(Menu menu, String title) {
		// Runs every item with that title, not just the first.
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
	}

	private static String titles(Menu menu) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			sb.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
		return sb.toString();
	}

	private static String titles(Adapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i == 0 ? "" : " ").append(((Map<?, ?>) adapter.getItem(i)).get("title"));
		return sb.toString();
	}

	@Test
	public void serverHomePageActionLinksShowTheirLists() throws Exception {
		JSONObject data = data();
		// The actionitem link carries a URL-encoded action in JSON; action:0 names the menu's
		// first action.
		String link = "actionitem:" + java.net.URLEncoder.encode("{ActionType:1,UIControl:0,ActionID:11,ZID:1}", "UTF-8");
		data.put("OrgHTML", "<a href=\"" + link + "\">要闻</a> <a href=\"action:0\">栏目导航</a>");
		onData(data, () -> {
			AppPadActivity a = homePage();
			WebView page = a.findViewById(R.id.main_right).findViewById(R.id.content);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link); // the first tap
			waitUntil("要闻's rows", () -> paneRows(a) == 20);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "action:0"); // the menu's first action
			waitUntil("栏目导航's rows", () -> paneRows(a) == 4);
		});
	}

	/** stubs/server/data.json, for a test to edit. */
	private static JSONObject data() throws Exception {
		// The file is read afresh on each call, so a test's edits stay in its own copy and the
		// file itself is never rewritten.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
	}

	private interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with the stub server on the given data, then restarts it on its own. */
	private static void onData(JSONObject data, Steps steps) throws Exception {
		// The edited data goes to target/edited-data.json, and stub.data names that file while the
		// server starts.
		Path file = Files.write(Paths.get("target/edited-data.json"), data.toString().getBytes(StandardCharsets.UTF_8));
		// The running server is stopped before the property is set, so the new one starts on the
		// edited file.
		server.stop();
		System.setProperty("stub.data", file.toString());
		try {
			server = ContentServer.start();
			steps.run();
		} finally {
			server.stop();
			System.clearProperty("stub.data");
			server = ContentServer.start();
		}
	}

	/** Starts the main screen and waits for the server's home page in its right pane. */
	private static AppPadActivity homePage() {
		AppPadActivity a = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		View right = a.findViewById(R.id.main_right);
		// The home page is ready when the pane holds a WebView whose client is a
		// ZhuiWebViewClient.
		waitUntil("the home page", () -> right.findViewById(R.id.content) instanceof WebView
				&& shadowOf((WebView) right.findViewById(R.id.content)).getWebViewClient() instanceof ZhuiWebViewClient);
		return a;
	}
}
