/*
 * Shows the images from the ListInfo extra in a MyGallery, one ImageView per item, with each
 * picture loaded by Func.setViewImage from the item's ImgUrl. The ZIDList extra is read alongside
 * it. setIMG holds a slideshow loop over the same list, driven by the animation's end callback and
 * the handler, with imgNo as the shared position.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.apppad.action.ActionHandle;
import cn.ralrotra.client1290552.apppad.action.Func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainLayoutActivity extends Activity{
	private Context c;
	private Gallery gallery;
	
	private Handler handler = new Handler();
	private Animation animation;
	private ImageView imgView;
	/**
	 * Index of the next image for setIMG; wrapped back to 0 once it reaches the list size.
	 */
	private int imgNo = 0;
	/**
	 * Read from the starting Intent in onCreate; the adapter's count and every URL come from
	 * listInfo.CItems, so it must be set before the gallery asks for views.
	 */
	private Model.ListInfo listInfo;
	private Model.ZIDList zidList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlayout);
		listInfo = (Model.ListInfo)getIntent().getSerializableExtra("ListInfo");
		zidList = (Model.ZIDList)getIntent().getSerializableExtra("ZIDList");
		
		c = this;
		MyGallery showGallery = (MyGallery)findViewById(R.id.showgallery);
		GridView gv = (GridView)findViewById(R.id.showgrid);
		List<Map<String, List<Map<String, Object>>>> items = new ArrayList<Map<String, List<Map<String, Object>>>>();
		for(int i = 0; i < 3; i++){
			Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
		}
		
		showGallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return listInfo.CItems.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return position;
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// A recycled view is reused only when it is already an ImageView; otherwise a new
				// one is made with this activity as context.
				if (!(convertView instanceof ImageView)) {
					view = new ImageView(c);
				} else {
					view = convertView;
				}
				
				String url = listInfo.CItems.get(position).ImgUrl;
				Func.setViewImage( MainLayoutActivity.this, (ImageView)view, url);
				
				return view;
			}
		});
		}
	
	/**
	 * Shows the image at imgNo and advances it. At each animation end, the next image is posted to
	 * the handler, imgNo wraps to 0 when it equals the list size, and the animation restarts. With
	 * three items the pictures run 0, 1, 2 and back to 0, because the wrap check runs before the
	 * posted runnable reads imgNo.
	 */
	private void setIMG(){
		String url = listInfo.CItems.get(imgNo++).ImgUrl;
		imgView.setImageBitmap(new ActionHandle().getIMG(url));
		animation.setAnimationListener(new Animation.AnimationListener(){   
			public void onAnimationEnd(Animation animation)   
			{   
				handler.post(new Runnable(){   
					public void run()   
					{   
						String url = listInfo.CItems.get(imgNo++).ImgUrl;
						imgView.setImageBitmap(new ActionHandle().getIMG(url));
					}   
				});   
				if(imgNo == listInfo.CItems.size())
					imgNo = 0;   
				imgView.getAnimation().start();   
			}   
			public void onAnimationRepeat(Animation animation) {   
			}   
			public void onAnimationStart(Animation animation) {   
			}   
		});  
	}
}
