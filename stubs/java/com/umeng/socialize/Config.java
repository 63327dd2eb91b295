// Stand-in for the Umeng share SDK (com.umeng.socialize), an outside social service: its debug
// switch.
package com.umeng.socialize;

public class Config {

	public static boolean DEBUG = false;
}
