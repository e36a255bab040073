/*
 * Login form whose layout and credential check are the overridable layout() and enter() hooks, so
 * a subclass can swap the screen or the check while keeping the buttons' handling.
 * ManageAccountActivity starts it for a result and passes RESULT_OK on to its own caller.
 */
package cn.ralrotra.client1290552.apppad.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.ralrotra.client1290552.apppad.action.ApiAction;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;

/**
 * Login form. On success it sets the global login flag, turns on image loading and closes with
 * RESULT_OK.
 */
public class Login extends Activity {
	/**
	 * Application context set in onCreate; both the toast and ApiAction.login receive it.
	 */
	public Context c;
	EditText u;
	EditText p;
	Button enter;
	Button cancel;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		c = getApplicationContext();
		u = (EditText) findViewById(R.id.u);
		p = (EditText) findViewById(R.id.p);
		enter = (Button) findViewById(R.id.login_enter);
		cancel = (Button) findViewById(R.id.login_cencle);
		
		enter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A false result from enter() leaves the form open with no message.
				if(enter()){
					Toast.makeText(c, "登陆成功", Toast.LENGTH_LONG).show();
					StaticVariable.isLogin = true;
					SharedPreferences.Editor editor = getSharedPreferences("loadIMG", MODE_PRIVATE).edit();
					editor.putBoolean("loadIMG", true);
					editor.commit();
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Cancel works in two steps: with text in either field it clears both, and only
				// when both are already empty does it close, returning RESULT_CANCELED since no
				// result is set.
				if(u.getText().toString().equals("") && p.getText().toString().equals("")){
					finish();
				}
				else{
					u.setText("");
					p.setText("");
				}
			}
		});
	}

	protected int layout() {
		return R.layout.login;
	}

	/**
	 * The enter button's call: true once logged in.
	 */
	protected boolean enter() {
		return new ApiAction().login(c, u.getText().toString(), p.getText().toString());
	}
}
