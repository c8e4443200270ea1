/*
 * Opens FileActivity the two ways the files list does, from a camera row or from a cell of the
 * phone's gallery, and checks photos, videos, details, deleting, sharing and full screen. setUp
 * fixes the photo's modification time and answers every media player source with a duration of
 * length milliseconds, recording each source. It also sets the session flag and waits for the
 * camera's list. fromList and fromGallery tap an entry and then call viewer, which builds the
 * activity from the intent the list started and keeps that intent so close can send the viewer's
 * result back to the list. Tests change the files under the temporary folder to make loads and
 * deletes fail.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.views.PullDownListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import standin.CameraStandIn;

/** The viewer as the files list and the gallery open it (FilesListActivity.openShowActivity). */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
	/**
	 * The two newest camera files by name, so rows 1 and 2 of the list.
	 */
	private static final String PHOTO = "2026_1212_174455_003.JPG", MOVIE = "2026_1212_170000_002.MOV";
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;
	private FilesListActivity list;
	private Intent opened;
	private ActivityController<FileActivity> screen;
	/**
	 * Every data source the media player was asked to open; a test reads the last entry to see
	 * which file played.
	 */
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * The duration in milliseconds handed to the player; 75000 ms is shown as "01:15".
	 */
	private int length = 75000;

	@Before
	public void setUp() throws Exception {
		camera = Host.camera(dir.getRoot());
		LocalDateTime taken = LocalDateTime.of(2026, 12, 12, 18, 0, 1);
		// The camera-side details show this time, while the gallery details show the time in the
		// file's name.
		card(PHOTO).setLastModified(taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// Static, so it would otherwise keep whatever value an earlier test left.
		Constants.isLandscape = false;
		// The provider runs each time a player opens a source, so a test can change length before
		// it taps play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// A preparation delay of zero, so preparing does not wait on simulated time.
			return new ShadowMediaPlayer.MediaInfo(length, 0);
		});
		// As MainActivity leaves it once the camera's session runs.
		AppContext.mBuuton = true;
		list = Robolectric.buildActivity(FilesListActivity.class).setup().get();
		// Six rows: the header plus the camera's five files.
		assertTrue(Host.waitFor(() -> rows().getCount() == 6));
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	private ListView rows() {
		return ((PullDownListView) list.findViewById(R.id.files_list)).mListView;
	}

	private File card(String name) {
		return new File(dir.getRoot(), "card/CARDV/" + (name.endsWith(".JPG") ? "PHOTO/" : "MOVIE/") + name);
	}

	/** Taps row N of the camera's files (row 0 is the header) and opens the viewer it starts. */
	private FileActivity fromList(int row) {
		rows().performItemClick(null, row, row);
		return viewer();
	}

	/** Puts the camera's files on the phone as downloads, shows the gallery and taps one. */
	private FileActivity fromGallery(String name, String... others) throws IOException {
		// HDCamUtils.getFilePath is the phone's download folder, so files copied there appear in
		// the gallery.
		File folder = new File(HDCamUtils.getFilePath());
		folder.mkdirs();
		for (String n : others) {
			Files.copy(card(n).toPath(), new File(folder, n).toPath());
		}
		Files.copy(card(name).toPath(), new File(folder, name).toPath());
		// Switches the list screen to the files on the phone.
		list.findViewById(R.id.is_phone_liner).performClick();
		GridView grid = gallery();
		// Waits until every copied file has a cell, so the search below cannot miss the chosen
		// one.
		assertTrue(Host.waitFor(() -> grid.getCount() == others.length + 1));
		for (int i = 0; i < grid.getCount(); i++) {
			// Matched by name, because the grid's order, not the copy order, decides each file's
			// position.
			if (((FilesModels) grid.getItemAtPosition(i)).getmText().equals(name)) {
				grid.performItemClick(null, i, i);
			}
		}
		return viewer();
	}

	private GridView gallery() {
		return (GridView) list.findViewById(R.id.photos_grid);
	}

	private FileActivity viewer() {
		// Both entry points start the viewer from the list screen, so its next started intent is
		// the one to build; the intent is kept for close.
		opened = shadowOf(list).getNextStartedActivity();
		screen = Robolectric.buildActivity(FileActivity.class, opened).setup();
		Host.idle();
		return screen.get();
	}

	/** The viewer closes: its result goes back to the list, as the system hands it on. */
	private void close(FileActivity viewer) {
		// The result is read only once the viewer is finishing, and receiveResult needs the same
		// intent that started the viewer.
		assertTrue(Host.waitFor(viewer::isFinishing));
		// No data goes back, only the code, such as RESULT_OK after a delete.
		shadowOf(list).receiveResult(opened, shadowOf(viewer).getResultCode(), null);
		Host.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void confirm() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static int art(Activity activity, int id) {
		// The resource the button's drawable was created from, so play and pause art can be told
		// apart.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A finger down on the view at x and up again after the given time. */
	private static void touch(View view, float x, long millis) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Lets the given time pass between down and up: 0 gives a tap, 500 a press held for half a
		// second.
		Host.pass(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	private static void tapScreen(Activity activity, long millis) {
		View screen = activity.getWindow().getDecorView();
		// The middle of the whole window.
		touch(screen, screen.getWidth() / 2f, millis);
	}

	@Test
	public void aCameraPhotoIsLoadedFromTheCamera() {
		FileActivity viewer = fromList(1);

		// "1/5": the first of the camera's five files.
		assertEquals("1/5", text(viewer, R.id.num_textview));
		assertTrue(Host.waitFor(() -> !dialog().isShowing()));
		assertTrue(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
		assertFalse(shown(viewer, R.id.videostart));
		// Share stays hidden for a file that is only on the camera.
		assertFalse(shown(viewer, R.id.share));
	}

	@Test
	public void aGalleryPhotoIsDecodedFromTheFile() throws Exception {
		FileActivity viewer = fromGallery(PHOTO, MOVIE);

		// "1/2": the photo is the first of the two files copied to the phone.
		assertEquals("1/2", text(viewer, R.id.num_textview));
		assertFalse(dialog().isShowing());
		assertEquals(320, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable())
				.getBitmap().getWidth());
		assertTrue(shown(viewer, R.id.share));
	}

	@Test
	public void aCameraVideoPlaysFromTheCameraWithItsControls() {
		FileActivity viewer = fromList(2);
		BVideoView video = viewer.findViewById(R.id.video_view);
		assertTrue(shown(viewer, R.id.videostart));

		viewer.findViewById(R.id.videostart).performClick();
		// The dialog shows while the video prepares, and must be gone once the current time moves.
		assertTrue(dialog().isShowing());
		assertTrue(Host.waitFor(() -> !dialog().isShowing() && text(viewer, R.id.time_current).equals("00:01")));
		// Played straight from the camera's address, not from a copy on the phone.
		assertEquals(DataSource.toDataSource(Constants.CAMERA_ADDRESS + "CARDV/MOVIE/" + MOVIE), played.get(played.size() - 1));
		// 75000 ms from setUp is 75 s, which is 1 minute 15 seconds.
		assertEquals("01:15", text(viewer, R.id.time_total));
		assertFalse(shown(viewer, R.id.videostart));

		viewer.findViewById(R.id.play_btn).performClick();
		Host.idle();
		assertFalse(video.isPlaying());
		// While paused the button shows the play art; after resuming, the pause art.
		assertEquals(R.drawable.play_btn_style, art(viewer, R.id.play_btn));
		viewer.findViewById(R.id.play_btn).performClick();
		assertTrue(Host.waitFor(video::isPlaying));
		assertEquals(R.drawable.pause_btn_style, art(viewer, R.id.play_btn));

		SeekBar bar = viewer.findViewById(R.id.media_progress);
		// Half the bar's width is about half of 75 s, near 37 s, so the current time must read
		// 00:3x.
		touch(bar, bar.getWidth() / 2f, 0);
		assertTrue(Host.waitFor(() -> video.getCurrentPosition() >= 30));
		assertTrue(text(viewer, R.id.time_current).startsWith("00:3"));

		// A tap hides the control bar, a 500 ms press leaves it hidden, and one more tap shows it
		// again.
		tapScreen(viewer, 0);
		assertFalse(shown(viewer, R.id.controlbar));
		tapScreen(viewer, 500);
		assertFalse(shown(viewer, R.id.controlbar));
		tapScreen(viewer, 0);
		assertTrue(shown(viewer, R.id.controlbar));

		// The bar's right end seeks to the end; once the video completes, the start button shows
		// again.
		touch(bar, bar.getWidth(), 0);
		assertTrue(Host.waitFor(() -> shown(viewer, R.id.videostart)));
	}

	@Test
	public void theScreenIsKeptOnOnlyWhileAVideoPlaysAndLeavingEndsTheRefresh() {
		FileActivity viewer = fromList(2);
		BVideoView video = viewer.findViewById(R.id.video_view);
		SeekBar bar = viewer.findViewById(R.id.media_progress);
		viewer.findViewById(R.id.videostart).performClick();
		assertTrue(Host.waitFor(video::isPlaying));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The latest wake lock is the viewer's, and it is held while the video plays.
		assertTrue(lock.isHeld());

		viewer.findViewById(R.id.play_btn).performClick();
		Host.idle();
		assertFalse(lock.isHeld());
		viewer.findViewById(R.id.play_btn).performClick();
		assertTrue(Host.waitFor(video::isPlaying));
		assertTrue(lock.isHeld());
		touch(bar, bar.getWidth(), 0);
		assertTrue(Host.waitFor(() -> shown(viewer, R.id.videostart)));
		// At the video's end it is released, as it is on pause.
		assertFalse(lock.isHeld());

		viewer.findViewById(R.id.videostart).performClick();
		assertTrue(Host.waitFor(video::isPlaying));
		// Pausing the activity releases the lock even while the video plays.
		screen.pause();
		assertFalse(lock.isHeld());
		screen.stop().destroy();
		// Once the activity is destroyed, no refresh message may stay queued to run against the
		// gone screen.
		assertFalse(viewer.mUIHandler.hasMessages(1)); // the 200 ms position refresh
	}

	@Test
	public void aCameraVideoThatCannotBeOpenedClosesTheDialog() {
		// Any open of this camera URL throws, as a lost connection would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Constants.CAMERA_ADDRESS + "CARDV/MOVIE/" + MOVIE),
				new IOException("connection lost"));
		FileActivity viewer = fromList(2);

		viewer.findViewById(R.id.videostart).performClick();
		// The dialog must still close, and no wake lock may stay held.
		assertTrue(Host.waitFor(() -> !dialog().isShowing()));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aGalleryVideoPlaysTheLocalFile() throws Exception {
		// 3725000 ms is 3725 s, 1 hour 2 minutes 5 seconds; past an hour the time gains an hours
		// field, "01:02:05", where 75 s read "01:15".
		length = 3725000;
		FileActivity viewer = fromGallery(MOVIE);

		viewer.findViewById(R.id.videostart).performClick();
		assertTrue(Host.waitFor(() -> text(viewer, R.id.time_total).equals("01:02:05")));
		// Played from the phone's copy, not from the camera.
		assertEquals(DataSource.toDataSource(HDCamUtils.getFilePath() + "/" + MOVIE), played.get(played.size() - 1));
	}

	@Test
	public void detailsShowNameTimeAndSize() throws Exception {
		FileActivity viewer = fromList(1);
		viewer.findViewById(R.id.imageDetail).performClick();
		assertEquals("[Name:" + PHOTO + ", Time:2026/12/12 18:00:01, Size:2.9K]", items());

		// Finished, so the gallery run that follows starts from the list screen again.
		viewer.finish();
		viewer = fromGallery(PHOTO);
		viewer.findViewById(R.id.imageDetail).performClick();
		// The same file, but the gallery detail shows the time from its name, not the time set in
		// setUp.
		assertEquals("[Name:" + PHOTO + ", Time:2026/12/12 17:44:55, Size:2.9K]", items());
	}

	private static String items() {
		// The details dialog holds its entries as list items, joined below as a list's toString
		// gives them: "[a, b, c]".
		ListView items = ((AlertDialog) dialog()).getListView();
		List<Object> texts = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			texts.add(items.getItemAtPosition(i));
		}
		return texts.toString();
	}

	@Test
	public void deletingACameraFileDeletesItOnTheCameraAndDropsItsRow() {
		FileActivity viewer = fromList(1);

		viewer.findViewById(R.id.delete_ibtn).performClick();
		// The confirmation is titled with the file's name.
		assertEquals(PHOTO, shadowOf((AlertDialog) dialog()).getTitle().toString());
		confirm();
		close(viewer);

		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// The camera gets the file's card path with backslashes, in the request the tests count as
		// a delete.
		assertTrue(camera.received().contains("custom=1&cmd=4003&str=A:\\CARDV\\PHOTO\\" + PHOTO));
		assertFalse(card(PHOTO).exists());
		// Five rows now: the header plus the four remaining files, with MOVIE moved up to row 1.
		assertEquals(5, rows().getCount());
		assertEquals(MOVIE, ((FilesModels) rows().getItemAtPosition(1)).getmText());
	}

	@Test
	public void deletingALocalFileDeletesItAndItsThumbnailAndDropsItsCell() throws Exception {
		// Named like the photo with _thm before the extension; deleting the photo must delete it
		// too.
		File thumbnail = new File(HDCamUtils.getFilePath(), PHOTO.replace(".JPG", "_thm.JPG"));
		thumbnail.getParentFile().mkdirs();
		thumbnail.createNewFile();
		FileActivity viewer = fromGallery(PHOTO, MOVIE);

		viewer.findViewById(R.id.delete_ibtn).performClick();
		confirm();
		close(viewer);

		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertFalse(new File(HDCamUtils.getFilePath(), PHOTO).exists());
		assertFalse(thumbnail.exists());
		// The other copied file stays.
		assertTrue(new File(HDCamUtils.getFilePath(), MOVIE).exists());
		assertEquals(1, gallery().getCount());
	}

	@Test
	public void shareSendsTheLocalFileOnlyWithANetwork() throws Exception {
		FileActivity viewer = fromGallery(MOVIE);

		viewer.findViewById(R.id.share).performClick();
		// Share wraps a send intent in a chooser; the inner intent carries the type and the file's
		// URI.
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", send.getType());
		assertEquals(Uri.fromFile(new File(HDCamUtils.getFilePath(), MOVIE)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Without a network no activity starts, and a dialog asks the user to connect instead.
		Host.wifi(viewer, NetworkInfo.State.DISCONNECTED);
		viewer.findViewById(R.id.share).performClick();
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertEquals(viewer.getString(R.string.please_connect_internet),
				shadowOf((AlertDialog) dialog()).getMessage().toString());
	}

	@Test
	public void fullScreenTurnsLandscapeAndHidesTheBars() {
		FileActivity viewer = fromList(2);

		viewer.findViewById(R.id.full_screen).performClick();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
		assertFalse(shown(viewer, R.id.actionBar));
		assertFalse(shown(viewer, R.id.bottom_stripes));
	}

	@Test
	public void aPhotoThatFailsToLoadStillClosesTheDialog() {
		// The camera can no longer find the photo; the loading dialog must still close, with no
		// image set.
		assertTrue(card(PHOTO).delete());
		FileActivity viewer = fromList(1);

		assertTrue(Host.waitFor(() -> !dialog().isShowing()));
		assertNull(((ImageView) viewer.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void aCameraDeleteThatFailsOrMeetsADownloadToastsAndStays() {
		((FilesModels) rows().getItemAtPosition(2)).setDownload(true); // as its row's download button does
		FileActivity viewer = fromList(2);
		viewer.findViewById(R.id.delete_ibtn).performClick();
		confirm();
		// Refused with a toast before any request goes out, and the dialog is gone.
		assertEquals(viewer.getString(R.string.being_downloaded), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());

		// The first viewer stays open; the list starts a second viewer for row 1.
		FileActivity shown = fromList(1);
		assertTrue(card(PHOTO).delete());
		shown.findViewById(R.id.delete_ibtn).performClick();
		// Counted just before confirming, so the wait below needs the toast this delete makes.
		int toasts = ShadowToast.shownToastCount();
		confirm();
		assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals(viewer.getString(R.string.delect_error), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());
		assertFalse(shown.isFinishing());
		// Exactly one delete request over both tries: the refused download sent none, the missing
		// photo one.
		assertEquals(1, camera.received().stream().filter(q -> q.contains("cmd=4003")).count());
	}
}
