/*
 * Runs the app's single screen: unless auto-start is disabled and the launch did not come from the
 * launcher, it writes the effective server hosts into default SharedPreferences and starts a
 * ConnectionHelper. It then shows web content in a WebFragment with a busy overlay on top.
 * Lifecycle callbacks are forwarded to the ConnectionHelper. The overlay, snackbars and shutdown
 * dialogs are public so other code can drive the screen. The keys pt_host, gui_host and
 * developper_option are shared with PrefFragment, which can change the hosts and then force a
 * restart through shutdownOk.
 */
package com.ixtetra.ClientDeployment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.ixtetra.ClientDeployment.exceptions.UsbReconnectException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Main extends AppCompatActivity {

	/**
	 * Fragment tag for the preferences screen; showPrefs sets it and dismissPrefs looks the
	 * fragment up by it.
	 */
	private static final String PREFERENCES = "com.ixtetra.ClientDeployment.autoniveau1.PREFERENCES";
	private static final String TAG = "Main";
	/**
	 * Set in onCreate and left null if the package lookup fails; buildUrl reads versionName and
	 * versionCode from it.
	 */
	private PackageInfo pInfo = null;
	/**
	 * Created once in onCreate; onResume and onPause call it without a null check, so they assume
	 * onCreate got past the auto-start check.
	 */
	private ConnectionHelper connection = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		boolean disable_auto_start = getResources().getBoolean(R.bool.disable_auto_start);

		if (disable_auto_start)
		{
			Intent intent = getIntent();
			// Only an intent with the launcher category counts as a manual start; a null intent or
			// any other intent ends the process.
			if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
				// app has launched by user manually
				Log.v(TAG, "started from Launcher (manual)");
			} else {
				// automatic start is not wanted, so end the process
				Log.v(TAG, "started from Intent (automatic)");
				// The process is killed before any layout is set, so nothing is shown for an
				// automatic start.
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
		}

		try
		{
			pInfo = getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();

		boolean developper_option;
		String pt_host;
		String gui_host;

		// The app name selects the debugger build: there the hosts come from stored preferences
		// with acceptance defaults, so a server picked in PrefFragment survives restarts;
		// otherwise the production hosts are always used and overwrite whatever was stored.
		if (getString(R.string.app_name).equals("Ixtetra Debugger"))
		{
			editor.putBoolean("developper_option", true);
			editor.commit();
			// Read back straight after the commit, so this returns the value just written and the
			// default is never used.
			developper_option = prefs.getBoolean("developper_option", true);
			pt_host = prefs.getString("pt_host", getString(R.string.acceptance_pt_hostname));
			gui_host = prefs.getString("gui_host", getString(R.string.acceptance_gui_hostname));
		}
		else
		{
			editor.putBoolean("developper_option", false);
			editor.commit();
			developper_option = prefs.getBoolean("developper_option", false);
			pt_host = getString(R.string.production_pt_hostname);
			gui_host = getString(R.string.production_gui_hostname);
		}

		Log.v(TAG, "Main: pt_host [" + pt_host + "]");
		Log.v(TAG, "Main: gui_host [" + gui_host + "]");

		// Writing the hosts back means the preferences always hold the hosts in effect, e.g. the
		// acceptance defaults on a first debugger run.
		editor.putString("pt_host", pt_host);
		editor.putString("gui_host", gui_host);
		editor.commit();


		if (connection == null) {
			// start() runs the helper; onDestroy and the Yes button of the shutdown dialog later
			// call interrupt() on it.
			connection = new ConnectionHelper(this);
			connection.start();
		}

		setContentView(R.layout.main);

		// Only on a fresh start; after recreation the fragment manager restores the existing
		// WebFragment, so a second one is not stacked.
		if (savedInstanceState == null) {
			showUrl("file:///android_asset/welcome.html");
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Toolbar toolbar = findViewById(R.id.toolbar);

		if (developper_option)
		{
			toolbar.setBackgroundColor(getResources().getColor(R.color.black_overlay));

		}
		Log.v(TAG, "app_name: " + getString(R.string.app_name));

		if (getString(R.string.app_name).equals("Ixtetra Debugger"))
			toolbar.setLogo(R.drawable.toolbar_logo);

		setSupportActionBar(toolbar);

		// A null title leaves only the logo, which is set just for the debugger build.
		getSupportActionBar().setTitle(null);

		// Must come after setContentView because showSpinner looks up the overlay and message
		// views; dismissSpinner hides the overlay again.
		showSpinner(getString(R.string.loading));

	}


	public void showSpinner(String message)
	{
		// An error code of 0 appends nothing to the message.
		showSpinner(message, 0);
	}

	/**
	 * While the overlay is shown, any touch on it asks for USB permission again; if that throws,
	 * the overlay is redrawn with the exception's message and code, e.g. code 5 appends "\n\n
	 * [code: 5]".
	 */
	public void showSpinner(String message, int errorCode)
	{
		View view = findViewById(R.id.activity_busy);
		if (view != null) {
			view.setVisibility(View.VISIBLE );
			// request USB permission again
			// when screen is touched
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						try
						{
							connection.getUsbHelper().requestPermission();
						}
						catch(UsbReconnectException e)
						{
							showSpinner(e.getMessage(), e.getErrorCode());
						}
					}
					// Returning true consumes every touch, so the views under the overlay receive
					// none while it is visible.
					return true;
				}
			});
		}

		TextView text_view = findViewById(R.id.message);
		if (text_view != null) {
			if (errorCode > 0)
				message += "\n\n [code: "+errorCode+"]";

			text_view.setTextSize(30);
			text_view.setText(message);
		}
	}

	public void dismissSpinner() {

		View view = findViewById(R.id.activity_busy);
		if (view != null)
			view.setVisibility(View.GONE );
	}

	/**
	 * Snackbars are anchored to the busy overlay view.
	 */
	public void showSnackBar(String text, int duration) {
		showSnackBar(findViewById(R.id.activity_busy), text, duration);
	}

	public void showSnackBar(String text)
	{
		showSnackBar(findViewById(R.id.activity_busy), text);
	}
	public void showSnackBar(View view, String text)
	{
		showSnackBar(view, text, Snackbar.LENGTH_LONG);
	}
	public void showSnackBar(View view, String text, int duration) {

		Snackbar snackbar = Snackbar.make(view, text, duration);
		snackbar.show();
	}




	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		connection.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v(TAG, "onPause");
		connection.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "onDestroy");

		if (connection != null) {
			connection.onDestroy();
			// The helper gets its own onDestroy callback before it is interrupted.
			connection.interrupt();
		}
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only the debugger build inflates menu items, so sign out, shutdown and preferences are
		// reachable from the menu only there.
		if (getString(R.string.app_name).equals("Ixtetra Debugger"))
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(TAG, "onOptionsItemSelected");

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.sign_out:
				reLoadUrl();
				break;

			case R.id.shutdown:
				shutdownChoice();
				break;

			case R.id.preferences:
				showPrefs();
				break;
		}

		return super.onOptionsItemSelected(item);
	}



	public void reLoadUrl()
	{
		try
		{
			// Finds the fragment under the tag that showUrl gives it.
			WebFragment fragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT");

			if (fragment != null) {
				Log.v(TAG, "fragment found");
				fragment.clearCookiesAndCache();
				// Reloading means showing a new fragment with the old fragment's url argument
				// after its cookies and cache are cleared.
				showUrl(fragment.getArguments().getString("url"));
			}
		}
		catch (java.lang.IllegalStateException e)
		{
			// A fragment transaction refused in this state leads to the shutdown question.
			e.printStackTrace();

			// offer to end the application
			shutdown(true);
		}
    }



	public String buildUrl(String serial, String gui_host, int port) {

		Log.v(TAG, "web_url from buildUrl: "+gui_host);

		StringBuilder sb = null;
		try {
			sb = new StringBuilder();
			sb.append("https://");
			sb.append(gui_host);
			sb.append("/");
			sb.append(serial);
			sb.append("?");

			sb.append("platform="+URLEncoder.encode(Build.BRAND , "UTF-8"));
			sb.append("&");
			sb.append("phone_manufacturer="+URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
			sb.append("&");
			sb.append("phone_model="+URLEncoder.encode(Build.MODEL, "UTF-8"));
			sb.append("&");

			sb.append("platform_version="+URLEncoder.encode(Build.VERSION.RELEASE+":"+Build.VERSION.SDK_INT, "UTF-8"));
			sb.append("&");


			sb.append("app_name="+URLEncoder.encode(getString(R.string.app_name), "UTF-8"));
			sb.append("&");

			// Depends on pInfo having been filled in onCreate.
			sb.append("app_version="+URLEncoder.encode(pInfo.versionName, "UTF-8"));
			sb.append("&");

			sb.append("app_version_number="+pInfo.versionCode);
			sb.append("&");


			sb.append("port_connected="+port);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sb = null;
		}

		String url = sb.toString();


		// URLEncoder encodes spaces as plus signs, replace them by %20
		url = url.replace("+", "%20");

		Log.v(TAG, "url: "+url);



		return url;


	}



	/**
	 * Each call creates a new WebFragment carrying the url as an argument and replaces the content
	 * area with it, so reLoadUrl can later read the url back through the WEBFRAGMENT tag.
	 */
	public void showUrl(String url) {
        try {
            WebFragment fragment = new WebFragment();
            // pass the url to the fragment as argument
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
			Log.v(TAG, "url in Main.java: "+url);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Replace whatever is in the main_content view with this fragment,
			// and add the transaction to the back stack so the user can navigate back
			transaction.replace(R.id.main_content, fragment, "WEBFRAGMENT");
			// Every shown url adds a back stack entry.
			transaction.addToBackStack("url");

			// Commit the transaction
			transaction.commitAllowingStateLoss();
		} catch (java.lang.IllegalStateException e)
		{
			e.printStackTrace();
			shutdown(true);
		}
	}


	/**
	 * Prefs go into top_content, above the web content, and their back stack entry is what
	 * dismissPrefs pops.
	 */
	public void showPrefs()
	{
		Log.v(TAG, "showPrefs called");
		PrefFragment frag = new PrefFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the top_content view with this fragment,
		// and add the transaction to the back stack so the user can navigate back
		transaction.replace(R.id.top_content, frag, PREFERENCES);
		transaction.addToBackStack("prefs");

		// Commit the transaction
		transaction.commitAllowingStateLoss();
		}


	/**
	 * Returns true only when it actually popped the preferences; onKeyDown treats false as a
	 * request to ask about shutdown.
	 */
	public boolean dismissPrefs()
	{
		// we only dismiss prefs if PREFERENCES fragment is visible
		Log.v(TAG, "dismissPrefs called");
		PrefFragment prefFragment = (PrefFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCES);

		if (prefFragment != null)
		{
			if (prefFragment.isVisible())
			{
				Log.v(TAG, "PREF_FRAGMENT is visible");
				// Pops the most recent back stack entry.
				getSupportFragmentManager().popBackStack();
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}


	public void shutdownOk()
	{
		// show shutdown box without cancel option
		shutdown(false);
	}

	public void shutdownChoice()
	{
		// show confirmation box when shutdown button pressed
		shutdown(true);
	}


	/**
	 * The dialog cannot be cancelled, so only its buttons close it; Yes interrupts the connection
	 * and kills the process. With choice, a No button and a question are added; without it, Yes is
	 * the only way out.
	 */
	public void shutdown(boolean choice)
	{

		AlertDialog.Builder alert_box = new AlertDialog.Builder(Main.this);

		alert_box.setTitle(R.string.app_name);
		alert_box.setIcon(R.mipmap.app_icon);
		alert_box.setCancelable(false);
		alert_box.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Log.v(TAG, "alert_box.setPositiveButton.onClick");

				Log.v(TAG, "interrupt ConnectionHelper");
				connection.interrupt();

				// end the application
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		if (choice)
		{
			alert_box.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert_box.setMessage(getString(R.string.exit_application_message_question) + " " + getString(R.string.app_name));
		}
		else
			alert_box.setMessage(getString(R.string.app_name) + " " + getString(R.string.exit_application_message));


		// The dialog is shown before the centering below, which acts on the dialog's message view.
		AlertDialog dialog = alert_box.show();


		// center shutdown text
		TextView messageText = dialog.findViewById(android.R.id.message);
		if (messageText != null)
			messageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}



	/**
	 * Back first closes the preferences if they are visible, otherwise asks about shutdown; every
	 * key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(TAG, "onKeyDow pressed: "+event.getUnicodeChar(keyCode) );
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back Key
			Log.v(TAG, "KeyEvent.KEYCODE_BACK pressed");

			if (!dismissPrefs())
				shutdownChoice();
		}

        return false;
    }

}
