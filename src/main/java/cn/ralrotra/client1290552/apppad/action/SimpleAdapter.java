package cn.ralrotra.client1290552.apppad.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralrotra.client1290552.apppad.client.R;

import java.util.HashMap;
import java.util.List;

/**
 * Binds each row's value under from[i] to the view to[i] of the inflated resource: text (HTML) to
 * a TextView; a Bitmap, a drawable resource id or an image address to an ImageView. Rows are read
 * from the list on every bind, so callers change the list and call notifyDataSetChanged.
 */
public class SimpleAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private boolean striped;
	private int size;

	public SimpleAdapter(Context context, Handler handler, List<HashMap<String, Object>> data, int resource, String[] from, int[] to, int size) {
		this(context, handler, data, resource, from, to, false, size);
	}

	/**
	 * striped: rows alternate the list colours, as the app's other lists do.
	 */
	public SimpleAdapter(Context context, Handler handler, List<HashMap<String, Object>> data, int resource, String[] from, int[] to, boolean striped, int size) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.striped = striped;
		this.size = size;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
		HashMap<String, Object> row = data.get(position);
		if (striped)
			view.setBackgroundColor(context.getResources().getColor(position % 2 == 1 ? R.color.listcolor1 : R.color.listcolor2));
		for (int i = 0; i < from.length && i < to.length; i++) {
			View v = view.findViewById(to[i]);
			Object value = row.get(from[i]);
			if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : Html.fromHtml(value.toString()));
			} else if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				iv.setAdjustViewBounds(true);
				iv.setMaxWidth(size);
				iv.setMaxHeight(size);
				if (value instanceof Bitmap)
					iv.setImageBitmap((Bitmap) value);
				else if (value instanceof Integer)
					iv.setImageResource((Integer) value);
				else {
					iv.setImageDrawable(null);
					if (value != null && !value.toString().equals(""))
						new ActionHandle().setViewImage(context, iv, value.toString());
				}
			}
		}
		return view;
	}
}
