/*
 * Builds query URLs for the action endpoints and turns the JSON that WebIF returns into Model
 * objects. Each method takes the item's APIURL, which URLParam.APIURL swaps for the default host
 * when it is empty. It then appends the endpoint path and ids, URLParam.Param's shared login and
 * device parameters, and optional extras. The file-upload Result sends the same parameters as a
 * POST body instead of a query string.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;

import org.json.JSONObject;

public class Action {


public static Model.ApiFormShowList Show(Context context,int ZID, int ActionID,String SourceID, String ActionParam,Model.ActionItem actionItem, boolean reload)
throws Exception{
String URL = URLParam.APIURL(context, actionItem.APIURL)+"/action/Show."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
if(SourceID!=null)
URL += "&SourceID="+SourceID;
// ActionParam is appended raw, so it must carry its own leading & and already be URL-encoded.
if(ActionParam!=null)						
URL += ActionParam;
// The fourth argument is true only when CacheTime is zero or more, so a CacheTime of -1 passes
// false.
JSONObject json = WebIF.GetJSONObject(context, URL, actionItem.CacheTime, actionItem.CacheTime >= 0 ? true : false, reload);
return new Model.ApiFormShowList(json);
	}

public static Model.ActionResult Result(Context context,int ZID, int 	ActionID,String 	SourceID, String 	ActionParam,Model.ActionItem actionItem, boolean reload) throws Exception{
String URL = URLParam.APIURL(context, actionItem.APIURL) +"/action/Result."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
	if(SourceID!=null)
		URL += "&SourceID="+SourceID;
	if(ActionParam!=null)						
		URL += ActionParam;
	// Unlike Show and Catalog, this always passes false as the fourth argument, whatever CacheTime
	// holds.
	JSONObject json = WebIF.GetJSONObject(context, URL, actionItem.CacheTime, false, reload);
	return new Model.ActionResult(json);
	}



public static Model.ActionResult Result(Context context,int ZID, int 	ActionID,String 	SourceID, String 	ActionParam,FormFile  files[], 
		
		Model.ActionItem actionItem) throws Exception{

	String URL = URLParam.APIURL(context, actionItem.APIURL)+"/action/Result."+URLParam.APIExt;
	// There is no leading ? here, because these parameters go to PostFile as a separate body
	// alongside the files.
	String Param = "ActionID="+ActionID+"&ZID="+ZID+URLParam.Param(context);
	if(SourceID!=null)
		Param += "&SourceID="+SourceID;
	if(ActionParam!=null)						
		Param += ActionParam;
	JSONObject json = WebIF.PostFile(URL, Param, files);
	return new Model.ActionResult(json);
	}
public static Model.ApiSelectLists Catalog(Context context,int ZID, int ActionID,String CataLogID, String CataValue, String SourceID,String ActionParam,Model.ActionItem actionItem, boolean reload)
throws Exception{
String URL = URLParam.APIURL(context, actionItem.APIURL)+"/action/Catalog."+URLParam.APIExt+"?ActionID="+ActionID+"&ZID="+ZID+"&CataLogID="+CataLogID+URLParam.Param(context);
if(SourceID!=null)
URL += "&SourceID="+SourceID;
if(CataValue!=null)
	URL += "&CataValue="+CataValue;
if(ActionParam!=null)						
URL += ActionParam;


JSONObject json = WebIF.GetJSONObject(context, URL, actionItem.CacheTime, actionItem.CacheTime >= 0 ? true : false, reload);
return new Model.ApiSelectLists(json);
	}

}
