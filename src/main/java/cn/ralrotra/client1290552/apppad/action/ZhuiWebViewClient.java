/*
 * Intercepts links clicked inside a WebView that use a custom "key:value" form and turns them into
 * app actions. These actions load generated HTML, open external viewers, or show list and action
 * views in the main screen's right pane. One constructor serves the content screen (contentShow),
 * the other the main AppPadActivity (zidInfos). Back and forward history live in stacks supplied
 * through setHistoryStacks: each visited page clears the forward stack and pushes onto the back
 * stack. UI work such as toasts and page loads is posted through the caller's handler.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.ContentShow;
import cn.ralrotra.client1290552.apppad.client.R;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Stack;

public class ZhuiWebViewClient extends WebViewClient {
	/**
	 * 设置启动的activity
	 */
	Activity context;
	/**
	 * 输出的view 或者所附着的view
	 */
	WebView view;
	/**
	 * 页面传递的要处理的url地址 或者使用的模板
	 */
	String url;
	 /**
	 * 多层次导航深入
	 */
	String NavID;
	/**
	 * 调用者所在的主线程 消息主线程
	 */
	Handler handler;
	/**
	 * 当调用者为contentshow的时候使用
	 */
	ContentShow contentShow;
	/**
	 * 页面的 actionitems 集合：contentshow 传入其内容的，主页面传入 ZIDList 的菜单项
	 */
	ArrayList<Model.ActionItem> ais;

	/**
	 * 为主页面提供的列表内容
	 * 
	 */
	AppPadActivity appActivity;
	/**
	 * 传递的组
	 */
	private ArrayList<Model.ZIDInfo> zidInfos;
	
	/**
	 * Content-screen constructor: appActivity and zidInfos stay null, so action links fall back to
	 * ActionHandle.appPad for the right pane.
	 */
	public ZhuiWebViewClient(Activity context, WebView view,
			Handler handler, ContentShow content,
			ArrayList<Model.ActionItem> ais) {
		this.context = context;
		this.view = view;
		this.handler = handler;
		this.contentShow = content;
		this.ais = ais;
	}
	
	/**
	 * Main-screen constructor: context and appActivity are the same object, and contentShow is
	 * left null. Only the link and nav branches use contentShow.
	 */
	public ZhuiWebViewClient(AppPadActivity context, WebView view,
			Handler handler,
			ArrayList<Model.ZIDInfo> zidInfos, ArrayList<Model.ActionItem> ais) {
		this.appActivity = context;
		this.context = this.appActivity;
		this.view = view;
		this.handler = handler;
		this.zidInfos = zidInfos;
		this.ais = ais;
	}
	
	 /**
     * 浏览器访问翻阅内容类
     * @param view
     * @param url
     * @param isReload
     */
	@Override
    public void doUpdateVisitedHistory (WebView view, String url, boolean isReload)
    {
        // Any new visit discards the forward history, as a browser does. The stacks start null, so
        // setHistoryStacks must run before the first page is recorded.
        forwardhistory.clear();
        BrowserHistoryItem historyItem = new BrowserHistoryItem(url, false, true);//Item保存成对象
        // Jump pages are not recorded. For example, APIURL + "Jump.aspx?id=3" is skipped, while
        // the same page under another host is pushed if IsOrgURL is true.
        if (historyItem.IsOrgURL && !(url.indexOf("Jump.aspx?") > -1 && url.startsWith(URLParam.APIURL(view.getContext(),""))))//跳转页面不记入历史
        {
        	backhistory.push(historyItem);//存储要回退的历史对象
            // StaticVariable.goback must already be assigned.
            StaticVariable.goback.setVisibility(View.VISIBLE);
        }

    }
	/**
     * 内部保存的后退时需要访问的地址栈
     */
    private Stack<BrowserHistoryItem> backhistory = null;
    /**
     * 内部保存的前进时需要访问的地址栈
     */
    private Stack<BrowserHistoryItem> forwardhistory = null;
    
    /**
     * Returns the stack object itself, so changes made by the caller affect this client's history.
     */
    public Stack<BrowserHistoryItem> getHistoryback() {
		return backhistory;
	}

	public Stack<BrowserHistoryItem> getHistoryforward() {
		return forwardhistory;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Unblocks network images once loading has finished.
		view.getSettings().setBlockNetworkImage(false);
		super.onPageFinished(view, url);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			final String description, String failingUrl) {
		// Posted so the toast runs on the handler's thread instead of the WebView callback.
		handler.post(new Runnable() {

			public void run() {
				// 显示错误提示信息
				Toast.makeText(context, "出错了: " + description,
						Toast.LENGTH_LONG).show();

			}
		});
	}
	
	
	/**
	 * Both stacks are stored as given and shared with the caller; no copies are made.
	 */
	public void setHistoryStacks(Stack<BrowserHistoryItem> historyback,
			Stack<BrowserHistoryItem> historyforward){
		 backhistory = historyback;

	     forwardhistory = historyforward;
	}
	
	/**
	 * Shows the list of an action of type 1 in the main screen's right pane, in place of the rows
	 * shown before.
	 */
	private void showList(Model.ActionItem item) {
		// Prefers the main activity given to the constructor, otherwise the static
		// ActionHandle.appPad.
		AppPadActivity appPad = appActivity != null ? appActivity : ActionHandle.appPad;
		appPad.clearList(item);
		// actItem is set before the thread starts, so listRunnable reads the new item rather than
		// the previous one.
		appPad.actItem = item;
		new Thread(appPad.listRunnable).start();
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// 多层次导航
		// 解析 转化成播放也可接受的数据类型
		String[] strs = url.split(":");
		if (strs.length >= 2) {
			// 自定义定制跳转链接
			String key = strs[0];
			final String values = url.substring(key.length() + 1);
			if (key.equals("link")) {
				// 链接跳转
				this.url = values;
				// A plain link leaves multi-level navigation, so the nav id is reset.
				NavID = "";
				handler.post(new Runnable() {

					public void run() {
						view.scrollTo(0, 0);
						Toast.makeText(context, "准备载入网页", Toast.LENGTH_LONG)
								.show();
						// 载入内容
						ZhuiWebViewClient.this.url = contentShow
								.getHtml(ZhuiWebViewClient.this.url);
						view.loadDataWithBaseURL("", ZhuiWebViewClient.this.url,
										"text/html", "utf-8", "");
					}
				});
			} else if (key.equals("down")) {
				// 下载
				new AlertDialog.Builder(context)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开手机浏览器下载目标文件？")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// 下载
										ZhuiWebViewClient.this.url = values;
										// Hands the address to whatever external app handles
										// ACTION_VIEW, such as the phone's browser.
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse(ZhuiWebViewClient.this.url));
										context.startActivity(intent);
										context.setResult(Activity.RESULT_OK);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			} else if (key.equals("img")) {
				// 查看图片
				new AlertDialog.Builder(context)
						.setIcon(R.drawable.icon32x32)
						.setTitle("提示")
						.setMessage("即将打开原始图片，可能较大，请确认")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										ZhuiWebViewClient.this.url = values;
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(values)));
										ZhuiWebViewClient.this
												.context
												.setResult(Activity.RESULT_OK);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} else if (key.equals("playaudio")) {
				// 网页内部音频播放
				Uri uri = Uri.parse(values);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			} else if (key.equals("video")) {
				// 网页内部视频播放
				Uri uri = Uri.parse(values);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// 设置intent的data和Type属性
				if (values.startsWith("http://")) {
					intent.setDataAndType(uri, "video/*");
				}
				context.startActivity(intent);
			
			} else if (key.equals("nav")) {
				// 页面内导航---多层次导航
				NavID = values;
				// The HTML is built on the calling thread; only the toast and the load are posted.
				// The "NoOptimize" preference defaults to 0.
				final String navHtml = contentShow.getHtml(context.getSharedPreferences("htmlshow", Context.MODE_PRIVATE).getInt("NoOptimize", 0), NavID, "", 1);
				handler.post(new Runnable() {

					public void run() {
						Toast.makeText(context, "准备载入网页", Toast.LENGTH_LONG)
								.show();
						view.loadDataWithBaseURL("", navHtml, "text/html", "utf-8", "");
					}
				});

			} else if (key.equals("action")) {
				// values is an index into ais. A non-numeric or out-of-range index throws out of
				// this callback.
				Model.ActionItem item = ais.get(Integer.parseInt(values));
				View actionType =null;
				RelativeLayout main_right = (RelativeLayout) (appActivity != null ? appActivity : ActionHandle.appPad).findViewById(R.id.main_right);
			
				// Type 1 items replace the right-pane list through showList and add no view. Every
				// other type adds the view built by ActionHandle to main_right, if one is
				// returned.
				if (item.ActionType == 1) {
					showList(item);
				} else if(appActivity!=null){
					main_right = (RelativeLayout) appActivity.findViewById(R.id.main_right);
					actionType =new ActionHandle(appActivity,  item, handler).getActionType();
				}else{
					actionType = new ActionHandle(context, item, handler).getActionType();
				}
				if (actionType != null)
					main_right.addView(actionType);
			} 
			else if (key.equals("actiongroup")) {
				// Every ZIDInfo whose ZID matches posts showList with its first action item, so
				// duplicate ids trigger it more than once. A group with no action items throws
				// when the posted runnable runs.
				int group=Integer.parseInt(values);
				for(final Model.ZIDInfo info:zidInfos){
					if(info.ZID==group){
						handler.post(new Runnable() {
							public void run() {
								showList(info.ActionItems.get(0));
							}
						});
					}
				}
			}else if (key.equals("actionitem")) {
				// values is URL-encoded JSON describing one action item. It is decoded, then
				// parsed into Model.ActionItem.
				String items = URLDecoder.decode(values);
				
				try {
					JSONObject json = new JSONObject(items);
					Model.ActionItem item =new Model.ActionItem(json);
					View actionType =null;
					RelativeLayout main_right = (RelativeLayout) (appActivity != null ? appActivity : ActionHandle.appPad).findViewById(R.id.main_right);
					if (item.ActionType == 1) {
						showList(item);
					} else if(appActivity!=null){
						actionType =new ActionHandle(appActivity,  item, handler).getActionType();
					}else{
						 actionType = new ActionHandle(context, item, handler).getActionType();
					}
					if (actionType != null)
						main_right.addView(actionType);
				} catch (Exception e) {
					
					// Parse and view errors are only printed; the method still returns true, so
					// the link is consumed.
					e.printStackTrace();
				}
				
				
			}else {
				// Unknown keys return false so the WebView loads the URL itself.
				return false;
			}
			// Every recognised key consumes the navigation, even when its work runs later on the
			// handler.
			return true;
		} else {
			return false;
		}
		
		
	}
}
