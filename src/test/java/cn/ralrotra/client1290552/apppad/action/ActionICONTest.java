/*
 * Checks ActionICON.GetICONRes against a table of UIControl, ActionShowID and action name. The
 * earlier matching rule wins, so 发送并分享 gives toolbar_500 even though it also contains 分享.
 * UIControl 5 turns 附件 into the attach icon, while UIControl 0 gives the basic one.
 */
package cn.ralrotra.client1290552.apppad.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionICONTest {

	@Test
	public void firstMatchingRuleNamesAnExistingDrawable() {
		// UIControl, ActionShowID, ActionName -> drawable
		Object[][] cases = {
				{0, 0, "最新内容", "toolbar_0"}, {0, 100, "最新", "button_icon_basic"},
				{0, 500, "发送并分享", "toolbar_500"}, {0, 500, "分享到微博", "button_icon_twitter"},
				{0, 500, "分享", "button_icon_fenxiang"}, {0, 500, "回复所有人", "button_icon_replyall"},
				{0, 500, "回复", "button_icon_reply"}, {0, 500, "转发", "button_icon_fw"},
				{0, 500, "购买", "button_icon_buy"}, {0, 500, "写信", "button_icon_write"},
				{0, 401, "最新", "button_icon_dz"}, {0, 800, "回复", "button_icon_fav"},
				{5, 1, "附件", "button_icon_attach"}, {0, 1, "附件", "button_icon_basic"},
				{0, 1, "旺旺", "button_icon_wangwang"}, {0, 1, "店铺", "button_icon_view"}};
		// getResourceEntryName turns the returned id back into its name and throws if no such
		// drawable exists. The message pairs the name with the ActionShowID, so a failure points
		// at its case.
		for (Object[] c : cases)
			assertEquals(c[2] + "@" + c[1], c[3], RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
					ActionICON.GetICONRes((Integer) c[0], (Integer) c[1], (String) c[2])));
	}
}
