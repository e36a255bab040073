package cn.ralrotra.client1290552.apppad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client1290552.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
@Config(qualifiers = "xlarge-land")
public class MainScreenTest extends AppTestCase {

	@Test
	public void launchShowsCategoriesAndHome() {
		AppPadActivity activity = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		final ListView zid = activity.findViewById(R.id.zidlist);
		waitUntil("categories", () -> zid.getAdapter() != null && zid.getAdapter().getCount() == 5);
		assertEquals(5, zid.getAdapter().getCount());
	}
}
