/*
 * Builds a tile that arranges a title, an image and a summary inside a RelativeLayout, sized in
 * fifths of the screen width by its column count. The constructor gives the three views the fixed
 * ids 1, 2 and 3 so the layout rules in setOnlySummary or setViews can refer to them. It then
 * picks one of those two methods depending on which views were passed. A click replaces the
 * activity's whole content view with the view that ActionHandle builds for the tile's item.
 */
package cn.ralrotra.client1290552.apppad.action;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrotra.client1290552.api.Model.ActionItem;

import java.util.Random;

/**
 * 随机布局
 *
 */
public class RandomView extends RelativeLayout {
	//该控件显示的图文信息宽度所占格数
	public int col = 1;
	//该控件显示的图文信息高度所占格数
	public int row = 1;
	public RelativeLayout.LayoutParams paramsTitle;
	public RelativeLayout.LayoutParams paramsIMG;
	public RelativeLayout.LayoutParams paramsSummary;
	public ImageView img;
	public TextView txtTitle;
	public TextView txtSummary;
	
	/**
	 * txtSummary is required, while txtTitle and img may be null. Every view passed must already
	 * carry RelativeLayout.LayoutParams, since they are cast and then changed in place.
	 */
	public RandomView(final Activity context, int row, int col, TextView txtTitle, ImageView img, TextView txtSummary, final ActionItem ai) {
		super(context);
		this.row = row;
		this.col = col;
		if(txtTitle != null) {
			this.txtTitle = txtTitle;
			this.txtTitle.setId(1);
			paramsTitle = (RelativeLayout.LayoutParams)txtTitle.getLayoutParams();
			paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.txtTitle.setLayoutParams(paramsTitle);
		}
		if(img != null) {
			this.img = img;
			this.img.setId(2);
			paramsIMG = (RelativeLayout.LayoutParams)img.getLayoutParams();
			img.setLayoutParams(paramsIMG);
		} else
			// Without an image its rules below go to params that no view carries.
			paramsIMG = new RelativeLayout.LayoutParams(0, 0);
		this.txtSummary = txtSummary;
		this.txtSummary.setId(3);
		paramsSummary = (RelativeLayout.LayoutParams)txtSummary.getLayoutParams();
		//只有摘要
		if(this.txtTitle == null && this.img == null) {
			setOnlySummary();
		} else {
			//正常布局
			setViews();
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When ActionHandle returns no view, the click does nothing.
				ActionHandle ah = new ActionHandle(context, ai);
				View view = ah.getActionType();
				if( view != null)
					context.setContentView(view);
			}
		});
	}
	private void setOnlySummary() {
		paramsSummary.addRule(RelativeLayout.CENTER_IN_PARENT);
		//宽度为屏幕五分之一 * 占格个数
		setLayoutParams(new RelativeLayout.LayoutParams(StaticVariable.screenWidth / 5 * col, StaticVariable.screenHeight / 2));
		// txtSummary still holds the same params object that just got the rule, so it needs no
		// setLayoutParams before being added.
		this.addView(txtSummary);
		//四周都有10像素的间阔
		this.setPadding(10, 10, 10, 10);
	}
	private void setViews() {
		// Only rows 1 and 2 set rules and a size. A missing title or image is left out, and the
		// rules that name its id are ignored.
		switch(row) {
		case 1:
			//无摘要
			if(txtSummary.getText().length() == 0) {
				paramsIMG.addRule(RelativeLayout.BELOW, 1);
				paramsIMG.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				//左右随机布局
				if(new Random().nextInt(10) < 5) {
					// Parent-alignment rules only test for a non-zero value, so this 1 acts as
					// true and does not refer to the title's id.
					paramsIMG.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
					paramsIMG.addRule(RelativeLayout.BELOW, 1);
					
					paramsSummary.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					paramsSummary.addRule(RelativeLayout.BELOW, 1);
					// RIGHT_OF id 2 keeps the summary between the image and the right edge.
					paramsSummary.addRule(RelativeLayout.RIGHT_OF, 2);
				} else {
					paramsIMG.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					paramsIMG.addRule(RelativeLayout.BELOW, 1);
					
					paramsSummary.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
					paramsSummary.addRule(RelativeLayout.BELOW, 1);
					paramsSummary.addRule(RelativeLayout.LEFT_OF, 2);
				}
			}
			// screenWidth / 5 is computed first and then multiplied by col: with 800 and col 2
			// that is 160 * 2 = 320. The height is half the screen.
			this.setLayoutParams(new RelativeLayout.LayoutParams(StaticVariable.screenWidth / 5 * col, StaticVariable.screenHeight / 2));
			break;
		case 2:
			paramsIMG.addRule(RelativeLayout.BELOW, 1);
			paramsSummary.addRule(RelativeLayout.BELOW, 2);
			// Row-2 tiles wrap their width and fill the parent's height, stacking title, image and
			// summary in a column.
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
			break;
		default:
			break;
		}
		// The rules were added to params these views already hold; setting them again makes each
		// view request a new layout.
		if(img != null)
			img.setLayoutParams(paramsIMG);
		txtSummary.setLayoutParams(paramsSummary);
		if(txtTitle != null)
			this.addView(txtTitle);
		if(img != null)
			this.addView(img);
		// Views are added as title, image, summary, but the id-based rules, not this order, decide
		// where they appear.
		this.addView(txtSummary);
		//四周都有10像素的间阔
		this.setPadding(10, 10, 10, 10);
	}
}
