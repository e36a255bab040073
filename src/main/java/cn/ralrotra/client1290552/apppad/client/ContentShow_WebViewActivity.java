/*
 * Displays a page in a WebView, either as HTML built by a ContentShow or by loading the action
 * item's address directly. It draws on title-bar views from the parent activity and on shared
 * buttons in StaticVariable. onCreate starts a background thread that calls setContentShow. For
 * generated content, show() fetches the HTML off the UI thread, then posts loadRunnable, which
 * loads the page, pushes a history entry and rebuilds the bottom bar. Two stacks, historyback and
 * historyforward, record navigation; the back/forward buttons, the bottom grid and the installed
 * ZhuiWebViewClient all work on them. Options-menu toggles write to the "htmlshow" preferences and
 * run show() again on a new thread.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.ApiAction;
import cn.ralrotra.client1290552.apppad.action.BrowserHistoryItem;
import cn.ralrotra.client1290552.apppad.action.ShareOnClickListener;
import cn.ralrotra.client1290552.apppad.action.SimpleAdapter;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;
import cn.ralrotra.client1290552.apppad.action.ZhuiWebViewClient;
import cn.ralrotra.client1290552.client.quickaction.QuickAction;
import cn.ralrotra.client1290552.client.quickaction.QuickActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

public class ContentShow_WebViewActivity extends Activity {
	/**
	 * Read from the "ActionItem" intent extra. Its ActionType decides whether content is generated
	 * or loaded as a URL, so the extra must be present.
	 */
	private Model.ActionItem ai;
	/**
	 * url is the address of the history entry being shown; navigation sets it before posting
	 * loadRunnable. html holds the last result of contentShow.getHtml() and is reused by the
	 * text-size dialog.
	 */
	private String url, html;
	private Context context;
	/**
	 * Copied from contentShow.htmlInfo in show(). It stays null until the first show() completes,
	 * and setMenu checks for that.
	 */
	private Model.HtmlPageInfo htmlInfo;
	private WebView view;
	AlertDialog dialog;
	private ContentShow contentShow;
	boolean CanRefresh = false;

	int CurrentPage = 1;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * background threads below run there and may touch views.
	 */
	Handler handler = new Handler();
	/**
	 * The top of historyback is the page on screen. Both stacks are handed to ZhuiWebViewClient
	 * through setHistoryStacks, so that client shares them.
	 */
	Stack<BrowserHistoryItem> historyback = new Stack<BrowserHistoryItem>();
	Stack<BrowserHistoryItem> historyforward = new Stack<BrowserHistoryItem>();
	/**
	 * Passed into every history entry that loadRunnable pushes.
	 */
	boolean IsFirstPage = true;

	boolean IsOrgHtml = false;
	boolean IsOrgURL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		ai = (Model.ActionItem) getIntent().getSerializableExtra("ActionItem");
		setContentView(R.layout.contentshow);
		view = (WebView) findViewById(R.id.content);
		// JavaScript is enabled, form data and passwords are not stored, and zoom is turned off.
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setSaveFormData(false);
		view.getSettings().setSavePassword(false);
		view.getSettings().setSupportZoom(false);
		view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		view.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch lets text fields in the page take input. Returning false
		// leaves the event for the WebView to handle.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		// The share button, like the progress bar below, lives in the parent activity's layout.
		// This activity must therefore be hosted as a child with a non-null getParent().
		final Button shareButton = (Button) (this.getParent())
				.findViewById(R.id.title_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(new ShareOnClickListener(
				ContentShow_WebViewActivity.this, ai));
		// The title-bar progress bar is shown on every progress update. At 100 the shared progress
		// dialog is cancelled and the bar is hidden.
		view.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				((ProgressBar) (ContentShow_WebViewActivity.this.getParent())
						.findViewById(R.id.title_progress))
						.setVisibility(View.VISIBLE);
				if (progress == 100) {
					StaticVariable.getProgress().cancel();
					((ProgressBar) (ContentShow_WebViewActivity.this
							.getParent()).findViewById(R.id.title_progress))
							.setVisibility(View.GONE);
				}
				((ProgressBar) (ContentShow_WebViewActivity.this.getParent())
						.findViewById(R.id.title_progress))
						.setProgress(progress);
			}
		});

		// A view keeps only one touch listener, so this replaces the one set above. From here on,
		// focus is requested only on ACTION_UP.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		// setContentShow builds content on this thread. Any view work inside it is posted through
		// handler.
		Thread t = new Thread() {
			@Override
			public void run() {
				setContentShow();
			}
		};
		t.start();

		// Going back needs at least two entries: the current page on top and the previous one
		// below it. Example with back [A,B]: B moves to forward, A is peeked. If A is a WebView
		// URL entry, the WebView's own history is used. Otherwise A is popped as well, because
		// loadRunnable will push it again.
		StaticVariable.goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (historyback.size() > 1) {
					BrowserHistoryItem bhi = historyback.pop();
					historyforward.push(bhi);
					bhi = historyback.peek();

					url = bhi.Url;
					if (bhi.IsOrgURL) {
						IsOrgURL = true;
						view.goBack();
					} else {
						IsOrgURL = false;
						CurrentPage = 1;
						historyback.pop();
						handler.post(loadRunnable);
					}
				}
				// Forward is shown after any back press, then hidden again if neither the WebView
				// nor historyforward has anything forward.
				StaticVariable.goforward.setVisibility(View.VISIBLE);
				if (!view.canGoBack() || historyback.size() == 0)
					StaticVariable.goback.setVisibility(View.GONE);
				if (!view.canGoForward() || historyforward.size() == 0)
					StaticVariable.goforward.setVisibility(View.GONE);
			}
		});
		// The top forward entry is read by popping it and pushing it back, so it stays on
		// historyforward. Only a non-URL entry is then removed and reloaded through loadRunnable.
		StaticVariable.goforward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!historyforward.isEmpty()) {
					BrowserHistoryItem bhi = historyforward.pop();
					historyforward.push(bhi);
					url = bhi.Url;
					if (bhi.IsOrgURL) {
						IsOrgURL = true;
						view.goForward();
					} else {
						IsOrgURL = false;
						CurrentPage = 1;
						historyforward.pop();
						handler.post(loadRunnable);
					}
				}
				if (!view.canGoBack() || historyback.size() == 0)
					StaticVariable.goback.setVisibility(View.GONE);
				if (!view.canGoForward() || historyforward.size() == 0)
					StaticVariable.goforward.setVisibility(View.GONE);
			}
		});

	};

	/**
	 * With a repeat count of 0, holding the key steps back one page
	 * only instead of walking the whole history. Without WebView history, back asks to confirm
	 * leaving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if ((view.canGoBack()) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			view.goBack();
			return true;
		}
		// This is reached for back presses that are repeats or that have no WebView history. They
		// are consumed and open a confirmation dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			res = true;
			new AlertDialog.Builder(ContentShow_WebViewActivity.this)
					.setIcon(R.drawable.icon32x32)
					.setTitle("提示")
					.setMessage("您确认要退出程序？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ContentShow_WebViewActivity.this
											.setResult(RESULT_OK);
									// System.exit(0) ends the whole process.
									System.exit(0);
									ContentShow_WebViewActivity.this.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ContentShow_WebViewActivity.this
											.setResult(RESULT_CANCELED);
								}
							}).show();
		} else {
			// Keys other than back get the default handling.
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// setMenu returns early while htmlInfo is null, so no page items are added until content
		// has loaded.
		setMenu(menu);
		return true;
	}

	protected void setContentShow() {
		// ActionType 2 means content generated through ContentShow, and show() runs on this same
		// background thread. Any other type loads SourceID as a URL with a plain WebViewClient,
		// posted to the UI thread.
		if (ai.ActionType == 2) {
			contentShow = new ContentShow(context, ai, handler);
			show();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.loadUrl(ai.SourceID);
					findViewById(R.id.listHeader).setVisibility(View.GONE);
					WebViewClient client = new WebViewClient();
					view.setWebViewClient(client);
				}
			});
		}
	}

	boolean loading  = false;
	/**
	 * Must run on the UI thread, after show() has set htmlInfo. If OrgHTML is non-empty, it is
	 * loaded with htmlInfo.URL as the base URL and IsOrgHtml is set on contentShow, which setMenu
	 * reads. Otherwise the generated html is loaded with an empty base. Network images are blocked
	 * in both cases. Callers reloading an existing entry pop it first, because the push below adds
	 * it again.
	 */
	Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			if (!htmlInfo.OrgHTML.equals("")) {
				view.getSettings().setBlockNetworkImage(true);
				view.loadDataWithBaseURL(htmlInfo.URL, htmlInfo.OrgHTML,
						"text/html", "utf-8", "");

				contentShow.IsOrgHtml = true;
				if (htmlInfo.URL.equals("") && contentShow.IsOrgHtml == true) {

				}
			} else {
				view.getSettings().setBlockNetworkImage(true);
				view.loadDataWithBaseURL("", html,
						"text/html", "utf-8", "");
			}			
			// Records url, together with IsFirstPage, as the new top of the back stack.
			historyback.push(new BrowserHistoryItem(url, IsFirstPage, false));
			// The bottom bar is rebuilt after every load.
			setListItem();
		}
	};

	boolean NightMode = false;

	String OrgURL = "";

	/**
	 * Replaced by htmlInfo.ActionItems in show(). The centre bottom-bar cell opens the first item.
	 */
	ArrayList<Model.ActionItem> WActionItems = new ArrayList<Model.ActionItem>();
	/**
	 * show() replaces this with a fresh QuickAction whenever the page has more than one action
	 * item.
	 */
	QuickAction mQuickAction = new QuickAction(this);
	/**
	 * Builds a five-column, one-row bottom bar. Positions 0 to 4 are close, back, first action,
	 * forward and more. Each map carries only an "ItemImage" drawable id.
	 */
	private void setListItem() {
		final GridView gridview = (GridView) findViewById(R.id.BottomBar);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		gridview.setNumColumns(5);
		gridview.setColumnWidth(40);
		lstImageItem.clear();
		HashMap<String, Object> map = new HashMap<String, Object>();
		lstImageItem.add(map);
		map.put("ItemImage", R.drawable.button_icon_back);
		map = new HashMap<String, Object>();
		lstImageItem.add(map);
		map.put("ItemImage", R.drawable.button_icon_browserback);
		map = new HashMap<String, Object>();
		lstImageItem.add(map);
		map.put("ItemImage", R.drawable.icon32x32);
		map = new HashMap<String, Object>();
		lstImageItem.add(map);
		map.put("ItemImage", R.drawable.button_icon_browserforward);
		map = new HashMap<String, Object>();
		lstImageItem.add(map);
		map.put("ItemImage", R.drawable.button_icon_more);

		// Uses the project's own SimpleAdapter from the action package, not android.widget's.
		SimpleAdapter saImageItems = new SimpleAdapter(this, handler,
				lstImageItem, R.layout.griditem, new String[] { "ItemImage" },
				new int[] { R.id.gridimg }, 64);
		gridview.setAdapter(saImageItems);

		gridview.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (gridview.getChildCount() == 5) {
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});

		// With five items in five columns, every cell is on screen, so getChildAt(position)
		// returns the cell for that position.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				if (position == 0) {
					ContentShow_WebViewActivity.this.finish();
				} else if (position == 1) {
					// Follows the same back rule as the goback button. Afterwards, the back cell
					// is hidden once only the current page remains.
					if (historyback.size() > 1) {
						BrowserHistoryItem bhi = historyback.pop();
						historyforward.push(bhi);
						bhi = historyback.peek();
						url = bhi.Url;
						if (bhi.IsOrgURL) {
							IsOrgURL = true;
							view.goBack();
						} else {
							IsOrgURL = false;
							CurrentPage = 1;
							historyback.pop();
							handler.post(loadRunnable);
						}
						if (historyback.size() == 1) {
							gridview.getChildAt(1).setVisibility(View.GONE);
						} else {
							gridview.getChildAt(1).setVisibility(View.VISIBLE);
						}
					}
				} else if (position == 2) {
					// Opens the page's first action item through ActionHandle. Nothing happens
					// when the list is empty.
					if (WActionItems.size() > 0) {
						Model.ActionItem ai = WActionItems.get(0);
						new ActionHandle(ContentShow_WebViewActivity.this, ai).GetOpenIntent(
								ContentShow_WebViewActivity.this, handler, ai);
					}
				} else if (position == 3) {
					// Forward needs an entry in historyforward.
					if (!historyforward.isEmpty()) {
						// Moves the entry onto the back stack. A non-URL entry is popped again
						// because loadRunnable pushes it itself.
						BrowserHistoryItem bhi = historyforward.pop();
						historyback.push(bhi);
						url = bhi.Url;
						if (bhi.IsOrgURL) {
							IsOrgURL = true;
							view.goForward();
						} else {
							IsOrgURL = false;
							CurrentPage = 1;
							historyback.pop();
							handler.post(loadRunnable);
						}
						// The forward cell is hidden once there is nothing left to go forward to.
						if (historyforward.size() == 0) {
							gridview.getChildAt(3).setVisibility(View.GONE);
						}
					}
				} else if (position == 4) {
					// Uses the popup when it has more than one item, otherwise the cell's context
					// menu.
					if (mQuickAction.ItemCount > 1) {
						mQuickAction.show(v);
					} else {
						v.showContextMenu();
					}
				}
			}
		});
	}

	/**
	 * Adds menu items according to the page state, all backed by the "htmlshow" preferences. The
	 * original-page item appears only for a non-empty OrgHTML and opens htmlInfo.URL in an
	 * external viewer. The text, optimize, image and night items appear only when contentShow is
	 * not showing original HTML. Close is always added. contentShow is non-null here because
	 * htmlInfo is only ever copied from it.
	 */
	private void setMenu(Menu menu) {
		if (htmlInfo == null)
			return;
		if (!htmlInfo.OrgHTML.equals(""))
			menu.add(0, 0, 0, "原始网页").setIcon(android.R.drawable.ic_menu_search)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (htmlInfo.URL != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(htmlInfo.URL));
								startActivity(intent);
							}
							return false;
						}
					});

		if (!contentShow.IsOrgHtml) {
			menu.add(0, 1, 0, "文字大小").setIcon(android.R.drawable.ic_menu_edit)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							SharedPreferences settings = getSharedPreferences(
									"htmlshow", Context.MODE_PRIVATE);
							// The stored style maps to a choice index: Small gives 0, Medium gives
							// 1, and any other value gives 2.
							int txtSize = settings.getInt("txtSize",
									android.R.style.TextAppearance_Small);
							int SelectedIndex = 0;
							if (txtSize == android.R.style.TextAppearance_Small) {
								SelectedIndex = 0;
							} else if (txtSize == android.R.style.TextAppearance_Medium) {
								SelectedIndex = 1;
							} else {
								SelectedIndex = 2;
							}
							dialog = new AlertDialog.Builder(
									ContentShow_WebViewActivity.this)
									.setIcon(R.drawable.icon32x32)
									.setTitle("选择文字大小")
									.setSingleChoiceItems(
											new CharSequence[] { "小", "中", "大" },
											SelectedIndex,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Choice 0 stores Small, 1 stores Medium, and
													// anything else stores Large. The current html is
													// reloaded at once, then show() rebuilds the page on
													// a new thread.
													int textStyle;
													switch (which) {
													case 0:
														textStyle = android.R.style.TextAppearance_Small;
														break;
													case 1:
														textStyle = android.R.style.TextAppearance_Medium;
														break;
													default:
														textStyle = android.R.style.TextAppearance_Large;
														break;
													}
													SharedPreferences.Editor editor = getSharedPreferences(
															"htmlshow", Context.MODE_PRIVATE)
															.edit();
													editor.putInt("txtSize", textStyle);
													editor.commit();
													view.getSettings()
															.setBlockNetworkImage(
																	true);
													view.loadDataWithBaseURL(
															"", html,
															"text/html", "utf-8",
															"");
													dialog.dismiss();
													Thread t = new Thread() {

														@Override
														public void run() {
															show();
														}
													};
													t.start();
												}
											}).show();
							return false;
						}
					});
			SharedPreferences prefs = getSharedPreferences("htmlshow", Context.MODE_PRIVATE);
			menu.add(
					0,
					2,
					0,
					prefs.getInt("NoOptimize", 0) == 0 ? "网页非优化模式" : "网页优化模式")
					.setIcon(android.R.drawable.ic_menu_view)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							SharedPreferences settings = getSharedPreferences(
									"htmlshow", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// Toggles between 0 and 1: (0+1)%2 is 1 and (1+1)%2 is 0. The new
							// value is also pushed straight into contentShow before show() runs
							// again from page 1.
							int NoOptimize = (settings.getInt("NoOptimize", 0) + 1) % 2;
							editor.putInt("NoOptimize", NoOptimize);
							editor.commit();
							item.setTitle(NoOptimize == 0 ? "网页非优化模式" : "网页优化模式");
							contentShow.CurrentPage = 1;
							contentShow.NoOptimize = NoOptimize;
							Thread t = new Thread() {
								@Override
								public void run() {
									show();
								}
							};
							t.start();
							return false;
						}
					});
			menu.add(
					0,
					3,
					0,
					prefs.getInt("ShowImg", 1) == 0 ? "显示图片" : "不显示图片").setIcon(android.R.drawable.ic_menu_mapmode)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							SharedPreferences settings = getSharedPreferences(
									"htmlshow", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// ShowImg defaults to 1 and toggles with the same modulo rule. The
							// title is recomputed with the rule used when the item was added.
							int ShowImg = (settings.getInt("ShowImg", 1) + 1) % 2;
							editor.putInt("ShowImg", ShowImg);
							editor.commit();
							item.setTitle(ShowImg == 0 ? "显示图片" : "不显示图片");
							contentShow.CurrentPage = 1;
							Thread t = new Thread() {
								@Override
								public void run() {
									new ContentShow(context);
									show();
								}
							};
							t.start();
							return false;
						}
					});
			menu.add(0, 5, 0, prefs.getBoolean("NightMode", false) ? "白天模式" : "夜间模式")
					.setIcon(R.drawable.toolbar_sun)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							SharedPreferences settings = getSharedPreferences(
									"htmlshow", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// Stores the inverse of the saved flag, which defaults to false. This
							// local variable hides the NightMode field.
							boolean NightMode = !settings.getBoolean(
									"NightMode", false);
							editor.putBoolean("NightMode", NightMode);
							editor.commit();
							item.setTitle(NightMode ? "白天模式" : "夜间模式");
							contentShow.CurrentPage = 1;
							Thread t = new Thread() {
								@Override
								public void run() {
									show();
								}
							};
							t.start();
							return false;
						}
					});
		}
		// Only closes the options menu.
		menu.add(0, 4, 0, "关闭").setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ContentShow_WebViewActivity.this.closeOptionsMenu();
						return false;
					}
				});
	}

	/**
	 * Runs on background threads, so every view change is posted through handler. With more than
	 * one action item, a new QuickAction gets one entry per item and the "more" button is shown;
	 * otherwise that button is hidden. If both the html and htmlInfo are present, the page is
	 * loaded and a ZhuiWebViewClient sharing the history stacks is installed; otherwise the
	 * activity finishes.
	 */
	private void show() {
		html = contentShow.getHtml();
		if (contentShow.htmlInfo != null && contentShow.htmlInfo.ActionItems.size() > 1) {
			mQuickAction = new QuickAction(context);
			for (Model.ActionItem ai : contentShow.htmlInfo.ActionItems) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						StaticVariable.more.setVisibility(View.VISIBLE);
					}
				});
				// These listeners are assigned again on every pass of the loop, and the last
				// assignment is the one that remains.
				StaticVariable.more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						mQuickAction.show(StaticVariable.more);
					}
				});

				QuickActionItem mQAItem = new QuickActionItem();
				mQAItem.setTitle(ai.ActionName);
				mQuickAction.addActionItem(mQAItem);
				mQuickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(int pos) {
								Model.ActionItem ai = null;
								if (pos < contentShow.htmlInfo.ActionItems
										.size()) {
									ai = contentShow.htmlInfo.ActionItems
											.get(pos);
								}
								if (ai.ActionType == 2) {
									contentShow = new ContentShow(context,
											ai, handler);
									Thread t = new Thread() {
										@Override
										public void run() {
											show();
										}
									};
									t.start();
								} else {
									final View PanelLayout = new ActionHandle(
											ContentShow_WebViewActivity.this, ai,
											handler).getActionType();
									// Nothing opens when ActionHandle returns no panel.
									if (PanelLayout != null) {
										if (ai.ActionType == 1) {
											final Model.ActionItem item = ai;
											Thread t = new Thread() {
												@Override
												public void run() {
													String title = "";
													// Asks for page 1 of the list at the current screen
													// width, with an empty title.
													final Model.ListInfo li = new ApiAction()
															.getContentList(context, item, 1,
																	StaticVariable.screenWidth,
																	title);
													handler.post(new Runnable() {
														@Override
														public void run() {
															if (li != null && li.Status.Status) {
																String listKeys[] = {};
																int listID[] = {};
																ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
																// Content items take priority over category items.
																// Content rows bind img, title and summary; category
																// rows bind img and title.
																if (li.CItems.size() > 0) {
																	listKeys = new String[] { "img",
																			"title", "summary" };
																	listID = new int[] {
																			R.id.listItem_img,
																			R.id.listItem_title,
																			R.id.listItem_summary };
																	for (Model.CItem ci : li.CItems) {
																		HashMap<String, Object> map = new HashMap<String, Object>();
																		String url = "";
																		// For UIControl 0, 1, 2 and 4, the 257-pixel URL is
																		// overwritten when execution falls into case 3.
																		// Those types, like 3 itself, end up with a 200 by
																		// 200 URL.
																		switch (item.UIControl) {
																		case 0:
																		case 1:
																		case 2:
																		case 4:
																			url = new ActionHandle()
																					.GetImageShowURL(
																							context,
																							ci.ImgUrl,
																							(255 + 2),
																							(255 + 2));
																			// falls through to the 200px size
																		case 3:
																			int dp = 200;
																			url = new ActionHandle()
																					.GetImageShowURL(
																							context,
																							ci.ImgUrl,
																							dp, dp);
																			break;
																		default:
																			Random rand = new Random();
																			int randomWidth = rand
																					.nextInt(StaticVariable.screenWidth / 2)
																					+ StaticVariable.screenWidth;
																			dp = randomWidth >> 13;
																			url = new ActionHandle()
																					.GetImageShowURL(
																							context,
																							ci.ImgUrl,
																							dp,
																							dp);
																			break;
																		}

																		// A non-empty ImgUrl uses the sized URL. Otherwise
																		// IMG is used with "32x32" replaced by "64x64". When
																		// both are empty, the row has no img key.
																		if (!ci.ImgUrl.equals(""))
																			map.put("img", url);
																		else {
																			if (ci.IMG.equals("")) {

																			} else {
																				map.put("img",
																						ci.IMG.replace(
																								"32x32",
																								"64x64"));
																			}
																		}
																		map.put("title", ci.Title);
																		map.put("summary", ci.Summary);
																		lstImageItem.add(map);
																	}
																} else if (li.LItems.size() > 0) {
																	listKeys = new String[] { "img",
																			"title" };
																	listID = new int[] {
																			R.id.listItem_img,
																			R.id.listItem_title,

																	};
																	for (Model.LItem li2 : li.LItems) {
																		HashMap<String, Object> map = new HashMap<String, Object>();
																		map.put("img", li2.IMG);
																		map.put("title", li2.CataName);
																		lstImageItem.add(map);
																	}
																}
																// The adapter is attached only when the panel's
																// content view is an AdapterView.
																View content = PanelLayout.findViewById(R.id.content);
																if (content instanceof AdapterView)
																	((AdapterView) content).setAdapter(new SimpleAdapter(context, handler, lstImageItem, R.layout.listitem, listKeys, listID, 64));
																// Every UIControl value takes the default branch: a
																// white panel shown in a dialog.
																switch (item.UIControl) {
																default:
																	PanelLayout
																			.setBackgroundColor(Color.WHITE);
																	AlertDialog.Builder adialog = null;
																	adialog = new AlertDialog.Builder(
																			context);
																	adialog.setView(PanelLayout);
																	adialog.show();
																	break;
																}

															}
														}
													});
												}
											};
											t.start();
										} else if (ai.ActionType == 10) {
											ContentShow_WebViewActivity.this.view.loadUrl(ai.SourceID);
										}
									}
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										StaticVariable.getProgress().cancel();
									}
								});
							}
						});
			}
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					StaticVariable.more.setVisibility(View.GONE);
				}
			});
		}
		// Set before the check below, so setMenu can see it even on the path that finishes the
		// activity.
		htmlInfo = contentShow.htmlInfo;
		if (html != null && htmlInfo != null) {
			WActionItems = htmlInfo.ActionItems;
			handler.post(loadRunnable);
			handler.post(new Runnable() {
				@Override
				public void run() {					
					StaticVariable.setTitle(htmlInfo.Title);
					findViewById(R.id.listHeader).setVisibility(View.GONE);
					// The client gets the current contentShow and action items, and shares both
					// history stacks with this activity.
					ZhuiWebViewClient client = new ZhuiWebViewClient(
							ContentShow_WebViewActivity.this, view, handler, contentShow, htmlInfo.ActionItems);
					client.setHistoryStacks(historyback, historyforward);
					view.setWebViewClient(client);
				}
			});

		} else
			finish();
	}

}
