/*
 * Tests ActionShow, the form screen the server describes, opened from the 互动 category's popup on a
 * freshly set-up pad. Each test builds the form from the intent the pad started. It fills the
 * EditTexts in view order, taps buttons found by their text, and reads what was sent from the stub
 * server's submissions. Most taps idle the main looper before the next check. The tests cover
 * validation, uploads through FileList and a picture picker, and the follow-up item or dialog that
 * a successful submit opens.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.api.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ActionShowTest extends AppTestCase {
	/**
	 * Holds the files that the file-list and picture tests create.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept to drive the pad's lifecycle, such as the pause and resume that make it reload.
	 */
	private ActivityController<AppPadActivity> main;
	private AppPadActivity appPad;

	@Before
	public void startApp() {
		// A new pad for every test, so its categories and popup start fresh.
		main = Robolectric.buildActivity(AppPadActivity.class).setup();
		appPad = main.get();
	}

	@Test
	public void formSendsTextAndSelectionAndOpensItsFollowUp() {
		ActionShow form = open(42, "退订"); // the second of its two submits shows too
		List<View> labels = new ArrayList<View>();
		collect(form.findViewById(R.id.actionshow), TextView.class, labels);
		assertReadable((TextView) labels.get(0), form.findViewById(R.id.actionshow)); // 主题, in the platform's default (dark) theme
		((Spinner) all(form, Spinner.class).get(0)).setSelection(1);
		// With the spinner's second option, which is sent as Topic 2, these fill the phone and pin
		// fields.
		type(form, "13800000000", "1234");
		tap(button(form, "订阅"));
		// The form closes once its follow-up, item 31 with CataID 2, is open in the pad.
		waitUntil("the follow-up", form::isFinishing);
		Map<String, String> sent = last();
		assertEquals(Arrays.asList("2", "13800000000", "1234"), Arrays.asList(sent.get("Topic"), sent.get("Phone"), sent.get("Pin")));
		assertEquals(31, appPad.actItem.ActionID);
		assertEquals("&CataID=2", appPad.actItem.ActionParam);
	}

	@Test
	public void fieldsEmptyTooLongOrNotMatchingAreRefusedBeforeSending() {
		ActionShow form = open(42, "订阅");
		type(form, "", "1234");
		tap(button(form, "订阅"));
		// Each refusal comes as a dialog with a 确定 button, before anything is sent.
		assertRefused("\"手机号\"不能为空");
		type(form, "138000000001", "1234");
		tap(button(form, "订阅"));
		// Twelve digits break the eleven-character limit.
		assertRefused("\"手机号\"内容不能超过 11 字");
		type(form, "23800000000", "1234");
		tap(button(form, "订阅"));
		assertRefused("\"手机号\"须为11位手机号");
	}

	@Test
	public void fileChosenInFileListIsUploadedAndAChosenFormOpens() throws Exception {
		// Logs in, so the upload goes out under a login string.
		URLParam.LoginStr = User.login(appPad, "demo", "demo123").LoginStr;
		File doc = tmp.newFile("doc.txt");
		// The file is five bytes, so the server records it as doc.txt:5, its name and length.
		Files.write(doc.toPath(), "hello".getBytes());
		tmp.newFolder("sub");
		ActionShow form = open(43, "上传");
		type(form, "lilei");
		tap(button(form, "选择文件"));
		IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		FileList files = Robolectric.buildActivity(FileList.class, started.intent).setup().get();
		ListView list = files.findViewById(R.id.filelist);
		// Walks from the file system root into sub one directory name at a time, dropping the
		// path's leading slash before splitting.
		for (String name : new File(tmp.getRoot(), "sub").getPath().substring(1).split("/"))
			row(list, -1, name);
		row(list, 0, null); // up from sub
		row(list, -1, "doc.txt");
		// Confirms the chosen file, which closes the list with its result.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(files.isFinishing());
		// Hands the file list's result to the form, as the system would.
		shadowOf(form).receiveResult(started.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		tap(button(form, "上传"));
		// After the upload, the form offers its follow-ups as a list dialog.
		waitUntil("the choice of follow-ups", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals("doc.txt:5", last().get("Doc"));
		assertEquals(Arrays.asList("查看说明", "返回要闻", "意见反馈", "取消"),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 意见反馈, ActionType 3
		assertTrue(form.isFinishing());
		// Item 41 is started from the pad, not from the form.
		assertEquals(41, ((Model.ActionItem) shadowOf(appPad).getNextStartedActivity().getSerializableExtra("ActionItem")).ActionID);
		appPad.loading = true; // the main screen's reload on its return clears it when it ends
		main.pause().resume();
		waitUntil("the reload", () -> !appPad.loading);
	}

	@Test
	public void chosenPictureIsPreviewedAndUploaded() throws Exception {
		File png = picture(1200); // over 4 MB, as a camera's photo
		ActionShow form = open(41, "提交反馈");
		type(form, "subject", "body");
		tap(button(form, "选择照片"));
		IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		// Request code 2 is the picture pick, and the chosen file comes back as the result's data
		// URI.
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The first ImageView is the preview, shown once the picture has been read.
		ImageView preview = (ImageView) all(form, ImageView.class).get(0);
		assertTrue(preview.getVisibility() == View.VISIBLE && preview.getDrawable() != null);
		tap(button(form, "提交反馈"));
		waitUntil("the reply", () -> "感谢您的反馈，这是第 1 条".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Map<String, String> sent = last();
		// The picture is uploaded under a fixed JPEG name, whatever the chosen file was called.
		assertTrue(sent.get("Pic").startsWith("zhuiclientimage.jpg:"));
		assertEquals("2", sent.get("Kind"));
		// The negative button of the reply closes the form.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(form.isFinishing());
	}

	@Test
	public void pictureReturnedBeforeTheFormLoadsIsShown() throws Exception {
		// Only create runs, so the form has not loaded when the picture arrives.
		ActionShow form = Robolectric.buildActivity(ActionShow.class, formIntent(41)).create().get();
		// The result uses request code 2 directly, and the form must keep the picture until its
		// fields exist.
		shadowOf(form).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(8))));
		waitUntil("the stored picture's preview", () -> button(form, "提交反馈") != null
				&& ((ImageView) all(form, ImageView.class).get(0)).getDrawable() != null);
	}

	/** A PNG of random pixels, side x side: about 3 bytes a pixel. */
	private File picture(int side) throws Exception {
		BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		// Seeded by the side length, so a given size always draws the same pixels. Random pixels
		// keep PNG compression from shrinking the file: for 1200 that is about 1200 × 1200 × 3 =
		// 4,320,000 bytes.
		Random r = new Random(side);
		for (int i = 0; i < side * side; i++)
			img.setRGB(i % side, i / side, r.nextInt());
		File png = tmp.newFile();
		ImageIO.write(img, "png", png);
		return png;
	}

	/** Opens form 41, 42 or 43 as a tap in the 互动 category's popup does, and waits for its submit button. */
	private ActionShow open(int actionId, String submit) {
		ActionShow form = Robolectric.buildActivity(ActionShow.class, formIntent(actionId)).setup().get();
		waitUntil("the form", () -> button(form, submit) != null);
		return form;
	}

	/** What a tap on form 41, 42 or 43 in the 互动 category's popup starts. */
	private Intent formIntent(int actionId) {
		ListView zid = appPad.findViewById(R.id.zidlist);
		// Row 3 must exist before it is tapped.
		waitUntil("the categories", () -> zid.getChildCount() > 3);
		zid.performItemClick(zid.getChildAt(3), 3, 3);
		// Popup rows count from 0 for form 41, so form 42 is row 1 and form 43 is row 2.
		popupRows().getChildAt(actionId - 41).performClick();
		ShadowLooper.pauseMainLooper(); // worker posts then run in order, as on a device
		return shadowOf(appPad).getNextStartedActivity();
	}

	private void assertRefused(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage());
		assertEquals("确定", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	private static Map<String, String> last() {
		List<Map<String, String>> all = server.submissions();
		// The newest submission, so at least one must exist.
		return all.get(all.size() - 1);
	}

	private static void tap(View v) {
		v.performClick();
		// Runs what the click posted before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row index, or (index -1) the row titled name, of the file list. */
	private static void row(ListView list, int index, String name) {
		// The search stops as soon as index is set, so the first matching row is used. With no
		// match, the loop does not stop by itself.
		for (int i = 0; index < 0; i++)
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.listItem_title)).getText().toString()))
				index = i;
		tap(list.getAdapter().getView(index, null, list));
	}

	private static void type(Activity a, String... texts) {
		List<View> fields = all(a, EditText.class);
		// Fields are filled in view-tree order, and fields past the given texts are left as they
		// are.
		for (int i = 0; i < texts.length; i++)
			((EditText) fields.get(i)).setText(texts[i]);
	}

	private static Button button(Activity a, String text) {
		for (View v : all(a, Button.class))
			if (((Button) v).getText().toString().equals(text))
				return (Button) v;
		// Returns null while no button carries the text, so waits can poll on it.
		return null;
	}

	private static List<View> all(Activity a, Class<?> type) {
		List<View> out = new ArrayList<View>();
		collect(a.getWindow().getDecorView(), type, out);
		return out;
	}

	private static void collect(View v, Class<?> type, List<View> out) {
		// Depth-first with parents before children, so the order follows the layout.
		if (type.isInstance(v))
			out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), type, out);
	}
}
