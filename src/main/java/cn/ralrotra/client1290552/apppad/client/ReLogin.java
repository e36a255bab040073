package cn.ralrotra.client1290552.apppad.client;

import android.widget.EditText;

import cn.ralrotra.client1290552.apppad.action.ApiAction;

/**
 * Register form: registers the account, then logs in and closes as Login does.
 */
public class ReLogin extends Login {

	protected int layout() {
		return R.layout.relogin;
	}

	protected boolean enter() {
		String mail = ((EditText) findViewById(R.id.mail)).getText().toString();
		String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
		return new ApiAction().regLogin(c, u.getText().toString(), p.getText().toString(), mail, phone);
	}
}
