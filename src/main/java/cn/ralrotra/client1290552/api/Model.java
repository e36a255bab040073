/*
 * Turns the server's JSON replies into Serializable value objects, each built by passing a
 * JSONObject to its constructor. Fields are read with org.json's opt getters, so a missing key
 * gives 0 for a number (PageInfo uses 1 instead) and false for a flag read through bool. Top-level
 * replies start with a StatusInfo taken from the nested "StatusInfo" object. Nested arrays become
 * lists by handing an element type's constructor to list. ActionItem alone can be written back out
 * as JSON text.
 */
package cn.ralrotra.client1290552.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * The server's replies. Each JSON key is the field's name; a String the reply leaves out is "",
 * a list left out is empty, and "StatusInfo" carries the status of every reply.
 */
public class Model {

	/**
	 * True only when the key's text is "1" or, ignoring case, "true". optString renders a JSON
	 * true as "true" and a JSON number 1 as "1", so both forms count; a missing key, "0" or "yes"
	 * give false.
	 */
	static boolean bool(JSONObject json, String key) {
		String v = json.optString(key);
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	/** The objects of the array under key, each read by make; empty when the reply leaves it out. */
	static <T> ArrayList<T> list(JSONObject json, String key, Function<JSONObject, T> make) {
		ArrayList<T> list = new ArrayList<T>();
		// optJSONArray gives null for a missing key or a non-array value, and the loop's ary !=
		// null test then ends it at once with an empty list.
		JSONArray ary = json.optJSONArray(key);
		for (int i = 0; ary != null && i < ary.length(); i++)
			list.add(make.apply(ary.optJSONObject(i)));
		return list;
	}

	/**
	 * Shared by every type whose actions sit under "ActionItems"; ZIDList reads its menu under
	 * "MenuActionItems" and so calls list directly.
	 */
	static ArrayList<ActionItem> actionItems(JSONObject json) {
		return list(json, "ActionItems", ActionItem::new);
	}

	/**
	 * Status plus a return code, read from the reply's nested "StatusInfo" object rather than from
	 * its top level.
	 */
	public static class StatusInfo implements Serializable {
		public boolean Status;
		public String ReturnCode;

		public StatusInfo(JSONObject json) {
			JSONObject s = json.optJSONObject("StatusInfo");
			// With no nested object, an empty one stands in, giving Status false and ReturnCode
			// "".
			if (s == null)
				s = new JSONObject();
			// Only the exact text "1" counts here; unlike bool, "true" leaves Status false.
			Status = s.optString("Status").equals("1");
			ReturnCode = s.optString("ReturnCode");
		}
	}

	/**
	 * A reply that carries nothing but its status.
	 */
	public static class APIStatus implements Serializable {
		public StatusInfo Status;

		public APIStatus(JSONObject json) {
			Status = new StatusInfo(json);
		}
	}

	/**
	 * One action the server offers; its numeric fields are 0 when the reply leaves them out.
	 */
	public static class ActionItem implements Serializable {
		public int ActionType, UIControl, ActionID, ZID, CacheTime;
		public String SourceID, ActionParam, ActionName, IMG, APIURL;
		public boolean UIBack;

		public ActionItem(JSONObject json) {
			ActionType = json.optInt("ActionType");
			UIControl = json.optInt("UIControl");
			ActionID = json.optInt("ActionID");
			ZID = json.optInt("ZID");
			CacheTime = json.optInt("CacheTime");
			SourceID = json.optString("SourceID");
			ActionParam = json.optString("ActionParam");
			ActionName = json.optString("ActionName");
			IMG = json.optString("IMG");
			APIURL = json.optString("APIURL");
			UIBack = bool(json, "UIBack");
		}

		/** The item as JSON text that the constructor reads back. */
		public String Encode() {
			// Writes the same keys the constructor reads, so new ActionItem(new
			// JSONObject(item.Encode())) gives back equal fields. UIBack is written as a JSON
			// boolean, which bool reads back through its "true" case.
			try {
				return new JSONObject().put("ActionType", ActionType).put("UIControl", UIControl).put("ActionID", ActionID)
						.put("ZID", ZID).put("CacheTime", CacheTime).put("SourceID", SourceID).put("ActionParam", ActionParam)
						.put("ActionName", ActionName).put("IMG", IMG).put("APIURL", APIURL).put("UIBack", UIBack).toString();
			} catch (JSONException e) {
				// "{}" read back gives an item with every number 0, every String "" and UIBack
				// false.
				return "{}";
			}
		}
	}

	public static class PageInfo implements Serializable {
		public int TotalPages, CurrentPage;

		public PageInfo(JSONObject json) {
			// Both default to 1, so a reply without paging counts as page 1 of 1.
			TotalPages = json.optInt("TotalPages", 1);
			CurrentPage = json.optInt("CurrentPage", 1);
		}
	}

	public static class CItem implements Serializable {
		/**
		 * These defaults let the no-argument constructor give a blank item with an empty action
		 * list; the JSON constructor overwrites every field.
		 */
		public String Title = "", Summary = "", ImgUrl = "", IMG = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public CItem() {
		}

		public CItem(JSONObject json) {
			Title = json.optString("Title");
			Summary = json.optString("Summary");
			ImgUrl = json.optString("ImgUrl");
			IMG = json.optString("IMG");
			ActionItems = actionItems(json);
		}
	}

	public static class LItem implements Serializable {
		public String CataName, IMG, ActionParam;
		public int ActionType;

		public LItem(JSONObject json) {
			CataName = json.optString("CataName");
			IMG = json.optString("IMG");
			ActionParam = json.optString("ActionParam");
			ActionType = json.optInt("ActionType");
		}
	}

	public static class ListInfo implements Serializable {
		public StatusInfo Status;
		public String Title, Comment, BackParam;
		public boolean HasBack;
		public PageInfo CurrentPageInfo;
		public ArrayList<CItem> CItems;
		public ArrayList<LItem> LItems;
		public ArrayList<ActionItem> ActionItems;

		public ListInfo(JSONObject json) {
			Status = new StatusInfo(json);
			Title = json.optString("Title");
			Comment = json.optString("Comment");
			BackParam = json.optString("BackParam");
			HasBack = bool(json, "HasBack");
			JSONObject page = json.optJSONObject("CurrentPageInfo");
			// A missing "CurrentPageInfo" becomes an empty object, so PageInfo falls back to page
			// 1 of 1.
			CurrentPageInfo = new PageInfo(page == null ? new JSONObject() : page);
			CItems = list(json, "CItems", CItem::new);
			LItems = list(json, "LItems", LItem::new);
			ActionItems = actionItems(json);
		}
	}

	public static class ZIDInfo implements Serializable {
		public int ZID;
		public String ZName, ZComment, ZIMG, ImgVer;
		public ArrayList<ActionItem> ActionItems;

		/**
		 * One category; its own ActionItems list is separate from the reply-level menu in ZIDList.
		 */
		public ZIDInfo(JSONObject json) {
			ZID = json.optInt("ZID");
			ZName = json.optString("ZName");
			ZComment = json.optString("ZComment");
			ZIMG = json.optString("ZIMG");
			ImgVer = json.optString("ImgVer");
			ActionItems = actionItems(json);
		}
	}

	public static class ZIDList implements Serializable {
		public StatusInfo Status;
		public ArrayList<ZIDInfo> ZIDInfos;
		public ArrayList<ActionItem> MenuActionItems;
		public String OrgHTML;

		public ZIDList(JSONObject json) {
			Status = new StatusInfo(json);
			OrgHTML = json.optString("OrgHTML");
			ZIDInfos = list(json, "ZIDInfos", ZIDInfo::new);
			// Menu actions come from their own key, not "ActionItems".
			MenuActionItems = list(json, "MenuActionItems", ActionItem::new);
		}
	}

	public static class HtmlContentInfo implements Serializable {
		public int TYPE;
		public String TXT, URL, IMGURL, NAVID, FORECOLOR, BGCOLOR;
		public boolean STRONG;

		/**
		 * One content block of a page; STRONG goes through bool, so both 1 and true set it.
		 */
		public HtmlContentInfo(JSONObject json) {
			TYPE = json.optInt("TYPE");
			TXT = json.optString("TXT");
			URL = json.optString("URL");
			IMGURL = json.optString("IMGURL");
			NAVID = json.optString("NAVID");
			FORECOLOR = json.optString("FORECOLOR");
			BGCOLOR = json.optString("BGCOLOR");
			STRONG = bool(json, "STRONG");
		}
	}

	public static class HtmlPageInfo implements Serializable {
		public StatusInfo Status;
		public String Title, URL, OrgHTML, CorpTitle, CorpAddDate, CorpSource;
		public ArrayList<HtmlContentInfo> HtmlContentInfos;
		public ArrayList<ActionItem> ActionItems;

		public HtmlPageInfo(JSONObject json) {
			Status = new StatusInfo(json);
			Title = json.optString("Title");
			URL = json.optString("URL");
			OrgHTML = json.optString("OrgHTML");
			CorpTitle = json.optString("CorpTitle");
			CorpAddDate = json.optString("CorpAddDate");
			CorpSource = json.optString("CorpSource");
			HtmlContentInfos = list(json, "HtmlContentInfos", HtmlContentInfo::new);
			ActionItems = actionItems(json);
		}
	}

	public static class ApiSelectItem implements Serializable {
		public String SelectText, SelectValue;

		public ApiSelectItem(JSONObject json) {
			SelectText = json.optString("SelectText");
			SelectValue = json.optString("SelectValue");
		}
	}

	public static class ApiSelectLists implements Serializable {
		public StatusInfo Status;
		public ArrayList<ApiSelectItem> ApiSelectItems;

		public ApiSelectLists(JSONObject json) {
			Status = new StatusInfo(json);
			ApiSelectItems = list(json, "ApiSelectItems", ApiSelectItem::new);
		}
	}

	public static class ApiFormShow implements Serializable {
		public String ID, Type, Description, Hint, DefaultValue, TextReg, TextRegHint;
		public int InputType, TextMaxLength;
		public boolean TextAllowEmpty;
		public ArrayList<ApiSelectItem> SItems;

		/**
		 * One input of a server-described form; TextMaxLength is 0 and TextAllowEmpty false when
		 * the reply leaves them out, and SItems holds the choices.
		 */
		public ApiFormShow(JSONObject json) {
			ID = json.optString("ID");
			Type = json.optString("Type");
			Description = json.optString("Description");
			Hint = json.optString("Hint");
			DefaultValue = json.optString("DefaultValue");
			TextReg = json.optString("TextReg");
			TextRegHint = json.optString("TextRegHint");
			InputType = json.optInt("InputType");
			TextMaxLength = json.optInt("TextMaxLength");
			TextAllowEmpty = bool(json, "TextAllowEmpty");
			SItems = list(json, "SItems", ApiSelectItem::new);
		}
	}

	public static class ApiFormShowList implements Serializable {
		public StatusInfo Status;
		public ArrayList<ApiFormShow> ApiFormShows;
		public ArrayList<ActionItem> ActionItems;

		public ApiFormShowList(JSONObject json) {
			Status = new StatusInfo(json);
			ApiFormShows = list(json, "ApiFormShows", ApiFormShow::new);
			ActionItems = actionItems(json);
		}
	}

	public static class ActionResult implements Serializable {
		public StatusInfo Status;
		public ArrayList<ActionItem> ActionItems;

		public ActionResult(JSONObject json) {
			Status = new StatusInfo(json);
			ActionItems = actionItems(json);
		}
	}

	public static class LoginStatusInfo implements Serializable {
		public StatusInfo Status;
		public String LoginStr;

		public LoginStatusInfo(JSONObject json) {
			Status = new StatusInfo(json);
			LoginStr = json.optString("LoginStr");
		}
	}

	public static class AutoRegStatusInfo implements Serializable {
		public StatusInfo Status;
		public String LoginStr, UserName, PassWord;

		public AutoRegStatusInfo(JSONObject json) {
			Status = new StatusInfo(json);
			LoginStr = json.optString("LoginStr");
			UserName = json.optString("UserName");
			PassWord = json.optString("PassWord");
		}
	}

	public static class NewCheck implements Serializable {
		public StatusInfo Status;
		public String NewLastID;
		public int NewCount;

		public NewCheck(JSONObject json) {
			Status = new StatusInfo(json);
			NewLastID = json.optString("NewLastID");
			NewCount = json.optInt("NewCount");
		}
	}

	public static class NotifyItem implements Serializable {
		public int NotifyID;
		public String NotifyTxt, DownURL;

		public NotifyItem(JSONObject json) {
			NotifyID = json.optInt("NotifyID");
			NotifyTxt = json.optString("NotifyTxt");
			DownURL = json.optString("DownURL");
		}
	}

	public static class NotifyInfo implements Serializable {
		public StatusInfo Status;
		public ArrayList<NotifyItem> NotifyItems;

		public NotifyInfo(JSONObject json) {
			Status = new StatusInfo(json);
			NotifyItems = list(json, "NotifyItems", NotifyItem::new);
		}
	}

	public static class Share2AIID implements Serializable {
		public StatusInfo Status;
		public String URL;

		public Share2AIID(JSONObject json) {
			Status = new StatusInfo(json);
			URL = json.optString("URL");
		}
	}

	public static class Share2ActionItem implements Serializable {
		public StatusInfo Status;
		public ActionItem ActionItem;

		public Share2ActionItem(JSONObject json) {
			Status = new StatusInfo(json);
			JSONObject ai = json.optJSONObject("ActionItem");
			// Unlike the list fields, a missing single ActionItem stays null, so readers must
			// check before use.
			ActionItem = ai == null ? null : new ActionItem(ai);
		}
	}

	public static class UpdateInfo implements Serializable {
		public StatusInfo Status;

		public UpdateInfo(JSONObject json) {
			Status = new StatusInfo(json);
		}
	}
}
