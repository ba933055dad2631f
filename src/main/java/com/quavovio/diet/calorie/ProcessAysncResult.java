/*
 * Callback receiving the output map when an upload task ends.
 */
package com.quavovio.diet.calorie;

import java.util.HashMap;

public interface ProcessAysncResult {
	void process_aysnc_result(HashMap<String, String> output);
}
