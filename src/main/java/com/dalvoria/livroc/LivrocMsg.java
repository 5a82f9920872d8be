/*
 * One message with its text, date, title and whether the user sent it, copied to and from a Bundle
 * under keys named after the fields; a null Bundle gives null.
 */
package com.dalvoria.livroc;

import android.os.Bundle;

public class LivrocMsg {

	String Msg;
	String Date;
	String Title;
	boolean isMine = false;

	public LivrocMsg() {}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putString("Msg", Msg);
		b.putString("Date", Date);
		b.putString("Title", Title);
		b.putBoolean("isMine", isMine);
		return b;
	}

	public static LivrocMsg createFromBundle(Bundle b) {
		if (b == null) return null;
		LivrocMsg m = new LivrocMsg();
		m.Msg = b.getString("Msg");
		m.Date = b.getString("Date");
		m.Title = b.getString("Title");
		m.isMine = b.getBoolean("isMine");
		return m;
	}
}
