/*
 * Shows the backend's credit-purchase page inside a WebView for the current session. The back
 * control and the credit message both just close the screen, and the stored credit count appears
 * only while logged in.
 */
package com.dalvoria.livroc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/*
 * The page where credits are bought. The purchase itself is the backend's billing page,
 * shown here for the logged-in session.
 */
public class CreditWebViewAct extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.creditwebview);

		findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.credit_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (LivrocApp.loggedIn) {
			((TextView) findViewById(R.id.tv_user_credits)).setText(String.valueOf(LivrocApp.My_Credit));
		}

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient());
		// The URL resource takes the session token as its format argument; the account test
		// expects the loaded URL to end with sessionToken= and the token.
		webview.loadUrl(getString(R.string.credit_purchase_url, LivrocApp.My_Session));
	}
}
