/*
 * Turns a server-defined action item into what the user sees on the tablet pad. It dispatches on
 * ActionType: some types inflate a list layout, some host a web or random-list activity inside the
 * pad's local activity manager, and others start an activity, dial, open a URI or scan a barcode.
 * GetOpenIntent is where an action is chosen. Non-submitting types go into the pad's main_right
 * panel. Type 4 submits to the server on a worker thread and then, on the given handler, offers a
 * choice dialog, opens the single returned action the same way, or shows the returned status. The
 * pad is held in a static field shared by every instance, so a constructor taking the pad must
 * have run before any path that uses it. Helpers also build the logged-in and logged-out option
 * menus, and load icons through a private file cache with a background download.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralrotra.client1290552.api.Action;
import cn.ralrotra.client1290552.api.FormFile;
import cn.ralrotra.client1290552.api.Func;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.client.ActionShow;
import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.ContentList_random;
import cn.ralrotra.client1290552.apppad.client.ContentShow_WebViewActivity;
import cn.ralrotra.client1290552.apppad.client.LocalSettingsActivity;
import cn.ralrotra.client1290552.apppad.client.Login;
import cn.ralrotra.client1290552.apppad.client.ManageAccountActivity;
import cn.ralrotra.client1290552.apppad.client.R;
import cn.ralrotra.client1290552.apppad.client.ReLogin;

import com.google.zxing.client.android.CaptureActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ActionHandle {

	/**
	 * Request code that the login, registration and account menu items pass to
	 * startActivityForResult.
	 */
	static final int REQUEST_LOGIN = 1;
	/**
	 * Not used here as a request code; the BACKRELOAD branch of selectActionResultType sets it as
	 * the result code.
	 */
	static final int REQUEST_ZIDMANAGE = 2;

	/**
	 * Appended to ActionParam only when case 14 falls back to ActionShow. The GetOpenIntent
	 * parameter of the same name shadows it rather than setting it.
	 */
	private String PlusParams = "";
	private Context context;
	private Model.ActionItem actionItem;
	private Model.ListInfo listInfo;

	public static final int ACTIVITY_RETURNCODE = 60234;
	/**
	 * Static, so the last pad passed to any constructor is the one that getActionType,
	 * GetOpenIntent and UIControl use for every instance.
	 */
	public static AppPadActivity appPad = null;
	private Handler updateHandler;
	/**
	 * Holds what getActionType returns. It stays null for types that start an activity instead of
	 * producing a view.
	 */
	private View view = null;

	public ActionHandle() {

	}

	/**
	 * Inflating and intent building use the pad's base context, while activity starts go through
	 * the pad itself.
	 */
	public ActionHandle(AppPadActivity appPad, Model.ListInfo listInfo, Model.ActionItem actionItem) {
		ActionHandle.appPad = appPad;
		this.context = appPad.getBaseContext();
		this.actionItem = actionItem;
		this.listInfo = listInfo;
	}

	public ActionHandle(AppPadActivity appPad, Model.ListInfo listInfo, Model.ActionItem actionItem, Handler updateHandler) {
		this(appPad, listInfo, actionItem);
		this.updateHandler = updateHandler;
	}

	/**
	 * Leaves appPad as it is, so getActionType works here only if another instance stored a pad
	 * earlier.
	 */
	public ActionHandle(Context context, Model.ActionItem actionItem) {
		this.context = context;
		this.actionItem = actionItem;
	}

	public ActionHandle(Context context, Model.ActionItem actionItem, Handler updateHandler) {
		this(context, actionItem);
		this.updateHandler = updateHandler;
	}

	public ActionHandle(AppPadActivity appPad, Model.ActionItem actionItem) {
		ActionHandle.appPad = appPad;
		this.context = appPad.getBaseContext();
		this.actionItem = actionItem;
	}

	public ActionHandle(AppPadActivity appPad, Model.ActionItem actionItem, Handler updateHandler) {
		this(appPad, actionItem);
		this.updateHandler = updateHandler;
	}

	/**
	 * Shows the returned action names plus one trailing cancel entry. Any index below that entry
	 * opens its action through GetOpenIntent, so three actions give four rows and which=3 does
	 * nothing. Any exception while showing the dialog is swallowed.
	 */
	private void GetActionDialog(final Activity context, final Handler updateHandler, final ArrayList<Model.ActionItem> actionItems) {
		final CharSequence[] items = new CharSequence[actionItems.size() + 1];

		for (int i = 0; i < actionItems.size(); i++) {
			items[i] = actionItems.get(i).ActionName;
		}
		items[items.length - 1] = "取消";
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle("选择操作");
		dlg.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which < items.length - 1) {
					GetOpenIntent(context, updateHandler, actionItems.get(which));
				}
			}
		});
		try {
			dlg.create().show();
		} catch (Exception err) {
		}

	}

	/**
	 * Types 0 and 1 inflate a list layout chosen by UIControl. Types 2 and 10 embed
	 * ContentShow_WebViewActivity in the pad's local activity manager and return its decor view.
	 * Types 3, 14 and 100 to 103 start activities, and type 4 re-enters GetOpenIntent. Any other
	 * type returns whatever view already holds.
	 */
	public View getActionType() {

		switch (actionItem.ActionType) {
		case 0:
		case 1:
			view = UIControl(actionItem.UIControl);
			break;
		case 2:
			Intent intent2 = new Intent(context, ContentShow_WebViewActivity.class);
			intent2.putExtra("ActionItem", actionItem);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view = appPad.getLocalActivityManager().startActivity("contentshow" + actionItem.ActionParam + actionItem.SourceID, intent2).getDecorView();
			break;
		case 3:
			Intent intent = new Intent(context, ActionShow.class);
			intent.putExtra("ActionItem", actionItem);
			// setFlags replaces all flags on the intent. The no-history flag is applied only when UIBack
			// is false.
			if (!actionItem.UIBack) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			appPad.startActivity(intent);
			break;

		case 4:
			GetOpenIntent(appPad, updateHandler, actionItem);
			break;
		case 10:
			// A {0} placeholder in SourceID is replaced by the saved login username, so with
			// username u1 the source user/{0} becomes user/u1. The item itself is changed, so
			// later uses see the substituted value.
			if (actionItem.SourceID.indexOf("{0}") >= 0) {
				SharedPreferences settings = context.getSharedPreferences("login", Context.MODE_PRIVATE);
				String username = settings.getString("username", "");
				actionItem.SourceID = actionItem.SourceID.replace("{0}", username);
			}
			Intent intent4 = new Intent(context, ContentShow_WebViewActivity.class);
			intent4.putExtra("ActionItem", actionItem);
			view = appPad.getLocalActivityManager().startActivity("web" + actionItem.ActionParam, intent4).getDecorView();
			break;
		case 14:
			// Launch the installed app for the package, otherwise fall back to ActionShow
			String PackageName = actionItem.ActionParam.replace("&PackageID=", "");
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			String ActivityName = "";
			Log.d("CheckNewService", PackageName);
			// Scans every launcher activity on the device and keeps the first whose package
			// matches. An empty ActivityName afterwards means no match was found.
			List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(mainIntent, 0);
			for (int rsi = 0; rsi < resolveInfos.size(); rsi++) {

				Log.d("CheckNewService", resolveInfos.get(rsi).activityInfo.packageName);
				if (resolveInfos.get(rsi).activityInfo.packageName.equals(PackageName)) {
					ActivityName = resolveInfos.get(rsi).activityInfo.name;
					break;
				}
			}
			Intent OpenIntent;
			if (ActivityName.equals("")) {
				OpenIntent = new Intent(context, ActionShow.class);
				OpenIntent.putExtra("ActionItem", actionItem);
				OpenIntent.putExtra("ZID", actionItem.ZID);
				OpenIntent.putExtra("ActionID", actionItem.ActionID);
				OpenIntent.putExtra("SourceID", actionItem.SourceID);
				OpenIntent.putExtra("ActionParam", actionItem.ActionParam + PlusParams);

				if (!actionItem.UIBack) {
					OpenIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
			} else {
				OpenIntent = new Intent();
				OpenIntent.setClassName(PackageName, ActivityName);
			}
			appPad.startActivity(OpenIntent);
			break;
		case 100:
			// SourceID is the number. ACTION_DIAL only fills in the dialer and does not place the
			// call.
			Uri uri = Uri.parse("tel:" + actionItem.SourceID);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			appPad.startActivity(it);


			break;
		case 101:
		case 102:
			// Types 101 and 102 both hand SourceID to whatever app views that URI.
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(actionItem.SourceID));
			appPad.startActivity(myIntent);
			break;
		case 103:
			// Starts the barcode scanner with the item and its identifiers as extras. NO_HISTORY
			// is applied only when UIBack is false, and setFlags replaces any other flags.
			Intent intentBC = new Intent(appPad, CaptureActivity.class);
			intentBC.putExtra("ActionItem", actionItem);
			intentBC.putExtra("ZID", actionItem.ZID);
			intentBC.putExtra("ActionID", actionItem.ActionID);
			intentBC.putExtra("SourceID", actionItem.SourceID);
			intentBC.putExtra("ActionParam", actionItem.ActionParam);
			if (!actionItem.UIBack) {
				intentBC.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}

			appPad.startActivity(intentBC);
			break;
		}

		// Reached for every type, so the shared progress dialog is closed even when no view is
		// produced.
		if (StaticVariable.getProgress().isShowing()) {
			StaticVariable.getProgress().cancel();
		}
		return view;
	}

	/**
	 * The source URL is form-encoded so its own query characters survive inside the U parameter:
	 * a&b becomes a%26b. Limits are passed as given, so the icon loader's 0 values appear as
	 * LimitWidth=0.
	 */
	public String GetImageShowURL(Context context, String ImageURL, int LimitWidth, int LimitHeight) {
		return URLParam.APIURL(context, "") + "/utility/ImageShow.ashx?LimitWidth=" + String.valueOf(LimitWidth) + "&LimitHeight=" + String.valueOf(LimitHeight) + "&U=" + URLEncoder.encode(ImageURL) + URLParam.Param(context);
	}

	/**
	 * Fetches and decodes the image on the calling thread. It returns null on a malformed URL, an
	 * I/O failure, or data BitmapFactory cannot decode, and it disconnects whenever a connection
	 * was opened.
	 */
	public Bitmap getIMG(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;
		HttpURLConnection con = null;

		URL url;

		try {
			url = new URL(URL);

			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);

			in = con.getInputStream();

			bitmap = BitmapFactory.decodeStream(in);


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		return bitmap;
	}

	/**
	 * Same as the full form with an empty parameter suffix and no files.
	 */
	public void GetOpenIntent(final Activity context, final Handler updateHandler, final Model.ActionItem actionItem) {
		GetOpenIntent(context, updateHandler, actionItem, "", null);
	}

	/**
	 * Types other than 4 are shown locally: PlusParams is appended to ActionParam, the view
	 * replaces the contents of main_right, and the calling activity, unless it is the pad itself,
	 * finishes with RESULT_OK. Type 4 posts to the server on a worker thread and reacts to the
	 * number of returned actions.
	 */
	public void GetOpenIntent(final Activity context, final Handler updateHandler, final Model.ActionItem actionItem, final String PlusParams, final FormFile[] files) {

		this.updateHandler = updateHandler;
		this.actionItem = actionItem;

		if (actionItem.ActionType != 4) {
			actionItem.ActionParam = actionItem.ActionParam + PlusParams;
			// A list's rows replace the pad's, from its first page.
			if (actionItem.ActionType == 1)
				appPad.clearList(actionItem);
			appPad.actItem = actionItem;
			RelativeLayout rlMain = (RelativeLayout) appPad.findViewById(R.id.main_right);
			View viewAct = getActionType();
			// The right panel is swapped only when a view came back. Types that start an activity
			// leave the panel as it was.
			if (viewAct != null) {
				rlMain.removeAllViews();
				rlMain.addView(viewAct);
			}
			// Set before the branch, so a caller that was opened for a result reports success when
			// it finishes.
			context.setResult(Activity.RESULT_OK);
			// An activity opened over the pad closes, and the pad loads the list on its return. The
			// pad itself hosts the view, so it stays and loads the list at once.
			StaticVariable.isResume = context != appPad;
			if (context != appPad)
				context.finish();
			else
				new Thread(appPad.listRunnable).start();

		} else {
			// Modal progress is shown on the calling thread before the worker starts.
			final ProgressDialog dialog = ProgressDialog.show(context, "", "正在提交服务器，请稍后……", true);

			new Thread() {

				public void run() {
					Model.ActionResult actionResult;
					try {
						// A non-null files array selects the Action.Result overload that takes
						// files. Otherwise the other overload is called with its last flag false.
						if (files == null) {
							actionResult = Action.Result(context, actionItem.ZID, actionItem.ActionID, actionItem.SourceID, actionItem.ActionParam + PlusParams, actionItem, false);
						} else {
							actionResult = Action.Result(context, actionItem.ZID, actionItem.ActionID, actionItem.SourceID, actionItem.ActionParam + PlusParams, files, actionItem);
						}

						dialog.dismiss();

						// Results are routed by count: more than one action offers a choice,
						// exactly one opens directly, and none shows the status. All UI work is
						// posted to updateHandler because this code runs off the main thread.
						if (actionResult.ActionItems.size() > 1) {
							final ArrayList<Model.ActionItem> actionItems = actionResult.ActionItems;
							updateHandler.post(new Runnable() {
								public void run() {
									GetActionDialog(context, updateHandler, actionItems);
								}
							});
						} else if (actionResult.ActionItems.size() == 1) {
							final Model.ActionItem DefaultAction = actionResult.ActionItems.get(0);
							updateHandler.post(new Runnable() {
								public void run() {
									GetOpenIntent(context, updateHandler, DefaultAction);
								}
							});
						} else {
							final Model.ActionResult result = actionResult;
							updateHandler.post(new Runnable() {
								public void run() {

									// The message is the status's ReturnCode. On close, a
									// successful status treats the original item's UIControl as an
									// ActionResultType and passes it to selectActionResultType.
									new AlertDialog.Builder(context).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage(result.Status.ReturnCode)
											.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													if (result.Status.Status) {
														selectActionResultType(context, actionItem.UIControl);
													}
												}
											}).show();
								}
							});
						}
					} catch (final Exception e) {
						// Any exception from the call or the routing above is shown by its message
						// in the same kind of dialog, with a close button that does nothing.
						dialog.dismiss();
						updateHandler.post(new Runnable() {
							public void run() {
								new AlertDialog.Builder(context).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage(e.getMessage()).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
							}
						});

					}

					// Both paths above have already dismissed the dialog, and a second dismiss has
					// no effect.
					dialog.dismiss();
				}

			}.start();
		}

	}

	public void GetShareDialog(final Activity context, final Model.ActionItem item) {
		new ShareAIIDGetTask(context).execute(item.Encode());

	}

	public void GetShareActionItemDialog(final Activity context, final long AAID) {
		new ShareActionGetTask(context).execute(AAID);
	}

	/**
	 * BACK closes the caller. BACKRELOAD closes it with REQUEST_ZIDMANAGE as the result code.
	 * BACKMAIN and BACKMAINRELOAD bring the pad forward with CLEAR_TOP, which removes the
	 * activities above an existing pad instance, and the latter also passes RELOAD. Other values
	 * do nothing.
	 */
	public void selectActionResultType(final Activity context, int UIControl) {
		Intent NewIntent = null;
		switch (UIControl) {
		case ActionResultType.BACK:
			context.finish();
			break;
		case ActionResultType.BACKRELOAD:
			context.setResult(REQUEST_ZIDMANAGE);
			context.finish();
			break;
		case ActionResultType.BACKMAIN:
			NewIntent = new Intent(context, AppPadActivity.class);
			NewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case ActionResultType.BACKMAINRELOAD:
			NewIntent = new Intent(context, AppPadActivity.class);
			NewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NewIntent.putExtra("RELOAD", true);
			break;
		}
		if (NewIntent != null) {
			context.startActivity(NewIntent);
		}
	}

	/**
	 * Removing group 0 first keeps repeated calls from duplicating items. The first three items
	 * reopen the pad as server actions with ActionID 0, 400 and 700 and UIControl 3. The next two
	 * open local settings and the account screen, and the last shows version details from string
	 * resources.
	 */
	public void setLoggedMenu(final Activity context, Menu menu) {
		if (menu != null) {
			menu.removeGroup(0);
			menu.add(0, 1, 0, context.getString(R.string.dznewlistname)).setIcon(android.R.drawable.ic_menu_more).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, AppPadActivity.class);
					intent.putExtra("ZID", 0);
					intent.putExtra("ActionID", 0);
					intent.putExtra("SourceID", "");
					intent.putExtra("ActionParam", "");
					intent.putExtra("UIControl", 3);
					context.startActivity(intent);
					return true;
				}
			});
			menu.add(0, 2, 0, context.getString(R.string.dzmanagename)).setIcon(android.R.drawable.ic_menu_manage).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, AppPadActivity.class);
					intent.putExtra("ZID", 0);
					intent.putExtra("ActionID", 400);
					intent.putExtra("SourceID", "");
					intent.putExtra("SourceID", "");
					intent.putExtra("ActionParam", "");
					intent.putExtra("UIControl", 3);
					context.startActivity(intent);
					return false;
				}
			});
			menu.add(0, 3, 0, "绑定通知").setIcon(android.R.drawable.ic_menu_preferences).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, AppPadActivity.class);
					intent.putExtra("ZID", 0);
					intent.putExtra("ActionID", 700);
					intent.putExtra("SourceID", "");
					intent.putExtra("ActionParam", "");
					intent.putExtra("UIControl", 3);
					context.startActivity(intent);
					return false;
				}
			});
			menu.add(0, 4, 0, "通知设置").setIcon(android.R.drawable.ic_menu_agenda).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, LocalSettingsActivity.class);
					context.startActivity(intent);
					return false;
				}
			});
			menu.add(0, 5, 0, "追信账户").setIcon(android.R.drawable.ic_menu_info_details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(context, ManageAccountActivity.class);
					context.startActivityForResult(intent, REQUEST_LOGIN);
					return true;
				}
			});
			menu.add(0, 6, 0, "软件信息").setIcon(android.R.drawable.ic_menu_info_details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					new AlertDialog.Builder(context).setIcon(R.drawable.icon32x32).setTitle("版本信息").setMessage("当前版本：" + context.getString(R.string.softversionshow) + "\n发布时间：" + context.getString(R.string.softupdatetime) + "\n网站地址：" + context.getString(R.string.WebSite) + "\n软件开发："
							+ context.getString(R.string.DevelopName) + "\n版权所有：" + context.getString(R.string.CopyRight)).setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
					return true;
				}
			});
		}
	}

	/**
	 * Uses the same group-0 replacement as setLoggedMenu, offering login, registration and
	 * automatic registration.
	 */
	public void setUnloggedMenu(final Activity context, Menu menu) {
		if (menu != null) {
			menu.removeGroup(0);
			menu.add(0, 1, 0, "登录").setIcon(android.R.drawable.ic_menu_upload).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent();
					intent.setClass(context, Login.class);
					context.startActivityForResult(intent, REQUEST_LOGIN);
					return true;
				}
			});
			menu.add(0, 2, 0, "注册").setIcon(android.R.drawable.ic_menu_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent();
					intent.setClass(context, ReLogin.class);
					context.startActivityForResult(intent, REQUEST_LOGIN);
					return true;
				}
			});
			menu.add(0, 3, 0, "自动注册").setIcon(android.R.drawable.ic_menu_agenda).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Saved before autoReg so the login string can be compared once it returns.
					String loginStr = URLParam.LoginStr;
					new ApiAction().autoReg(context);
					// Once the new account's login string is set, the menu offers the logged-in set.
					if (!URLParam.LoginStr.equals(loginStr)) {
						setLoggedMenu(context, menu);
					}
					return true;
				}
			});
		}
	}

	/**
	 * A cached icon is decoded at once on the calling thread. Otherwise ImageDownloadTask fetches
	 * it in the background and sets the view when done. Any exception leaves the view unchanged.
	 */
	public void setViewImage(Context context, ImageView v, String url) {
		try {
			// Icons are cached in app-private files keyed by the MD5 of their URL
			String IconImage = "ZHUI_ICONCACHE_" + Func.EncodeMD5Hex(url) + ".png";
			Bitmap bt = null;
			if (context.getFileStreamPath(IconImage).exists()) {
				FileInputStream fis = context.openFileInput(IconImage);

				bt = BitmapFactory.decodeFile(context.getFileStreamPath(IconImage).getAbsolutePath());
				fis.close();
				v.setImageBitmap(bt);
			} else {
				ImageDownloadTask imageTask = new ImageDownloadTask();
				imageTask.execute(url, v, context);
			}
		} catch (Exception err) {
		}
	}

	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			String url = (String) params[0];
			Log.d("CheckNewService", url);
			imageView = (ImageView) params[1];
			Context context = (Context) params[2];
			Bitmap bt = null;
			try {

				String IconImage = "ZHUI_ICONCACHE_" + Func.EncodeMD5Hex(url) + ".png";

				if (context.getFileStreamPath(IconImage).exists()) {
					FileInputStream fis = context.openFileInput(IconImage);
					bt = BitmapFactory.decodeFile(context.getFileStreamPath(IconImage).getAbsolutePath());
					fis.close();
				} else {
					if (url.startsWith("http://")) {
						bt = getIMG(url);
					} else {
						bt = getIMG(GetImageShowURL(context, url, 0, 0));
					}
				}

			} catch (Exception err) {
				err.printStackTrace();

			}
			return bt;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread. A null bitmap from a failed fetch clears the image.
			imageView.setImageBitmap(bitmap);
		}

	}

	/**
	 * Picks the layout for a list action: 0 and 5 give a list, 2 a gallery, and 1 and 3 a grid.
	 * Any other value removes every activity the pad hosts and embeds ContentList_random, keyed by
	 * source, "random" and param, so source 12 with param &p=1 gives 12random&p=1.
	 */
	private View UIControl(int UIControl) {

		View view;
		switch (UIControl) {
		case 0:
		case 5:
			view = LayoutInflater.from(context).inflate(R.layout.contentlist_list, null);
			break;
		case 2:
			view = LayoutInflater.from(context).inflate(R.layout.contentlist_gallery, null);
			break;
		case 1:
		case 3:
			view = LayoutInflater.from(context).inflate(R.layout.contentlist_grid, null);
			break;
		default:
			Intent intent = new Intent(context, ContentList_random.class);
			intent.putExtra("ListInfo", listInfo);
			intent.putExtra("ActionItem", actionItem);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appPad.getLocalActivityManager().removeAllActivities();
			view = appPad.getLocalActivityManager().startActivity(actionItem.SourceID + "random" + actionItem.ActionParam, intent).getDecorView();
			break;

		}
		return view;
	}

}
