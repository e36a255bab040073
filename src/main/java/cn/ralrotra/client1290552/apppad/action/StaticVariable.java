/*
 * Holds process-wide static state that screens share: login and run flags, a page size, screen
 * dimensions, references to navigation buttons and a title view, and one shared progress dialog.
 * The button and title fields are never assigned here, so they must be set before anything
 * dereferences them.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import cn.ralrotra.client1290552.apppad.client.R;

public class StaticVariable {
	/**
	 * 是否登陆了系统
	 */
	public static boolean isLogin = false; 
	/**
	 * 对话框是否处于打开状态
	 */
	public static boolean isResume = false;
	/**
	 * 是否处于运行态
	 */
	public static boolean isRun = true;
	/**
	 * 介绍文本部分前进按钮
	 */
	public static Button goforward;
	/**
	 * 介绍文本分部前退按钮
	 */
	public static Button goback;
	/**
	 * 标题栏返回按钮
	 */
	public static Button back;
	/**
	 * 介绍文本部分首页按钮
	 */
	public static Button home;
	/**
	 * 介绍文本部分分享按钮
	 */
	public static Button share;
	/**
	 * 介绍文本部分更多按钮
	 */
	public static Button more;
        /**
         * Kept as a string ("20") rather than a number.
         */
        public static String PageSize = "20";
	private static ProgressDialog pd;
	public static TextView showTitle;
	/**
	 * Asks for confirmation. Confirming sets RESULT_OK and ends the whole process with
	 * System.exit(0). Cancelling only sets RESULT_CANCELED and leaves the activity running.
	 */
	public static void exit(final Activity context) {
		new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon32x32)
				.setTitle("提示")
				.setMessage("您确认要退出程序？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								context.setResult(Activity.RESULT_OK);
								System.exit(0);
								context.finish();

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								context.setResult(Activity.RESULT_CANCELED);
							}
						}).show();
	}
	/**
	 * 获取加载提示框
	 */
	public static ProgressDialog getProgress() {
		// Returns null until setProgress has been called at least once.
		return pd;
	}
	/**
	 * 加载加载框
	 */
	public static void setProgress(Context context){
		// Each call replaces the single shared dialog, so getProgress returns the one built for
		// the most recent context.
		pd = new ProgressDialog(context);
		pd.setMessage("载入中,请稍等..");
		
	}
	/**
	 * 加载标题文本内容
	 * @param title
	 */
	public static void setTitle(final String title){

		// showTitle must already be assigned, otherwise this throws a NullPointerException.
		showTitle.setText(title);
	}
	/**
	 * 屏幕宽度
	 */
        	public static int screenWidth = 280;
	/**
	 * 屏幕高度
	 */
        	public static int screenHeight ;
	
}
