/*
 * When a push notification is opened, starts LoginAct with the push intent's extras in a new task,
 * since a broadcast receiver's context has no activity stack.
 */
package com.dalvoria.livroc;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class AzaParse extends ParsePushBroadcastReceiver {

	@Override
	public void onPushOpen(Context context, Intent intent) {
		Intent launchIntent = new Intent(context, LoginAct.class);
		launchIntent.putExtras(intent.getExtras());
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
	
}
