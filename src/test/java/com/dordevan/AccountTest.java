package com.dordevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dordevan.activity.feeds.FeedsActivity;
import com.dordevan.activity.login.LoginActivity;
import com.dordevan.activity.login.SplashActivity;
import com.dordevan.activity.more.settings.SettingsActivity;
import com.dordevan.api.HPAPI;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in, edit profile, delete account. */
public class AccountTest extends AppTest {

	/** Opens the More tab of the feeds and taps one of its cells. */
	static <T extends Activity> T more(AppTest test, FeedsActivity feeds, int cell, Class<T> type) {
		// Tab 3 is found by its tag in the nav bar, and its page by the same index in the pager
		// adapter, so the two must stay in step.
		test.tap(feeds.findViewById(R.id.navbar).findViewWithTag(3));
		ViewPager pager = feeds.findViewById(R.id.pager);
		GridView grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView().findViewById(R.id.listview);
		// The grid's child at the cell index is taken as the clicked view, which assumes the grid
		// is scrolled to its top.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		return test.next(feeds, type);
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null before any dialog has shown, so waitFor conditions that compare it with a string
		// stay false instead of throwing.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private SplashActivity splashMenu() {
		SplashActivity splash = next(open(Hipster.class), SplashActivity.class);
		tap(splash.findViewById(R.id.more));
		return splash;
	}

	private SharedPreferences prefs() {
		return HPApplication.context().getPreferences();
	}

	@Test
	public void signsUpWithPhotoAndLandsOnFeeds() throws Exception {
		SplashActivity splash = splashMenu();
		tap(splash.findViewById(R.id.signup));
		SettingsActivity form = next(splash, SettingsActivity.class);
		type(form, R.id.firstname, "Ann");
		type(form, R.id.lastname, "Lee");
		type(form, R.id.email, "ann@example.com");
		type(form, R.id.password, Backend.PASSWORD);
		tap(form.findViewById(R.id.image));
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		// A 300 x 200 black PNG gives the form a real image file to receive from the picker.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		// the picker's part: it hands back the chosen file
		Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		tap(form.findViewById(R.id.save_btn));
		// Saving waits on the server from another thread, so the looper is pumped until the form
		// finishes.
		waitFor(form::isFinishing);
		next(next(form, Hipster.class), FeedsActivity.class);

		// The token the app stored must fetch the new account, so signup both created the account
		// and kept its session.
		JSONObject me = backend.object("me?auth_token=" + prefs().getString("auth_token", ""));
		assertEquals("Ann Lee", me.getString("name"));
		assertEquals("ann@example.com", me.getString("email"));
		assertFalse(me.getString("image_large").endsWith("avatar.png"));
		// backend.login throws when the credentials fail, so this checks that the password was
		// stored.
		backend.login(me);
	}

	@Test
	public void signUpShowsServerErrorsAndRefusesEmptyFields() throws Exception {
		JSONObject bob = backend.user("Bob", "Ray");
		SettingsActivity form = open(SettingsActivity.class, new Intent(HPApplication.context(), SettingsActivity.class).putExtra("EXTRA_SIGNUP", true));
		type(form, R.id.firstname, "Ann");
		type(form, R.id.lastname, "Lee");
		type(form, R.id.email, bob.getString("email"));
		type(form, R.id.password, Backend.PASSWORD);
		tap(form.findViewById(R.id.save_btn));
		waitFor(() -> "Email is already taken".equals(alert()));
		type(form, R.id.email, "ann@example.com");
		type(form, R.id.password, "abc");
		tap(form.findViewById(R.id.save_btn));
		waitFor(() -> "Password is too short (minimum is 6 characters)".equals(alert()));
		type(form, R.id.password, Backend.PASSWORD);
		type(form, R.id.lastname, "");
		tap(form.findViewById(R.id.save_btn));
		// An empty field is refused before any request, so the alert is already shown right after
		// the tap.
		assertEquals("Something's not right. Check all fields and try again.", alert());
		assertFalse(HPAPI.isAuthenticated());
	}

	@Test
	public void logsInAndAlertsOnAWrongPassword() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		SplashActivity splash = splashMenu();
		tap(splash.findViewById(R.id.login));
		LoginActivity login = next(splash, LoginActivity.class);
		type(login, R.id.email, ann.getString("email"));
		type(login, R.id.password, "wrong-one");
		tap(login.findViewById(R.id.login_btn));
		waitFor(() -> "Something's not right. Check your username and password.".equals(alert()));
		assertFalse(HPAPI.isAuthenticated());
		// an empty field: the same alert, and the screen usable again
		ShadowAlertDialog.reset();
		type(login, R.id.password, "");
		tap(login.findViewById(R.id.login_btn));
		waitFor(() -> "Something's not right. Check your username and password.".equals(alert()));
		// The loading view is hidden again after the refusal, leaving the form usable.
		assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());

		type(login, R.id.password, Backend.PASSWORD);
		tap(login.findViewById(R.id.login_btn));
		waitFor(login::isFinishing);
		next(login, FeedsActivity.class);
		assertEquals(ann.getString("auth_token"), prefs().getString("auth_token", ""));
	}

	@Test
	public void editsProfile() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		FeedsActivity feeds = open(FeedsActivity.class);
		// The form opens only once the profile has reached preferences, which the first-name check
		// below depends on.
		waitFor(() -> prefs().contains("first_name"));
		SettingsActivity settings = more(this, feeds, 1, SettingsActivity.class);
		assertEquals("Ann", ((TextView) settings.findViewById(R.id.firstname)).getText().toString());
		type(settings, R.id.firstname, "Annie");
		type(settings, R.id.lastname, "Lee-Ray");
		type(settings, R.id.email, "annie@example.com");
		type(settings, R.id.password, "another1");
		tap(settings.findViewById(R.id.save_btn));
		waitFor(() -> "Account settings updated!".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject me = backend.object("me?auth_token=" + ann.getString("auth_token"));
		assertEquals("Annie Lee-Ray", me.getString("name"));
		assertEquals("annie@example.com", me.getString("email"));
		// The old password no longer logs in, so the new one reached the server.
		assertThrows(IllegalStateException.class, () -> backend.login(me));
		assertEquals("Annie", prefs().getString("first_name", ""));
		assertEquals("Lee-Ray", prefs().getString("last_name", ""));
		assertEquals("annie@example.com", prefs().getString("email", ""));
	}

	@Test
	public void deletesAccountAndReturnsToSplash() throws Exception {
		JSONObject ann = backend.user("Ann", "Lee");
		logIn(ann);
		// Built with a controller so the feeds screen can be stopped now and brought back after
		// the delete.
		ActivityController<FeedsActivity> feeds = Robolectric.buildActivity(FeedsActivity.class).setup();
		SettingsActivity settings = more(this, feeds.get(), 1, SettingsActivity.class);
		feeds.pause().stop();
		// a refused delete keeps the session, for another try
		prefs().edit().putString("auth_token", "expired").commit();
		tap(settings.findViewById(R.id.delete_btn));
		// The delete button asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Couldn't delete account. Try again.".equals(alert()));
		assertEquals("expired", prefs().getString("auth_token", ""));

		prefs().edit().putString("auth_token", ann.getString("auth_token")).commit();
		tap(settings.findViewById(R.id.delete_btn));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(settings::isFinishing);
		assertEquals("Account deleted.", ShadowToast.getTextOfLatestToast());
		// The account is gone from the server: fetching it now throws.
		assertThrows(IllegalStateException.class, () -> backend.object("people/" + ann.getString("id")));
		assertFalse(HPAPI.isAuthenticated());

		// Resumed after the session ended, the feeds screen sends the user through Hipster to the
		// splash screen.
		feeds.restart().resume();
		next(next(feeds.get(), Hipster.class), SplashActivity.class);
	}
}
