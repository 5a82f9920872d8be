package com.dalvoria.livroc;

import static org.junit.Assert.*;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void home() {
		LivrocAct a = Robolectric.buildActivity(LivrocAct.class).setup().get();
		ListView l = (ListView) a.findViewById(android.R.id.list);
		assertNotNull(l);
		System.out.println("ITEMS: " + l.getAdapter().getCount());
	}
}
