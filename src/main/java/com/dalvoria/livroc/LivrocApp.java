/*
 * Process-wide state and helpers. On start it reads the saved account from the LivrocData
 * preferences into static fields that every screen reads and writes, initialises Parse from string
 * resources, and asks for location updates. SaveData writes the same fields back, so screens
 * change the statics first and then call it. A SoldAct can register to be called back once, on the
 * next location fix.
 */
package com.dalvoria.livroc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.parse.Parse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LivrocApp extends Application implements LocationListener {

	/**
	 * Set in onCreate; the static helpers use it as their Context, so they need the application to
	 * have been created first.
	 */
	static LivrocApp app;

	static String My_Id = "", My_Pass = "", My_Session = "", My_Name = "", My_Url = "", My_Phone = "", My_Email = "";
	static int My_Credit = 0;
	static boolean loggedIn = false;

	static String version = "";
	static String[] Conditions;

	static String My_lat, My_lon;
	static double My_latD, My_lonD;
	static double Sell_Lat, Sell_Lng;

	/**
	 * A screen waiting for the next position fix; it is cleared as soon as that fix arrives.
	 */
	private SoldAct listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;

		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Conditions = new String[] { getString(R.string.New), getString(R.string.Used), getString(R.string.UsedPlus), getString(R.string.TooMuchUsed) };

		SharedPreferences settings = getSharedPreferences("LivrocData", MODE_PRIVATE);
		My_Id = settings.getString("My_Id", "");
		My_Pass = settings.getString("My_Pass", "");
		My_Session = settings.getString("My_Session", "");
		My_Name = settings.getString("My_Name", "");
		My_Url = settings.getString("My_Url", "");
		My_Phone = settings.getString("My_Phone", "");
		My_Email = settings.getString("My_Email", "");
		My_Credit = settings.getInt("My_Credit", 0);
		// Logged in means only that a non-empty session was saved; the credentials are not checked
		// again here.
		loggedIn = !My_Session.equals("");

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());

		Refresh();
	}

	/**
	 * commit writes synchronously, so the values are stored when this returns; the keys match
	 * those read in onCreate.
	 */
	static void SaveData() {
		app.getSharedPreferences("LivrocData", MODE_PRIVATE).edit()
				.putString("My_Id", My_Id)
				.putString("My_Pass", My_Pass)
				.putString("My_Session", My_Session)
				.putString("My_Name", My_Name)
				.putString("My_Url", My_Url)
				.putString("My_Phone", My_Phone)
				.putString("My_Email", My_Email)
				.putInt("My_Credit", My_Credit)
				.commit();
	}

	static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Reads the stream to its end and closes it, also when reading fails. */
	static String convertStreamToStringFast(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Bytes are gathered first and decoded once, so a UTF-8 character split between two
			// 4096-byte reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			if (in != null) in.close();
		}
	}

	/**
	 * Splits on a literal delimiter and drops trailing empty pieces but keeps at least one:
	 * "a,,b,," with "," gives "a", "", "b", and "" gives a single empty piece.
	 */
	static String[] splitter(String s, String delimiter) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0, i;
		while ((i = s.indexOf(delimiter, start)) != -1) {
			parts.add(s.substring(start, i));
			start = i + delimiter.length();
		}
		parts.add(s.substring(start));
		while (parts.size() > 1 && parts.get(parts.size() - 1).equals("")) {
			parts.remove(parts.size() - 1);
		}
		return parts.toArray(new String[parts.size()]);
	}

	static void sendFlurry(String event) {
		// The analytics service is not part of this build: the event is only logged.
		Log.i("Livroc", "analytics event (not sent): " + event);
	}

	static void Refresh() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// At most one update per minute and per 50 metres; each provider has its own try,
				// so one that is absent or not permitted does not stop the other.
				manager.requestLocationUpdates(provider, 60000, 50, app);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	void setListener(SoldAct act) {
		listener = act;
	}

	@Override
	public void onLocationChanged(Location location) {
		My_latD = location.getLatitude();
		My_lonD = location.getLongitude();
		My_lat = String.valueOf(My_latD);
		My_lon = String.valueOf(My_lonD);

		// The waiting screen is taken and cleared before posting, so one fix calls callIsbn only
		// once; the call is queued on the main thread and runs after this callback returns.
		final SoldAct waiting = listener;
		listener = null;
		if (waiting != null) {
			handler.post(new Runnable() {
				public void run() {
					waiting.callIsbn();
				}
			});
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
