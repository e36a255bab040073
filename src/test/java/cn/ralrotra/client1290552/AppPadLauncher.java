package cn.ralrotra.client1290552;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralrotra.client1290552.apppad.client.AppPadActivity;
import cn.ralrotra.client1290552.apppad.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start: does what Android does for a user who taps the app's icon, against the stub server.
 * It launches AppPadActivity, lets its start-up finish, prints what the main screen shows and
 * saves a picture of it as target/appPad.png. Run it with the README's start command. Today's
 * start-up notice counts as seen (see AppTestCase), so the screen shows without its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class AppPadLauncher extends AppTestCase {

	@Test
	public void launch() throws Exception {
		AppPadActivity activity = Robolectric.buildActivity(AppPadActivity.class).setup().get();
		View right = activity.findViewById(R.id.main_right);
		// the home pane: gallery and grid, or the page the server gives as its home (OrgHTML)
		waitUntil("the home pane", () -> right.findViewById(R.id.content) instanceof WebView
				|| right.findViewById(R.id.showgrid) != null && ((GridView) right.findViewById(R.id.showgrid)).getAdapter() != null);
		ListView categories = activity.findViewById(R.id.zidlist);
		Gallery home = activity.findViewById(R.id.showgallery);
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.title_showtext)).getText());
		System.out.println("categories: " + titles(categories.getAdapter()));
		System.out.println(home != null ? "home items: " + titles(home.getAdapter())
				: "home page: " + Shadows.shadowOf((WebView) right.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/appPad.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static String titles(Adapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i == 0 ? "" : ", ").append(((Map<?, ?>) adapter.getItem(i)).get("title"));
		return sb.toString();
	}
}
