package com.dalvoria.livroc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/*
 * Stand-in for the ZBar barcode camera: the camera is a device and the ZBar library is not
 * served. The code the camera would read is typed in; it is returned as the String extra
 * "BarCode" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class zBarCameraActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodescanner);

		findViewById(R.id.barcode_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("BarCode", ((EditText) findViewById(R.id.barcode)).getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
