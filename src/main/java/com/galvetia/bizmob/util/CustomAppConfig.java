/*
 * Holds app-wide bar colour and light-mode defaults as mutable statics, which
 * CustomAppConfigReader overwrites from a config file.
 */
package com.galvetia.bizmob.util;

public class CustomAppConfig {

	public static String  	    DEFAULT_TITLEBAR_COLOR				= "";

	public static String  	    DEFAULT_STATUS_BAR_COLOR			= "F4EBDC";
	public static boolean  	    DEFAULT_STATUS_BAR_LIGHT_MODE		= true;

	public static String  	    DEFAULT_NAVIGATION_BAR_COLOR		= "";
	public static boolean  	    DEFAULT_NAVIGATION_BAR_LIGHT_MODE	= true;

}
