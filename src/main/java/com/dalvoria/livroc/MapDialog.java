package com.dalvoria.livroc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for the Google Maps dialog (Maps is not served): it shows the position it was
 * given and lets the user type another one. Confirming sets the position of the book on
 * sale and tells BookSellPageAct.
 */
public class MapDialog extends Dialog {

	public MapDialog(Context context) {
		super(context);
	}

	public void setPos(Activity act, LatLng pos) {
		((EditText) findViewById(R.id.map_lat)).setText(String.valueOf(pos.latitude));
		((EditText) findViewById(R.id.map_lng)).setText(String.valueOf(pos.longitude));
	}

	public void setAutsearch() {
		findViewById(R.id.map_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					LivrocApp.Sell_Lat = Double.parseDouble(((EditText) findViewById(R.id.map_lat)).getText().toString());
					LivrocApp.Sell_Lng = Double.parseDouble(((EditText) findViewById(R.id.map_lng)).getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				BookSellPageAct.main.updatePos();
				dismiss();
			}
		});
	}
}
