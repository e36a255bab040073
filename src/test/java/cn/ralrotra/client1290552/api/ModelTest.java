/*
 * Checks how the Model classes read server JSON. A StatusInfo Status of '1' reads as true. Missing
 * fields fall back to false, empty strings, empty item lists, one total page, or a null item. An
 * ActionItem must come through being encoded and read back unchanged.
 */
package cn.ralrotra.client1290552.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void parsingRules() throws Exception {
		assertTrue(new Model.StatusInfo(new JSONObject("{StatusInfo:{Status:'1'}}")).Status);
		Model.ListInfo list = new Model.ListInfo(new JSONObject("{StatusInfo:{Status:'0',ReturnCode:'no'},CItems:[{}]}"));
		assertFalse(list.Status.Status);
		assertEquals("no", list.Status.ReturnCode);
		assertFalse(new Model.StatusInfo(new JSONObject()).Status);
		assertEquals("", new Model.StatusInfo(new JSONObject()).ReturnCode);
		assertEquals("", list.Title + list.CItems.get(0).ImgUrl);
		assertTrue(list.LItems.isEmpty() && list.ActionItems.isEmpty() && list.CItems.get(0).ActionItems.isEmpty());
		// A list without page info still reports a single total page.
		assertEquals(1, list.CurrentPageInfo.TotalPages);
		// An empty share object yields no item at all, rather than an empty one.
		assertNull(new Model.Share2ActionItem(new JSONObject()).ActionItem);

		Model.ActionItem a = new Model.ActionItem(new JSONObject("{ActionType:2,UIControl:3,ActionID:4,ZID:5,CacheTime:6,"
				+ "SourceID:'112',ActionParam:'&a=1',ActionName:'n',IMG:'i',APIURL:'u',UIBack:'1'}"));
		// Reading the encoded text back must give the same encoding, so Encode and the JSON
		// constructor agree on every field.
		Model.ActionItem b = new Model.ActionItem(new JSONObject(a.Encode()));
		assertEquals(a.Encode(), b.Encode());
		// UIBack given as the string '1' comes back as the boolean true, while numeric and text
		// fields keep their values.
		assertEquals("2 3 4 5 6 112 &a=1 n i u true", b.ActionType + " " + b.UIControl + " " + b.ActionID + " " + b.ZID + " "
				+ b.CacheTime + " " + b.SourceID + " " + b.ActionParam + " " + b.ActionName + " " + b.IMG + " " + b.APIURL + " " + b.UIBack);
	}
}
