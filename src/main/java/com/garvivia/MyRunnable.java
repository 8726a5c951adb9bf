/*
 * Callback interface whose one method receives a string result.
 */
package com.garvivia;

public interface MyRunnable {
	public void run(String strRes);
}
