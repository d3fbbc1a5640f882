/*
 * An Activity subclass that adds nothing to the platform defaults.
 */
package tormevan.android.sketchlens;

import android.app.Activity;

public class ErrorActivity extends Activity {
	
}
