package cn.ralrotra.client1290552.client.quickaction;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralrotra.client1290552.apppad.client.R;

import java.util.ArrayList;

/**
 * Popup menu of QuickActionItems shown at an anchor view. Items may be added on any thread; only
 * show() creates views. A tap reports the item's position and closes the popup.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	/** The number of items added. */
	public int ItemCount = 0;
	private Context context;
	private ArrayList<QuickActionItem> items = new ArrayList<QuickActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
	}

	public void addActionItem(QuickActionItem item) {
		items.add(item);
		ItemCount = items.size();
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);
		final PopupWindow window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			View itemView = inflater.inflate(R.layout.quickaction_item, tracks, false);
			ImageView icon = (ImageView) itemView.findViewById(R.id.iv_icon);
			if (items.get(i).getThumb() != null)
				icon.setImageBitmap(items.get(i).getThumb());
			else
				icon.setVisibility(View.GONE);
			((TextView) itemView.findViewById(R.id.tv_title)).setText(Html.fromHtml(String.valueOf(items.get(i).getTitle())));
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					window.dismiss();
					if (listener != null)
						listener.onItemClick(pos);
				}
			});
			tracks.addView(itemView);
		}
		// The popup opens below its anchor, so the upper arrow points at it.
		root.findViewById(R.id.arrow_down).setVisibility(View.GONE);
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}
}
