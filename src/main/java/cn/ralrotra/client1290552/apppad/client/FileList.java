/*
 * Lets the user browse the file system from "/" and pick one file, which is returned to the
 * caller. fill replaces the list contents: row 0 always holds the current directory path and is
 * drawn as a "go up" row, and the other rows hold the directory's children. The inner ItemAdapter
 * draws rows and handles clicks. A directory row calls fill again, row 0 fills with the parent,
 * and a file row asks for confirmation, then sets RESULT_OK with the path as the Intent action and
 * finishes. The back button jumps straight to /sdcard.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FileList extends Activity {
	ListView  listView ;
	TextView titleText;
	TextView commentText;
	
	LinearLayout backButton;
	TextView txtBack;
	
	/**
	 * Rebuilt by every fill call. The adapter's click handlers read this field, not their own
	 * mData, and both hold the same list because fill passes it in.
	 */
	private ArrayList<String> items=null;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.setContentView(R.layout.file);
	
		listView = (ListView) findViewById(R.id.filelist);
		titleText = (TextView) findViewById(R.id.filetitle);
		commentText = (TextView) findViewById(R.id.filecomment);
		
		commentText.setVisibility(View.VISIBLE);
		txtBack= (TextView) findViewById(R.id.actionitem_item_txt);
		backButton = (LinearLayout) findViewById(R.id.actionitem_back);
		txtBack.setText("显示SD卡内容");
		backButton.setVisibility(View.VISIBLE);

		titleText.setText("当前目录：");
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				fill("/sdcard", new File("/sdcard").listFiles());
			} 
		});

		// Starts browsing at the file system root.
		fill("/", new File("/").listFiles());
	}

	/**
	 * dir is shown in the comment text and becomes row 0. When files is null, only that row is
	 * listed.
	 */
	private void fill(String dir,File[] files) {
		this.commentText.setText(dir);
		
		this.items = new ArrayList<String>();
		this.items.add(dir);
		
		// listFiles() returns null for unreadable directories
		if (files != null) {
			for (File file : files) {
				this.items.add(file.getPath());
			}
		}
		listView.setAdapter(new ItemAdapter(this, this.items));
	}

	class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<String> mData;
		private int mResource;

		ItemAdapter(Context context, ArrayList<String> data) {
			mData = data;
			mResource = R.layout.listitem;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		int zid;

		private void bindView(final int position, View view) {
			final String content = mData.get(position);

			if (content == null) {
				return;
			}

			// Odd and even rows alternate between two colours. The same parity rule restores the
			// colour after a press.
			if (position % 2 == 1)
				view.setBackgroundColor(view.getResources().getColor(
						R.color.listcolor1));
			else
				view.setBackgroundColor(view.getResources().getColor(
						R.color.listcolor2));

			// Shows the pressed colour on ACTION_DOWN and restores it on any later action except
			// MOVE, such as UP or CANCEL. Returning false lets the click listener still fire.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						view.setBackgroundColor(view.getResources().getColor(
								R.color.listcolor_press));
					} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
						if (position % 2 == 1)
							view.setBackgroundColor(view.getResources()
									.getColor(R.color.listcolor1));
						else
							view.setBackgroundColor(view.getResources()
									.getColor(R.color.listcolor2));
					}
					return false;
				}
			});

			TextView txtTitle = (TextView) view
					.findViewById(R.id.listItem_title);
			txtTitle.setVisibility(View.VISIBLE);

			if (position > 0) {
				File f = new File(items.get(position));
				if (f.isDirectory()) {
					ImageView img = (ImageView) view
							.findViewById(R.id.listItem_img);
					img.setImageDrawable(view.getResources().getDrawable(
							R.drawable.icon_dir));
					// Hidden explicitly because a recycled view may still show a file's summary.
					view.findViewById(R.id.listItem_summary).setVisibility(
							View.GONE);
				} else {
					ImageView img = (ImageView) view
							.findViewById(R.id.listItem_img);
					img.setImageDrawable(view.getResources().getDrawable(
							R.drawable.icon_file));

					TextView txtSummary = (TextView) view
							.findViewById(R.id.listItem_summary);
					Date date = new Date(f.lastModified());

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);

					// Calendar.MONTH is zero-based, hence +1. The pattern gives year-month-day
					// hour:minute with two-digit fields.
					String sDate = String.format("%1$4d-%2$02d-%3$02d %4$02d:%5$02d",
							calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1,
							calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

					long sl = f.length();
					
					String sLen="";
					
					// Units use integer division: 1536 bytes shows as 1KB and 3145728 as 3MB.
					// Sizes under 1024 use the byte label.
					if(sl<1024)
						sLen=String.format("%d字节", sl);
					else if (sl>=1024 && sl<1024*1024)
						sLen=String.format("%dKB", sl/1024);
					else if(sl>=1024*1024)
						sLen=String.format("%dMB", sl/1024/1024);
					txtSummary.setText(sDate+"    "+sLen);
					txtSummary.setVisibility(View.VISIBLE);
				}
				txtTitle.setText(f.getName());
			} else {
				ImageView img = (ImageView) view
						.findViewById(R.id.listItem_img);
				img.setImageDrawable(view.getResources().getDrawable(
						R.drawable.icon_dirback));
				txtTitle.setText("返回上级");
				view.findViewById(R.id.listItem_summary).setVisibility(
						View.GONE);
			}

			txtTitle.setMinLines(2);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Row 0 moves to the parent of the current directory. At "/" getParent() is
					// null, so the click does nothing.
					if (position == 0) {
						File file = new File(items.get(position));
						if (file.getParent() != null) {
							fill(file.getParent(), file.getParentFile().listFiles());
						}
					}else{
						File f=new File(items.get(position));
					if(f.isDirectory()){
						fill(f.getAbsolutePath(),f.listFiles());
					}else{
						
						final String filepath=items.get(position);
						new AlertDialog.Builder(v.getContext()).setIcon(R.drawable.icon32x32) 
				               .setTitle("提示").setMessage("您确认要选择这个文件？") 
				               .setPositiveButton("确认", new DialogInterface.OnClickListener() { 
				                   public void onClick(DialogInterface dialog, int which) { 
				                    	
				   					// The chosen path travels as the Intent's action string, not
				   					// as an extra.
				   					FileList.this.setResult(RESULT_OK, new Intent().setAction(filepath));
									finish();
				                   } 
				               }) 
				               .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				                   public void onClick(DialogInterface dialog, int which) { 
				                   } 
				               }) 
				               .show();
					}
					}
				}
			});

		}

		private View createViewFromResource(int position, View convertView,
				ViewGroup parent, int resource) {
			View view;

			// A recycled view keeps its old listeners and visibility, so bindView resets each of
			// them on every call.
			if (convertView == null) {
				view = mInflater.inflate(resource, parent, false);
			} else {
				view = convertView;
			}

			bindView(position, view);

			return view;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Row ids are positions, which change whenever fill replaces the list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent,
					mResource);
		}
	}
}
