/*
 * Drives the app's screens against the camera that Host.camera builds over a temporary folder,
 * then stops that camera or takes away its card folder, and checks what the user is shown: error
 * toasts, dialogs and controls that work again. connected builds the main screen and reports Wi-Fi
 * as connected, and it is the starting point for every test that opens a screen. open and tap
 * reach the other screens through real touches rather than direct calls. toasted compares against
 * a toast count taken earlier, so a toast left by an earlier step cannot pass a later check. The
 * last test checks RequestManager's URL on its own, with no camera involved.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnorel.procam.helpers.RequestManager;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.views.PullDownListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.CameraStandIn;

/** The app's link to the camera when the camera cannot be reached or cannot do what it is asked. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
	/**
	 * A fresh folder for each test; the camera is built over it, so renaming its "card" folder
	 * changes what the camera can do.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		camera = Host.camera(dir.getRoot());
	}

	@After
	public void tearDown() {
		// Runs after every test, also after tests that already stopped the camera and started it
		// again.
		camera.stop();
	}

	/** The main screen joined to the camera, its controls enabled. */
	private static MainActivity connected() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.wifi(main, NetworkInfo.State.CONNECTED);
		// Every test that uses this helper starts with the settings button already enabled, so the
		// taps that follow do not land on disabled controls.
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.settingButton).isEnabled()));
		return main;
	}

	/** Taps a button of the main screen and opens the screen it starts. */
	private static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
		tap(main.findViewById(button));
		// Robolectric records the started intent but does not launch the activity, so the screen
		// is built here from that intent.
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A finger down on the middle of the view and up again, through the window. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a 100 by 40 view at window position (10, 200) is tapped at (60, 220).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Sent to the root view so the window's own hit-testing picks the target, as it would for
		// a finger; the up comes 50 ms after the down, which makes a plain tap.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	/** More than the given number of toasts, the last one this text. */
	private static boolean toasted(Activity activity, int text, int before) {
		// With before set to 1, a second toast with this text is needed, so the first test's
		// earlier error toast alone returns false.
		return ShadowToast.shownToastCount() > before && activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	private static void pref(Activity settings, String key) {
		ListView list = ((SettingActivity) settings).getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items that are not Preference objects are skipped, and every item whose key matches
			// is clicked, not just the first.
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle();
	}

	private static AlertDialog dialog() {
		// The cast needs the latest dialog to be an AlertDialog, as the preference and
		// confirmation steps below expect.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void withTheCameraGoneAPhotoAndARecordingShowTheErrorAndGiveTheControlsBack() {
		MainActivity main = connected();
		// Stopped after connecting, so the main screen's controls are enabled but no camera
		// answers.
		camera.stop();
		tap(main.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> Constants.isPictures));
		tap(main.findViewById(R.id.recording));
		// The record button must be enabled again after the failed photo, or the second tap below
		// would do nothing.
		assertTrue(Host.waitFor(() -> toasted(main, R.string.error, 0) && main.findViewById(R.id.recording).isEnabled()));

		tap(main.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> !Constants.isPictures));
		tap(main.findViewById(R.id.recording));
		// A count of 1 asks for a second error toast beyond the photo's.
		assertTrue(Host.waitFor(() -> toasted(main, R.string.error, 1)));
	}

	@Test
	public void aPhotoTheCameraCannotTakeShowsTheErrorAndLeavesPhotoMode() {
		MainActivity main = connected();
		// Without its card folder the camera cannot take the photo; renameTo must succeed, or the
		// test would check nothing.
		assertTrue(new File(dir.getRoot(), "card").renameTo(new File(dir.getRoot(), "out")));
		tap(main.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> Constants.isPictures));
		tap(main.findViewById(R.id.recording));

		// After the failure the camera's mode must be back at 1.
		assertTrue(Host.waitFor(() -> toasted(main, R.string.error, 0) && camera.mode() == 1));
		assertTrue(Host.waitFor(() -> main.findViewById(R.id.recording).isEnabled()));
	}

	@Test
	public void withTheCameraGoneFormattingFailsAndOnceBackAChosenEntryIsSent() throws Exception {
		MainActivity main = connected();
		camera.stop();
		Activity settings = open(main, R.id.settingButton, SettingActivity.class);
		// Dismissing the loading dialog lets the settings list be used although the settings never
		// arrive.
		ShadowDialog.getLatestDialog().onBackPressed(); // the user stops waiting for the settings
		pref(settings, "formatting");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> toasted(settings, R.string.formattingfalse, 0)));

		// Started again over the same folder, the camera answers the next setting change.
		camera.start();
		pref(settings, "_MOVIE_SIZE");
		dialog().getListView().performItemClick(null, 1, 1);
		// A count of 1 skips the toast from the failed formatting.
		assertTrue(Host.waitFor(() -> toasted(settings, R.string.modify_success, 1)));
		// Entry 1, chosen in the list, is what the camera stored under 2002.
		assertEquals(Integer.valueOf(1), camera.setting(2002));
	}

	@Test
	public void withTheCameraGoneTheFilesListStopsLoadingWithNoFiles() {
		MainActivity main = connected();
		camera.stop();
		Activity files = open(main, R.id.multimedia, FilesListActivity.class);
		// Taken right after the screen opens, so this is the loading dialog that must close.
		Dialog loading = ShadowDialog.getLatestDialog();

		assertTrue(Host.waitFor(() -> toasted(files, R.string.nofiles, 0) && !loading.isShowing()));
	}

	@Test
	public void withTheCameraGoneDeletingAFileToastsTheError() {
		Activity files = open(connected(), R.id.multimedia, FilesListActivity.class);
		ListView rows = ((PullDownListView) files.findViewById(R.id.files_list)).mListView;
		// Six rows: the list's header and the camera's five files.
		assertTrue(Host.waitFor(() -> rows.getCount() == 6));
		rows.performItemClick(null, 1, 1);
		Activity viewer = Robolectric.buildActivity(FileActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
		// Stopped only once the viewer is open, so only the delete meets the missing camera.
		camera.stop();
		tap(viewer.findViewById(R.id.delete_ibtn));
		// Counted after the delete tap but before confirming, so only a toast caused by the
		// confirmed delete counts.
		int toasts = ShadowToast.shownToastCount();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(Host.waitFor(() -> toasted(viewer, R.string.delect_error, toasts)));
		// A failed delete leaves the viewer open.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void eachUrlOfARequestIsItsOwn() {
		RequestManager request = new RequestManager(RuntimeEnvironment.getApplication());
		request.setResource("list");
		String first = request.getUrl();

		assertEquals(Constants.CAMERA_ADDRESS + "listkey/ssssxxxx", first);
		// A second call must give the same string, so getUrl does not build on the result of an
		// earlier call.
		assertEquals(first, request.getUrl());
	}
}
