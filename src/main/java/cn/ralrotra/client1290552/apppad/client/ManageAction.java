/*
 * Handles one account action chosen by the "type" extra: 0 changes the user name, 1 the password,
 * and 3 shows the stored user name and password. onCreate picks the layout and finds its fields,
 * change() adapts hints and input types and wires the change_enter button, and sendChange calls
 * the User API and stores the outcome in the "login" preferences. The password shown for type 3 is
 * the one sendChange clears after a successful password change.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralrotra.client1290552.api.Model;
import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.api.User;

public class ManageAction extends Activity {
	private int type;
	private EditText old;
	private EditText news;
	private TextView txtUser;
	private TextView txtPass;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0, the user-name change, when the extra is missing.
		type = getIntent().getIntExtra("type", 0);
		switch(type){
		case 0:
		case 1:{
			//改用户名或密码
			setContentView(R.layout.changes);
			old = (EditText) findViewById(R.id.change_old);
			news = (EditText) findViewById(R.id.change_new);
			break;
		}
		case 3:{
			//用户信息
			setContentView(R.layout.userinfo);
			txtUser = (TextView)findViewById(R.id.change_user);
			txtPass = (TextView)findViewById(R.id.change_pass);
			break;
		}
		}
		change(type);
	}
	
	/**
	 * Relies on the fields onCreate found for the same type. For types 0 and 1 the old field asks
	 * for the current password, and only type 1 also masks the new field.
	 */
	private void change(final int type){
		switch(type){
		case 0:{
			old.setHint("当前密码:");
			old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			news.setHint("新用户名:");
			break;
		}
		case 1:{
			old.setHint("当前密码:");
			old.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			news.setHint("新密码:");
			news.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}
		case 3:{
			//show SharedPreferences
			SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
			String user = shared.getString("username", "");
			String pswd = shared.getString("password", "");
			// An empty stored password, as left by a successful password change, shows a
			// placeholder instead.
			if(pswd.equals(""))
				pswd = "保密（仅自动注册会显示）";
			// Stored values are appended to the layout's existing label text.
			txtUser.setText(txtUser.getText().toString() + user);
			txtPass.setText(txtPass.getText().toString() + pswd);
			break;
		}
		}
		final Button enter = (Button)findViewById(R.id.change_enter);
		enter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				switch(type){
				case 0:
				case 1:{
					sendChange(type);
					break;
				}
				case 3:{
					unload();
					break;
				}
				}
			}
		});
	}
	
	private void sendChange(int type){
		String op = old.getText().toString();
		String np = news.getText().toString();
		// If either field is empty, nothing is sent and the screen stays open.
		if(op.equals("") || np.equals(""))
			return;
		if(type == 0){
			//改用户名
			Model.LoginStatusInfo lsi = null;
			try{
				lsi = User.UserNameEdit(this, op, np);
				// A failed status still shows its ReturnCode; the screen closes only when
				// Status.Status is true, so the user can retry.
				Toast.makeText(this, lsi.Status.ReturnCode, Toast.LENGTH_LONG).show();
			}
			catch(Exception e){
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			if(lsi != null && lsi.Status.Status){
				//success, store the new login string and user name
				URLParam.LoginStr = lsi.LoginStr;
				SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
				editor.putString("loginstr", lsi.LoginStr);
				editor.putString("username", np);
				editor.commit();
				finish();
			}
		}
		else if(type == 1){
			//改密码
			Model.APIStatus status = null;
			try{
				status = User.UserPswEdit(this, op, np);
				Toast.makeText(this, status.Status.ReturnCode, Toast.LENGTH_LONG).show();
			}
			catch(Exception e){
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			if(status != null && status.Status.Status){
				//如果修改成功，清空“自动存储的密码”
				SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
				editor.putString("password", "");
				editor.commit();
				// finish() sets no result here or after a name change, so ManageAccountActivity
				// receives RESULT_CANCELED and just closes too.
				finish();
			}
		}
	}
	
	private void unload(){
		finish();
	}
	
}
