/*
 * Robolectric tests of the news page, ContentShow_WebViewActivity, reached by tapping the main
 * screen's first home gallery item. They cover the HTML that ContentShow renders for each content
 * type, the options menu settings that re-render it, and the link schemes ZhuiWebViewClient
 * dispatches. They also cover the bottom and title bar buttons with their back and forward
 * history, and a page whose address fails. open must run first, since it sets app, web and
 * homeRows, which page, waitPage and the assertions read. Pages are rendered as data through
 * loadDataWithBaseURL, so most checks search the last data loaded into the WebView.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;
import cn.ralrotra.client1290552.apppad.action.ZhuiWebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ContentShowTest extends AppTestCase {
	private AppPadActivity app;
	private WebView web;
	private int homeRows; // list 11's first page, which 更多要闻 shows too

	/** Taps the first home gallery item (news 112) and waits for its page. */
	private ContentShow_WebViewActivity open() {
		app = launchMain();
		Gallery home = app.findViewById(R.id.showgallery);
		homeRows = home.getAdapter().getCount();
		// A null view is enough for the click; position 0 is the first home item.
		home.performItemClick(null, 0, 0);
		ContentShow_WebViewActivity a = (ContentShow_WebViewActivity) app.getLocalActivityManager().getCurrentActivity();
		web = a.findViewById(R.id.content);
		// The WebViewClient is set once the page is rendered, so its presence marks the page as
		// ready.
		waitUntil("page", () -> shadowOf(web).getWebViewClient() instanceof ZhuiWebViewClient);
		return a;
	}

	private String page() {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private void waitPage(String text) {
		waitUntil(text, () -> page().contains(text));
	}

	private static String b() {
		// The ApiURL resource is the base that page links and downloads are built on, so the
		// expected markup is built from it too.
		return RuntimeEnvironment.getApplication().getString(R.string.ApiURL);
	}

	private Intent started() {
		// Takes the next intent from the application's queue, so each call consumes one started
		// activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tappingNewsShowsItsPage() {
		open();
		assertEquals("本周要闻综述", ((TextView) app.findViewById(R.id.title_showtext)).getText().toString());
		// The header puts the title, date and source in centred small-print divs before a rule.
		assertTrue(page().contains("本周要闻综述</div><div style=\"text-align:center;font-size:small;\">2024-05-12</div>"
				+ "<div style=\"text-align:center;font-size:small;\">来源:本站编辑部</div><hr"));
		assertTrue(page().contains("本周城市建设与文化生活多点开花。<br/>以下为详细内容。"));
	}

	@Test
	public void eachTypeHasItsMarkup() throws Exception {
		Model.ActionItem ai = new Model.ActionItem(new JSONObject("{ActionType:2,ActionID:2,ZID:1,SourceID:'112'}"));
		// ContentShow is built without the activity, and getHtml returns the page markup directly,
		// so each fragment is checked in one string.
		String html = new ContentShow(RuntimeEnvironment.getApplication(), ai, new Handler()).getHtml();
		// Inline images are served through the image proxy with a width limit; the full image sits
		// behind the img: link.
		String img = "<img src=\"http://api.imageproxy.example/utility/ImageShow.ashx?LimitWidth=";
		String[] parts = { "<div style=\"color:#cc0000;background-color:#ffffee;\"><strong>重点提示</strong></div>",
				"<a href=\"img:" + b() + "/img/news112_480x320.png\">" + img,
				"<div style=\"\"><hr style=\"border:1px solid black\"/></div>",
				"<a href=\"link:111\">相关：社区医院增设夜诊</a>", "<a href=\"link:110\">" + img,
				"<a href=\"link:109\">【内嵌页】</a>", "<a href=\"down:" + b() + "/dl/report.pdf\">下载本周报告</a><br />",
				"<a href=\"video:" + b() + "/dl/intro.mp4\">观看视频</a>",
				"<a href=\"down:" + b() + "/dl/app-2.2.apk\">下载客户端</a>", "<a href=\"nav:p2\">第二部分：文化</a>",
				"<center><a href=\"action:0\">收藏本文</a></center>", "<center><a href=\"action:1\">" + img };
		for (String p : parts)
			assertTrue(p, html.contains(p));
	}

	@Test
	public void menuSettingsReachThePage() {
		ContentShow_WebViewActivity a = open();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// 原始网页 is offered only after the page is shown unoptimized, so it is absent at first.
		assertNull(menu.findMenuItem("原始网页"));
		menu.findMenuItem("文字大小").click();
		// Item 2 of the size dialog gives x-large, which later renders keep.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitPage("font-size:x-large");
		menu.findMenuItem("不显示图片").click();
		waitPage("【图片】");
		// With images off, each image link keeps its target and shows 【图片】 in place of the image.
		assertTrue(page().contains("<a href=\"link:110\">【图片】</a>"));
		menu.findMenuItem("夜间模式").click();
		// Night mode adds its colours in front of the font size kept from before.
		waitPage("background-color:#000000;color:#dddddd;font-size:x-large");
		menu.findMenuItem("网页非优化模式").click();
		waitPage("<h1>本周要闻综述</h1>");
		// The unoptimized page is the server's own HTML, with the item's page address as its base
		// URL.
		assertEquals(b() + "/page/item/112", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// A fresh menu is built because the item set changes with the mode.
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem("原始网页").click();
		assertEquals(b() + "/page/item/112", started().getDataString());
	}

	@Test
	public void pageLinksDispatch() throws Exception {
		ContentShow_WebViewActivity a = open();
		ZhuiWebViewClient client = (ZhuiWebViewClient) shadowOf(web).getWebViewClient();
		// nav: jumps within the article and is consumed, so the override returns true.
		assertTrue(client.shouldOverrideUrlLoading(web, "nav:p2"));
		waitPage("文化：科技馆新展与图书馆延时开放。");
		assertTrue(client.shouldOverrideUrlLoading(web, "link:111"));
		waitPage("社区医院增设夜诊</div>");
		// link: opens another item after a toast.
		assertEquals("准备载入网页", ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(web, "down:" + b() + "/dl/report.pdf");
		// A download asks first; only the positive button starts a view of the file's address.
		confirm();
		assertEquals(b() + "/dl/report.pdf", started().getDataString());
		client.shouldOverrideUrlLoading(web, "video:" + b() + "/dl/intro.mp4");
		assertEquals("video/*", started().getType());
		client.shouldOverrideUrlLoading(web, "img:" + b() + "/img/news112_480x320.png");
		// An img: link asks before opening the full-size image and then views it.
		assertEquals("即将打开原始图片，可能较大，请确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		Intent image = started();
		assertEquals(Intent.ACTION_VIEW + " " + b() + "/img/news112_480x320.png", image.getAction() + " " + image.getDataString());
	}

	@Test
	public void pageActionLinksRun() throws Exception {
		open();
		ZhuiWebViewClient client = (ZhuiWebViewClient) shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "action:0"); // 收藏, ActionType 4
		// Without a login, action 0 is answered with 请先登录.
		waitUntil("answer", () -> "请先登录".equals(message()));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		client.shouldOverrideUrlLoading(web, "actionitem:" + URLEncoder.encode("{ActionType:4,ActionID:92}", "UTF-8"));
		// The second wait needs a new dialog, since the first one carries the same message.
		waitUntil("second answer", () -> ShadowAlertDialog.getLatestAlertDialog() != first && "请先登录".equals(message()));
		client.shouldOverrideUrlLoading(web, "action:1"); // 更多要闻: its list in the main pane
		ViewGroup right = app.findViewById(R.id.main_right);
		waitUntil("the list", () -> right.findViewById(R.id.content) instanceof ListView
				&& ((ListView) right.findViewById(R.id.content)).getAdapter() != null);
		// The right pane keeps one child: a list replaces the page instead of stacking on it.
		assertEquals(1, right.getChildCount());
		// 更多要闻 shows list 11, whose first page has as many rows as the home gallery.
		assertEquals(homeRows, ((ListView) right.findViewById(R.id.content)).getAdapter().getCount());
		String item = URLEncoder.encode("{ActionType:1,UIControl:1,ActionID:21,ZID:2}", "UTF-8");
		client.shouldOverrideUrlLoading(web, "actionitem:" + item); // 网格: its list in the main pane too
		waitUntil("the grid", () -> right.findViewById(R.id.content) instanceof GridView
				&& ((GridView) right.findViewById(R.id.content)).getAdapter() != null);
		assertEquals(6, ((GridView) right.findViewById(R.id.content)).getAdapter().getCount());
		assertEquals(1, right.getChildCount());
	}

	/** Taps the bottom bar's 更多 cell and returns the rows of its popup. */
	private static ViewGroup more(GridView bar) {
		// Cell 4 of the bottom bar is 更多.
		bar.performItemClick(bar.getChildAt(4), 4, 4);
		return popupRows();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown yet, so waits can poll it before the answer
		// arrives.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, such as starting the intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bottomBarCellsAndHistory() {
		ContentShow_WebViewActivity a = open();
		GridView bar = a.findViewById(R.id.BottomBar);
		bar.performItemClick(bar.getChildAt(2), 2, 2);
		waitUntil("answer", () -> "请先登录".equals(message()));
		ViewGroup tracks = more(bar);
		// The 更多 popup offers three rows.
		assertEquals(3, tracks.getChildCount());
		tracks.getChildAt(2).performClick();
		// Row 2 loads the page's address itself rather than rendered data.
		assertEquals(b() + "/page/item/112", shadowOf(web).getLastLoadedUrl());
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		more(bar).getChildAt(1).performClick();
		assertSame(answer, ShadowAlertDialog.getLatestAlertDialog()); // the list loads off the UI thread
		waitUntil("the list", () -> ShadowAlertDialog.getLatestAlertDialog() != answer);
		ListView more = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content); // 更多要闻's rows
		// The dialog's first row is built through its adapter so its title can be read.
		assertEquals("本周要闻综述", ((TextView) more.getAdapter().getView(0, null, more).findViewById(R.id.listItem_title)).getText().toString());
		// a second render, then back and forward
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem("夜间模式").click();
		// Each render pushes onto historyback, so after night mode it holds two entries.
		waitUntil("second render", () -> a.historyback.size() == 2);
		bar.performItemClick(bar.getChildAt(1), 1, 1);
		// Cell 1 goes back, moving one entry to historyforward; cell 3 later moves it back.
		waitUntil("back", () -> a.historyback.size() == 1 && a.historyforward.size() == 1);
		bar.performItemClick(bar.getChildAt(3), 3, 3);
		waitUntil("forward", () -> a.historyback.size() == 2 && a.historyforward.isEmpty());
	}

	@Test
	public void titleBarBackThenForward() {
		ContentShow_WebViewActivity a = open();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem("夜间模式").click();
		waitUntil("second render", () -> a.historyback.size() == 2);
		// goback and goforward are static views kept in StaticVariable and clicked in place of the
		// title bar's buttons.
		StaticVariable.goback.performClick();
		waitUntil("back", () -> a.historyback.size() == 1 && a.historyforward.size() == 1);
		StaticVariable.goforward.performClick(); // one forward entry is enough
		waitUntil("forward", () -> a.historyback.size() == 2 && a.historyforward.isEmpty());
	}

	@Test
	public void aPageThatFailsToLoadCloses() throws Exception {
		app = launchMain();
		// its address answers 404, so there is no page info
		new ActionHandle(app, new Model.ActionItem(new JSONObject("{ActionType:2,ActionID:2,ZID:1,SourceID:'112',APIURL:'" + b() + "/none'}"))).getActionType();
		Activity page = app.getLocalActivityManager().getCurrentActivity();
		// With no page info, the activity finishes itself, which the wait polls for.
		waitUntil("the page to close", page::isFinishing);
	}
}
