package cn.ralrotra.client1290552.apppad.action;

import android.content.Context;
import android.widget.ImageView;

/**
 * The pad UI's helpers: api.Func's, and ActionHandle's image loading.
 */
public class Func extends cn.ralrotra.client1290552.api.Func {
	public static void setViewImage(Context context, ImageView v, String url) {
		new ActionHandle().setViewImage(context, v, url);
	}
}
