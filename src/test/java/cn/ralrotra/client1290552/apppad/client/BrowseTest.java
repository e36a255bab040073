/*
 * Robolectric tests, on an extra-large landscape screen, of browsing the main screen against the
 * stub content server held in the inherited server field. They tap a category row, choose from the
 * popup of actions it opens, and check which AdapterView the right pane shows, how it pages, and
 * how ContentList_random's tile pages swipe and open. Most tests follow one path: launchMain,
 * tapRow, a pick from popupRows, then content. content waits for the pane's content view to be of
 * the asked type and to carry an adapter, since lists arrive off the UI thread. drag feeds raw
 * touch events to a tile activity's window and reads back the page then shown.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.*;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Content;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.RandomView;
import cn.ralrotra.client1290552.stub.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BrowseTest extends AppTestCase {

	/** Taps a category row (none for -1) and gives the latest popup's items. */
	private static ViewGroup tapRow(AppPadActivity a, int row) {
		ListView zid = a.findViewById(R.id.zidlist);
		if (row >= 0)
			zid.performItemClick(zid.getChildAt(row), row, row);
		return popupRows();
	}

	private static <T extends View> T content(AppPadActivity a, Class<T> type) {
		// The && keeps the AdapterView cast from running until isInstance has passed. The view is
		// looked up on each poll because loading a list replaces the pane's content view.
		waitUntil(type.getSimpleName(), () -> type.isInstance(a.findViewById(R.id.main_right).findViewById(R.id.content))
				&& ((AdapterView<?>) a.findViewById(R.id.main_right).findViewById(R.id.content)).getAdapter() != null);
		// Looked up again so the caller gets the view that satisfied the wait.
		return type.cast(a.findViewById(R.id.main_right).findViewById(R.id.content));
	}

	private static Object title(AdapterView<?> v, int row) {
		// Adapter items are maps, and each row's text sits under the key title.
		return ((Map<?, ?>) v.getAdapter().getItem(row)).get("title");
	}

	@Test
	public void categoryRowShowsItsListWithShareAndMore() {
		AppPadActivity a = launchMain();
		tapRow(a, 0);
		ListView list = content(a, ListView.class);
		// One page of 要闻 holds 20 rows; the paging tests below rely on that count.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("本周要闻综述", ((TextView) list.getChildAt(0).findViewById(R.id.listItem_title)).getText().toString());
		assertEquals("要闻", a.getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.title_share).getVisibility());
		a.findViewById(R.id.title_more).performClick();
		ViewGroup more = popupRows();
		assertEquals(2, more.getChildCount());
		assertEquals("全部内容", ((TextView) more.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		more.getChildAt(0).performClick();
		// The popup's first row replaces the pane with a ContentList_random activity hosted by the
		// local activity manager, whose ListInfo extra is checked next.
		waitUntil("tiles", () -> a.getLocalActivityManager().getCurrentActivity() instanceof ContentList_random);
		assertEquals("全部内容", ((Model.ListInfo) a.getLocalActivityManager().getCurrentActivity().getIntent().getSerializableExtra("ListInfo")).Title);
		a.findViewById(R.id.title_more).performClick(); // the popup still offers 要闻's actions
		more.getChildAt(1).performClick(); // 订阅本栏目, a server action
		// Without a login, the server answers the subscribe action with the message 请先登录 in an
		// alert.
		waitUntil("the answer", () -> "请先登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void scrollingToTheEndShowsTheNextPageBelowTheFirst() {
		AppPadActivity a = launchMain();
		tapRow(a, 1).getChildAt(2).performClick(); // 大图网格, a list chosen in a popup
		assertEquals(20, content(a, GridView.class).getAdapter().getCount());
		// Selecting the last of the 20 cells asks for page 2; the grid grows from 20 to 28, so
		// that page carries 8 items.
		content(a, GridView.class).setSelection(19);
		waitUntil("its page 2", () -> content(a, GridView.class).getAdapter().getCount() == 28);
		// Going back to 要闻 shows that each list keeps its own paging: its page 2 adds 2 rows,
		// taking it from 20 to 22.
		tapRow(a, 0);
		content(a, ListView.class).setSelection(19);
		waitUntil("page 2", () -> content(a, ListView.class).getAdapter().getCount() == 22);
		ListView list = content(a, ListView.class);
		// Row 0 still holds page 1's first title and row 21 holds the last of page 2, so the new
		// page is appended below instead of replacing the first.
		assertEquals("本周要闻综述", title(list, 0));
		assertEquals("旧城墙修缮启动", title(list, 21));
	}

	@Test
	public void aPageThatFailsLeavesLaterListsToPage() {
		AppPadActivity a = launchMain();
		tapRow(a, 0);
		ListView list = content(a, ListView.class);
		server.stop(); // 要闻's page 2 meets a refused connection
		// The wait ends only when loading is cleared and the network error is logged under
		// ZhuiDebug. The finally restarts the server even if the wait fails, so later steps and
		// tests find it running.
		try {
			list.setSelection(19);
			waitUntil("the failed page's end", () -> !a.loading
					&& ShadowLog.getLogsForTag("ZhuiDebug").stream().anyMatch(l -> l.msg.startsWith("NetWork Error")));
		} finally {
			server = ContentServer.start();
		}
		// Another list must still page after the failure, which it can do only if the failed load
		// cleared the loading state.
		tapRow(a, 1).getChildAt(2).performClick(); // 大图网格
		content(a, GridView.class).setSelection(19);
		waitUntil("its page 2", () -> content(a, GridView.class).getAdapter().getCount() == 28);
	}

	@Test
	public void severalActionsOfferAPopupAndEachPicksItsLayout() {
		AppPadActivity a = launchMain();
		ViewGroup popup = tapRow(a, 1);
		// Row 1 offers five layouts. The first, 网格, gives a grid of 6 items and makes action 21
		// current.
		assertEquals(5, popup.getChildCount());
		assertEquals("网格", ((TextView) popup.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		popup.getChildAt(0).performClick();
		assertEquals(6, content(a, GridView.class).getAdapter().getCount());
		assertEquals(21, a.actItem.ActionID);
		a.findViewById(R.id.title_share).performClick();
		waitUntil("the share link", () -> shadowOf(a).peekNextStartedActivity() != null);
		// The share starts a chooser whose wrapped intent carries the link as text. The link's
		// last path segment is the key the stub server maps back to the shared action, so the
		// round trip must give actItem's encoding.
		String link = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertEquals(a.actItem.Encode(), server.share(link.substring(link.lastIndexOf('/') + 1)).toString());
		tapRow(a, 1).getChildAt(1).performClick();
		// The popup's second row shows the same list in a Gallery; position 5 is the sixth and
		// last of its 6 items.
		assertEquals("晨曦湖畔", title(content(a, Gallery.class), 5));
	}

	@Test
	public void subCategoriesOfferAPopupThatOpensTheChosenList() {
		AppPadActivity a = launchMain();
		tapRow(a, 2);
		// The sub-categories arrive after the tap, so the test waits for a popup and then reads it
		// with -1 instead of tapping row 2 again.
		waitUntil("sub-categories", () -> popupRows() != null);
		ViewGroup popup = tapRow(a, -1);
		assertEquals(3, popup.getChildCount());
		assertEquals("新闻", ((TextView) popup.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		popup.getChildAt(0).performClick();
		assertEquals("本周要闻综述", title(content(a, ListView.class), 0));
	}

	@Test
	public void listItemWithSubCategoriesOffersThem() {
		AppPadActivity a = launchMain();
		((ViewGroup) a.findViewById(R.id.menuActionItems)).getChildAt(0).performClick(); // 栏目导航
		ListView list = content(a, ListView.class);
		list.performItemClick(list.getChildAt(2), 2, 2); // 主题分类
		// Robolectric runs the tap's fade-in before its listener is set; a device starts it on the next frame
		shadowOf((View) a.findViewById(R.id.main_right)).getAnimations().get(0).getTransformation(SystemClock.uptimeMillis(), new Transformation());
		// Reading with -1 checks the popup opened from a list item rather than from a category
		// row.
		ViewGroup popup = tapRow(a, -1);
		assertEquals(3, popup.getChildCount());
		assertEquals("新闻", ((TextView) popup.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
	}

	/** One finger drag of dx px across the tiles, sent as 12 moves; gives the page shown after it. */
	private static ViewGroup drag(ContentList_random r, int dx) {
		long t = SystemClock.uptimeMillis();
		View window = r.getWindow().getDecorView();
		// The down lands at x 500. Each of the 12 moves comes 10 ms after the last and advances
		// dx*i/12, so dx -300 moves 25 px a step to x 200, reached at 120 ms, before the up at 130
		// ms.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		for (int i = 1; i <= 12; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 500 + dx * i / 12, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, 500 + dx, 300, 0));
		// The holder keeps one page as its child, so child 0 is the page now shown.
		return (ViewGroup) ((ViewGroup) r.findViewById(R.id.contentlist_random)).getChildAt(0);
	}

	@Test
	public void tilesFillPagesOfTenCellsThatSwipeAndOpenTheirAction() {
		AppPadActivity a = launchMain();
		tapRow(a, 1).getChildAt(4).performClick();
		// The wait also requires the holder to hold exactly one page before the pages are
		// measured.
		waitUntil("tiles", () -> a.getLocalActivityManager().getCurrentActivity() instanceof ContentList_random
				&& ((ViewGroup) a.getLocalActivityManager().getCurrentActivity().findViewById(R.id.contentlist_random)).getChildCount() == 1);
		ContentList_random r = (ContentList_random) a.getLocalActivityManager().getCurrentActivity();
		ViewGroup holder = r.findViewById(R.id.contentlist_random);
		ViewGroup first = (ViewGroup) holder.getChildAt(0);
		int cells = 0;
		for (int i = 0; i < first.getChildCount(); i++)
			cells += ((RandomView) first.getChildAt(i)).row * ((RandomView) first.getChildAt(i)).col;
		assertEquals(10, cells);
		// Idling runs the layout pass, so the tile widths and the pane's width are real.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < first.getChildCount(); i++) // every tile shows within the right pane
			assertTrue(first.getChildAt(i).getWidth() > 0 && first.getChildAt(i).getRight() <= a.findViewById(R.id.main_right).getWidth());
		ViewGroup second = drag(r, -300); // one drag turns one page, either way
		assertNotSame(first, second);
		assertNotSame(second, drag(r, -300));
		// assertSame shows that turning back returns the very page object shown before, not a
		// rebuilt one.
		assertSame(second, drag(r, 300));
		second.getChildAt(0).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof ContentShow_WebViewActivity);
		// Opening a tile's action leaves the tile activity without its holder view.
		assertNull(r.findViewById(R.id.contentlist_random));
	}

	@Test
	public void aPressOnTilesOfCategoryItemsOnlyKeepsTheScreen() throws Exception {
		AppPadActivity a = launchMain();
		// An item with UIControl 4 and ZID 3 opens the category's items as tiles. Content.List
		// fetches page 1 of it before ActionHandle runs it.
		Model.ActionItem ai = new Model.ActionItem(new JSONObject("{ActionType:1,UIControl:4,ActionID:31,ZID:3}"));
		new ActionHandle(a, Content.List(a, ai, 1, 600, false, ""), ai).getActionType(); // 主题分类 as tiles
		ContentList_random r = (ContentList_random) a.getLocalActivityManager().getCurrentActivity();
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		r.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the press shows
		// After the held press, the holder has no page child.
		assertEquals(0, ((ViewGroup) r.findViewById(R.id.contentlist_random)).getChildCount());
	}

	@Test
	public void galleryScreenShowsTheImagesOfItsList() throws Exception {
		// MainLayoutActivity is built directly with the fetched ListInfo of action 21, without
		// going through the main screen.
		Model.ListInfo list = Content.List(RuntimeEnvironment.getApplication(), new Model.ActionItem(new JSONObject("{ActionType:1,ActionID:21}")), 1, 600, false, "");
		MainLayoutActivity m = Robolectric.buildActivity(MainLayoutActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainLayoutActivity.class).putExtra("ListInfo", list)).setup().get();
		MyGallery g = m.findViewById(R.id.showgallery);
		assertEquals(6, g.getAdapter().getCount());
		// Images load after setup, so the test waits for the first child to get a drawable.
		waitUntil("image", () -> g.getChildCount() > 0 && ((ImageView) g.getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void tileWithOnlyATitleOrOnlyAnImageShowsWhatItHas() {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		TextView title = new TextView(a), summary = new TextView(a), text = new TextView(a);
		ImageView img = new ImageView(a);
		for (View v : new View[] { title, summary, text, img })
			v.setLayoutParams(new RelativeLayout.LayoutParams(100, 50));
		summary.setText("摘要");
		// With either the title or the image passed as null, each RandomView ends with two
		// children, one per view given.
		assertEquals(2, new RandomView(a, 1, 1, title, null, summary, null).getChildCount());
		assertEquals(2, new RandomView(a, 2, 1, null, img, text, null).getChildCount());
	}
}
