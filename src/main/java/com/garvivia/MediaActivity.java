/*
 * Base activity that requires subclasses to switch page swiping on or off.
 */
package com.garvivia;

import android.app.Activity;

public abstract class MediaActivity extends Activity {
	public abstract void setPagingEnabled(final boolean pEnabled);
}
