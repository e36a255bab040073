/*
 * Holds process-wide request settings and builds the parameter tail that every API call appends.
 * It combines app identifiers from string resources, the cached login token and device
 * identifiers. Because Param calls GetIMSIIMEI, each call also resets WebIF.proxyip from the
 * current network type.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.ralrotra.client1290552.apppad.client.R;

import java.util.ArrayList;

public final class URLParam {
	public static String LoginStr = "";		//登录信息参数
	public static String APIExt = "json";		//返回的数据格式
	public static ArrayList<Model.ZIDInfo> ZIDInfos = null;		//栏目
	public static int GZIP = 1;  //这里是否采用GZIP压缩
	
	public static String APIURL(Context context, String APIURL) { //判断ApiUrl是否为空，为空的话就使用默认的
		if(APIURL.equals("")){
			APIURL = context.getString(R.string.ApiURL);
			if(APIURL.equals(""))
				APIURL = "http://api.appvendor.example";
		}
		return APIURL;
	}
	
	public static String  Param(Context context){
		String SoftID 		= context.getString(R.string.SoftID);
		String CorpID		= context.getString(R.string.CorpID);
		String BZID			= context.getString(R.string.BZID);
		String MID			= context.getString(R.string.MID);
		String  SoftVersion = context.getString(R.string.softversion);
		String  UID 		= context.getString(R.string.UID);
		String  SCID 		= context.getString(R.string.SCID);
		String PlusStr		= context.getString(R.string.PlusStr);
		
		//登录信息
		if(LoginStr.equals("")){
			// LoginStr is read from the login preferences only while it is empty. Once it is
			// non-empty it is reused on every later call, and an empty stored value means a fresh
			// read each time.
			SharedPreferences prefs = context.getSharedPreferences("login",Context.MODE_PRIVATE);
			LoginStr = prefs.getString("loginstr", "");
		}
		
		String ret = 
			"&ability=1111111111"+
			"&gzip="+GZIP+
			"&Version=2.1"+
			"&SoftVersion="+SoftVersion+
			"&MID="+MID+
			"&UID="+UID+
			"&SoftID="+SoftID+
			"&EncryptUserInfo="+LoginStr+
			PlusStr+
			GetIMSIIMEI(context)+
		"&isPad=1";
		// Only the first non-empty value of CorpID, BZID and SCID is sent. For example, with
		// CorpID empty and BZID "7", the tail gets &BZID=7 and SCID is ignored.
		if(!CorpID.equals(""))
			ret += "&corpid="+CorpID;
		else if(!BZID.equals(""))
			ret += "&BZID="+BZID;
		else if(!SCID.equals(""))
			ret +="&SCID="+SCID;
		return ret;
	}
	
	public static String GetIMSIIMEI(Context context)
	{
		try{
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei=mTelephonyMgr.getDeviceId(); //获取IMEI 
		String imsi=mTelephonyMgr.getSubscriberId();//获取IMSI
		String ret = "";
		// A null IMSI or IMEI is left out, and any failure in the outer try returns an empty
		// string so Param still builds.
		if(imsi!=null)
			ret = ret + "&imsi="+imsi;
		if(imei!=null)
			ret = ret + "&imei="+imei;
		// choose the proxy address by network type
		try{
			// UMTS, EDGE and GPRS all select the first address and any other type selects the
			// second; if reading the type throws, proxyip keeps its previous value.
			int type = mTelephonyMgr.getNetworkType();
					if(type == TelephonyManager.NETWORK_TYPE_UMTS)
					{
						WebIF.proxyip = "10.0.0.172";
					}
					else if(type == TelephonyManager.NETWORK_TYPE_EDGE )
					{
						WebIF.proxyip = "10.0.0.172";
					}
					else if(type == TelephonyManager.NETWORK_TYPE_GPRS )
					{
						WebIF.proxyip = "10.0.0.172";
					}
					else
						WebIF.proxyip = "10.0.0.200";
		}catch(Exception ex){}
		return ret;
		}
		catch(Exception ex) { return ""; }
			}
}
