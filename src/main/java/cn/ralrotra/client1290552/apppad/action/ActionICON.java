/*
 * Chooses the toolbar or button drawable for an action from its show ID and substrings of its
 * name. Tests run in order and the first match wins, so an ID-500 name containing 发送 gets the
 * toolbar icon before any button test is reached. Any action that matches nothing gets the basic
 * button icon.
 */
package cn.ralrotra.client1290552.apppad.action;

import cn.ralrotra.client1290552.apppad.client.R;

public class ActionICON {
	public static int GetICONRes(int UIControl, int ActionShowID, String ActionName) {
		if (ActionShowID == 0 && ActionName.indexOf("最新") != -1) {
			return R.drawable.toolbar_0;
		} else if (ActionShowID == 100 && ActionName.indexOf("热点") != -1) {
			return R.drawable.toolbar_100;
		} else if (ActionShowID == 200 && ActionName.indexOf("分类") != -1) {
			return R.drawable.toolbar_200;
		} else if (ActionShowID == 300 && ActionName.indexOf("搜索") != -1) {
			return R.drawable.toolbar_300;
		} else if (ActionShowID == 400 && ActionName.indexOf("管理") != -1) {
			return R.drawable.toolbar_400;
		} else if (ActionShowID == 500 && ActionName.indexOf("发送") != -1) {
			return R.drawable.toolbar_500;
		} else if (ActionShowID == 600 && ActionName.indexOf("绑定") != -1) {
			return R.drawable.toolbar_600;
		} else if (ActionShowID == 700 && ActionName.indexOf("设置") != -1) {
			return R.drawable.toolbar_700;
		} else if (ActionShowID == 401) {
			return R.drawable.button_icon_dz;
		} else if (UIControl == 5 && ActionShowID == 1 && ActionName.indexOf("附件") != -1) {
			return R.drawable.button_icon_attach;
		} else if (ActionShowID == 500 && ActionName.indexOf("分享到微博") != -1) {
			return R.drawable.button_icon_twitter;
		} else if (ActionShowID == 500 && ActionName.indexOf("分享") != -1) {
			return R.drawable.button_icon_fenxiang;
		} else if (ActionShowID == 800) {
			return R.drawable.button_icon_fav;
		} else if (ActionShowID == 500 && ActionName.indexOf("回复所有人") != -1) {
			return R.drawable.button_icon_replyall;
		} else if (ActionShowID == 500 && ActionName.indexOf("回复") != -1) {
			return R.drawable.button_icon_reply;
		} else if (ActionShowID == 500 && ActionName.indexOf("转发") != -1) {
			return R.drawable.button_icon_fw;
		} else if (ActionName.indexOf("购买") != -1) {
			return R.drawable.button_icon_buy;
		} else if (ActionName.indexOf("旺旺") != -1) {
			return R.drawable.button_icon_wangwang;
		} else if (ActionName.indexOf("店铺") != -1) {
			return R.drawable.button_icon_view;
		} else if (ActionShowID == 500) {
			return R.drawable.button_icon_write;
		}
		return R.drawable.button_icon_basic;
	}
}
