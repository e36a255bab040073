/*
 * Builds image URLs and fetches bitmaps through WebIF.ImageShow, and also runs the notify and
 * update checks, parsing each into a Model type. The image URLs always use the .ashx endpoint
 * rather than URLParam.APIExt. They put the source address, URL-encoded, in the U parameter after
 * the size limits.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import java.net.URLEncoder;

public class Utility {
	public static Bitmap ImageShow(Context context, String URL,int LimitWidth)throws Exception{
		URL = URLParam.APIURL(context, "")+"/utility/ImageShow.ashx?LimitWidth="+LimitWidth+"&U="+URLEncoder.encode(URL)+URLParam.Param(context);
		Bitmap image = WebIF.ImageShow(URL);
		return image;
	}
	public static String GetImageShowURL(Context context, String URL,int LimitWidth)
	{
		URL = URLParam.APIURL(context, "")+"/utility/ImageShow.ashx?LimitWidth="+LimitWidth+"&U="+URLEncoder.encode(URL)+URLParam.Param(context);
		return URL;
	}

	public static String GetImageShowURL(Context context, String URL,int width,int height)
	{
		URL = URLParam.APIURL(context, "")+"/utility/ImageShow.ashx?LimitWidth="+width+"&LimitHeight="+height+"&U="+URLEncoder.encode(URL)+URLParam.Param(context);
		return URL;
	}
	public static Bitmap ImageShow(Context context, String URL)throws Exception{
		// This overload sends ShowOrg=1 and no LimitWidth or LimitHeight.
		URL = URLParam.APIURL(context, "")+"/utility/ImageShow.ashx?ShowOrg=1"+"&U="+URLEncoder.encode(URL)+URLParam.Param(context);
		Bitmap image = WebIF.ImageShow(URL);
		return image;
	}

	public static Model.NotifyInfo Notify(Context context,String LastID) throws Exception {
		// PageSize=1 is sent along with LastID, and unlike NewCheck this call passes true for
		// reload.
		String URL = URLParam.APIURL(context, "")+"/utility/Notify."+URLParam.APIExt+"?LastID="+LastID+"&PageSize=1"+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true,true);
		Model.NotifyInfo ret = new Model.NotifyInfo(json);
		return ret;
	}
	public static Model.UpdateInfo Update(Context context)throws Exception{
		// Param begins with &, so this URL contains ?& followed by the shared parameters, since
		// Update has no endpoint-specific ones.
		String URL = URLParam.APIURL(context, "")+"/utility/Update."+URLParam.APIExt+"?"+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, true, true);
		Model.UpdateInfo ret = new Model.UpdateInfo(json);
		return ret;
	}
}
