/*
 * Callback contract through which an implementer receives version text to show.
 */
package com.quavovio.diet.calorie;

public interface AsyncListener {
	
	public void showAppVersionToast(String version_text);
	
}
