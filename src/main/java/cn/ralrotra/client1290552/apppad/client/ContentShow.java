/*
 * Builds a complete HTML page for one content item, ready for display, and can start the screen
 * that shows it. getHtml fetches a Model.HtmlPageInfo through ApiAction.getContentShow. It then
 * writes an optional centred title block and one styled div per content entry into the html field,
 * with selectType rendering each entry by its TYPE. Last, it wraps the result in a body styled
 * from the "htmlshow" preferences. Links use custom schemes (action:, nav:, link:, img:, down:,
 * video:) for whatever displays the page to handle.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.ApiAction;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;

public class ContentShow {
	Context context;
	private Model.ActionItem ai;
	private Handler handler;

	private String html;
	boolean CanRefresh = false;
	int CurrentPage = 1;

	/**
	 * Holds the result of the latest fetch; it is null after a fetch that returned null, because
	 * it is assigned before the null check.
	 */
	public Model.HtmlPageInfo htmlInfo;
	boolean IsOrgHtml = false;

	boolean loading = false;

	String NavID = "";

	/**
	 * Read from preferences at construction, or set by the four-argument getHtml, and passed
	 * straight to getContentShow.
	 */
	int NoOptimize;
	boolean NightMode = false;

	String Refresh = "";

	public ContentShow(Context _context) {
		this.context = _context;
		this.html = new String();
		// prefs must be set here, before any getHtml call, because selectType reads ShowImg from
		// it.
		prefs = context.getSharedPreferences("htmlshow", Context.MODE_PRIVATE);
		NoOptimize = prefs.getInt("NoOptimize", 0);
		NightMode = prefs.getBoolean("NightMode", false);
	}

	public ContentShow(Context _context, Model.ActionItem _ai, Handler _handler) {
		this(_context);
		this.ai = _ai;
		this.handler = _handler;
	}

	SharedPreferences prefs;

	/**
	 * Needs the three-argument constructor, because ai's fields are read. NavID, Refresh and
	 * NoOptimize carry whatever the last getHtml overload stored.
	 */
	public String getHtml() {
		ApiAction ac = new ApiAction(this.context, this.handler, this.ai);
		htmlInfo = ac.getContentShow(context, this.ai.ZID, this.ai.ActionID,
				this.ai.SourceID, this.ai.ActionParam, 0, NoOptimize, NavID,
				Refresh, StaticVariable.screenWidth, this.ai);

		// A failed fetch returns an empty string, not a wrapped empty page, and leaves the html
		// field unchanged.
		if (htmlInfo == null)
			return "";

		// Reset so a repeated call does not append to the previous page.
		this.html = "";
		boolean IsShowTitle = false;
		if (!htmlInfo.CorpTitle.equals("")) {
			html += "<div style=\"text-align:center;font-size:larger;color:#2222ff\">"
					+ encode(htmlInfo.CorpTitle) + "</div>";
			IsShowTitle = true;
		}
		if (!htmlInfo.CorpAddDate.equals("")) {
			html += "<div style=\"text-align:center;font-size:small;\">"
					+ encode(htmlInfo.CorpAddDate) + "</div>";
			IsShowTitle = true;
		}

		if (!htmlInfo.CorpSource.equals("")) {
			html += "<div style=\"text-align:center;font-size:small;\">来源:"
					+ encode(htmlInfo.CorpSource) + "</div>";
			IsShowTitle = true;
		}

		if (IsShowTitle) {
			html += "<hr style=\"border:1px solid black;\" />";
		}

		if (!htmlInfo.OrgHTML.equals("")) {
		}

		// Each entry becomes a div whose colour and background declarations are left out when
		// empty. selectType appends its markup to the html field between the opening div and the
		// closing strong and div tags.
		for (Model.HtmlContentInfo item : htmlInfo.HtmlContentInfos) {
			html += "<div style=\""
					+ (item.FORECOLOR.equals("") ? ""
							: ("color:" + encode(item.FORECOLOR) + ";"))
					+ (item.BGCOLOR.equals("") ? "" : ("background-color:"
							+ encode(item.BGCOLOR) + ";")) + "\">";
			if (item.STRONG)
				html += "<strong>";
			selectType(item, item.TYPE);
			html += (item.STRONG ? "</strong>" : "") + "</div>";
		}
		String fontSize = "";
		// Re-read on every call, so text size and night mode changes take effect on the next
		// render.
		prefs = this.context.getSharedPreferences("htmlshow",
				Context.MODE_PRIVATE);

		int size=prefs.getInt("txtSize", android.R.style.TextAppearance_Small);

		// Only the three stored appearance values map to a size, for example Medium gives "large".
		// Any other value leaves font-size empty in the body style.
		switch (size) {
		case android.R.style.TextAppearance_Large:
			fontSize = "x-large";
			break;
		case android.R.style.TextAppearance_Medium:
			fontSize = "large";
			break;
		case android.R.style.TextAppearance_Small:
			fontSize = "medium";
			break;
		}
		
		NightMode = prefs.getBoolean("NightMode", false);
		String backcolor = "";
		String txtcolor = "";
		
		// With night mode off, both colours stay empty, so the body style carries blank values and
		// the page keeps the viewer's defaults.
		if (NightMode) {
			backcolor = "#000000";
			txtcolor = "#dddddd";
		}

		String result = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head><body style=\";background-color:"
				+ backcolor
				+ ";color:"
				+ txtcolor
				+ ";font-size:"
				+ fontSize
				+ "\">" + html + "</body></html>";
		return result;
	}

	public String getHtml(int _noOptimize, String _navID, String _refresh,
			int _currentPage) {
		this.NavID = _navID;
		this.Refresh = _refresh;
		this.CurrentPage = _currentPage;

		NoOptimize = _noOptimize;

		return getHtml();
	}

	public String getHtml(String _sourceID) {
		this.ai.SourceID = _sourceID;
		return getHtml();
	}

	/**
	 * String.valueOf turns a null field into the text "null" before escaping.
	 */
	private static String encode(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

	/**
	 * Escaping runs first so the inserted <br/> is not escaped. Only CRLF becomes a line break;
	 * every space becomes &nbsp; so runs of spaces are kept.
	 */
	private static String text(String s) {
		return encode(s).replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
	}

	/**
	 * Appends one entry's markup to the html field. An unknown TYPE appends nothing, which leaves
	 * an empty div.
	 */
	private void selectType(Model.HtmlContentInfo item, int TYPE) {
		switch (TYPE) {
		// Centred action link that shows an image through the resize proxy when IMGURL is set,
		// otherwise the escaped text.
		case -3:
			html += "<center><a href=\"action:" + encode(item.URL) + "\">";
			if (item.IMGURL.equals(""))
				html += text(item.TXT);
			else
				html += "<img src=\"http://api.imageproxy.example/utility/ImageShow.ashx?LimitWidth="
						+ StaticVariable.screenWidth
						+ "&U="
						+ encode(item.IMGURL)
						+ URLParam.Param(this.context) + "\"/> ";
			html += "</a></center>";
			break;
		case -2:
			html += "<hr style=\"border:1px solid black\"/>";
			break;
		case -1:
			html += "<a href=\"nav:" + encode(item.NAVID) + "\">"
					+ text(item.TXT) + "</a>";
			break;
		case 0:
			html += text(item.TXT);
			break;
		case 1:
			html += "<a href=\"link:" + encode(item.URL) + "\">"
					+ text(item.TXT) + "</a>";
			break;
		case 2:
			// ShowImg defaults to 1 (show images). Any other value replaces the image with a
			// bracketed placeholder label that still links to img:.
			if (prefs.getInt("ShowImg", 1) == 1) {
				String tmp = encode(item.IMGURL);
				html += "<a href=\"img:" + tmp
						+ "\"><img src=\"http://api.imageproxy.example/utility/ImageShow.ashx?LimitWidth="
						+ StaticVariable.screenWidth + "&U=" + tmp
						+ URLParam.Param(this.context) + "\"/></a>";
			} else {
				html += "<a href=\"img:" + encode(item.IMGURL) + "\">【图片】</a>";
			}
			break;
		case 3:
			int ShowImg = prefs.getInt("ShowImg", 1);

			String tmp = encode(item.IMGURL);
			html += "<a href=\"link:" + encode(item.URL) + "\">";
			if (ShowImg == 1) {
				html += "<img src=\"http://api.imageproxy.example/utility/ImageShow.ashx?LimitWidth="
						+ StaticVariable.screenWidth
						+ "&U="
						+ tmp
						+ URLParam.Param(this.context) + "\"/> ";
			} else {
				html += "【图片】";
			}
			html += "</a>";
			break;
		case 4:
			html += "<a href=\"link:" + encode(item.URL) + "\">【内嵌页】</a>";
			break;
		// Types 5 and 7 differ only in the trailing line break.
		case 5:
			html += "<a href=\"down:" + encode(item.URL) + "\">"
					+ text(item.TXT) + "</a><br />";
			break;
		case 6:
			html += "<a href=\"video:" + encode(item.URL) + "\">"
					+ text(item.TXT) + "</a>";
			break;
		case 7:
			html += "<a href=\"down:" + encode(item.URL) + "\">"
					+ text(item.TXT) + "</a>";
			break;
		}
	}

	public void show() {
		Intent newIntent = new Intent();
		newIntent.setClass(this.context, ContentShow_WebViewActivity.class);
		newIntent.putExtra("ActionItem", ai);
		// Lets startActivity succeed when context is not an Activity.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(newIntent);
	}
}
