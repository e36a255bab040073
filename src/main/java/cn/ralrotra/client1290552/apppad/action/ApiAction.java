/*
 * Wraps the API calls for listings, content pages, menu lists, login and registration, so screens
 * get either a result or null and the user sees any failure. Data calls report errors through
 * errorMSG, which posts an alert dialog through a Handler. The account methods show toasts and
 * dialogs directly, so they must run on the UI thread. A successful login or auto-registration
 * sets URLParam.LoginStr and stores the login string and user name in the private "login"
 * preferences, and dialog() reads those preferences to decide whether to prompt. The stored
 * context is used only by the overloads without a Context parameter, and the stored handler by
 * every data call except getActionShow, which takes its own.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.Action;
import cn.ralrotra.client1290552.api.Content;
import cn.ralrotra.client1290552.api.Model.ActionItem;
import cn.ralrotra.client1290552.api.Model.ApiFormShowList;
import cn.ralrotra.client1290552.api.Model.AutoRegStatusInfo;
import cn.ralrotra.client1290552.api.Model.CItem;
import cn.ralrotra.client1290552.api.Model.HtmlPageInfo;
import cn.ralrotra.client1290552.api.Model.ListInfo;
import cn.ralrotra.client1290552.api.Model.LoginStatusInfo;
import cn.ralrotra.client1290552.api.Model.ZIDList;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.api.User;
import cn.ralrotra.client1290552.apppad.client.Login;
import cn.ralrotra.client1290552.apppad.client.R;
import cn.ralrotra.client1290552.apppad.client.ReLogin;

public class ApiAction {
	private Context context = null;
	private Handler handler = null;
	
	/**
	 * Leaves context and handler null, which suits only the methods that take their own Context
	 * and don't use the stored handler, such as login, regLogin, dialog and getActionShow.
	 */
	public ApiAction() {}
	
	public ApiAction(Context cxt, Handler handler, ActionItem ai) {
		this.context = cxt;
		this.handler = handler;
	}
	
	/**
	 * Builds the dialog on the handler's thread, so background threads can call this. A null
	 * handler throws inside the try, so the message is dropped and only a stack trace is printed.
	 */
	private static void errorMSG(final Context cxt, Handler handler, final String msg) {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(cxt).setTitle("错误").setMessage(msg)
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 生成“更多”项
	 * @param cxt
	 */
	public static CItem getMore(Context cxt) {
		// Returns a new item on each call, titled from the "more" string resource, with both image
		// fields set to empty strings.
		CItem ci = new CItem();
		ci.Title = cxt.getString(R.string.more);
		ci.IMG = "";
		ci.ImgUrl = "";
		return ci;
	}
	/**
	 * 自动注册
	 * @param cxt
	 */
	public void autoReg(Context cxt) {
		try {
			// The success dialog, the failure toast and the exception toast all use UI widgets, so
			// this method must be called on the UI thread.
			AutoRegStatusInfo rsi = User.UserAutoReg(cxt);
			String msg = rsi.Status.ReturnCode;
			if(rsi.Status.Status) {
				URLParam.LoginStr = rsi.LoginStr; //设置登录串
				String password = rsi.PassWord;
				// The new account's name and password are shown only when the AutoReg resource is
				// empty; otherwise registration finishes without a dialog.
				if(cxt.getString(R.string.AutoReg).equals("")) {
					//显示当前自动注册的帐户信息
					new AlertDialog.Builder(cxt)
					.setIcon(R.drawable.icon32x32)
					.setTitle(msg)
					.setMessage("自动注册：\n\n用户名："+rsi.UserName+" 密码："+password + "\n\n您可在菜单-账户管理中修改或切换")
					.show();
				}
				//保存登录串到本地
				SharedPreferences.Editor editor = cxt.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
				editor.putString("loginstr", rsi.LoginStr);
				editor.putString("username", rsi.UserName);
				editor.putString("password", password);	//保存密码
				// commit() writes synchronously, so the login string that dialog() checks is
				// stored before this method returns.
				editor.commit();
			} else
				Toast.makeText(cxt, msg, Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(cxt, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 显示登陆对话框
	 * @param cxt
	 */
	public void dialog(Context cxt) {
		// Reads the key that login() and autoReg() write; it is empty if it has never been set.
		String login = cxt.getSharedPreferences("login", Context.MODE_PRIVATE).getString("loginstr", "");
		/**
		 * 先检测直接写在String.xml中的自动注册样例串
		 */
		if(login.equals("") && cxt.getString(R.string.AutoReg).equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
			builder.setIcon(R.drawable.icon32x32);
		    builder.setTitle("提示");
		    builder.setMessage("您尚未登录");
		    
		    //登陆
		    builder.setPositiveButton("登录", new android.content.DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	Intent intent = new Intent(cxt, Login.class); 
		        	cxt.startActivity(intent);
		        }
		    });
		    
		    //注册
		    builder.setNeutralButton("注册", new android.content.DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	Intent intent = new Intent(cxt, ReLogin.class); 
		        	cxt.startActivity(intent);
		        } 
		    });
		    
		    //自动注册
		    builder.setNegativeButton("自动注册", new android.content.DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Uses the same Context, so autoReg's result dialog or toast appears over the
		        	// current screen.
		        	autoReg(cxt);
		        }
		    });
		    builder.show();
		}
	}
	/**
	 * 获取表单数据
	 */
	public ApiFormShowList getActionShow(int page, int pagesize, String parm, String parmname, Handler handler, Context cxt, ActionItem ai) {
		// An exception and a failed status both end in an error dialog and a null return, so
		// callers only need to test for null.
		ApiFormShowList afsl = null;
		try {
			afsl = Action.Show(cxt, page, pagesize, parm, parmname, ai,  false);
		} catch(Exception e) {
			errorMSG(cxt, handler, e.getMessage());
		}
		if(afsl != null && !afsl.Status.Status) {
			errorMSG(cxt, handler, afsl.Status.ReturnCode);
			afsl = null;
		}
		return afsl;
	}
	/**
	 * 基础方法生成标题列表
	 * @param ai
	 * @param page
	 * @param pagesize
	 * @param sort
	 * @return
	 */
	public ListInfo getContentList(ActionItem ai, int page, int pagesize, String sort) {
		ListInfo list = null;
		try {
			// Uses the stored context and handler. An exception returns null at once, and a failed
			// status shows the server's ReturnCode and also gives null.
			list = Content.List(context, ai, page, pagesize, false, sort);
		} catch(Exception e) {
			errorMSG(context, handler, e.getMessage());
			return null;
		}
		if(!list.Status.Status) {
			errorMSG(context, handler, list.Status.ReturnCode);
			list = null;
		}
		return list;
	}
	/**
	 * 基础方法生成标题列表
	 * @param ai
	 * @param page
	 * @param pagesize
	 * @param sort
	 * @return
	 */
	public ListInfo getContentList(Context cxt, ActionItem ai, int page, int pagesize, String sort) {
		// Unlike the overload above, only exceptions are reported. A list whose status reports
		// failure is returned as it is, so callers must check list.Status themselves.
		ListInfo list = null;
		try {
			list = Content.List(cxt, ai, page, pagesize, false, sort);
		} catch(Exception e) {
			errorMSG(cxt, handler, e.getMessage());
		}
		return list;
	}
	/**
	 * 生成内容
	 * @param cxt
	 * @param cid
	 * @param showcomments
	 * @param sort
	 * @return
	 */
	public HtmlPageInfo getContentShow(Context cxt, int cid, int aid, String type, String parm, int page, int pagesize, String sort, String template, int showcomments, ActionItem action) {
		HtmlPageInfo html = null;
		try {
			html = Content.Show(cxt, cid, aid, type, parm, page, pagesize, sort, template, showcomments, action, false);
			// A failed status shows the server's message but still returns the page with
			// Status.Status false; only an exception yields null.
			if(!html.Status.Status) {
				errorMSG(cxt, handler, html.Status.ReturnCode);
			}
		} catch(Exception e) {
			errorMSG(cxt, handler, e.getMessage());
			html = null;
		}
		return html;
	}
	/**
	 * 获取ZIDList
	 * @param aid
	 * @return
	 */
	public ZIDList getZIDList(int aid) {
		ZIDList zl = null;
		try {
			// Passes 0 as the zid and aid as the page type, following the argument order the
			// overload below uses.
			zl = Content.ZIDList(context, 0, aid, false);
		} catch(Exception e) {
			errorMSG(context, handler, e.getMessage());
			return null;
		}
		if(!zl.Status.Status) {
			errorMSG(context, handler, zl.Status.ReturnCode);
			zl = null;
		}
		return zl;
	}
	/**
	 * 获取ZIDList
	 * @param cxt
	 * @param zid
	 * @param pagetype
	 * @return
	 */
	public ZIDList getZIDList(Context cxt, int zid, int pagetype) {
		ZIDList zl = null;
		try {
			// Handled the same way as getZIDList(int), but with the caller's Context; the stored
			// handler still posts the error dialog.
			zl = Content.ZIDList(cxt, zid, pagetype, false);
		} catch(Exception e) {
			errorMSG(cxt, handler, e.getMessage());
			return null;
		}
		if(!zl.Status.Status) {
			errorMSG(cxt, handler, zl.Status.ReturnCode);
			zl = null;
		}
		return zl;
	}
	/**
	 * 根据帐号密码登录
	 * @param username
	 * @param password
	 * @return
	 */
	public boolean login(Context cxt, String username, String password) {
		// Empty fields are rejected before any request is made, and the user is told by a toast,
		// as with every other outcome here.
		if(username.equals("") || password.equals("")) {
			Toast.makeText(cxt, "用户名或密码不能为空", Toast.LENGTH_LONG).show();
			return false;
		}
		try {
			LoginStatusInfo ls = User.login(cxt, username, password);
			if(ls.Status.Status) {
				// Only success returns true; a failed status or an exception shows a toast and
				// falls through to false.
				URLParam.LoginStr = ls.LoginStr; //设置登录串
				//保存登录串到本地
				SharedPreferences.Editor editor = cxt.getSharedPreferences("login", Context.MODE_PRIVATE).edit();
				editor.putString("loginstr", ls.LoginStr);
				editor.putString("username", username);
				editor.putString("password", "");	//保存密码为空
				editor.commit();
				return true;
			} else
				Toast.makeText(cxt, ls.Status.ReturnCode, Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(cxt, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	/**
	 * 注册并登录
	 * @param email
	 * @param name
	 * @param username
	 * @param password
	 */
	public boolean regLogin(Context cxt, String username, String password, String email, String name) {
		try {
			// A failed registration shows the server's message. Login failures are reported by
			// login().
			LoginStatusInfo reg = User.register(cxt, username, password, name, email);
			if(reg.Status.Status) {
				// Registration alone is not enough: true needs the follow-up login to succeed as
				// well, and that login also stores the login string.
				if(login(cxt, username, password)) return true;
			} else
				Toast.makeText(cxt, reg.Status.ReturnCode, Toast.LENGTH_LONG).show();
		} catch(Exception e) {
			Toast.makeText(cxt, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * 为菜单项生成图文视图
	 * @param cxt
	 * @param layout
	 * @param zl
	 */
	public void setMenuAction(Context cxt, LinearLayout layout, ZIDList zl) {
		// One LayoutParams object is shared by the row, text and image of every item, so changing
		// it later changes all of them.
		LayoutParams param;
		for(ActionItem menu : zl.MenuActionItems) {
			LinearLayout ll = new LinearLayout(cxt);
			param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			ll.setLayoutParams(param);
			TextView tv = new TextView(cxt);
			tv.setLayoutParams(param);
			// Action names may contain HTML markup, which is rendered rather than shown as text.
			tv.setText(Html.fromHtml(menu.ActionName));
			ImageView img = new ImageView(cxt);
			img.setLayoutParams(param);
			// An empty IMG leaves the ImageView blank, but it is still added, so every row keeps
			// the image-then-text order.
			if(! menu.IMG.equals(""))
				Func.setViewImage(cxt, img, menu.IMG);
			ll.addView(img);
			ll.addView(tv);
			layout.addView(ll);
			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
		}
	}
}
