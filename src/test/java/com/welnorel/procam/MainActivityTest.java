/*
 * Exercises the main screen under Robolectric against a camera server started over a temporary
 * copy of the sample card. Tests launch the screen, send the Wi-Fi broadcasts through Host, and
 * wait in short steps of looper time for the camera's received queries, its recording state, its
 * clock or the card's folders to change. Taps go through the window as touch events so the
 * screen's own touch handling runs, while lifecycle and configuration changes go through the
 * shared controller. Checks cover enabled controls, labels, toasts, drawables and the live-view
 * player's state.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.utils.Constants;
import com.welnorel.wearcam.rtsp.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A fresh folder per test, so photos and movies taken in one test do not change the folder
	 * counts in another.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;
	/**
	 * Kept by launch so tests can pause, stop, destroy or reconfigure the same screen.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		camera = Host.camera(dir.getRoot());
		// isExit is static, so it is set back to false here; otherwise a value left by an earlier
		// test in the same class loader could carry over.
		ReflectionHelpers.setStaticField(MainActivity.class, "isExit", false);
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Launches the main screen and joins the camera's Wi-Fi, as on a phone. */
	private MainActivity launch() {
		// setup() brings the screen to resumed before the Wi-Fi broadcast, as a user opening the
		// app and then joining would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.wifi(controller.get(), NetworkInfo.State.CONNECTED);
		return controller.get();
	}

	/** Launches, joins, and waits until the camera's settings are shown and its clock is set. */
	private MainActivity connected() {
		MainActivity activity = launch();
		// Joined means both: the settings label is filled in and the camera has received a time
		// and a date.
		assertTrue(Host.waitFor(() -> !text(activity, R.id.mainsettingshow).isEmpty() && camera.time() != null
				&& camera.date() != null));
		return activity;
	}

	private static boolean enabled(MainActivity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	/** A finger down on the middle of the view and up again, through the window as a phone delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre in window coordinates: a view at (0, 100) that is 576 by 324 gets the touch
		// at (288, 262).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		// Sent to the root view, so hit testing and touch listeners run as on a phone, unlike
		// performClick.
		View window = view.getRootView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 50 ms after down, well inside a short tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void back(MainActivity activity) {
		// Both halves of the key press are sent, as the system does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static int drawn(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private long count(String query) {
		// Counts exact matches only, so a query with extra parameters is not counted.
		return camera.received().stream().filter(query::equals).count();
	}

	private int files(String folder) {
		// Entries in one folder of this test's card copy, so a new photo or movie shows up as a
		// higher count.
		return new File(dir.getRoot(), "card/CARDV/" + folder).list().length;
	}

	@Test
	public void joiningTheCameraStartsASessionAndShowsItsSettings() {
		MainActivity activity = launch();
		// The camera has its clock once joining is done; the 200 ms pass lets the remaining
		// replies be handled.
		assertTrue(Host.waitFor(() -> camera.time() != null));
		Host.pass(200);

		// The first four queries after joining must come in this order, one of them twice.
		assertEquals("[custom=1&cmd=3024, custom=1&cmd=3001&par=1, custom=1&cmd=3001&par=1, custom=1&cmd=3014]",
				camera.received().subList(0, 4).toString());
		// The date sent to the camera is the phone's current date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), camera.date());
		assertTrue(enabled(activity, R.id.settingButton));
		assertTrue(enabled(activity, R.id.recording));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		assertEquals("1080P 1920x1080", ((TextView) activity.findViewById(R.id.mainsettingshow)).getText().toString());
		VideoPlayerView player = ReflectionHelpers.getField(activity, "videoPlayerView");
		assertTrue(player.getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_view).getVisibility());
	}

	@Test
	public void withTheCameraStoppedTheControlsStayDisabled() {
		// Stopped before launch, so nothing answers the joining queries, and a second later the
		// controls must still be off.
		camera.stop();
		MainActivity activity = launch();
		Host.pass(1000);

		assertFalse(enabled(activity, R.id.settingButton));
		assertFalse(enabled(activity, R.id.recording));
		assertFalse(enabled(activity, R.id.switch_photo_video));
	}

	@Test
	@Config(qualifiers = "w576dp-h1024dp")
	public void liveViewPlaysWhileInFrontAndFillsTheScreenInLandscape() {
		MainActivity activity = connected();
		VideoPlayerView player = ReflectionHelpers.getField(activity, "videoPlayerView");
		MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
		// The live view plays the camera's RTSP stream on port 554.
		assertEquals(DataSource.toDataSource("rtsp://" + Host.CAMERA_HOST + ":554/xxx.mov"),
				shadowOf(media).getDataSource());

		// Turning the phone swaps width and height, and the surface then fills all of 1024 by 576.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(activity.getResources().getConfiguration());
		View surface = activity.findViewById(R.id.surface_view);
		assertEquals(1024, surface.getLayoutParams().width);
		assertEquals(576, surface.getLayoutParams().height);
		// In landscape each tap on the surface toggles the bottom bar and the logo.
		tap(surface);
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.logo_image).getVisibility());
		tap(surface);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar_main).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_image).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(activity.getResources().getConfiguration());
		// Back in portrait the surface is full width at 16:9, since 576 × 9 / 16 = 324.
		assertEquals(576, surface.getLayoutParams().width);
		assertEquals(324, surface.getLayoutParams().height);

		// Pausing stops the live view and resuming starts it again; the restart is awaited because
		// it is not immediate.
		controller.pause();
		assertFalse(player.getPlayerState());
		controller.resume();
		assertTrue(Host.waitFor(player::getPlayerState));
		controller.pause().stop();
		assertFalse(player.getPlayerState());
	}

	@Test
	public void recordingCountsBlinksAndLocksTheControlsUntilStopped() {
		MainActivity activity = connected();
		TextView rec = activity.findViewById(R.id.rec);
		tap(activity.findViewById(R.id.recording));
		// The counter reads 00:01 a second into recording.
		assertTrue(Host.waitFor(() -> camera.recording() && text(activity, R.id.time_Text).equals("00:01")));
		int color = rec.getCurrentTextColor();
		assertTrue(Host.waitFor(() -> text(activity, R.id.time_Text).equals("00:02")));
		// The REC label's colour differs between two ticks, so it blinks.
		assertNotEquals(color, rec.getCurrentTextColor());
		assertTrue(rec.isShown());
		// While recording, settings, the files screen and the mode switch are all off.
		assertFalse(enabled(activity, R.id.settingButton));
		assertFalse(enabled(activity, R.id.multimedia));
		assertFalse(enabled(activity, R.id.switch_photo_video));

		tap(activity.findViewById(R.id.recording));
		assertTrue(Host.waitFor(() -> !camera.recording() && enabled(activity, R.id.settingButton)));
		assertFalse(rec.isShown());
		assertFalse(activity.findViewById(R.id.time_Text).isShown());
		assertTrue(enabled(activity, R.id.multimedia));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		// Exactly one start and one stop query reached the camera.
		assertEquals(1, count("custom=1&cmd=2001&par=1"));
		assertEquals(1, count("custom=1&cmd=2001&par=0"));
		// The card's MOVIE folder now holds three entries, the new recording among them.
		assertEquals(3, files("MOVIE"));
	}

	@Test
	public void recordingWithTheCardOutShowsTheErrorAndResetsTheScreen() {
		MainActivity activity = connected();
		// Moves the card copy away, so the camera finds no files where it looks for them.
		assertTrue(new File(dir.getRoot(), "card").renameTo(new File(dir.getRoot(), "out")));
		tap(activity.findViewById(R.id.recording));
		assertTrue(Host.waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())));
		// A second query of the kind sent at joining marks the screen being reset, after which
		// settings are on again.
		assertTrue(Host.waitFor(() -> count("custom=1&cmd=3014") == 2 && enabled(activity, R.id.settingButton)));
		assertFalse(camera.recording());
		assertFalse(activity.findViewById(R.id.rec).isShown());
		assertTrue(enabled(activity, R.id.recording));
		assertTrue(enabled(activity, R.id.multimedia));
		assertTrue(enabled(activity, R.id.switch_photo_video));
	}

	@Test
	public void takingAPhotoLocksTheControlsUntilTheCameraHasIt() {
		MainActivity activity = connected();
		tap(activity.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> Constants.isPictures));
		tap(activity.findViewById(R.id.recording));
		// Right after the tap, on the same thread, every control is already off.
		assertFalse(enabled(activity, R.id.recording));
		assertFalse(enabled(activity, R.id.settingButton));
		assertFalse(enabled(activity, R.id.multimedia));
		assertFalse(enabled(activity, R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> enabled(activity, R.id.recording) && enabled(activity, R.id.settingButton)));
		assertTrue(enabled(activity, R.id.multimedia));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		int size = camera.received().size();
		// The shot query comes between two queries of the same command with different parameters.
		assertEquals("[custom=1&cmd=3001&par=0, custom=1&cmd=1001, custom=1&cmd=3001&par=1]",
				camera.received().subList(size - 3, size).toString());
		// The card starts with three photos, as the failed-photo test below shows, so four means
		// exactly one was taken.
		assertEquals(4, files("PHOTO"));
	}

	@Test
	public void aPhotoWhileTheCameraRecordsGivesTheErrorAndTheControlsBack() {
		MainActivity activity = connected();
		tap(activity.findViewById(R.id.recording));
		assertTrue(Host.waitFor(camera::recording));
		// Dropping and rejoining Wi-Fi gives the controls back while the camera keeps recording,
		// so the switch can be tapped.
		Host.wifi(activity, NetworkInfo.State.DISCONNECTED);
		Host.wifi(activity, NetworkInfo.State.CONNECTED);
		assertTrue(Host.waitFor(() -> enabled(activity, R.id.switch_photo_video)));
		tap(activity.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> Constants.isPictures));
		tap(activity.findViewById(R.id.recording));
		// A photo during recording ends in the error toast; every control is on again, the camera
		// still records, and PHOTO keeps its three entries.
		assertTrue(Host.waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(enabled(activity, R.id.recording));
		assertTrue(enabled(activity, R.id.settingButton));
		assertTrue(enabled(activity, R.id.multimedia));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		assertTrue(camera.recording());
		assertEquals(3, files("PHOTO"));
	}

	@Test
	public void theSwitchChangesTheButtonArtAndTheSizeShown() {
		MainActivity activity = connected();
		View record = activity.findViewById(R.id.recording);
		tap(activity.findViewById(R.id.switch_photo_video));
		// Photo mode shows the photo size and the camera button art; switching back restores the
		// video size and the shoot art.
		assertTrue(Host.waitFor(() -> text(activity, R.id.mainsettingshow).equals("12M 4032x3024")));
		assertTrue(Constants.isPictures);
		assertEquals(R.drawable.camera_bt, shadowOf(record.getBackground()).getCreatedFromResId());
		tap(activity.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> text(activity, R.id.mainsettingshow).equals("1080P 1920x1080")));
		assertFalse(Constants.isPictures);
		assertEquals(R.drawable.shoot, shadowOf(record.getBackground()).getCreatedFromResId());
	}

	@Test
	public void refreshRebuildsTheScreenAndReconnects() {
		MainActivity activity = connected();
		View old = activity.findViewById(R.id.recording);
		activity.findViewById(R.id.refreshButton).performClick();
		// Refresh rebuilds the layout, so the same id now finds a different view, off and with an
		// empty label.
		assertNotEquals(old, activity.findViewById(R.id.recording));
		assertFalse(enabled(activity, R.id.recording));
		assertEquals("", text(activity, R.id.mainsettingshow));
		// Reconnecting sends the joining query a second time and refills the label.
		assertTrue(Host.waitFor(() -> count("custom=1&cmd=3014") == 2
				&& text(activity, R.id.mainsettingshow).equals("1080P 1920x1080")));
		assertTrue(enabled(activity, R.id.settingButton));
		assertTrue(enabled(activity, R.id.recording));
		assertTrue(enabled(activity, R.id.switch_photo_video));
	}

	@Test
	public void aPhotoSizeBeyondTheAppsListLeavesItsLabelEmpty() throws Exception {
		// Before launch, sets the camera's photo size to a value beyond the app's list; the video
		// label and the record button are unaffected.
		new URL("http://" + Host.CAMERA_HOST + "/?custom=1&cmd=1002&par=8").openStream().close();
		MainActivity activity = connected();
		assertEquals("1080P 1920x1080", text(activity, R.id.mainsettingshow));
		assertTrue(enabled(activity, R.id.recording));
		tap(activity.findViewById(R.id.switch_photo_video));
		assertTrue(Host.waitFor(() -> Constants.isPictures && text(activity, R.id.mainsettingshow).isEmpty()));
	}

	@Test
	public void afterRefreshAWifiLossIsToldOnceAndClosingLeavesNoWifiReceiver() {
		MainActivity activity = connected();
		// Refresh is tapped through the window here, unlike the performClick in the refresh test
		// above.
		tap(activity.findViewById(R.id.refreshButton));
		assertTrue(Host.waitFor(() -> count("custom=1&cmd=3014") == 2 && enabled(activity, R.id.recording)));
		Host.wifi(activity, NetworkInfo.State.DISCONNECTED);
		// One Wi-Fi loss gives exactly one toast, so the refresh did not leave a second receiver
		// to show it again.
		assertEquals(1, ShadowToast.shownToastCount());
		controller.pause().stop().destroy();
		// After destroy, no receiver for the Wi-Fi broadcast is left registered.
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("android.net.wifi.STATE_CHANGE")));
	}

	@Test
	public void losingOrSwitchingOffTheWifiShowsTheDisconnectedScreenUntilJoinedAgain() {
		MainActivity activity = connected();
		VideoPlayerView player = ReflectionHelpers.getField(activity, "videoPlayerView");
		// Losing the network stops the player, shows a toast, and swaps the labels and pictures to
		// the disconnected ones.
		Host.wifi(activity, NetworkInfo.State.DISCONNECTED);
		assertFalse(player.getPlayerState());
		assertEquals(activity.getString(R.string.wifi_disconnect), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.disconnected), text(activity, R.id.lianjie_Text1));
		assertEquals(activity.getString(R.string.Please_check), text(activity, R.id.lianjie_Text2));
		assertEquals(R.drawable.main_w, drawn(activity.findViewById(R.id.main_wifitu)));
		assertEquals(R.drawable.main_x, drawn(activity.findViewById(R.id.main_xiangji)));
		assertFalse(enabled(activity, R.id.settingButton));
		assertFalse(enabled(activity, R.id.recording));
		assertFalse(enabled(activity, R.id.switch_photo_video));

		Host.wifi(activity, NetworkInfo.State.CONNECTED);
		// Rejoining enables recording and restarts the player, awaited together.
		assertTrue(Host.waitFor(() -> enabled(activity, R.id.recording) && player.getPlayerState()));
		assertEquals(activity.getString(R.string.Connect_camera), text(activity, R.id.lianjie_Text1));
		assertEquals(R.drawable.main_wifitu, drawn(activity.findViewById(R.id.main_wifitu)));

		// Switching Wi-Fi off sends the network loss and then the disabled broadcast, and the
		// screen shows disconnected again.
		Host.wifiDisabled(activity);
		assertFalse(player.getPlayerState());
		assertEquals(activity.getString(R.string.disconnected), text(activity, R.id.lianjie_Text1));
		assertFalse(enabled(activity, R.id.recording));
	}

	@Test
	public void backTwiceWithinTwoSecondsStopsTheSessionAndExits() {
		MainActivity activity = connected();
		back(activity);
		assertEquals(activity.getString(R.string.Again_exit_program), ShadowToast.getTextOfLatestToast());
		// 2.5 s pass, beyond the two-second window, so the next back counts as a first press
		// again: a second toast and no finish.
		Host.pass(2500);
		back(activity);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());

		// Turns System.exit into a SecurityException so the test JVM keeps running;
		// checkPermission is empty so every other check passes, including removing the manager in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit");
			}
		});
		try {
			// This third back comes within two seconds of the second, so the app calls
			// System.exit, which throws here.
			assertThrows(SecurityException.class, () -> back(activity));
		} finally {
			System.setSecurityManager(null);
		}
		// Before exiting, the screen was finished, the session stop query is sent once, and no
		// Wi-Fi receiver remains.
		assertTrue(activity.isFinishing());
		assertTrue(Host.waitFor(() -> count("CMD=SESSION_STOP") == 1));
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("android.net.wifi.STATE_CHANGE")));
	}
}
