/*
 * Runs a two-pane screen: a left list of entries fetched from the server and a right pane that
 * shows the content of the current action as a list, grid, gallery, web page or action view.
 * onCreate starts zidRunnable on a worker thread, which fetches the entry list, picks the first
 * action of type 1 (or else type 2) as actItem, and posts the wiring of the left list and the
 * right pane to handler. listRunnable fetches one page of actItem's content, merges it into
 * listInfo, and posts the rebuild of listArrayList, listAdapter and the right pane; setAdapter
 * binds whatever view sits in showView and starts another listRunnable when the user scrolls to
 * the end. The fields actItem, listInfo, CurrentPage, TotalPage, loading and the row lists are
 * shared between the worker threads and the UI callbacks, and the home and back buttons restore
 * the left list from backArrayList.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.api.Utility;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.ApiAction;
import cn.ralrotra.client1290552.apppad.action.Func;
import cn.ralrotra.client1290552.apppad.action.ShareOnClickListener;
import cn.ralrotra.client1290552.apppad.action.SimpleAdapter;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;
import cn.ralrotra.client1290552.apppad.action.ZhuiWebViewClient;
import cn.ralrotra.client1290552.client.quickaction.QuickAction;
import cn.ralrotra.client1290552.client.quickaction.QuickActionItem;

import com.google.zxing.client.android.CaptureActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AppPadActivity extends ActivityGroup {
	/**
	 * Action whose content the right pane shows. listRunnable reads it on each run, and the left
	 * list, menus and setListArrayList(first == false) replace it.
	 */
	public Model.ActionItem actItem;
	/**
	 * Set together with actItem by setListArrayList when first is false; when a fetch comes back
	 * with a failed Status, actItem is put back to this value.
	 */
	private Model.ActionItem pre_ai;
	/**
	 * True while listRunnable is fetching; the scroll and gallery listeners start no new page
	 * while it is set.
	 */
	boolean loading =false;
	/**
	 * Page paging state; clearList resets CurrentPage to 1, the paging listeners raise it by one
	 * while it is below TotalPage, and fetched page info overwrites both.
	 */
	int CurrentPage=1;
	int TotalPage=1;
	private Context c;
	private Model.ListInfo listInfo;
	private ProgressBar progress;
	private SimpleAdapter listAdapter;
	private RelativeLayout rightLayout;
	private ListView zidView;
	private ArrayList<QuickAction> quickActions;
	private SimpleAdapter zidAdapter;
	private View showView;
	private String ActionParam = null;
	private Button share;
	private Button code;
	private Menu menu;
	private Model.ZIDList zidList;
	private ImageView icon;
	private SharedPreferences p;
	/**
	 * Copy of the left-list rows made once in setZIDArrayList; the home and back buttons copy it
	 * back into zidArrayList after the More menu has replaced those rows.
	 */
	private ArrayList<HashMap<String, Object>> backArrayList = new ArrayList<HashMap<String, Object>>();
	private QuickAction moreQuickAction;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it from
	 * the worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * OrgHTML of the entry list; while it stays empty the home and back buttons rebuild the native
	 * home view, otherwise they show the HTML in a WebView.
	 */
	private String html = "";
	private ArrayList<HashMap<String, Object>> listArrayList = new ArrayList<HashMap<String, Object>>();
	private OnItemClickListener zidOnicl;
	private OnItemClickListener listOnicl;
	/**
	 * Compares the class name of each of at most 15 running services with CheckNewService; any
	 * match returns true.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (RunningServiceInfo service : manager.getRunningServices(15)) {
			if (CheckNewService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	private SimpleAdapter getListAdapter() {
		return listAdapter;
	}
	/**
	 * Blocking API call; pageIndex selects the page and param is passed through as the action
	 * parameter, together with the width computed in onCreate.
	 */
	private Model.ListInfo getListInfo(Activity activity, Model.ActionItem action, int pageIndex, String param) {
		return new ApiAction().getContentList(activity,action,pageIndex,StaticVariable.screenWidth,param);
	}
	/**
	 * Returns the first action of the first entry whose first action has type 1, or null when none
	 * does. Each entry must have at least one action, since get(0) is read for every entry it
	 * passes.
	 */
	private Model.ActionItem getZIDActionItem() {
		Model.ActionItem action = null;
		for (Model.ZIDInfo zidinfo : zidList.ZIDInfos) {
			if (zidinfo.ActionItems.get(0).ActionType==1) {
				action = zidinfo.ActionItems.get(0);
				break;
			}
		}
		return action;
	}
	/**
	 * index is a left-list row position; rows are built in the same order as ZIDInfos, so the
	 * position maps straight to an entry.
	 */
	private Model.ActionItem getZIDActionItem(final int index) {
		return zidList.ZIDInfos.get(index).ActionItems.get(0);
	}

	private SimpleAdapter getZIDAdapter() {
		return zidAdapter;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Request 1 returns the login result. RESULT_OK means logged in; RESULT_FIRST_USER means
		// logged out. The background check service follows the "bgnotification" preference, which
		// defaults to true when the BackgroundNotification string is "1".
		case 1:
			if (resultCode == Activity.RESULT_OK)
			{
				StaticVariable.isLogin = true;
				new ActionHandle().setLoggedMenu(this,menu);
				Boolean bgNotificationDefault = getString(R.string.BackgroundNotification).equals("1");
				if (getSharedPreferences("cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE).getBoolean("bgnotification",bgNotificationDefault))
				{
					if (!isServiceRunning(this)){
						Intent intent = new Intent(this,CheckNewService.class);
						startService(intent);
					}
				}
			}else if(resultCode == Activity.RESULT_FIRST_USER)
			{
				StaticVariable.isLogin=false;
				new ActionHandle().setUnloggedMenu(this,menu);
				Boolean bgNotificationDefault = getString(R.string.BackgroundNotification).equals("1");
				if (getSharedPreferences("cn.ralrotra.client1290552.client_preferences", Context.MODE_PRIVATE).getBoolean("bgnotification",bgNotificationDefault))
				{
					if (isServiceRunning(this)){
						Intent intent = new Intent(this,CheckNewService.class);
						stopService(intent);
					}
				}

			}
			break;
		case 2:
			// Request 2 reads the action from the returned data.
			if(resultCode==Activity.RESULT_OK)
			{
				actItem = (Model.ActionItem) data.getSerializableExtra("ActionItem");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Drops listInfo only for UIControl 0, 1, 2, 3 or 5; for 4, negatives or values above 5
	 * listInfo is kept, so the next listRunnable takes its merge path instead of a fresh fetch.
	 * Paging and rows are reset in every case.
	 */
	public void clearList(Model.ActionItem action){
		if (action.UIControl<=5&&action.UIControl>=0&&action.UIControl!=4) {
			listInfo=null;
		}
		listAdapter=null;listArrayList.clear();
		CurrentPage=1;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request is rejected by the
		// platform.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
 			setContentView(R.layout.main);
 			// The shared progress dialog stays up until one of the content paths below cancels it.
 			StaticVariable.setProgress(this);
			if (!StaticVariable.getProgress().isShowing()) {StaticVariable.getProgress().show();}
 			// Content width sent to the API is 78.125% of the display width; a 1280-pixel-wide
 			// display gives 1000.
 			StaticVariable.screenWidth = (int)(getWindow().getWindowManager().getDefaultDisplay().getWidth()*0.78125);
        	c = this;
        	p = getSharedPreferences("loadIMG", Context.MODE_PRIVATE);
        	StaticVariable.isLogin = p.getBoolean("loadIMG", false);
        	rightLayout = (RelativeLayout) findViewById(R.id.main_right);
        	progress = (ProgressBar) findViewById(R.id.progress);
			StaticVariable.home = (Button) findViewById(R.id.title_home);
			// Home restores the start state: clears the list state, hides the web navigation
			// buttons, resets the title and puts the saved left rows and their click listener
			// back.
			StaticVariable.home.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						clearList(actItem);
						StaticVariable.goback.setVisibility(View.GONE);
						StaticVariable.goforward.setVisibility(View.GONE);
						StaticVariable.showTitle.setText(R.string.app_name);
						zidArrayList.clear();
						zidArrayList.addAll(backArrayList);
						zidAdapter.notifyDataSetChanged();
						zidView.setOnItemClickListener(zidOnicl);
						icon.setVisibility(View.VISIBLE);
						StaticVariable.back.setVisibility(View.GONE);
					// Rebuilds listAdapter for actItem's UIControl; for UIControl values outside 0
					// to 3 setListAdapter replaces the right pane itself.
					setListAdapter(actItem, listInfo);
					// With no HTML the native home layout is inflated and setHomeView refills it;
					// otherwise the content layout is shown and setAdapter loads html into its
					// WebView.
					if (html.equals("")){
						rightLayout.removeAllViews();
						LayoutInflater.from(c).inflate(R.layout.mainlayout, rightLayout);
						setHomeView();
					}else{
					setZIDListMore();
					showView = LayoutInflater.from(c).inflate(R.layout.mainlayout, rightLayout).findViewById(R.id.content);
							View contentView = LayoutInflater.from(c).inflate(R.layout.contentshow, null);
					showView = contentView.findViewById(R.id.content);
					rightLayout.removeAllViews();
					rightLayout.addView(contentView);
			        setAdapter(listInfo);
					}
				}
			});
       	 icon = (ImageView) findViewById(R.id.title_icon);
        	share = (Button) findViewById(R.id.title_share);
        	code = (Button) findViewById(R.id.title_code);
						// Opens the ZXing barcode scanner activity.
						code.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
									Intent intent = new Intent(AppPadActivity.this, CaptureActivity.class);
									AppPadActivity.this.startActivity(intent);
							}
						});
        	// The title-bar buttons are kept in StaticVariable's static fields; this class reads
        	// them back from there in its handlers.
        	StaticVariable.back = (Button) findViewById(R.id.title_back);
        	StaticVariable.more = (Button) findViewById(R.id.title_more);
        	StaticVariable.goback = (Button) findViewById(R.id.title_break);
        	StaticVariable.goforward = (Button) findViewById(R.id.title_next);
        	StaticVariable.showTitle = (TextView) findViewById(R.id.title_showtext);
        	quickActions = new ArrayList<QuickAction>();
			// The entry list is fetched off the UI thread; zidRunnable posts all view changes back
			// through handler.
			new Thread(zidRunnable).start();
        	versionDetect();
        	// Without a stored login flag, ApiAction shows its dialog on top of the loading
        	// screen.
        	if (!StaticVariable.isLogin){new ApiAction().dialog(c);}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// The logged-out menu is used only when no login string is stored and the login flag is
		// not set. Every other combination gets the logged-in menu.
		if (URLParam.LoginStr.equals("")&&!StaticVariable.isLogin) {
			new ActionHandle().setUnloggedMenu(this, menu);
		}else {new ActionHandle().setLoggedMenu(this, menu);}
		return true;
	}

	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key does not reach super; it opens an exit confirmation whose confirm
			// button ends the process with System.exit(0). Every other key goes to super.
			boolean returnVal = true;
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{  
			new AlertDialog.Builder(AppPadActivity.this).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage("您确认要退出程序？")
			.setPositiveButton("确认",
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			setResult(Activity.RESULT_OK);

			System.exit(0);
			finish();
			
			}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
			setResult(RESULT_CANCELED);
			}
			}).show();
			returnVal = false;
			}else {

			returnVal = super.onKeyDown(keyCode, event);
			}
			return returnVal;
			}
 	@Override
	protected void onResume() {
		// Reloads the current list once on resume when the entry list is loaded and
		// StaticVariable.isResume is set, then clears the flag so later resumes do nothing.
		if ((zidList!=null)&&StaticVariable.isResume) {
			new Thread(listRunnable).start();
			StaticVariable.isResume=false;
		}
		super.onResume();
	}
 	/**
 	 * Returns the icon from the app's private files if it is cached, or downloads it and caches it
 	 * as PNG. Returns null, and caches nothing, when the body is not an image or any of the caught
 	 * I/O exceptions is thrown.
 	 */
 	private Bitmap saveIMG(Model.ZIDInfo zidinfo) {
    	Bitmap bm = null;
 		// The "{0}" placeholder in the image URL is filled with the imgSize string resource.
 		String imgUrl = zidinfo.ZIMG.replace("{0}",getString(R.string.imgSize));
 		// The cache name holds ImgVer and the MD5 of the full URL, so a new image version or size
 		// gives a new file name and the old file is not read again.
 		String fileName = "ZHUI_ICONCACHE_"+zidinfo.ImgVer+"_"+Func.EncodeMD5Hex(imgUrl)+".png";
			try {
				FileInputStream in = null;
				if (getFileStreamPath(fileName).exists() == true) {
					in = openFileInput(fileName);
					// Cache hit: the bitmap is decoded from the file's path; the opened stream is
					// only closed.
					bm = BitmapFactory.decodeFile(this.getFileStreamPath(fileName).getAbsolutePath());
					in.close();
				} else {
					// Cache miss: the image is downloaded and decoded directly from the response
					// stream.
					HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl)
									.openConnection();
					conn.setDoInput(true);
					InputStream is = conn.getInputStream();
					bm = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
						if (bm != null) {
							FileOutputStream fos = openFileOutput(fileName,
									Context.MODE_PRIVATE);
							// PNG is lossless, so the quality argument 90 has no effect on the
							// stored file.
							bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
							fos.close();
						}
 				}
			} catch (final FileNotFoundException e) {
 				e.printStackTrace();
			} catch (final MalformedURLException e1) {
 				e1.printStackTrace();
			} catch (final IOException e2) {
 				e2.printStackTrace();
			}
               return bm;
    }
	/**
	 * Binds showView according to its concrete type, so callers must set showView to the new
	 * content view first. The ListView branch builds its own adapter; the GridView and Gallery
	 * branches use the listAdapter that setListAdapter built. Every branch ends by cancelling the
	 * progress dialog and recording the pane height.
	 */
	public void setAdapter(final Model.ListInfo listInfo) {
		listOnicl = new OnItemClickListener() {

		     @Override
		     public void onItemClick(AdapterView<?> arg0, View arg1, int position,
		       long arg3) {
		    	 // Uses the clicked item's first action; when listInfo has no CItems the click
		    	 // falls back to actItem.
		    	 final Model.ActionItem aii = listInfo.CItems.size()>0?listInfo.CItems.get(position).ActionItems.get(0):actItem;
					    Animation anim = AnimationUtils.loadAnimation(c, R.anim.anim_alpha);
						 rightLayout.setAnimation(anim); 
						 anim.start();
						 // The right pane is swapped when the fade starts, not when it ends.
						 anim.setAnimationListener(new Animation.AnimationListener() {
						 @Override 
						 public void onAnimationStart(Animation animation) { 
						  //当动画开始时 
							 View showView = new ActionHandle(AppPadActivity.this,listInfo,aii).getActionType();
								if (showView!=null){
						         Model.ListInfo list = getListInfo(AppPadActivity.this, aii, 0, "");
						         // Only list actions (type 1) change the title and rebuild the
						         // rows and current action.
						         if (aii.ActionType==1) {
						           setTitle(list.Title);
						           setListArrayList(aii, false, list);
								}
				  				rightLayout.removeAllViews();
				  				rightLayout.addView(showView);
				  			  AppPadActivity.this.showView = rightLayout.findViewById(R.id.content);
				  			  // Binds the newly placed content view with the list just fetched.
				  			  setAdapter(list);
								}
				  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
						 }
						 @Override 
						 public void onAnimationEnd(Animation animation) { 
						  //当动画结束时 
						 }
						 @Override 
						 public void onAnimationRepeat(Animation animation) { 

						 }
						 }); 
								 zidView.refreshDrawableState();
						           // Back is shown after any item click and restores the home
						           // state like the home button does, but chooses the adapter
						           // layout from the clicked action.
						           StaticVariable.back.setVisibility(Button.VISIBLE);
						           StaticVariable.back.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v){
												clearList(aii);
												StaticVariable.goback.setVisibility(View.GONE);
												StaticVariable.goforward.setVisibility(View.GONE);
												StaticVariable.showTitle.setText(R.string.app_name);
												zidArrayList.clear();
												zidArrayList.addAll(backArrayList);
												zidAdapter.notifyDataSetChanged();
												zidView.setOnItemClickListener(zidOnicl);
												icon.setVisibility(View.VISIBLE);
												StaticVariable.back.setVisibility(View.GONE);
											setListAdapter(aii, listInfo);
											if (html.equals("")){
												rightLayout.removeAllViews();
												LayoutInflater.from(c).inflate(R.layout.mainlayout, rightLayout);
												setHomeView();
											}else{
											setZIDListMore();
											showView = LayoutInflater.from(c).inflate(R.layout.mainlayout, rightLayout ).findViewById(R.id.content);
													View contentView = LayoutInflater.from(c).inflate(R.layout.contentshow, null);
											showView = contentView.findViewById(R.id.content);
												rightLayout.removeAllViews();
												rightLayout.addView(contentView);
										        setAdapter(listInfo);
											}
										}
						           });
		     }
		    };
		    // For a ListView a new adapter is built over listArrayList with the listitem layout.
		    if(showView instanceof ListView)
		    {
		    	String[] from = new String[] { "img", "title",
						"summary" };
		       int[] to = new int[] { R.id.listItem_img,
							R.id.listItem_title, R.id.listItem_summary };
		       listAdapter = new SimpleAdapter(c,handler, listArrayList,// data来源
							R.layout.listitem,// 显示布局
							from, // from数组
							to,// to数组
							true,
							257);
						// 设置适配器
					((ListView) showView).setAdapter(getListAdapter());
					// Scrolls to the first row of the newest page: 20 items gives 0, 40 items
					// gives 20 (the first row of page two), 10 items gives 0.
					int selection = (listInfo.CItems.size() - 20)==0?0:(listInfo.CItems.size() - 19)>=0?(listInfo.CItems.size() - 19) - 1:0;
					((ListView) showView).setSelection(selection);
					((ListView) showView).setOnScrollListener(new OnScrollListener() {
						// Holds the first visible position of the last end-of-list event, so
						// resting at the same bottom position starts only one fetch.
						private int priorFirst = -1;
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							// Paging by scroll only starts once the list is longer than the
							// screen; a list that fits entirely never triggers it.
							if (visibleItemCount < totalItemCount)
							{
								// The bottom is reached when the visible rows end at the last row,
								// e.g. first 12 plus 8 visible equals a total of 20.
								if ((firstVisibleItem + visibleItemCount)==totalItemCount)
								{
					                if(priorFirst!=firstVisibleItem){
					                    priorFirst=firstVisibleItem;
					    				if ((CurrentPage<TotalPage) && (!loading))
									    {
					    					// CurrentPage is raised before the thread starts, so
					    					// listRunnable fetches the next page.
					    					CurrentPage++;
					                    new Thread(listRunnable).start();
									    }
					                }
								}
							}
						}
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}});
						((ListView) showView).setOnItemClickListener(listOnicl);
			      }
				  else if (showView instanceof GridView)
				  {
						((GridView) showView).setAdapter(getListAdapter());
						// Same newest-page selection as the ListView branch.
						int selection = (listInfo.CItems.size() - 20)==0?0:(listInfo.CItems.size() - 19)>=0?(listInfo.CItems.size() - 19) - 1:0;
						((GridView) showView).setSelection(selection);
				    	((GridView) showView).setOnItemClickListener(listOnicl);
				    	((GridView) showView).setOnScrollListener(new OnScrollListener() {
							private int priorFirst = -1;
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								if (visibleItemCount < totalItemCount)
								{

									if ((firstVisibleItem + visibleItemCount)==totalItemCount)
									{
						                if(priorFirst!=firstVisibleItem){
						                    priorFirst=firstVisibleItem;
						    				if ((CurrentPage<TotalPage) && (!loading))
										    {
						    					CurrentPage++;
						                    new Thread(listRunnable).start();
										    }
						                }
									}
								}
							}
							@Override
							public void onScrollStateChanged(AbsListView arg0,
									int arg1) {
							}});
				  }else if (showView instanceof WebView) {
					  // The WebView is only set up when the entry list supplied HTML; otherwise it
					  // is left untouched.
					  if (!html.equals("")) {
						  	((WebView)showView).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							((WebView)showView).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
							((WebView)showView).getSettings().setJavaScriptEnabled(true);
							((WebView)showView).getSettings().setSaveFormData(false);
							((WebView)showView).getSettings().setSavePassword(false);
							((WebView)showView).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
							((WebView)showView).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							((WebView)showView).setInitialScale(100);
							((WebView)showView).getSettings().setSupportZoom(false);
							((WebView)showView).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
							((WebView)showView).getSettings().setSupportMultipleWindows(false);
							((WebView)showView).getSettings().setUseWideViewPort(false);
							((WebView)showView).getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
							((WebView)showView).getSettings().setBlockNetworkImage(true);
							((WebView)showView).getSettings().setRenderPriority(RenderPriority.HIGH);
							((WebView)showView).requestFocusFromTouch();
							((WebView)showView).requestFocus(View.FOCUS_DOWN);
							((WebView)showView).setOnTouchListener(new View.OnTouchListener() {
							    // Asks for focus on touch down and up when the view lacks it, and
							    // returns false so the WebView still handles the touch.
							    @Override
							    public boolean onTouch(View view, MotionEvent event) {
							        switch (event.getAction()){
							        case MotionEvent.ACTION_DOWN:
							        case MotionEvent.ACTION_UP:
							            if (!view.hasFocus()) {
							                view.requestFocus();
							            }
							            break;
							         default:
							            break;
							        }
							        return false;
							    }
							});
							((WebView)showView).setDownloadListener(new DownloadListener() {
								
								// Downloads are not handled in the app: after confirmation the URL
								// is handed to an ACTION_VIEW intent.
								@Override
								public void onDownloadStart(final String url, String arg1, String arg2, String arg3,
										long arg4) {
									new AlertDialog.Builder(AppPadActivity.this).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage("即将打开手机浏览器下载目标文件？")
									.setPositiveButton("确认",
							        new DialogInterface.OnClickListener() {

							     public void onClick(DialogInterface dialog, int which) {
							    	 Intent intent = new Intent ( Intent.ACTION_VIEW );

									    intent.setData ( Uri.parse(url));
									    startActivity ( intent );
							      }
							         }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							     public void onClick(DialogInterface arg0, int arg1) {
							      }
							         }).show();
								}
							});
							   ((WebView)showView).loadDataWithBaseURL("", html ,"text/html","utf-8","");
							  ((WebView)showView).setWebViewClient(new ZhuiWebViewClient(AppPadActivity.this,((WebView)showView),handler,zidList.ZIDInfos,zidList.MenuActionItems));
							  ((WebView)showView).setWebChromeClient(new WebChromeClient() {
							            // The title progress bar follows the page load; at 100 it
							            // is hidden and the shared progress dialog is cancelled.
							            public void onProgressChanged(WebView view, int progress) {
							            	((ProgressBar)findViewById(R.id.title_progress)).setVisibility(View.VISIBLE);
							            	((ProgressBar)findViewById(R.id.title_progress)).setProgress(progress);
							                if (progress==100) {
											    if (StaticVariable.getProgress().isShowing()) {
											    	StaticVariable.getProgress().cancel();
											    }
							            		((ProgressBar)findViewById(R.id.title_progress)).setVisibility(View.GONE);
											  }
							            }
							    });
					  }
				  } else if (showView instanceof Gallery) {
					((Gallery)showView).setAdapter(getListAdapter());
		            listAdapter.notifyDataSetChanged();
					int selection = listInfo.CItems.size() - 20 == 0 ? 0
							: listInfo.CItems.size() - 19 >= 0 ? (listInfo.CItems
									.size() - 19) - 1 : 0;
					((Gallery)showView).setSelection(selection);
					((Gallery)showView).setOnItemClickListener(listOnicl);
					((Gallery)showView).setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							// Selecting the last item starts the next page: with 20 items,
							// selecting position 19 fetches page CurrentPage + 1 while pages
							// remain.
							if ((listInfo.CItems.size() - 1)==position) {
								if ((CurrentPage < TotalPage) && (!loading)) {
									CurrentPage++;
									new Thread(listRunnable).start();
								}
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				  	}
				    if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
					progress.setVisibility(View.GONE);
		        	// Height of the right pane at bind time; the platform reports 0 if it has not
		        	// yet been laid out.
		        	StaticVariable.screenHeight = rightLayout.getHeight();
	}
	/**
	 * Runs on a worker thread and only acts for list actions (type 1). It fetches page CurrentPage
	 * of actItem, merges or replaces listInfo, updates paging, rebuilds the More popup, and posts
	 * the rows, adapter and view rebuild to the UI thread.
	 */
	public Runnable listRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared at the end of run() and before each early return. Paging checks this flag
			// before starting another fetch.
			loading = true;
			if (actItem.ActionType==1) {
                  // With no listInfo (after clearList) the page is fetched fresh; otherwise it is
                  // merged below.
                  if (listInfo==null) {
                	listInfo = getListInfo(AppPadActivity.this, actItem,CurrentPage,"");
				}else{
					Model.ListInfo temp = getListInfo(AppPadActivity.this, actItem,CurrentPage,"");
					if(temp==null){
						loading = false;
						return;
					}
					// A result with LItems replaces listInfo; otherwise the page's metadata is
					// copied and its items appended, e.g. 20 held items plus a 20-item page gives
					// 40.
					if (temp.LItems.size()>0) {
						listInfo = temp;
					} else {
						listInfo.BackParam = temp.BackParam;
						listInfo.Comment = temp.Comment;
						listInfo.HasBack = temp.HasBack;
						listInfo.CurrentPageInfo = temp.CurrentPageInfo;
						listInfo.Status = temp.Status;
						listInfo.Title = temp.Title;
						listInfo.ActionItems = temp.ActionItems;
						for (int i = 0; i < temp.CItems.size(); i++) {
							listInfo.CItems.add(temp.CItems.get(i));
						}
					}
				}
				if (listInfo==null){loading = false;return;}
               
				// A failed status puts back the previous action and shows the server's return code
				// in a dialog on the UI thread; the rows and view are left unchanged.
				if(!listInfo.Status.Status)
				{
						actItem = pre_ai;
						final Builder dialog = new AlertDialog.Builder(c);
				        dialog.setMessage(listInfo.Status.ReturnCode);
				        dialog.setNegativeButton(
				                                "知道了",
				                                new DialogInterface.OnClickListener() {
				                                        public void onClick(DialogInterface dialog,
				                                                        int i) {
				                                                dialog.cancel();
				                                        }
				                                });
				        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	dialog.show();
                            }
                            });
					loading = false;
					return;
				}
				// Paging counters come from the response only when it holds no LItems.
				if(listInfo.LItems==null||listInfo.LItems.size()<=0){
					TotalPage = listInfo.CurrentPageInfo.TotalPages;
					CurrentPage = listInfo.CurrentPageInfo.CurrentPage;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The title is a view's: set it on the UI thread, as setListInfo does.
						setTitle(listInfo.Title);
						share.setVisibility(Button.VISIBLE);
						share.setOnClickListener(new ShareOnClickListener(AppPadActivity.this,actItem));
					}
				});
			// The More button gets a popup only when the list offers more than one action;
			// otherwise it is hidden.
			final Button btMore = (Button) findViewById(R.id.title_more);
			if (listInfo.ActionItems.size() > 1) {

				// The popup keeps its own list's actions when another list replaces listInfo.
				final ArrayList<Model.ActionItem> moreActions = listInfo.ActionItems;
				moreQuickAction = new QuickAction(c);
				for (Model.ActionItem action : listInfo.ActionItems) {
					btMore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 显示出菜单
							moreQuickAction.show(btMore);
						}
					});
					QuickActionItem quickItem = new QuickActionItem();
					quickItem.setTitle(action.ActionName);
					moreQuickAction.addActionItem(quickItem);
					moreQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(int pos) {
							// A position past the end of ActionItems gives a null action.
							final Model.ActionItem action = pos<moreActions.size()?moreActions.get(pos):null;
							// Actions of type 0 or 1 fetch page 0 with their own parameter before
							// the view is built.
							if(action.ActionType<=1) {listInfo = getListInfo(AppPadActivity.this, action, 0, action.ActionParam);}
							final View viewAct = new ActionHandle(AppPadActivity.this,listInfo,action,handler).getActionType();
							if(viewAct!=null) {
								rightLayout.removeAllViews();
								rightLayout.addView(viewAct);
								if(action.ActionType<=1) {
									// Paging restarts from the chosen list's page info, then the
									// rows, adapter and view are rebuilt for it.
									TotalPage=listInfo.CurrentPageInfo.TotalPages;
									CurrentPage=listInfo.CurrentPageInfo.CurrentPage;
									setListArrayList(action, false, listInfo);
									showView = rightLayout.findViewById(R.id.content);
									setListAdapter(action, listInfo);
									setAdapter(listInfo);
								}
							}
							if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
						}
					});
				}
				handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	btMore.setVisibility(Button.VISIBLE);
		            }
		            });
			}else{
				handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	btMore.setVisibility(Button.GONE);
		            }
		            });
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
			// Rows and views are rebuilt for every page up to the last one, so the last page shows
			// too. With TotalPage 5 and CurrentPage 5 they are rebuilt.
			if (TotalPage - CurrentPage >= 0||TotalPage==1) {
	         		setListArrayList(actItem, false, listInfo);
					setListAdapter(actItem, listInfo);
					
					// The content view is rebuilt from the merged listInfo and bound by
					// setAdapter.
					View viewAct = new ActionHandle(AppPadActivity.this,listInfo,actItem).getActionType();
					if(viewAct!=null) {
						rightLayout.removeAllViews();
						rightLayout.addView(viewAct);
			  			   showView = rightLayout.findViewById(R.id.content);
						setAdapter(listInfo);}
			  	            }
	  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
				}
            });
			}
			// Cleared when the fetch is done, which can be before the posted UI rebuild has run.
			loading = false;
		}
	};
	/**
	 * Rows of the left list (Bitmap "img", "title", "summary"). zidAdapter holds this same list
	 * object, so the More menu and the home and back buttons refill it in place and then notify
	 * the adapter.
	 */
	private ArrayList<HashMap<String, Object>> zidArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Position of the last clicked left row; -1 until the first click.
	 */
	private int preIndex=-1;
	private Runnable zidRunnable = new Runnable() {

		@Override
		public void run() {
			ApiAction apiAction = new ApiAction(c, handler, actItem);
			// Fetches the entry list off the UI thread; null leaves the screen as it is.
			zidList = apiAction.getZIDList(AppPadActivity.this,0,StaticVariable.screenWidth);
			if (zidList!=null) {
				// The first type-1 action becomes actItem and the left rows and adapter are built;
				// only if none exists is the first type-2 action taken, and then the rows are not
				// built.
				actItem = getZIDActionItem();
				if (actItem==null) {
					for (Model.ZIDInfo zidinfo : zidList.ZIDInfos) {
						if (zidinfo.ActionItems.get(0).ActionType==2) {
							actItem = zidinfo.ActionItems.get(0);
							break;
						}
					}
				}else{
					setZIDArrayList();
				}
				handler.post(new Runnable() {

		            @Override
		            public void run() {
		            	zidView = (ListView)findViewById(R.id.zidlist);
		  	            zidOnicl = new OnItemClickListener() {

						  public void onItemClick(AdapterView<?> arg0, View view,
									 final int position, long arg3) {
							  // Entries with several actions open a popup to choose one; a single
							  // action is loaded directly.
							  if (zidList.ZIDInfos.get(position).ActionItems.size()>1)
							  {
								  clearList(actItem);
								  QuickAction quickAction = new QuickAction(c);
									for (Model.ActionItem action : zidList.ZIDInfos.get(position).ActionItems) {
										QuickActionItem quickItem = new QuickActionItem();
									if (!action.IMG.equals("")) {
											Bitmap bm = new ActionHandle().getIMG(action.IMG);
											quickItem.setThumb(bm);
									}
										quickItem.setTitle(action.ActionName);
										quickAction.addActionItem(quickItem);
									}
									quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
										@Override
										public void onItemClick(int pos) {
									           if(!StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().show();}
									           final Model.ActionItem aii = zidList.ZIDInfos.get(position).ActionItems.get(pos);
									           // The first popup choice stores its ActionParam in
									           // the field; any later choice whose parameter
									           // differs is given the stored one, so all later
									           // choices send the first parameter.
									           if (ActionParam==null) {
									        	   ActionParam = aii.ActionParam;
									           }else if (!aii.ActionParam.equals(ActionParam)) {
									        	   aii.ActionParam = ActionParam;
									           }
									           // Actions of type 0 or 1 fetch page 0 of their list
									           // before the view is built.
									           if(aii.ActionType<=1) {listInfo = getListInfo(AppPadActivity.this, aii, 0,aii.ActionParam);}
						  					final View viewAct = new ActionHandle(AppPadActivity.this,listInfo,aii).getActionType();
						  					if(viewAct!=null)
						  					{
						  			            if(aii.ActionType<=1)
						  			            {
									  			         setTitle(listInfo.Title);
									           TotalPage=listInfo.CurrentPageInfo.TotalPages;
									           CurrentPage=listInfo.CurrentPageInfo.CurrentPage;
									           setListArrayList(aii, false, listInfo);
									           share.setVisibility(Button.VISIBLE);
									           share.setOnClickListener(new ShareOnClickListener(AppPadActivity.this,aii));
									           rightLayout.removeAllViews();
									           rightLayout.addView(viewAct);
									           showView = rightLayout.findViewById(R.id.content);
									           setListAdapter(aii, listInfo);
									           setAdapter(listInfo);
	  	  			  	             			}
						  			            else
						  			            {
						  		                    // Non-list actions only swap the right pane, posted
						  		                    // to the UI thread.
						  		                    handler.post(new Runnable() {
						  			  		            @Override
						  			  		            public void run() {
										  				rightLayout.removeAllViews();
										  				rightLayout.addView(viewAct);
										  			  	            showView = rightLayout.findViewById(R.id.content);
							  			  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
						  			  		            }
					  			  		            });
						  			            }
						  						}
										}
									});
									// Each popup is kept in quickActions after it is shown.
									AppPadActivity.this.quickActions.add(quickAction);
									quickAction.show(view);
							  }else{
								  StaticVariable.getProgress().show();
								  // The row's action replaces actItem, and its page 0 is fetched
								  // only so ActionHandle can decide whether a view exists.
								  actItem = null;
						          actItem = getZIDActionItem(position);
						          final Model.ListInfo list = getListInfo(AppPadActivity.this,actItem,0,"");
            					final View viewAct = new ActionHandle(AppPadActivity.this,list,actItem).getActionType();
            					if (viewAct!=null) {
								if (actItem.ActionType==1) {
									// listInfo is dropped for a different row or when the list has
									// LItems; clicking the same row again with no LItems keeps
									// listInfo and CurrentPage, so listRunnable takes its merge
									// path.
									if (preIndex!=position || list.LItems.size()>0) {clearList(actItem);}
                                    new Thread(listRunnable).start();
								}else{
									rightLayout.removeAllViews();
									rightLayout.addView(viewAct);
						  		  showView = rightLayout.findViewById(R.id.content);
								}
								}
								if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
							  }
						  preIndex = position;
							  }
						  };
						  zidView.setOnItemClickListener(zidOnicl);
						  zidView.setAdapter(getZIDAdapter());
				  		  zidView.setAnimation(AnimationUtils.loadAnimation(c, R.anim.leftlayoutmoveenter)); 
		            }
		            
		            });
				// The right pane is filled only when there is HTML or a chosen action; HTML wins
				// when both exist.
				if(!zidList.OrgHTML.equals("")||actItem!=null)
				{
					if (zidList.OrgHTML.equals("")) {
						// Runs on this worker thread: setHomeView fetches the list first and then
						// posts the view work.
						setHomeView();
					} else {
						// Stored so that the home and back buttons pick the WebView path later.
						html = zidList.OrgHTML;
						setZIDListMore();
						 handler.post(new Runnable() {
				  			  		            @Override
				  			  		            public void run() {
										    Animation anim = AnimationUtils.loadAnimation(c, R.anim.anim_alpha);
										 rightLayout.setAnimation(anim); 
								 anim.start();
								 anim.setAnimationListener(new Animation.AnimationListener() {
								 @Override 
								 public void onAnimationStart(Animation animation) { 
								  //当动画开始时 
									 View v = LayoutInflater.from(c).inflate(R.layout.contentshow, null);
									 showView = v.findViewById(R.id.content);
										rightLayout.removeAllViews();
										rightLayout.addView(v);
								        setAdapter(listInfo);
								 }
								 @Override 
								 public void onAnimationEnd(Animation animation) { 
								  //当动画结束时 
										
								 }
								 @Override 
								 public void onAnimationRepeat(Animation animation) { 
		
								 }
									           });
				  			  		            }
				         });
					}
				}
			}

		}
	};
	/**
	 * Fetches page 0 for actItem. On a failed status actItem goes back to pre_ai and the return
	 * code is shown; on success listInfo is replaced and the title set on the UI thread.
	 */
	protected void setListInfo () {
		Model.ListInfo list = getListInfo(AppPadActivity.this, actItem, 0,"");
		if (!list.Status.Status) {
			actItem = pre_ai;
			final Builder dialog = new AlertDialog.Builder(c);
	        dialog.setMessage(list.Status.ReturnCode);
	        dialog.setNegativeButton(
	                                "知道了",
	                                new DialogInterface.OnClickListener() {
	                                        public void onClick(DialogInterface dialog,
	                                                        int i) {
	                                                dialog.cancel();
	                                        }
	                                });
	        handler.post(new Runnable() {
               @Override
               public void run() {
               	dialog.show();
               }
               });
		}else{listInfo = list;
		handler.post(new Runnable() {
	           @Override
	           public void run() {
	  		         setTitle(listInfo.Title);
	           }
	           });
		}
	}
	/**
	 * After setListInfo, the posted part shows or hides the More button and builds the More popup.
	 * For a type-1 action it fills the home grid and gallery; for type 2 it shows the action's own
	 * view.
	 */
	private void setHomeView(){
		setListInfo();
		handler.post(new Runnable() {
            @Override
            public void run() {
            	if (zidList.MenuActionItems.size()>0) {
                    StaticVariable.more.setVisibility(View.VISIBLE);
				}else{
                	 StaticVariable.more.setVisibility(View.GONE);
				}
		        setTitle("");
			  		    setZIDListMore();
			  		    if (actItem.ActionType==1) {
			  		    MyGallery mg = (MyGallery) rightLayout.findViewById(R.id.showgallery);
			  		    GridView gv = (GridView) rightLayout.findViewById(R.id.showgrid);
			  		    ArrayList<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
			  		    // The grid shows at most the first four left rows: 7 rows give 4, 2 rows
			  		    // give 2.
			  		    for (int i = 0; i < (zidArrayList.size()<4?zidArrayList.size():4); i++) {
			  		    	al.add(zidArrayList.get(i));
						}
			  			gv.setAdapter(new SimpleAdapter(c, handler, al, R.layout.griditem,
						new String[] {"title","img"},
						new int[] { R.id.listItem_title, R.id.gridimg},64));
			  				setListArrayList(actItem, false, listInfo);
			  	  			// The image gallery is used when the first row has an image URL
			  	  			// without "64x64"; rows whose image came from IMG were rewritten to
			  	  			// 64x64 by setListArrayList, so they get the text gallery. At least
			  	  			// one row must exist here.
			  	  			if (listArrayList.get(0).containsKey("img")&&((String)listArrayList.get(0).get("img")).indexOf("64x64")<0) {
								mg.setAdapter(new SimpleAdapter(
								c,
								handler,
								listArrayList,
								R.layout.galleryitem,
								new String[] { "title","summary" ,"img"},
								new int[] { R.id.listItem_title,R.id.listItem_summary, R.id.listItem_img },64));
							}else{
			  	  				mg.setAdapter(new SimpleAdapter(
								c,
								handler,
								listArrayList,
								R.layout.gallerytext,
								new String[] { "title", "summary" },
								new int[] { R.id.listItem_title, R.id.listItem_summary },64));
							}
			  			mg.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
							       final Model.ActionItem actionItem = listInfo.CItems.get(position).ActionItems.get(0);
									final View viewAct = new ActionHandle(AppPadActivity.this,listInfo,actionItem).getActionType();
									if(viewAct!=null) {
										rightLayout.removeAllViews();
										rightLayout.addView(viewAct);
										showView = rightLayout.findViewById(R.id.content);
									}
					  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
							}
						});
						// The grid holds the first rows of zidArrayList in order, so the left
						// list's click listener maps its positions to the same entries.
						gv.setOnItemClickListener(zidOnicl);
						// Adds one button per menu action to the menu bar below the home content.
						setMenuActionItems();
			  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
					}else if (actItem.ActionType==2) {
						final View viewAct = new ActionHandle(AppPadActivity.this,listInfo,actItem).getActionType();   
						if(viewAct!=null) {
							rightLayout.removeAllViews();
							rightLayout.addView(viewAct);
							showView = rightLayout.findViewById(R.id.content);
    						setAdapter(listInfo);
						}
		  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
					}
            }
            });
	}
	/**
	 * UIControl selects the item layout: 0 listitem, 1 and 3 gridimagetext, 2 galleryitem, with
	 * the last argument 257 or 200 passed on to SimpleAdapter. Any other value replaces the right
	 * pane with ActionHandle's view for the list instead.
	 */
	private void setListAdapter(Model.ActionItem action, Model.ListInfo list){
		String[] from = new String[] { "img", "title","summary" };
					int[] to = new int[] { R.id.listItem_img,R.id.listItem_title, R.id.listItem_summary };
	        switch (action.UIControl) {
			case 0:
				listAdapter = new SimpleAdapter(c,
						handler, listArrayList,// data来源
						R.layout.listitem,// 显示布局
						from, // from数组
						to,// to数组
						257);
				break;
			case 1:
				listAdapter = new SimpleAdapter(c,
						handler, listArrayList,// data来源
						R.layout.gridimagetext,// 显示布局
						from, // from数组
						to,// to数组
						257);
				break;
			case 2:
						listAdapter = new SimpleAdapter(c,
						handler, listArrayList,// data来源
						R.layout.galleryitem,// 显示布局
						from, // from数组
						to,// to数组
						257);
				break;
			case 3:
				listAdapter = new SimpleAdapter(c,
						handler, listArrayList,// data来源
						R.layout.gridimagetext,// 显示布局
						from, // from数组
						to,// to数组
						200);
				break;
				default:
					rightLayout.removeAllViews();
					rightLayout.addView(new ActionHandle(AppPadActivity.this,list,action).getActionType());
	  			  	showView = rightLayout.findViewById(R.id.content);
			 		if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
				break;
			}
	}
	/**
	 * Turns CItems into listArrayList rows, or, when there are none, LItems into a category popup
	 * shown on the left list; with neither nothing changes.
	 */
	private void setListArrayList(final Model.ActionItem ai, boolean first, final Model.ListInfo list){
		if (list.CItems.size()>0) {
			// first == false makes ai the current action and remembers it in pre_ai; the More-menu
			// paths pass true and only rebuild the rows.
			if (!first) {
				actItem = ai;
				pre_ai = actItem;
			}
			listArrayList.clear();
			setTitle(list.Title);
			for (Model.CItem item : list.CItems) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				String title = item.Title;
				String summary = item.Summary;
				String img = item.ImgUrl;
				// The image prefers ImgUrl; otherwise IMG is used with "32x32" changed to "64x64",
				// e.g. "a_32x32.png" becomes "a_64x64.png". Rows with neither have no "img" key.
				if (!item.ImgUrl.equals("")) {
					m.put("img", img);
				}else if (!item.IMG.equals("")) {
					m.put("img", item.IMG.replace("32x32", "64x64"));
				}
				m.put("title", title);
				m.put("summary", summary);
				listArrayList.add(m);
			}
		}else if (list.LItems.size()>0) {
			QuickAction quickAction = new QuickAction(c);
			for (Model.LItem action : list.LItems) {
				QuickActionItem quickItem = new QuickActionItem();
			if (!action.IMG.equals("")) {
				Bitmap bm = new ActionHandle().getIMG(action.IMG);
					quickItem.setThumb(bm);
			}
				quickItem.setTitle(action.CataName);
				quickAction.addActionItem(quickItem);
			}
			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					// A chosen category fetches page 0 of ai with that category's parameter and is
					// shown only when it returns items.
					Model.ListInfo chosenList = getListInfo(AppPadActivity.this, ai,0,list.LItems.get(pos).ActionParam);
					if (chosenList.CItems.size()>0) {
						final View viewAct = new ActionHandle(AppPadActivity.this,chosenList,ai).getActionType();
						if(viewAct!=null) {
							setListArrayList(ai, false, chosenList);
							rightLayout.removeAllViews();
							rightLayout.addView(viewAct);
							showView = rightLayout.findViewById(R.id.content);
    						setAdapter(chosenList);
						}
			  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
					}
				}
			});
			this.quickActions.add(quickAction);
			quickAction.show(zidView);
		}
	}

	  /**
	   * Appends one image-and-text button per menu action to the menuActionItems layout; type-1
	   * actions load their list into the right pane and other types show ActionHandle's view.
	   */
	  private void setMenuActionItems() {
		  LinearLayout linearLayout = (LinearLayout) findViewById(R.id.menuActionItems);
		      for (final Model.ActionItem item : zidList.MenuActionItems) {
		    	  LinearLayout itemButton = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.imagetextbutton, null);
		    	  ImageView image = (ImageView)itemButton.findViewById(R.id.bt_img);
		          Bitmap bitmap = new ActionHandle().getIMG(item.IMG);        	
		    	  image.setImageBitmap(bitmap);
		    	  TextView buttontxt = (TextView)itemButton.findViewById(R.id.bt_txt);
		    	  buttontxt.setText(item.ActionName);
		    	  itemButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (item.ActionType==1) {
                	    actItem = item;
                	    listInfo = getListInfo(AppPadActivity.this, item, 0, "");
                		setListArrayList(actItem, false, listInfo);
                		setListAdapter(actItem, listInfo);
						rightLayout.removeAllViews();
						rightLayout.addView(new ActionHandle(AppPadActivity.this,listInfo,actItem).getActionType());
			  			showView = rightLayout.findViewById(R.id.content);
                  		setAdapter(listInfo);
					}else{				
						final View viewAct = new ActionHandle(AppPadActivity.this,item,handler).getActionType();
						if(viewAct!=null) {
						rightLayout.removeAllViews();
						rightLayout.addView(viewAct);
						}
					}
		  	            if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
		    	  }});
		    	  linearLayout.addView(itemButton);
		      }
		}
	  /**
	   * Adapter over zidArrayList itself, so later in-place changes to that list show after
	   * notifyDataSetChanged.
	   */
	  private void setZIDAdapter(){
      String[] from = new String[] { "img", "title","summary" };
		int[] to = new int[] { R.id.listItem_img,R.id.listItem_title, R.id.listItem_summary };
			zidAdapter = new SimpleAdapter(
						c,handler, zidArrayList,// data来源
						R.layout.listitem,// 显示布局
						from, // from数组
						to,// to数组
						257);
	}
	  /**
	   * Appends one row per entry to zidArrayList (it does not clear it first), copies the rows
	   * into backArrayList and builds zidAdapter.
	   */
	  private void setZIDArrayList(){
			for (Model.ZIDInfo zidinfo : zidList.ZIDInfos) {
				HashMap<String, Object> m = new HashMap<String, Object>();
					String img = "icon"+zidinfo.ZID+"_"+getString(R.string.imgSize);
					// A bundled drawable named "icon" + ZID + "_" + imgSize is used when present;
					// getIdentifier returns 0 when it is not, and saveIMG downloads or reads the
					// cached icon instead.
					int iconResId = getResources().getIdentifier(img, "drawable", getPackageName());
					Bitmap bm = iconResId==0?saveIMG(zidinfo):BitmapFactory.decodeResource(getResources(), iconResId);
					String title = zidinfo.ZName;
					String summary = zidinfo.ZComment;
					m.put("img", bm);
					m.put("title", title);
					m.put("summary", summary);
					zidArrayList.add(m);
			}
			backArrayList.addAll(zidArrayList);
			setZIDAdapter();
			System.gc();
	  }
	  /**
	   * Builds the More popup from the menu actions and shows the More button; with no menu
	   * actions nothing is built or changed.
	   */
	  private void setZIDListMore(){
	    	if (zidList.MenuActionItems.size()>0) {
			moreQuickAction = new QuickAction(this);
				for (Model.ActionItem action : zidList.MenuActionItems) {
					QuickActionItem quickItem = new QuickActionItem();
				if (!action.IMG.equals("")) {
						Bitmap bm = new ActionHandle().getIMG(action.IMG);
						quickItem.setThumb(bm);
				}
					quickItem.setTitle(action.ActionName);
					moreQuickAction.addActionItem(quickItem);
				}
				moreQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(final int pos) {
						
				           if(!StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().show();}
				           // For a type-1 menu action the left list is replaced by that action's
				           // items, and the right pane shows the list of the first item's first
				           // action, so that list needs at least one item.
				           final Model.ActionItem aii = zidList.MenuActionItems.get(pos);
			  				 final View viewAct = new ActionHandle(AppPadActivity.this,aii).getActionType();
			  				 if(viewAct!=null)
			  				 {
			  	            if(aii.ActionType==1)
			  	            {
			  	                 listInfo = getListInfo(AppPadActivity.this, aii, 0,"");
			  					 setListArrayList(aii, true, listInfo);
			  					 setListAdapter(aii, listInfo);
			  		             // Refilled in place because zidAdapter holds this same list
			  		             // object.
			  		             zidArrayList.clear(); 
			  		             zidArrayList.addAll(listArrayList); 
			  				     zidAdapter.notifyDataSetChanged();
			  		             zidView.setSelectionFromTop(0, 0);
			  					 Model.ActionItem aii1 = listInfo.CItems.get(0).ActionItems.get(0);
			  					 listInfo = getListInfo(AppPadActivity.this, aii1,0,"");
			  				     setListArrayList(aii1, true, listInfo);
							  	  rightLayout.removeAllViews();
							      rightLayout.addView(viewAct);
							  	  showView = rightLayout.findViewById(R.id.content);
                                 setAdapter(listInfo);
			  		             // From now on a left-row click refetches the chosen menu action's
			  		             // list and opens the clicked item's first action, falling back to
			  		             // actItem when that list has no items.
			  		             zidView.setOnItemClickListener(new OnItemClickListener() {
									  public void onItemClick(AdapterView<?> arg0, View arg1,
												 final int position, long arg3) {
										    Model.ActionItem action = zidList.MenuActionItems.get(pos);
					  					    Model.ListInfo listinfo = getListInfo(AppPadActivity.this, action, 0,"");
					  				        setListArrayList(action, true, listinfo);
						  					setListAdapter(action, listinfo);
							  		        zidArrayList.clear(); 
							  		        zidArrayList.addAll(listArrayList); 
							  				zidAdapter.notifyDataSetChanged();
							  		        zidView.setSelectionFromTop(0, 0);
												Model.ActionItem aii;
							                    if (listinfo.CItems.size()>0) {
													aii = listinfo.CItems.get(position).ActionItems.get(0);
												}else{
													aii = actItem;
												}
		          						    	listInfo = getListInfo(AppPadActivity.this, aii,0,"");
            									// Paging counters are only taken when the fetch
            									// returned page info.
            									if (listInfo!=null&&listInfo.CurrentPageInfo!=null) {
												TotalPage=listInfo.CurrentPageInfo.TotalPages;
												CurrentPage=listInfo.CurrentPageInfo.CurrentPage;										
												}
	  				        					 setListArrayList(aii, true, listInfo);
										  	 rightLayout.removeAllViews();
										     rightLayout.addView(viewAct);
										  	 showView = rightLayout.findViewById(R.id.content);
											   setAdapter(listInfo);
										       if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();} 
											}
									  });
			  				        }else{
										 handler.post(new Runnable() {
								           @Override
								           public void run() {
										  			rightLayout.removeAllViews();
										  			rightLayout.addView(viewAct);
										  			showView = rightLayout.findViewById(R.id.content);
										  	        if(StaticVariable.getProgress().isShowing()){StaticVariable.getProgress().cancel();}
								           }
								           });
			  				        }
			  				 }

					}
				});
				// Shows the More button on the UI thread; each click opens the popup built above.
				handler.post(new Runnable() {
		            @Override
		            public void run() {
		    			StaticVariable.more.setVisibility(View.VISIBLE);
		    			StaticVariable.more.setOnClickListener(new View.OnClickListener(){
		    			  @Override
					      public void onClick(View v) {
					            moreQuickAction.show(StaticVariable.more);
					      }
		    			});
		            }
		            });
	    	}

	    }

	/**
	 * Loads the stored login string into URLParam.LoginStr, which onCreateOptionsMenu reads, then
	 * asks Utility.Notify for notices after the stored NotifyLastID and shows the first one.
	 */
	private void versionDetect() {
		try {

			final String currdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			final SharedPreferences p = getSharedPreferences("login", Context.MODE_PRIVATE);
			URLParam.LoginStr = p.getString("loginstr", "");
			final String NotifyLastCheckDate = p.getString(
					"NotifyLastCheckDate", "");
			final String NotifyLastID = p.getString("NotifyLastID", "");
			final Model.NotifyInfo notifyinfo = Utility.Notify(this, NotifyLastID);
			// A notice appears at most once per calendar day: if NotifyLastCheckDate equals
			// today's yyyy-MM-dd, nothing is shown.
			if (NotifyLastCheckDate.equals(currdate) == false
					&& notifyinfo.NotifyItems.size() > 0) {
				final String msg = notifyinfo.NotifyItems.get(0).NotifyTxt;
				final String downURL = notifyinfo.NotifyItems.get(0).DownURL;
				final String LastID = String
						.valueOf(notifyinfo.NotifyItems.get(0).NotifyID);
				new Handler().post(new Runnable(){
				public void run(){

					// The button label depends on whether the notice has a download URL; only with
					// a URL does pressing it open that URL.
					String buttonText = downURL==null||downURL.equals("")?"不再提醒":"更新软件";
				new AlertDialog.Builder(AppPadActivity.this).setIcon(R.drawable.icon32x32).setTitle("通知").setMessage(msg)
				.setPositiveButton(buttonText,
		        new DialogInterface.OnClickListener() {

		       public void onClick(DialogInterface dialog, int which) {
		           	    // Records the notice ID and today's date; the ID is passed to
		           	    // Utility.Notify on the next start and the date suppresses further notices
		           	    // today.
		           	    SharedPreferences.Editor editor = getSharedPreferences("login", Context.MODE_PRIVATE).edit(); //获取编辑器
		           	    editor.putString("NotifyLastID", LastID);
		        	    editor.putString("NotifyLastCheckDate", currdate);
		        	    editor.commit();
		           	    if (downURL==null||downURL.equals("")) {}else{
		             		  Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(downURL));
						      startActivity(intent);
		           	    }
		       }
		          }).show();Looper.loop();

				}});
			}
		} catch (Exception e) {
			// Any failure during the check is printed and startup goes on without a notice.
			e.printStackTrace();
		}
	}
}
