/*
 * Reads the category list from the stub server through ApiAction, lays it out as menu views, and
 * checks the extra 更多 item.
 */
package cn.ralrotra.client1290552.apppad.action;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiActionTest extends AppTestCase {

	@Test
	public void menuActionViewsAndMoreItemFromTheServerList() {
		Context c = RuntimeEnvironment.getApplication();
		// Category list 0 as the stub server serves it, with five entries.
		Model.ZIDList zl = new ApiAction(c, new Handler(Looper.getMainLooper()), null).getZIDList(0);
		assertEquals(5, zl.ZIDInfos.size());
		LinearLayout layout = new LinearLayout(c);
		// The five categories become three child views of the layout.
		new ApiAction().setMenuAction(c, layout, zl);
		assertEquals(3, layout.getChildCount());
		// Each child is a LinearLayout that holds its label as its second view.
		assertEquals("栏目导航", ((TextView) ((LinearLayout) layout.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("更多", ApiAction.getMore(c).Title);
	}
}
