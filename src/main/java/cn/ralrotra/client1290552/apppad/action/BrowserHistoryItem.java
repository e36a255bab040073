/*
 * Holds one browser history entry: its URL plus two flags fixed at construction.
 */
package cn.ralrotra.client1290552.apppad.action;

public class BrowserHistoryItem {
	public boolean IsFirst = false;		//是否为第一个URL
	public boolean IsOrgURL = false;	//内容是否从原网址获取
	public String Url = "";
	public BrowserHistoryItem(String url, boolean isFirst, boolean IsOrgURL) {
		Url = url;
		IsFirst = isFirst;
		this.IsOrgURL = IsOrgURL;
	}
}
