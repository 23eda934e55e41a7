/*
 * Loads UIStringsBundle once for the default locale and looks up UI text by key; an unknown key
 * throws MissingResourceException.
 */
package com.ralrito.agent;

import java.util.ResourceBundle;

public class Resources
{
	private static final Resources sInstance = new Resources();

	private ResourceBundle mBundle = ResourceBundle.getBundle("UIStringsBundle");
	
	private Resources()
	{
	}
	
	public static String getString(String resourceId)
	{
		return sInstance.mBundle.getString(resourceId);
	}
}
