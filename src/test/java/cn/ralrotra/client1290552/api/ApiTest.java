/*
 * Drives the api package's calls against the shared stub ContentServer, and against small
 * HttpServer instances built inside single tests. The tests cover account and category calls,
 * image sizing and downloads, and the JSON file cache kept under external storage. For the cache
 * they check freshness by file age, a separate entry for each long address, and answers while the
 * server is down. They also check that a broken download is retried and that GET or POST is chosen
 * by the address's length. The server field is static and shared, so a test that stops it starts
 * it again in finally.
 */
package cn.ralrotra.client1290552.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.ralrotra.client1290552.AppTestCase;
import cn.ralrotra.client1290552.stub.ContentServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends AppTestCase {
	private final Context c = RuntimeEnvironment.getApplication();
	private final String img = ContentServer.BASE + "/img/a_400x200.png";

	@Test
	public void callsTheScreensDontUseReachTheServer() throws Exception {
		// URLParam.LoginStr is global and is reset before each test, so a test that needs an
		// account logs in itself.
		URLParam.LoginStr = User.login(c, "reader", "reader123").LoginStr;
		assertTrue(Content.ZIDAdd(c, 2, 1, 0).Status.Status);
		// ZIDList reflects each edit at once: after the add, and after deleting ZID 6, the user's
		// list comes back in the stub's order.
		assertEquals("[6, 2, 1, 3]", zids(Content.ZIDList(c, 0, 800, true)));
		assertTrue(Content.ZIDDel(c, 6).Status.Status);
		assertEquals("[2, 1, 3]", zids(Content.ZIDList(c, 0, 800, true)));
		// The full category list still holds all 6 after ZID 6 leaves the user's list.
		assertEquals(6, Content.ZIDAllList(c, 0, 800, true).ZIDInfos.size());
		assertEquals(26, Content.ZIDActionItems(c, 2, true).ActionItems.get(4).ActionID);
		Model.ApiSelectLists cata = Action.Catalog(c, 4, 43, "area", "bj", null, null, item(0), true);
		assertEquals("hd cy", cata.ApiSelectItems.get(0).SelectValue + " " + cata.ApiSelectItems.get(1).SelectValue);
		// The source image is 400x200, as its name says. A width of 100 gives width 100, and
		// without a size the image keeps its own 200 height.
		assertEquals(100, Utility.ImageShow(c, img, 100).getWidth());
		assertEquals(200, Utility.ImageShow(c, img).getHeight());
		String f = c.getCacheDir() + "/a";
		// A 40x40 box on a 400x200 image gives 40x20, keeping the 2:1 ratio. The saved file gains
		// ".png" from the reply's content type.
		assertEquals(f + ".png", WebIF.DownloadImageToFile(Utility.GetImageShowURL(c, img, 40, 40), f));
		assertEquals(20, BitmapFactory.decodeFile(f + ".png").getHeight());
		WebIF.DownloadImageToCacheFile(img, new FileOutputStream(f));
		// The cache-file download stores the image unscaled, 400 wide.
		assertEquals(400, BitmapFactory.decodeFile(f).getWidth());
		assertTrue(Utility.Update(c).Status.ReturnCode.startsWith("发现新版本 2.2"));

		// the JSON cache answers while the server is down
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// CacheTime 60 in item(60) lets this first call write a cache entry, now that storage
		// counts as mounted. The same 20 items then come back after the server stops.
		assertEquals(20, Content.List(c, item(60), 1, 800, true, "").CItems.size());
		server.stop();
		try {
			assertEquals(20, Content.List(c, item(60), 1, 800, true, "").CItems.size());
		} finally {
			// Started again even when the assertion fails, so later tests still have a server.
			server = ContentServer.start();
		}
	}

	@Test
	public void cacheServesOnlyAFreshFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = ContentServer.BASE + "/content/ZIDItems.json?ZID=2";
		// The cache file's path, written here by hand: external storage,
		// Android/data/<package>/files/ZHUI_JSONCACHE_ plus the MD5 of the address, ".json".
		File f = new File(Environment.getExternalStorageDirectory(), "Android/data/" + c.getPackageName() + "/files/ZHUI_JSONCACHE_" + Func.EncodeMD5Hex(url) + ".json");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "{\"ZName\":\"cached\"}".getBytes());
		assertEquals("cached", new Model.ZIDInfo(WebIF.GetJSONObject(c, url, 60, true, false)).ZName);
		// An age of 61 s passes the 60 s cache time, so the call goes to the server, whose ZID 2
		// name differs from "cached".
		f.setLastModified(System.currentTimeMillis() - 61000);
		assertEquals("图片", new Model.ZIDInfo(WebIF.GetJSONObject(c, url, 60, true, false)).ZName);
	}

	@Test
	public void longUrlsKeepTheirOwnCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The two addresses differ only in their last character, after 1000 x's. Each must get its
		// own name back, and after the stop the ZID=2 entry must still answer.
		String url = ContentServer.BASE + "/content/ZIDItems.json?x=" + "x".repeat(1000) + "&ZID=";
		assertEquals("图片", new Model.ZIDInfo(WebIF.GetJSONObject(c, url + 2, 60, true, false)).ZName);
		assertEquals("要闻", new Model.ZIDInfo(WebIF.GetJSONObject(c, url + 1, 60, true, false)).ZName);
		server.stop();
		try {
			assertEquals("图片", new Model.ZIDInfo(WebIF.GetJSONObject(c, url + 2, 60, true, false)).ZName);
		} finally {
			server = ContentServer.start();
		}
	}

	@Test
	public void imageShowGetsTheWholeImageAddress() throws Exception {
		String pic = ContentServer.BASE + "/pic.ashx?id=7&page=", f = c.getCacheDir() + "/p";
		byte[] first = Files.readAllBytes(Paths.get(WebIF.DownloadImageToFile(Utility.GetImageShowURL(c, pic + 1, 8), f + 1)));
		byte[] second = Files.readAllBytes(Paths.get(WebIF.DownloadImageToFile(Utility.GetImageShowURL(c, pic + 2, 8), f + 2)));
		// The addresses differ only in the page parameter, so different bytes show the whole query
		// reached the server.
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void cacheFileDownloadRetriesOverABrokenOne() throws Exception {
		// Held in an array so the handler lambda can count requests.
		int[] calls = { 0 };
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> { // the first reply breaks off after part of its body
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("0123456789".getBytes());
			ex.getResponseBody().flush();
			// Only the first request throws after writing, which breaks off that reply midway; the
			// second one completes.
			if (calls[0]++ == 0)
				throw new IOException("dropped");
			ex.close();
		});
		s.start();
		try {
			File f = new File(c.getCacheDir(), "c");
			WebIF.DownloadImageToCacheFile("http://127.0.0.1:" + s.getAddress().getPort() + "/", new FileOutputStream(f));
			// Two requests, and the file holds the body exactly once, so the broken attempt's
			// bytes are not kept.
			assertEquals("2 0123456789", calls[0] + " " + new String(Files.readAllBytes(f.toPath())));
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void longUrlGoesAsPostAndFileTypeNamesExtension() throws Exception {
		String[] seen = new String[2];
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> { // answers with the Content-Type its path names
			seen[0] = ex.getRequestMethod();
			seen[1] = new String(ex.getRequestBody().readAllBytes());
			ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().substring(1));
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		s.start();
		try {
			String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
			// The length is chosen so base + "j?" + q is exactly 1000 characters: q is 998 minus
			// the length of base, plus 2 for "j?". That address goes as GET, and one more "y"
			// makes 1001 and a POST.
			String q = "a=" + "x".repeat(1000 - base.length() - 4);
			WebIF.GetJSONObject(c, base + "j?" + q, 0, false, false);
			assertEquals("GET", seen[0]);
			WebIF.GetJSONObject(c, base + "j?" + q + "y", 0, false, false);
			// The POST body is the query text, with no "?".
			assertEquals("POST " + q + "y", seen[0] + " " + seen[1]);
			String f = c.getCacheDir() + "/b";
			assertEquals(f + ".jpeg", WebIF.DownloadImageToFile(base + "image/jpeg", f));
			assertEquals(f + ".gif", WebIF.DownloadImageToFile(base + "image/gif", f));
			// Only image types add an extension: "image/jpeg" gives ".jpeg", and "text/plain"
			// leaves the name as given.
			assertEquals(f, WebIF.DownloadImageToFile(base + "text/plain", f));
		} finally {
			s.stop(0);
		}
	}

	private static Model.ActionItem item(int cacheTime) throws Exception {
		// ActionType 1, ActionID 11, ZID 1, with the cache time chosen per call. The keys are
		// unquoted, which org.json's parser accepts.
		return new Model.ActionItem(new JSONObject("{ActionType:1,ActionID:11,ZID:1,CacheTime:" + cacheTime + "}"));
	}

	/**
	 * The ZIDs in list order, as "[a, b, ...]" text for comparison.
	 */
	private static String zids(Model.ZIDList list) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Model.ZIDInfo z : list.ZIDInfos)
			ids.add(z.ZID);
		return ids.toString();
	}
}
