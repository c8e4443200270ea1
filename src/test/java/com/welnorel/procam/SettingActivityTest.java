/*
 * Robolectric tests that drive the settings screen against a local camera HTTP server and check
 * both sides: the screen's summaries, dialogs and toasts, and also the queries the server logged
 * or the settings and card files it now holds. Each test gets a fresh folder and server in setUp,
 * and tearDown stops the server. The screen is reached the way a user reaches it, through
 * MainActivity (open). Most tests then wait for the first load (opened) before clicking
 * preferences with pref and dialog buttons with button or tap. A request count taken before a step
 * lets a test check exactly which queries that step sent.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * A fresh folder for each test. The card files the tests inspect lie under its card subfolder,
	 * so no test sees another test's changes.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		// Host.camera ties the server to this folder. tearDown's stop closes its listening socket
		// so it is not left bound after the test.
		camera = Host.camera(dir.getRoot());
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Joins the camera on the main screen and taps its settings button, as a user does. */
	private SettingActivity open() {
		// setup() takes MainActivity through create, start and resume before the Wi-Fi state is
		// reported as connected.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Host.wifi(main, NetworkInfo.State.CONNECTED);
		// The click only counts once the button is enabled, so the wait comes first. The assert
		// fails the test if the button never enables within waitFor's limit.
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.settingButton).isEnabled()));
		main.findViewById(R.id.settingButton).performClick();
		// The main screen is paused and stopped, as Android does when the next activity covers it.
		// SettingActivity is then built from the very intent the click started, so whatever the
		// main screen put in it reaches the screen under test.
		controller.pause().stop();
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Opens the screen and waits until the camera's settings are shown. */
	private SettingActivity opened() {
		SettingActivity activity = open();
		// orElseThrow fails the test at once if no progress dialog was shown. Once it stops
		// showing, the load has finished and the summaries can be read.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(ProgressDialog.class::isInstance)
				.findFirst().orElseThrow();
		assertTrue(Host.waitFor(() -> !progress.isShowing()));
		return activity;
	}

	/**
	 * Clicks the row whose preference has this key, as a user's tap would. Rows that are not
	 * preferences are skipped. A key that matches nothing clicks nothing, so a later dialog()
	 * would return an older dialog.
	 */
	private static void pref(SettingActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle();
	}

	private static String summary(SettingActivity activity, String key) {
		// An unknown key makes findPreference return null and this call fail. A null summary stays
		// null, so assertEquals("", ...) tells an empty summary apart from none.
		CharSequence summary = activity.findPreference(key).getSummary();
		return summary == null ? null : summary.toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void button(int which) {
		dialog().getButton(which).performClick();
		Host.idle();
	}

	private static boolean toasted(SettingActivity activity, int text) {
		// Only the latest toast is compared, so a matching toast that was followed by another one
		// does not count.
		return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	private boolean sent(String query) {
		// An exact match against a raw query string, so parameter order and spelling must agree,
		// e.g. "custom=1&cmd=3010&par=1".
		return camera.received().contains(query);
	}

	/** A finger down on the middle of the view and up again. */
	private static void tap(View view) {
		// Touch events go through View.onTouchEvent, which performs a click only when the view is
		// clickable, unlike performClick. That lets the password test show that a disabled OK
		// button ignores a tap. The up event comes 50 ms after the down, so it is a short press at
		// the view's centre.
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** The camera's own menu sets a setting, outside the app. */
	private void cameraSets(int cmd, int index) throws IOException {
		// The request reaches the camera directly over HTTP, not through the app. Reading the
		// whole body waits for the answer, so the setting is stored before the screen opens. For
		// example, cameraSets(2002, 9) sends "custom=1&cmd=2002&par=9", which also lands in
		// received().
		try (InputStream in = new URL("http://" + Host.CAMERA_HOST + "/?custom=1&cmd=" + cmd + "&par=" + index).openStream()) {
			in.readAllBytes();
		}
	}

	@Test
	public void openingFetchesAndShowsTheCurrentSettings() {
		// Opening must send the status query (cmd 3014) exactly twice. Each summary then shows the
		// entry at the camera's index; the movie size starts at index 0, "1080P 1920x1080".
		SettingActivity activity = opened();

		assertEquals(2, camera.received().stream().filter("custom=1&cmd=3014"::equals).count());
		assertEquals("1080P 1920x1080", summary(activity, "_MOVIE_SIZE"));
		assertEquals("12M 4032x3024", summary(activity, "_PHOTO_SIZE"));
		assertEquals("1 min", summary(activity, "_MOVIE_CYCLICREC"));
		assertEquals("On", summary(activity, "_DATE_TIME"));
	}

	/**
	 * The "ja" qualifier loads Japanese resources, so the same indices show Japanese entries. The
	 * date-stamp dialog lists them too, with item 0 being the off entry.
	 */
	@Test
	@Config(qualifiers = "ja")
	public void inJapaneseTheJapaneseEntriesShow() {
		SettingActivity activity = opened();

		assertEquals("1分", summary(activity, "_MOVIE_CYCLICREC"));
		assertEquals("オン", summary(activity, "_DATE_TIME"));
		pref(activity, "_DATE_TIME");
		assertEquals("オフ", dialog().getListView().getAdapter().getItem(0));
	}

	@Test
	public void anIndexPastTheArrayShowsAnEmptySummary() throws IOException {
		// Index 9 lies past the movie-size entries. The summary must become "" rather than null or
		// a crash, while the photo size still shows normally.
		cameraSets(2002, 9);
		SettingActivity activity = opened();

		assertEquals("", summary(activity, "_MOVIE_SIZE"));
		assertEquals("12M 4032x3024", summary(activity, "_PHOTO_SIZE"));
	}

	@Test
	public void choosingAnEntrySendsItAndReloads() {
		SettingActivity activity = opened();
		// Counting first lets subList(before, before + 2) check exactly the two requests the
		// choice caused, in order: 2002 with par=1, then the 3014 reload. Item 1, the second
		// entry, is stored as index 1 and reloads as "720P 1280x720".
		int before = camera.received().size();

		pref(activity, "_MOVIE_SIZE");
		dialog().getListView().performItemClick(null, 1, 1);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.modify_success)));
		assertTrue(Host.waitFor(() -> "720P 1280x720".equals(summary(activity, "_MOVIE_SIZE"))));

		assertEquals("[custom=1&cmd=2002&par=1, custom=1&cmd=3014]",
				camera.received().subList(before, before + 2).toString());
		assertEquals(Integer.valueOf(1), camera.setting(2002));
	}

	@Test
	public void formattingEmptiesTheCard() {
		SettingActivity activity = opened();

		pref(activity, "formatting");
		assertEquals(activity.getString(R.string.str_format_sd),
				((TextView) dialog().findViewById(R.id.tx_dialogtitle)).getText().toString());
		assertEquals(activity.getString(R.string.foramt_prompt),
				((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// After the positive button the camera gets cmd 3010 and deletes the files in CARDV/MOVIE
		// and CARDV/PHOTO but keeps the folders, so list() gives empty arrays rather than null.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.formattingtrue)));

		assertTrue(sent("custom=1&cmd=3010&par=1"));
		assertEquals(0, new File(dir.getRoot(), "card/CARDV/MOVIE").list().length);
		assertEquals(0, new File(dir.getRoot(), "card/CARDV/PHOTO").list().length);
	}

	@Test
	public void formattingCancelledSendsNothingAndWithoutACardFails() throws IOException {
		SettingActivity activity = opened();
		int before = camera.received().size();

		pref(activity, "formatting");
		button(AlertDialog.BUTTON_NEGATIVE);
		// Host.pass(500) gives any late request time to arrive before the count is compared. The
		// card's three photos must still be there.
		Host.pass(500);
		assertFalse(dialog().isShowing());
		assertEquals(before, camera.received().size());
		assertEquals(3, new File(dir.getRoot(), "card/CARDV/PHOTO").list().length);

		try (Stream<Path> paths = Files.walk(dir.getRoot().toPath().resolve("card"))) {
			// Reverse order puts each path after everything inside it, so contents are deleted
			// before their folder; File.delete refuses a folder that is not empty.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		pref(activity, "formatting");
		// With the card folder gone, the camera answers 3010 with a failure status. The app still
		// sends the request and must show the failure toast.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.formattingfalse)));
		assertTrue(sent("custom=1&cmd=3010&par=1"));
	}

	@Test
	public void clearingTheCacheEmptiesTheAppsFolders() throws IOException {
		SettingActivity activity = opened();
		// Files at three depths. Both listings must end empty, so clearing has to remove the
		// cache_download folder itself, not just its file.
		File download = new File(activity.getCacheDir(), "cache_download");
		download.mkdirs();
		new File(download, "thumb.JPG").createNewFile();
		new File(activity.getCacheDir(), "temp").createNewFile();
		new File(activity.getFilesDir(), "saved").createNewFile();

		pref(activity, "the_cache");
		assertEquals(activity.getString(R.string.wipe_cache),
				((TextView) dialog().findViewById(R.id.tx_dialogtitle)).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.clearcachetrue)));

		assertEquals(0, activity.getFilesDir().list().length);
		assertEquals(0, activity.getCacheDir().list().length);
	}

	@Test
	public void wifiPasswordTakesEightToElevenCharacters() {
		SettingActivity activity = opened();
		int before = camera.received().size();

		pref(activity, "wifi_update");
		tap(dialog().findViewById(R.id.edit_dialog_username_can));
		assertFalse(dialog().isShowing());
		pref(activity, "wifi_update");
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		EditText input = dialog.findViewById(R.id.edit_dialog_input);
		Button ok = dialog.findViewById(R.id.edit_dialog_username_ok);
		// OK is clickable, in black, only for 8 to 11 characters. "abcd1234" (8) passes, while
		// "abcdefgh1234" (12) fails and turns it grey, and so does "abc1234" (7). Tapping it while
		// unclickable must neither close the dialog nor send anything.
		assertFalse(ok.isClickable());
		input.setText("abcd1234");
		assertTrue(ok.isClickable());
		assertEquals(Color.BLACK, ok.getCurrentTextColor());
		input.setText("abcdefgh1234");
		assertFalse(ok.isClickable());
		assertEquals(Color.GRAY, ok.getCurrentTextColor());
		tap(ok);
		input.setText("abc1234");
		assertFalse(ok.isClickable());
		tap(ok);
		Host.pass(500);
		assertTrue(dialog.isShowing());
		assertEquals(before, camera.received().size());

		// Eleven characters are accepted: the tap closes the dialog, sends cmd 3004 with the text
		// as str, and the camera stores it.
		input.setText("abcdefgh123");
		assertTrue(ok.isClickable());
		tap(ok);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.update_wifi_password)));
		assertFalse(dialog.isShowing());
		assertTrue(sent("custom=1&cmd=3004&str=abcdefgh123"));
		assertEquals("abcdefgh123", camera.wifiPassword());
	}

	@Test
	public void resetRestoresTheDefaultsAndReloads() throws IOException {
		// Setting index 2 first gives the reset a visible effect. cmd 3011 puts every setting back
		// to its default (0 for 2002), so the reload shows "1080P 1920x1080" again.
		cameraSets(2002, 2);
		SettingActivity activity = opened();
		assertEquals("WVGA 848x480", summary(activity, "_MOVIE_SIZE"));

		pref(activity, "reset");
		assertEquals(activity.getString(R.string.reset),
				((TextView) dialog().findViewById(R.id.tx_dialogtitle)).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> toasted(activity, R.string.reset_success)));
		assertTrue(Host.waitFor(() -> "1080P 1920x1080".equals(summary(activity, "_MOVIE_SIZE"))));

		assertTrue(sent("custom=1&cmd=3011"));
		assertEquals(Integer.valueOf(0), camera.setting(2002));
	}
}
