/*
 * Exercises the account screens against the stub server. It covers logging in, registering from
 * the not-logged-in prompt or automatically, refused input, and renaming or changing the password
 * from the account list. The helpers type into EditTexts by id, press a button and open whatever
 * activity ran last, so the Login, ReLogin and ManageAction screens are built from their real
 * intents. A successful login leaves its login string in the login preferences and in
 * URLParam.LoginStr, which the server maps back to a user name.
 */
package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.ApiAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestCase {

	/** Opens what the activity started last, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup runs create, start and resume, so the screen's views exist before any typing.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Types into the fields and presses the form's button. */
	private static void submit(Activity a, int button, int[] ids, String... texts) {
		// ids and texts pair by index, so texts needs at least as many entries as ids.
		for (int k = 0; k < ids.length; k++)
			((EditText) a.findViewById(ids[k])).setText(texts[k]);
		a.findViewById(button).performClick();
	}

	private static void login(Activity a, String u, String p) {
		submit(a, R.id.login_enter, new int[] { R.id.u, R.id.p }, u, p);
	}

	private static SharedPreferences prefs(Activity a) {
		// The login state lives in the login preferences file, opened in private mode.
		return a.getSharedPreferences("login", 0);
	}

	/** The not-logged-in prompt on a fresh screen, with one of its buttons pressed. */
	private static Activity prompt(int button) {
		Activity a = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
		// Shows the prompt that ApiAction gives to a user who is not logged in.
		new ApiAction().dialog(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs what the button posted, such as starting the next screen or an automatic
		// registration.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void switchAccountLogsInAndReportsOk() {
		ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
		// Row 2 of the account list switches account by starting Login for a result.
		manage.getListView().performItemClick(null, 2, 2);
		// Peeking leaves the intent queued for next and also keeps it for the result handed back
		// below.
		Intent started = shadowOf(manage).peekNextStartedActivityForResult().intent;
		Login login = next(manage, Login.class);
		login(login, "demo", "demo123");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String s = prefs(login).getString("loginstr", "");
		assertEquals(URLParam.LoginStr, s);
		assertEquals("demo", server.userName(s));
		// Handing Login's OK result back makes the account screen finish with OK as well.
		shadowOf(manage).receiveResult(started, Activity.RESULT_OK, null);
		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
	}

	@Test
	public void registerFromPromptLogsIn() throws Exception {
		// The neutral button leads to registration. Its form adds phone and mail fields after the
		// name and password.
		ReLogin reg = next(prompt(AlertDialog.BUTTON_NEUTRAL), ReLogin.class);
		submit(reg, R.id.login_enter, new int[] { R.id.u, R.id.p, R.id.phone, R.id.mail },
				"neo", "neo123", "13800000000", "neo@x.example");
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("neo", server.userName(prefs(reg).getString("loginstr", "")));
		assertEquals("13800000000", server.user("neo").getString("UserPhone"));
		assertEquals("neo@x.example", server.user("neo").getString("UserEmail"));
	}

	@Test
	public void autoRegFromPromptShowsAndKeepsAccount() throws Exception {
		// The negative button registers an account by itself and saves its name and password.
		// These must match the server's record and the logged-in user.
		Activity a = prompt(AlertDialog.BUTTON_NEGATIVE);
		String name = prefs(a).getString("username", ""), psw = prefs(a).getString("password", "");
		assertEquals(psw, server.user(name).getString("PassWord"));
		assertEquals(name, server.userName(URLParam.LoginStr));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("用户名：" + name + " 密码：" + psw));
	}

	@Test
	public void loginAndRegisterRefusals() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// An empty password is refused on the device and a wrong one by the server; neither closes
		// the screen.
		login(login, "demo", "");
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		login(login, "demo", "wrong");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		ReLogin reg = Robolectric.buildActivity(ReLogin.class).setup().get();
		// Registration uses the same field and button ids as Login, and a taken name saves no
		// login string.
		login(reg, "demo", "x");
		assertEquals("用户名已被使用", ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
		assertEquals("", prefs(reg).getString("loginstr", ""));
		// cancel clears typed text first, and closes only on empty fields
		login.findViewById(R.id.login_cencle).performClick();
		assertFalse(login.isFinishing());
		login.findViewById(R.id.login_cencle).performClick();
		assertTrue(login.isFinishing());
	}

	/** Opens the account screen's row. */
	private static ManageAction manage(ManageAccountActivity m, int row) {
		m.getListView().performItemClick(null, row, row);
		return next(m, ManageAction.class);
	}

	private static void change(ManageAction a, String old, String news) {
		submit(a, R.id.change_enter, new int[] { R.id.change_old, R.id.change_new }, old, news);
	}

	private static ManageAccountActivity as(String u, String p) {
		ManageAccountActivity m = Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
		// Logs in with the screen as context and requires the login to succeed.
		assertTrue(new ApiAction().login(m, u, p));
		return m;
	}

	@Test
	public void accountScreenChangesNameAndPassword() throws Exception {
		ManageAccountActivity m = as("reader", "reader123");
		// Row 1's view is built directly so its text can be checked against its background.
		View row = m.getListAdapter().getView(1, null, m.getListView()); // 更改密码, on a white row
		assertReadable((TextView) row, row);
		// Row 0 changes the user name and is checked with the current password.
		ManageAction a = manage(m, 0);
		change(a, "reader123", "reader2");
		assertTrue(a.isFinishing());
		assertEquals("reader2", server.userName(URLParam.LoginStr));
		a = manage(m, 3);
		assertEquals("用户名：reader2", ((TextView) a.findViewById(R.id.change_user)).getText().toString());
		a = manage(m, 1);
		// Renaming kept the password, so the old password is still reader123.
		change(a, "reader123", "new456");
		assertTrue(a.isFinishing());
		assertEquals("new456", server.user("reader2").getString("PassWord"));
		// Row 4 shows the version dialog.
		m.getListView().performItemClick(null, 4, 4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("当前版本：2.1"));
	}

	@Test
	public void passwordChangeMasksBothFields() {
		ManageAction a = manage(Robolectric.buildActivity(ManageAccountActivity.class).setup().get(), 1);
		for (int id : new int[] { R.id.change_old, R.id.change_new })
			assertTrue(((EditText) a.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void accountChangeRefusals() throws Exception {
		ManageAccountActivity m = as("demo", "demo123");
		ManageAction a = manage(m, 0);
		change(a, "demo123", "");
		// An empty new name raises no toast at all.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		change(a, "wrong", "demo2");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		change(a, "demo123", "demo"); // taken: its own name
		assertEquals("用户名已被使用", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a = manage(m, 1);
		change(a, "wrong", "new456");
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// None of the refusals changed the stored password.
		assertEquals("demo123", server.user("demo").getString("PassWord"));
	}
}
