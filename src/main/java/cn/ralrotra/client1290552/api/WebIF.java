/*
 * Fetches JSON replies, downloads or decodes images and sends multipart uploads over
 * HttpURLConnection, and every method uses the same retry loop. An IOException other than a
 * timeout or a bad URL earns up to three more attempts, and any other failure ends the loop and is
 * rethrown as an Exception carrying the message held in rs. The static flags useProxy and
 * lastProxy are shared by every method. Each call resets useProxy, but lastProxy carries the route
 * of the last HTTP 200 into later calls. JSON replies may be cached as files on external storage
 * and read back either before the request, while still fresh, or after it fails. Callers start
 * with the string-URL GetJSONObject, which may turn a long query string into a POST body before
 * delegating to the url/param overload.
 */
package cn.ralrotra.client1290552.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Static-only helper whose state lives entirely in the static fields below, so concurrent calls
 * read and write the same proxy flags.
 */
public class WebIF {
	
	/**
	 * Connect and read timeout in milliseconds for the JSON and image methods; PostFile sets its
	 * own 120-second connect timeout and no read timeout.
	 */
	private static int timeout=10000;
	/**
	 * Route of the current attempt: set to false on entry to each request method, turned on when a
	 * direct attempt hits an unreachable or unresolved host, and turned off by any other
	 * IOException while on.
	 */
	private static boolean useProxy=false;
	/**
	 * Set after an HTTP 200, to whether that request went through the proxy, and cleared by an
	 * IOException on the proxy. While it is true, every attempt of every method goes through the
	 * proxy, whatever useProxy says.
	 */
	private static boolean lastProxy=false;
	
	/**
	 * Host of the HTTP proxy, always dialled on port 80; it is public and mutable, so it may
	 * change between calls.
	 */
	public static String proxyip="10.0.0.172";
	
	/**
	 * The whole text of a reader; org.json's JSONTokener parses a String.
	 */
	private static String readText(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// The loop ends when read returns -1 at end of stream; a zero could only come from an
		// empty buffer, which this one never is.
		for (int n; (n = reader.read(buf)) > 0;)
			sb.append(buf, 0, n);
		return sb.toString();
	}
	
	/**
	 * Serves a fresh cached reply without touching the network only when CacheTimeSecond is
	 * positive, ShowNetError is true and forceRefresh is false. forceRefresh skips only this early
	 * read, not the overload's fallback to the cache after a failed request.
	 */
	public static JSONObject GetJSONObject(final Context context,final String fullurl,final int CacheTimeSecond,final boolean ShowNetError,final boolean forceRefresh) throws Exception
	{
		JSONObject jsonObject;
		if (CacheTimeSecond>0&&ShowNetError&&!forceRefresh)
		{
			// Same name scheme as the overload's write, so a reply cached there under url plus "?"
			// plus param is found here under the full URL string.
			String jsonCacheName="ZHUI_JSONCACHE_"+Func.EncodeMD5Hex(fullurl)+".json";
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				String cachePath=Environment.getExternalStorageDirectory().getPath()+File.separatorChar+"Android/data/"+context.getPackageName()+"/files/"+jsonCacheName;
				File cacheFile=new File(cachePath);
				if (cacheFile.exists())
				{
					long ageMillis=System.currentTimeMillis()-cacheFile.lastModified();
					// Age in whole seconds, truncated: with CacheTimeSecond 60, a file written
					// 59900 ms ago counts as 59 and is used, one written 60000 ms ago is not.
					long filesec=TimeUnit.MILLISECONDS.toSeconds(ageMillis);
					if (filesec<CacheTimeSecond)
					{
						FileInputStream cachefiles=new FileInputStream(cacheFile);
						// A cached file that is not a valid JSON object throws JSONException out
						// of this method instead of falling through to the network.
						JSONTokener jsonParse=new JSONTokener(readText(new InputStreamReader(cachefiles,"UTF-8")));
						cachefiles.close();
						jsonObject=new JSONObject(jsonParse);
						Log.d("ZhuiDebug", "Load From Cache,CacheTime:"+filesec);
						return jsonObject;
					}
					else
					{
						Log.d("ZhuiDebug", "Outof CahceTime:"+filesec);
					}
				}
			}
			else
			{
				Log.d("ZhuiDebug", "NoSDCard");
			}
		}
		
		String url="";
		String param="";
		if (fullurl.indexOf("?")>0&&fullurl.length()>1000)
		{
			url=fullurl.substring(0, fullurl.indexOf("?"));
			param=fullurl.substring(fullurl.indexOf("?")+1);
			jsonObject = GetJSONObject(context,url, param,CacheTimeSecond,ShowNetError);
		}
		else
		{
			jsonObject = GetJSONObject(context,fullurl, "",CacheTimeSecond,ShowNetError);
		}
		return jsonObject;
	}
	
	/**
	 * Sends a form-encoded POST when param is non-empty and a GET otherwise. It caches a good
	 * reply and, on failure with ShowNetError true, returns a still-fresh cached copy before
	 * throwing rs.
	 */
	public static JSONObject GetJSONObject(final Context context,final String url, final String param,final int CacheTimeSecond,final boolean ShowNetError) throws Exception {
		JSONObject jsonObject = null;
		String rs = "";
		
		// Reset per call, so only lastProxy carries a proxy choice from an earlier call.
		useProxy=false;
		// try_count is set to -1 at the top of each pass, and only the IOException branch puts it
		// back to 0, so every other outcome ends the loop after one attempt.
		int try_count = 0;
		int retryCount = 0;
		// Sets the process-wide http.keepAlive property, which HttpURLConnection reads when
		// deciding whether to reuse connections.
		System.setProperty("http.keepAlive", "false");
		while (try_count > -1) {
			try_count = -1;
			Log.d("ZhuiDebug", "proxy:"+useProxy+":retryCount:" + retryCount + ":GetJSONObject:" + url + ":param:"+ param);
			URL aryURL = null;
			HttpURLConnection con = null;
			try {
				aryURL = new URL(url);
				// Either flag selects the proxy; setting useProxy here lets a later HTTP 200
				// record the proxy in lastProxy.
				if (!useProxy&&!lastProxy) {
					con = (HttpURLConnection) aryURL.openConnection();
				} else {
					useProxy = true;
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80));
					con = (HttpURLConnection) aryURL.openConnection(proxy);
				}
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				if (!param.equals("")) {
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				} else {
					con.setRequestMethod("GET");
				}
				con.setUseCaches(false);
				con.setRequestProperty("Charset", "UTF-8");
				// Advertises gzip; the body is unwrapped below only when the server's
				// Content-Encoding says gzip.
				con.setRequestProperty("Accept-Encoding", "gzip");
				
				if (!param.equals("")) {
					DataOutputStream wr = new DataOutputStream(con.getOutputStream());
					// writeBytes keeps only the low byte of each char, so param should already be
					// URL-encoded ASCII. getOutputStream opens the connection itself, so the
					// connect() below is then ignored.
					wr.writeBytes(param);
					wr.flush();
					wr.close();
				}

				con.connect();
				int repcode=con.getResponseCode();
				if (repcode == HttpURLConnection.HTTP_OK) {
					// Recorded only on HTTP 200, so later calls start on whichever route last
					// succeeded.
					lastProxy=useProxy;
					InputStream the_stream = con.getInputStream();
					String encoding = con.getContentEncoding();
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						the_stream = new GZIPInputStream(the_stream);
					}
					// Decoded as UTF-8 whatever charset the server declares; a body that is not a
					// JSON object raises JSONException, handled below without retry.
					JSONTokener jsonParse = new JSONTokener(readText(new InputStreamReader(the_stream,"UTF-8")));
					jsonObject = new JSONObject(jsonParse);
					
					// Only replies whose StatusInfo.Status is "1" are cached. The file name is the
					// MD5 of the full URL, url and param joined again as the caller passed them.
					if (CacheTimeSecond>0&&jsonObject.has("StatusInfo")&&jsonObject.getJSONObject("StatusInfo").getString("Status").equals("1"))
					{
						String jsonCacheName="ZHUI_JSONCACHE_"+Func.EncodeMD5Hex(param.equals("")?url:url+"?"+param)+".json";
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{
							String cachePath=Environment.getExternalStorageDirectory().getPath()+File.separatorChar+"Android/data/"+context.getPackageName()+"/files/"+jsonCacheName;
							FileOutputStream cachefiles;
							try {
								File cacheFile=new File(cachePath);
								if (!cacheFile.exists())
								{
									// Creates the package's files directory on first use.
									cacheFile.getParentFile().mkdirs();
									cacheFile.createNewFile();
								}
								cachefiles=new FileOutputStream(cacheFile,false);
								cachefiles.write(jsonObject.toString().getBytes("UTF-8"));
								cachefiles.close();
							} catch (Exception e) {
								// A failed cache write is only printed; the fetched reply is still
								// returned.
								e.printStackTrace();
							}
						}
					}
					
					the_stream.close();
					con.disconnect();
					return jsonObject;
				} else {
					// Any non-200 status ends the loop with no retry and no change of route.
					rs="服务器端返回错误状态："+repcode;
					con.disconnect();
				}
			} catch (MalformedURLException ex) {
				rs="网址格式错误,请确认："+url;
				
			} catch (SocketTimeoutException se) {
				Log.d("ZhuiNetworkError", "SocketTimeoutException:"+se.getMessage()+",当前proxy："+ useProxy);
				rs="连接服务器超时，请重试";
				
			} catch (IOException ioe) {
				Log.d("ZhuiNetworkError", "IOException:"+ioe.getMessage());
				retryCount += 1;
				// The first three IOExceptions each lead to another pass; the fourth sets the
				// final message and leaves try_count at -1, so at most four attempts are made.
				if (retryCount <= 3) {
					try_count = 0;
				} else {
					rs="网络连接错误，请确认您的网络是否正常。";
				}
				// unreachable/unresolved host: switch to the proxy, otherwise leave it
				if ((String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unreachable")>-1||String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unresolved")>-1)&&!useProxy)
				{
					// String.valueOf turns a null message into "null", so this test cannot throw.
					useProxy = true;
				}
				else
				{
					// A direct attempt that fails for another reason stays direct; a proxy attempt
					// that fails for any reason clears both flags, so the next attempt and later
					// calls go direct.
					if (useProxy)	useProxy = lastProxy = false;
				}
				
			} catch (JSONException jex)
			{
				// con is always set by the time the reply is parsed, so this disconnect never sees
				// null.
				con.disconnect();
				rs="数据解析错误："+jex.getMessage();
			} catch (Exception e) {
				// Any other exception, runtime ones included, ends the loop without retry.
				rs="出现错误："+e.getMessage();
			}
		}
		// network failed: fall back to a cached copy that is still fresh
		if (ShowNetError)
		{
			// Runs after every failed loop when ShowNetError is true, forceRefresh calls included,
			// with the same age test as the early read; a CacheTimeSecond of zero or less never
			// matches a file aged zero seconds or more.
			Log.d("ZhuiDebug", "NetWork Error:"+rs);
			String jsonCacheName="ZHUI_JSONCACHE_"+Func.EncodeMD5Hex(param.equals("")?url:url+"?"+param)+".json";
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				String cachePath=Environment.getExternalStorageDirectory().getPath()+File.separatorChar+"Android/data/"+context.getPackageName()+"/files/"+jsonCacheName;
				File cacheFile=new File(cachePath);
				if (cacheFile.exists())
				{
					long ageMillis=System.currentTimeMillis()-cacheFile.lastModified();
					long filesec=TimeUnit.MILLISECONDS.toSeconds(ageMillis);
					if (filesec<CacheTimeSecond)
					{
						FileInputStream cachefiles=new FileInputStream(cacheFile);
						JSONTokener jsonParse=new JSONTokener(readText(new InputStreamReader(cachefiles,"UTF-8")));
						cachefiles.close();
						jsonObject=new JSONObject(jsonParse);
						Log.d("ZhuiDebug", "Load From Cache,CacheTime:"+filesec);
						return jsonObject;
					}
					else
					{
						Log.d("ZhuiDebug", "Outof CahceTime:"+filesec);
					}
				}
			}
			else
			{
				Log.d("ZhuiDebug", "NoSDCard");
			}
		}
		throw new Exception(rs);
	}
	
	
	/**
	 * Uses the same retry and proxy rules as the JSON request, saves the body at savepath plus an
	 * extension taken from the Content-Type and returns the path actually written.
	 */
	public static String DownloadImageToFile(final String imageurl,final String savepath) throws Exception
	{
		String rs="";
		String downloadpath="";
		useProxy=false;
		int try_count = 0;
		int retryCount = 0;
		System.setProperty("http.keepAlive", "false");
		while (try_count > -1) {
			try_count = -1;
			URL aryURL = null;
			HttpURLConnection con = null;
			try {
				aryURL = new URL(imageurl);
				if (!useProxy&&!lastProxy) {
					con = (HttpURLConnection) aryURL.openConnection();
				} else {
					useProxy = true;
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80));
					con = (HttpURLConnection) aryURL.openConnection(proxy);
				}

				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				
				con.setRequestMethod("GET");
				con.setUseCaches(false);
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Accept-Encoding", "gzip");
			
				con.connect();
				int repcode=con.getResponseCode();
				// Read before the status check; a null Content-Type reaches toLowerCase below and
				// ends in the general Exception branch with no retry.
				String filetype=con.getContentType();
				
				
				if (repcode == HttpURLConnection.HTTP_OK) {
					lastProxy=useProxy;
					InputStream the_stream = con.getInputStream();
					String encoding = con.getContentEncoding();
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						the_stream = new GZIPInputStream(the_stream);
					}
					//判断文件后缀
					downloadpath=savepath;
					// Matched on the end of the lowercased type: "image/png" gives ".png",
					// "image/jpeg" gives ".jpeg", and a type such as "image/webp" leaves savepath
					// unchanged.
					if (filetype.toLowerCase().endsWith("png"))
						downloadpath+=".png";
					else if (filetype.toLowerCase().endsWith("jpg"))
						downloadpath+=".jpg";
					else if (filetype.toLowerCase().endsWith("jpeg"))
						downloadpath+=".jpeg";
					else if (filetype.toLowerCase().endsWith("bmp"))
						downloadpath+=".bmp";
					else if (filetype.toLowerCase().endsWith("gif"))
						downloadpath+=".gif";
					
					
					File imgfile = new File(downloadpath);
					// Creates or overwrites the file; a missing parent directory raises
					// FileNotFoundException, which as an IOException goes through the retry
					// branch.
					FileOutputStream imgout = new FileOutputStream(imgfile);
					
					// Copied in 5000-byte chunks after any gzip wrapper, so the file holds the
					// decoded image bytes.
					byte[] readbuf = new byte[5000];
					int readLen = 0;

					while ((readLen = the_stream.read(readbuf)) != -1) {
						imgout.write(readbuf, 0, readLen);
					}
					
					imgout.flush();
					imgout.close();
					the_stream.close();
					con.disconnect();
					
					return downloadpath;
				} else {
					rs="服务器端返回错误状态："+repcode;
					con.disconnect();
				}
			} catch (MalformedURLException ex) {
				rs="网址格式错误,请确认："+imageurl;
			} catch (SocketTimeoutException se) {
				Log.d("ZhuiNetworkError", "SocketTimeoutException:"+se.getMessage()+",当前proxy："+ useProxy);
				rs="连接服务器超时，请重试";
			} catch (IOException ioe) {
				Log.d("ZhuiNetworkError", "IOException:"+ioe.getMessage());
				retryCount += 1;
				if (retryCount <= 3) {
					try_count = 0;
				} else {
					rs="网络连接错误，请确认您的网络是否正常。";
				}
				if ((String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unreachable")>-1||String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unresolved")>-1)&&!useProxy)
				{
					useProxy = true;
				}
				else
				{
					if (useProxy)	useProxy = lastProxy = false;
				}
			} catch (Exception e) {
				rs="出现错误："+e.getMessage();
			}
		}
		throw new Exception(rs);
	}
	
	/**
	 * Streams the body into fs, which this method closes on success. On failure fs is left open
	 * for the caller. A retry after a broken download writes over what the broken one wrote.
	 */
	public static void DownloadImageToCacheFile(final String imageurl,final FileOutputStream fs) throws Exception
	{
		String rs="";
		// Taken once, before any attempt, and it is the offset each successful attempt truncates
		// back to.
		long start=fs.getChannel().position();
		useProxy=false;
		int try_count = 0;
		int retryCount = 0;
		System.setProperty("http.keepAlive", "false");
		while (try_count > -1) {
			try_count = -1;
			URL aryURL = null;
			HttpURLConnection con = null;
			try {
				aryURL = new URL(imageurl);
				if (!useProxy&&!lastProxy) {
					con = (HttpURLConnection) aryURL.openConnection();
				} else {
					useProxy = true;
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80));
					con = (HttpURLConnection) aryURL.openConnection(proxy);
				}
				
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				
				con.setRequestMethod("GET");
				con.setUseCaches(false);
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Accept-Encoding", "gzip");
				// Asks the server to drop the connection after this reply, alongside the keepAlive
				// property set above.
				con.setRequestProperty("Connection", "Close");
				
				con.connect();
				int repcode=con.getResponseCode();
				
				
				if (repcode == HttpURLConnection.HTTP_OK) {
					lastProxy=useProxy;
					InputStream the_stream = con.getInputStream();
					String encoding = con.getContentEncoding();
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						the_stream = new GZIPInputStream(the_stream);
					}								
					byte[] readbuf = new byte[5000];
					int readLen = 0;
					
					// FileChannel moves its position back to the new size when the position lies
					// past it, so the copy resumes writing at start.
					fs.getChannel().truncate(start);
					while ((readLen = the_stream.read(readbuf)) != -1) {
						fs.write(readbuf, 0, readLen);
					}
					
					fs.flush();
					fs.close();
					the_stream.close();
					con.disconnect();
					return ;
				} else {
					rs="服务器端返回错误状态："+repcode;
					con.disconnect();
				}
			} catch (MalformedURLException ex) {
				rs="网址格式错误,请确认："+imageurl;
			} catch (SocketTimeoutException se) {
				Log.d("ZhuiNetworkError", "SocketTimeoutException:"+se.getMessage()+",当前proxy："+ useProxy);
				rs="连接服务器超时，请重试";
			} catch (IOException ioe) {
				Log.d("ZhuiNetworkError", "IOException:"+ioe.getMessage());
				retryCount += 1;
				if (retryCount <= 3) {
					try_count = 0;
				} else {
					rs="网络连接错误，请确认您的网络是否正常。";
				}
				if ((String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unreachable")>-1||String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unresolved")>-1)&&!useProxy)
				{
					useProxy = true;
				}
				else
				{
					if (useProxy)	useProxy = lastProxy = false;
				}
			} catch (Exception e) {
				rs="出现错误："+e.getMessage();
			}
		}
		throw new Exception(rs);
	}
	

	/**
	 * Decodes the image straight from the stream without saving it and never checks the response
	 * code. An error status makes getInputStream throw an IOException, which takes the retry
	 * branch, and data BitmapFactory cannot decode comes back as null.
	 */
	public static Bitmap ImageShow(final String path) throws Exception {
		Bitmap img = null;
		String rs = "";
		useProxy=false;
		int try_count = 0;
		int retryCount = 0;
		System.setProperty("http.keepAlive", "false");
		while (try_count > -1) {
			try_count = -1;
			URL aryURL = null;
			HttpURLConnection con = null;
			try {
				aryURL = new URL(path);
				if (!useProxy&&!lastProxy) {
					Log.d("CheckNewService", "ImageShow No Proxy Mode");
					con = (HttpURLConnection) aryURL.openConnection();
				} else {
					useProxy = true;
					Log.d("CheckNewService", "ImageShow Proxy Mode");
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80));
					con = (HttpURLConnection) aryURL.openConnection(proxy);
				}
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setDoInput(true);
				
				InputStream the_stream = con.getInputStream();
				img = BitmapFactory.decodeStream(the_stream);
				the_stream.close();
				
				// Recorded after any readable stream, whether or not it decoded.
				lastProxy=useProxy;
				con.disconnect();
				return img;
			
			} catch (MalformedURLException ex) {
				rs="网址格式错误,请确认："+path;
			} catch (SocketTimeoutException se) {
				Log.d("ZhuiNetworkError", "SocketTimeoutException:"+se.getMessage()+",当前proxy："+ useProxy);
				rs="连接服务器超时，请重试";
			} catch (IOException ioe) {
				Log.d("ZhuiNetworkError", "IOException:"+ioe.getMessage());
				retryCount += 1;
				if (retryCount <= 3) {
					try_count = 0;
				} else {
					rs="网络连接错误，请确认您的网络是否正常";
				}
				if ((String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unreachable")>-1||String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unresolved")>-1)&&!useProxy)
				{
					useProxy = true;
				}
				else
				{
					if (useProxy)	useProxy = lastProxy = false;
				}
			} catch (Exception e) {
				rs="Exception ex："+e.getMessage();
			}
		}
		throw new Exception(rs);
	}
	
	
	/**
	 * Sends param and files as one multipart/form-data POST and parses the reply as JSON, with no
	 * cache. Each param pair becomes a text part with its value URL-decoded, and each FormFile a
	 * file part.
	 */
	public static JSONObject PostFile(final String url, final String param, FormFile[] files) throws Exception {

		JSONObject jsonObject = null;
		String rs = "";
		// Written as "--" plus this string before every part and with a trailing "--" after the
		// last one.
		String boundary="7d4a6d158c9sf";
		
		System.setProperty("http.keepAlive", "false");
		useProxy=false;
		// Counts like the other loops but with 1 meaning go again and 0 meaning stop.
		int try_count = 1;
		int retryCount = 0;
		while (try_count > 0) {
			try_count = 0;
			
			URL aryURL = null;
			HttpURLConnection con = null;
			try {
				aryURL = new URL(url);
				if (!useProxy&&!lastProxy) {
					con = (HttpURLConnection) aryURL.openConnection();
				} else {
					useProxy = true;
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80));
					con = (HttpURLConnection) aryURL.openConnection(proxy);
				}
				// No read timeout is set here, so reading the reply uses the connection's default.
				con.setConnectTimeout(120000);
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Close");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + boundary);
		
				con.connect();
				
				StringBuilder sb = new StringBuilder();
				// Only pairs with exactly one non-empty value are sent: "a=1&b=x%20y&c&d=e=f&k="
				// yields a="1" and b="x y" and drops "c", "d=e=f" and "k=", since split discards
				// trailing empty strings. An empty param sends no text parts.
				String [] paramAry=param.split("&");
				for (String the_param:paramAry)
				{
					String [] paramKV=the_param.split("=");
					if (paramKV.length==2)
					{
						sb.append("--" + boundary + "\r\n");
						sb.append("Content-Disposition: form-data; name=\"" + paramKV[0] + "\"" + "\r\n" + "\r\n");
						sb.append(URLDecoder.decode(paramKV[1], "UTF-8"));
						sb.append("\r\n");
					}
				}
				DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
				// getBytes() with no argument uses the platform default charset, while the header
				// lines below go through writeBytes, which keeps only the low byte of each char.
				outStream.write(sb.toString().getBytes());
				
				// An empty files array sends only the text parts and the closing boundary; a null
				// one throws NullPointerException, which the general branch turns into the error
				// message.
				for (FormFile file:files)
				{
					outStream.writeBytes("--" + boundary + "\r\n");
					// The file name is URL-encoded so that writeBytes can carry it as ASCII.
					outStream.writeBytes("Content-Disposition: form-data;" + "name=\"" + file.getFormname() + "\";" + "filename=\"" + URLEncoder.encode(file.getFileName()) + "\"" + "\r\n");
					outStream.writeBytes("Content-Type: " + file.getContentType() + "\r\n\r\n");
					
					outStream.write(file.getData(), 0, file.getData().length);
					outStream.writeBytes("\r\n");
				}
				outStream.writeBytes("--" + boundary + "--" + "\r\n");
				outStream.flush();
				outStream.close();
				
				// First read of the server's reply; an IOException here goes through the retry
				// branch, which rebuilds and resends the whole body.
				int repcode=con.getResponseCode();
				if (repcode == HttpURLConnection.HTTP_OK) {
					lastProxy=useProxy;
					InputStream the_stream = con.getInputStream();
					String encoding = con.getContentEncoding();
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						the_stream = new GZIPInputStream(the_stream);
					}
					JSONTokener jsonParse = new JSONTokener(readText(new BufferedReader(new InputStreamReader(the_stream,"UTF-8"))));
					jsonObject = new JSONObject(jsonParse);
					the_stream.close();
					con.disconnect();
					return jsonObject;
				} else {
					rs="服务器端返回错误状态："+repcode;
					con.disconnect();
				}
			} catch (MalformedURLException ex) {
				rs="网址格式错误,请确认："+url;
				
			} catch (SocketTimeoutException se) {
				rs="连接服务器超时，请重试";
				
			} catch (IOException ioe) {
				// Same four-attempt rule as the other methods, but nothing is logged.
				retryCount += 1;
				if (retryCount <= 3) {
					try_count = 1;
				} else {
					rs="网络连接错误，请确认您的网络是否正常";
				}
				if ((String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unreachable")>-1||String.valueOf(ioe.getMessage()).toLowerCase().indexOf("unresolved")>-1)&&!useProxy)
				{
					useProxy = true;
				}
				else
				{
					if (useProxy)	useProxy = lastProxy = false;
				}
				
			} catch (JSONException jex)
			{
				con.disconnect();
				rs="数据解析错误："+jex.getMessage();
			} catch (Exception e) {
				rs="出现错误："+e.getMessage();
			}
		}
		throw new Exception(rs);
	}

}
