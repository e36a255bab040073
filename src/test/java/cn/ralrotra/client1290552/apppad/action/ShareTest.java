/*
 * Follows a share both ways. The title bar's share button sends a text link to the shown item
 * through a chooser and stores that item on the stub server under id 1. ActionHandle then fetches
 * that id and opens the same item in the pad. The second half depends on the first, which puts
 * item 1 on the server.
 */
package cn.ralrotra.client1290552.apppad.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.R;
import cn.ralrotra.client1290552.stub.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ShareTest extends AppTestCase {

	@Test
	public void shareButtonSendsLinkAndSharedIdOpensItem() throws Exception {
		AppPadActivity pad = launchMain();
		Button share = pad.findViewById(R.id.title_share);
		ViewGroup right = pad.findViewById(R.id.main_right);
		((ListView) pad.findViewById(R.id.zidlist)).performItemClick(null, 0, 0);
		// The share button shows only while a list is on screen, and 20 rows is the stub server's
		// first list.
		waitUntil("list and share button", () -> share.getVisibility() == View.VISIBLE && count(right) == 20);
		ShadowActivity sa = shadowOf(pad);
		share.performClick();
		waitUntil("chooser", () -> sa.peekNextStartedActivity() != null);
		// The started intent is a chooser, and its EXTRA_INTENT holds the actual send intent.
		Intent send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("向您推荐：" + ContentServer.BASE + "/page/share/1", send.getStringExtra(Intent.EXTRA_TEXT));
		Model.ActionItem shared = pad.actItem;
		// The server's record for id 1 matches the pad's current item exactly.
		assertEquals(shared.Encode(), server.share("1").toString());

		new ActionHandle().GetShareActionItemDialog(pad, 1);
		// A new object with the same encoding shows that the item was read back from the server
		// and not reused.
		waitUntil("the shared item", () -> pad.actItem != shared);
		assertEquals(shared.Encode(), pad.actItem.Encode());
		waitUntil("its rows in the pad, which stays", () -> count(right) == 20 && !pad.isFinishing());
	}

	/**
	 * Returns -1 while the content view is missing or is not an adapter view, so the waits keep
	 * polling.
	 */
	private static int count(ViewGroup right) {
		View list = right.findViewById(R.id.content);
		return list instanceof AdapterView ? ((AdapterView<?>) list).getCount() : -1;
	}
}
