package cn.ralrotra.client1290552.client.quickaction;

import android.graphics.Bitmap;

/**
 * One entry of a QuickAction popup: a title and an optional thumbnail.
 */
public class QuickActionItem {
	private String title;
	private Bitmap thumb;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public Bitmap getThumb() {
		return thumb;
	}
}
