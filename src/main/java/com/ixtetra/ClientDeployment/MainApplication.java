/*
 * The Application named in the manifest; ConnectionHelper hands it the exceptions it does not
 * handle itself.
 */
package com.ixtetra.ClientDeployment;

import android.app.Application;
import android.util.Log;

public class MainApplication extends Application {

	private static final String TAG = "MainApplication";

	public static void handleException(Exception exception)
	{
		Log.e(TAG, "unhandled exception", exception);
	}
}
