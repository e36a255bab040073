/*
 * Builds query URLs for the content endpoints (column items and lists, page and list views,
 * new-content checks and share links) and wraps the JSON from WebIF.GetJSONObject in the matching
 * Model type. Each URL is the base from URLParam.APIURL, an endpoint path with URLParam.APIExt as
 * its suffix, the call's own ids, and the shared tail from URLParam.Param. The column lookups,
 * NewCheck and the share calls pass a cache time of 0 and true as the fourth argument. Show and
 * List instead derive both values from the action item's CacheTime.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

public class Content {
	public static Model.ZIDInfo ZIDActionItems(Context context,int ZID, boolean reload)throws Exception {
		String URL = URLParam.APIURL(context, "")+"/content/ZIDItems."+URLParam.APIExt+"?ZID="+ZID+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true, reload);
		return new Model.ZIDInfo(json);
	}
	public static Model.ZIDList ZIDList(Context context,int ZID,int PicWidth,boolean reload)throws Exception {
		String URL = URLParam.APIURL(context, "")+"/content/ZIDList."+URLParam.APIExt+"?ZID="+ZID+"&TEXTHTML=1&PicWidth="+PicWidth+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true, reload);
		return new Model.ZIDList(json);
	}
	public static Model.ZIDList ZIDAllList(Context context,int ZID,int PicWidth,boolean reload)throws Exception {
		String URL = URLParam.APIURL(context, "")+"/content/ZIDList."+URLParam.APIExt+"?GetAll=1&TEXTHTML=1&PicWidth="+PicWidth+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true, reload);
		return new Model.ZIDList(json);
	}
	public static Model.APIStatus ZIDAdd(Context context,int ZID,int BeforeZID,int AfterZID)throws Exception {
		String URL = URLParam.APIURL(context, "")+"/content/ZIDAdd."+URLParam.APIExt+"?ZID="+ZID+"&BeforeZID="+BeforeZID+"&AfterZID="+AfterZID+URLParam.Param(context);
		// Both change calls, ZIDAdd and ZIDDel, pass false as the fourth argument and true for
		// reload, the reverse of the column lookups above.
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, false, true);
		return new Model.APIStatus(json);
	}
	public static Model.APIStatus ZIDDel(Context context,int ZID)throws Exception{
		String URL = URLParam.APIURL(context, "")+"/content/ZIDDEL."+URLParam.APIExt+"?ZID="+ZID+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, false, true);
		return new Model.APIStatus(json);
	}
	public static Model.HtmlPageInfo Show(Context context, int ZID,int ActionID,String SourceID,String HttpValues,int CurrentPage,int NoOptimizePage,String Nav,String Refresh,int PicWidth,Model.ActionItem actionItem, boolean reload)throws Exception {
		// PageSize is always 9999999, which in effect lifts the size limit, while CurrentPage and
		// NoOptimize still come from the caller.
		String URL = URLParam.APIURL(context, actionItem.APIURL)+"/content/Show."+URLParam.APIExt+"?ZID="+ZID+"&ActionID="+ActionID+"&PageSize=9999999";
		// HttpValues is inserted raw, so it must be empty or begin with & and already be encoded.
		URL+="&HtmlEncode=1&PicWidth="+PicWidth+"&CurrentPage="+CurrentPage+URLParam.Param(context)+HttpValues+"&NoOptimize="+NoOptimizePage;
		// SourceID, Nav and Refresh must not be null, because equals is called on them; an empty
		// string leaves that parameter out.
		if(!SourceID.equals(""))
		URL += "&SourceID="+SourceID;
		if(!Nav.equals(""))
		URL+="&Nav="+Nav;
		if(!Refresh.equals(""))
		URL+="&Refresh="+Refresh;
		JSONObject json = WebIF.GetJSONObject(context, URL, actionItem.CacheTime, actionItem.CacheTime >= 0 ? true : false, reload);
return new Model.HtmlPageInfo(json);
	}
	public static Model.ListInfo List(Context context, Model.ActionItem actionItem,int CurrentPage,int picwidth, boolean reload, String newListValues)throws Exception {
		String ActionParam;
		// A non-empty newListValues replaces the item's stored ActionParam. For example, "&Key=a"
		// is sent in its place, while "" falls back to actionItem.ActionParam.
		ActionParam = newListValues.equals("") ? actionItem.ActionParam : newListValues;
		String URL = URLParam.APIURL(context, actionItem.APIURL)+"/content/List."+URLParam.APIExt+"?ActionID="+actionItem.ActionID+"&SourceID="+actionItem.SourceID
				+"&ZID="+actionItem.ZID+ActionParam+"&TEXTHTML=1&CurrentPage="+CurrentPage+"&PicWidth="+picwidth+"&UIControl="+actionItem.UIControl;
				URL+=URLParam.Param(context);
		// UIControl 6 adds PageSize=9999999; every other UIControl sends no PageSize at all.
		if(actionItem.UIControl==6)
		URL += "&PageSize=9999999";
		JSONObject json = WebIF.GetJSONObject(context, URL,actionItem.CacheTime,actionItem.CacheTime>=0?true:false,reload);
		return new Model.ListInfo(json);
	}
	public static Model.NewCheck NewCheck(Context context,String LastID)throws Exception {
		String URL = URLParam.APIURL(context, "") + "/content/NewCheck."+URLParam.APIExt+"?ZID=0&LastID="+LastID+URLParam.Param(context);
		// the full URL carries login and device data, so only the LastID is logged
		Log.d("CheckNewService", "NewCheck:LastID=" + LastID);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true,false);
		Model.NewCheck ret = new Model.NewCheck(json);
		return ret;
	}
	public static Model.Share2AIID Share2AIID(Context context,String ActionItem,String Title)throws Exception
	{
		// ActionItem and Title are URL-encoded with the platform default charset, while AIID in
		// Share2ActionItem below is appended as given.
		String URL = URLParam.APIURL(context, "") + "/content/Share2AIID."+URLParam.APIExt
		+"?ActionItem="+URLEncoder.encode(ActionItem)+"&Title="+URLEncoder.encode(Title)+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true,false);
		Model.Share2AIID ret = new Model.Share2AIID(json);
		return ret;
	}
	public static Model.Share2ActionItem Share2ActionItem(Context context,String AIID)throws Exception
	{
		String URL = URLParam.APIURL(context, "") + "/content/Share2ActionItem."+URLParam.APIExt
		+"?AIID="+AIID+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL,0,true,false);
		Model.Share2ActionItem ret = new Model.Share2ActionItem(json);
		return ret;
	}
}
