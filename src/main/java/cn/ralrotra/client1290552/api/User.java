/*
 * Wraps the passport endpoints for login, registration, automatic registration, password change
 * and user-name change, parsing each reply into a Model status type. Each call that carries
 * credentials builds a full URL and hands it to post, which splits it at the first ? into an
 * address and a body. UserAutoReg alone sends its URL whole, through the same cache-taking
 * GetJSONObject overload the other API files use.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;

import cn.ralrotra.client1290552.apppad.client.R;

import org.json.JSONObject;

import java.net.URLEncoder;

public class User {

	/** Sends the URL's query as a POST body, as WebIF does for long URLs, so passwords stay out of the URL. */
	private static JSONObject post(Context context, String URL) throws Exception {
		// Splits at the first ?, so "h/passport/UserLogin.json?u=a&p=b" becomes the address
		// "h/passport/UserLogin.json" and the body "u=a&p=b". A URL with no ? makes indexOf return
		// -1, and substring then throws.
		return WebIF.GetJSONObject(context, URL.substring(0, URL.indexOf("?")), URL.substring(URL.indexOf("?")+1), 0, false);
	}

	public  static Model.LoginStatusInfo login(Context context,String user,String psw)throws Exception{
		String URL = URLParam.APIURL(context, "")+"/passport/UserLogin."+URLParam.APIExt+"?u="+URLEncoder.encode(user)+"&p="+URLEncoder.encode(psw)+URLParam.Param(context);
		JSONObject json = post(context, URL);
		Model.LoginStatusInfo ret = new Model.LoginStatusInfo(json);
		return ret;
	}
	public static  Model.LoginStatusInfo register(Context context,String UserName,String PassWord,String UserPhone,String UserEmail)throws Exception {
		String URL = URLParam.APIURL(context, "")+"/passport/UserReg."+URLParam.APIExt+"?UserName="+URLEncoder.encode(UserName)+"&PassWord="+URLEncoder.encode(PassWord)+URLParam.Param(context);
		// Phone and email are optional, and a null or empty value leaves that parameter out.
		if (UserPhone != null && !UserPhone.equals(""))
			URL += "&UserPhone="+URLEncoder.encode(UserPhone);
		if (UserEmail != null && !UserEmail.equals(""))
			URL += "&UserEmail="+URLEncoder.encode(UserEmail);
		JSONObject json = post(context, URL);
		Model.LoginStatusInfo ret = new Model.LoginStatusInfo(json);
		return ret;
	}
	
	public static Model.AutoRegStatusInfo UserAutoReg(Context context)throws Exception
	{
		// DevName comes from resources and is appended without URL-encoding, unlike the
		// user-supplied values in the other calls.
		String URL = URLParam.APIURL(context, "")+"/passport/UserRegAuto."+URLParam.APIExt+"?DevName="+context.getString(R.string.DevName)+URLParam.Param(context);
		JSONObject json = WebIF.GetJSONObject(context, URL, 0, false, true);
		Model.AutoRegStatusInfo ret = new Model.AutoRegStatusInfo(json);
		return ret;
	}
	
	public static Model.APIStatus UserPswEdit(Context context,String OldPassWord, String NewPassWord) throws Exception {
		String URL = URLParam.APIURL(context, "")+"/passport/UserPswEdit."+URLParam.APIExt 
		+"?OldPassWord="+URLEncoder.encode(OldPassWord)
		+"&NewPassWord="+URLEncoder.encode(NewPassWord)
		+URLParam.Param(context);
		JSONObject json = post(context, URL);
		Model.APIStatus ret = new Model.APIStatus(json);
		return ret;
	}
	
	public static Model.LoginStatusInfo UserNameEdit(Context context,String PassWord, String NewUserName) throws Exception {
		String URL = URLParam.APIURL(context, "")+"/passport/UserNameEdit."+URLParam.APIExt 
		+"?PassWord="+URLEncoder.encode(PassWord)
		+"&NewUserName="+URLEncoder.encode(NewUserName)
		+URLParam.Param(context);
		JSONObject json = post(context, URL);
		Model.LoginStatusInfo ret = new Model.LoginStatusInfo(json);
		return ret;
	}
}
