package com.parse;

/** Lets each test's application initialize Parse anew. */
public class ParseReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
