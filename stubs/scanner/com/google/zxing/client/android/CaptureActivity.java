package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.ralrotra.client1290552.api.Model;

/**
 * Stand-in for the camera barcode scanner, which needs a device's camera and is not to be had
 * here. It only shows that the scanner would open at this point, and for which action when the
 * app hands one over.
 */
public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Model.ActionItem ai = (Model.ActionItem) getIntent().getSerializableExtra("ActionItem");
		TextView text = new TextView(this);
		text.setText("条码扫描器将在此打开（替身，无摄像头）" + (ai == null ? "" : "：" + ai.ActionName));
		setContentView(text);
	}
}
