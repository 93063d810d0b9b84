/*
 * Tests Main's screen through AppHarness: what a launcher start shows and stores, the toolbar's
 * sign out, shutdown and preferences items, the back key and the snackbar. The tests run the main
 * looper by hand, so the helpers idle it after each action to let posted work such as fragment
 * changes and dialogs finish before anything is checked. Dialogs are read back as the latest
 * AlertDialog shown, and process ends are seen through ShadowProcess.wasKilled. The @After method
 * destroys the activity after each test, which also checks that the ConnectionHelper thread ends.
 */
package com.ixtetra.ClientDeployment;

import static com.ixtetra.ClientDeployment.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The screen's jobs, each through Main as a launcher start creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static final String WELCOME = "file:///android_asset/welcome.html";

	private final AppHarness app = new AppHarness();

	@After
	public void destroy() throws InterruptedException
	{
		app.destroy();
	}

	/**
	 * Fails early if the item is missing, then performs it and idles so its results are in place
	 * before the caller checks.
	 */
	private static void menu(Main main, int id)
	{
		// the toolbar fills its menu on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(id));
		menu.performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so a dialog posted by the last action is created, then takes the latest
	 * AlertDialog and requires it to be showing.
	 */
	private static AlertDialog dialog()
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True when the dialog shows a No button; the shutdown dialog after a server change has none,
	 * the one from the back key has one.
	 */
	private static boolean hasNo(AlertDialog dialog)
	{
		return dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
	}

	/**
	 * Null when the top_content fragment is missing or not visible, which is how a closed
	 * preferences screen shows; a visible one is cast to PrefFragment.
	 */
	private static PrefFragment prefs(Main main)
	{
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.top_content);
		return fragment != null && fragment.isVisible() ? (PrefFragment) fragment : null;
	}

	@Test
	public void launcherStartShowsWelcomePageAndStoresAcceptanceHosts()
	{
		// the overlay as onCreate leaves it, before the helper thread's first message is handled
		List<String> created = new ArrayList<>();
		// Only onActivityPostCreated records anything; every other callback returns null, which
		// fits their void signatures.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityPostCreated"))
						created.add(AppHarness.overlay((Main) args[0]));
					return null;
				}));
		Main main = app.start();

		assertEquals(WELCOME, AppHarness.loadedUrl(main));
		// Exactly one post-create, and at that point the overlay shows the loading message.
		assertEquals(Collections.singletonList(main.getString(R.string.loading)), created);
		app.show();
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		// The toolbar shows the logo with no title text.
		assertNull(toolbar.getTitle());
		assertNotNull(toolbar.getLogo());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// A launcher start stores the developer flag under "developper_option" together with the
		// two acceptance hosts.
		assertTrue(prefs.getBoolean("developper_option", false));
		assertEquals("pt-acceptance.ixtetra.com", prefs.getString("pt_host", null));
		assertEquals("gui-acceptance.ixtetra.com", prefs.getString("gui_host", null));
	}

	@Test
	public void automaticStartEndsTheProcess()
	{
		// An ACTION_MAIN intent without the launcher category: Main ends the process in onCreate
		// and never sets up its toolbar.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).create();

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(controller.get().findViewById(R.id.toolbar));
		controller.destroy();
	}

	@Test
	public void signOutClearsCookiesAndCacheAndShowsTheUrlAgain()
	{
		Main main = app.launch();
		WebView old_view = (WebView) main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView();
		// A cookie set for the welcome url shows whether sign out removed the cookies.
		CookieManager.getInstance().setCookie(WELCOME, "session=1");

		menu(main, R.id.sign_out);

		assertTrue(shadowOf(old_view).wasClearCacheCalled());
		assertNull(CookieManager.getInstance().getCookie(WELCOME));
		// Sign out replaces the WebFragment, so a new WebView loads the welcome page again.
		assertNotSame(old_view, main.getSupportFragmentManager().findFragmentByTag("WEBFRAGMENT").getView());
		assertEquals(WELCOME, AppHarness.loadedUrl(main));
	}

	@Test
	public void shutdownAsksAndEndsTheProcessOnYes() throws InterruptedException
	{
		Main main = app.launch();

		menu(main, R.id.shutdown);
		AlertDialog dialog = dialog();
		// No closes the dialog and leaves the process running; the menu must be opened again to
		// get a fresh dialog for Yes.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		menu(main, R.id.shutdown);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Even after the process is marked killed, the ConnectionHelper thread must still end
		// within the join.
		AppHarness.awaitHelperEnd();
	}

	@Test
	public void preferencesChooseServerAndRefuseConnectorEdits()
	{
		Main main = app.launch();
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(main);
		// Stored before the preferences open, so the connector_number summary shows this serial.
		stored.edit().putString("pref_serialnumber", "7994").commit();

		menu(main, R.id.preferences);
		PrefFragment prefs = prefs(main);
		ListView list = (ListView) prefs.getView();
		// Three rows; positions 0 and 2 are the server list and the connector number clicked
		// below.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Acceptance", prefs.findPreference("lp_server_choice").getSummary());
		// The version summary reads as version name followed by the version code in brackets.
		assertEquals("1.4.0 (37)", prefs.findPreference("version").getSummary());
		assertEquals("7994", prefs.findPreference("connector_number").getSummary());

		// the server list: "Production" stores its hosts and asks to shut down without No
		shadowOf(list).performItemClick(0);
		// Item 1 of the server list is Production; the click writes its hosts, and the next dialog
		// is the shutdown question.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pt.ixtetra.com", stored.getString("pt_host", null));
		assertEquals("gui.ixtetra.com", stored.getString("gui_host", null));
		assertFalse(hasNo(dialog()));

		// the connector number refuses edits
		shadowOf(list).performItemClick(2);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(android.R.id.edit)).setText("1234");
		click(edit, DialogInterface.BUTTON_POSITIVE);
		// Positive on the edit dialog stores nothing: there is no connector_number key, and both
		// the serial and the summary keep 7994.
		assertFalse(stored.contains("connector_number"));
		assertEquals("7994", stored.getString("pref_serialnumber", null));
		assertEquals("7994", prefs.findPreference("connector_number").getSummary());
	}

	@Test
	public void backClosesPreferencesElseAsksToShutDown()
	{
		Main main = app.launch();
		menu(main, R.id.preferences);
		assertTrue(prefs(main) != null);

		// The first back pops the preferences fragment; with nothing left to pop, the second back
		// asks to shut down, this time with a No button.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs(main));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hasNo(dialog()));
	}

	@Test
	public void snackBarShowsItsText() throws InterruptedException
	{
		Main main = app.launch();

		// The text may appear only after posted work, so the wait runs the looper for up to 5 s
		// until the snackbar's text view is shown with this text.
		main.showSnackBar("connector found");
		waitFor("the snackbar", 5, () -> {
			TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
			return text != null && text.isShown() && text.getText().toString().equals("connector found");
		});
	}
}
