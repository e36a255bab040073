/*
 * Account menu listing five fixed actions in rows of alternating colour. Rows 0, 1 and 3 open
 * ManageAction with the row number as its "type" extra, row 2 opens Login, and row 4 shows a
 * version dialog built from string resources. Both child screens are started with REQUEST_LOGOUT,
 * and onActivityResult relays their result to this activity's own caller before closing.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ManageAccountActivity extends ListActivity {
	/**
	 * Request code shared by every child started here, so onActivityResult handles Login and
	 * ManageAction alike.
	 */
	static final int REQUEST_LOGOUT = 1;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	//set color
    	getListView().setBackgroundColor(Color.TRANSPARENT);  // 可选 透明色
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setBackgroundColor(getResources().getColor(R.color.TabBGColor));
        
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,new String[]{
                		"更改用户名",
                		"更改密码",
                		"切换账户",
                		"用户信息",
                		"软件信息"
                		}){
        	public View getView(int position,View row,ViewGroup parent){
        		View view = super.getView(position, row, parent);
                // Shifting right then left clears the lowest bit, so only even positions equal
                // themselves: 2 gives 2 (listcolor2), while 3 gives 2 (listcolor1).
                if(position==(position>>1<<1)){//如果Position是偶数
                    view.setBackgroundColor(getResources().getColor(R.color.listcolor2));
                    
                }
                else{//如果是奇数
                    view.setBackgroundColor(getResources().getColor(R.color.listcolor1));
                }
          		return view;
        	}
        });  
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent in = new Intent();
        // Positions follow the array order above: 2 is 切换账户, 4 is 软件信息, and 0, 1 and 3 fall to
        // default.
        switch(position){
        case 2:{
        	//重新登录
        	in.setClass(ManageAccountActivity.this,  Login.class);
        	startActivityForResult(in, REQUEST_LOGOUT);
        	break;
        }
        case 4:{
        	//显示版本信息
        	new AlertDialog.Builder(ManageAccountActivity.this) 
        		.setIcon(R.drawable.icon32x32)
        		.setTitle("版本信息")
				.setMessage("当前版本：" + getString(R.string.softversionshow) + 
						"\n发布时间：" + getString(R.string.softupdatetime) +
						"\n网站地址：" + getString(R.string.WebSite) +
						"\n软件开发：" + getString(R.string.DevelopName) + 
						"\n版权所有：" + getString(R.string.CopyRight)
						)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
				  // Empty body: AlertDialog closes itself when a button is pressed.
				  public void onClick(DialogInterface dialog, int which) {  
				   }  
				  })  
				.show();   
        	break;
        }
        default:{
        	in.setClass(ManageAccountActivity.this, ManageAction.class);
        	in.putExtra("type", position);
        	startActivityForResult(in, REQUEST_LOGOUT);
        	break;
        }
        }
     }
    

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK and RESULT_FIRST_USER are passed upward. Any other code sets nothing here,
		// including RESULT_CANCELED from a child that finished without setting a result. This
		// screen closes in every case.
		if(requestCode == REQUEST_LOGOUT){
			switch(resultCode){
			case Activity.RESULT_OK:{
				setResult(Activity.RESULT_OK);
				break;
			}
			case Activity.RESULT_FIRST_USER:{
				setResult(Activity.RESULT_FIRST_USER);
				break;
			}
			default:
				break;
			}
			finish();
		}
	}
}
