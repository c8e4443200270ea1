/*
 * Drives the files screen's phone mode under Robolectric against a camera server that Host.camera
 * starts over a temporary copy of the sample card. Each test copies chosen sample files into the
 * phone's download folder, opens the main screen, joins Wi-Fi, moves on to the files screen and
 * ticks the phone option, so the grid lists that folder. Grids are read and tapped only once the
 * adapter and the laid-out children agree on a count. Lifecycle steps go through the shared
 * controller so that viewer results can be handed back, and the camera's received queries show
 * which actions stayed on the phone.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Each test gets its own folder, so the card copy Host.camera makes starts fresh.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;
	/**
	 * The folder the grid lists; files are copied into it, and deletes are checked in it.
	 */
	private File download;
	/**
	 * Set by openGrid; tests recreate, pause or resume the files screen through it, and
	 * screen.get() gives the current instance after a recreate.
	 */
	private ActivityController<FilesListActivity> screen;

	@Before
	public void setUp() throws Exception {
		// Host.camera also resets the app's statics, Constants.isList among them, so a grid choice
		// from an earlier test does not leak in.
		camera = Host.camera(dir.getRoot());
		download = new File(HDCamUtils.getFilePath());
		// Files.copy in put needs the parent directory, so it is made here if absent.
		download.mkdirs();
	}

	@After
	public void tearDown() {
		// Stops the camera so the next test can start one on the same host and port.
		camera.stop();
	}

	/** Puts files of the sample card into the phone's download folder, each under its name there. */
	private void put(String... samples) throws Exception {
		// Arguments come in pairs, sample path then target name, so the step is two. An odd count
		// fails on samples[i + 1] with an index error. One sample may be copied under several
		// names, but Files.copy throws if a target already exists.
		for (int i = 0; i < samples.length; i += 2) {
			Files.copy(new File("samples/card/CARDV", samples[i]).toPath(), new File(download, samples[i + 1]).toPath());
		}
	}

	/** Joins the camera on the main screen, opens its files screen and checks is_phone's row. */
	private FilesListActivity openGrid() {
		// setup() brings the main screen to resumed before the Wi-Fi broadcast is sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.wifi(main, NetworkInfo.State.CONNECTED);
		// Waits, at most ten seconds, for AppContext.mBuuton to turn true after joining, before
		// the multimedia button is used.
		assertTrue(Host.waitFor(() -> AppContext.mBuuton));
		main.findViewById(R.id.multimedia).performClick();
		// The files screen is built from the intent the main screen started, so it gets the same
		// extras a real launch would.
		screen = Robolectric.buildActivity(FilesListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// The screen counts as open once the camera has this query; 200 ms more of main-looper
		// time pass before the phone row is tapped.
		assertTrue(Host.waitFor(() -> camera.received().contains("custom=1&cmd=3015")));
		Host.pass(200);
		screen.get().findViewById(R.id.is_phone_liner).performClick();
		return screen.get();
	}

	private static GridView grid(Activity activity) {
		return activity.findViewById(R.id.photos_grid);
	}

	/** The names the grid shows, once it shows that many cells. */
	private static List<String> cells(GridView grid, int count) {
		// Both counts must match: the adapter's shows the data is loaded, the child count shows
		// the cells are laid out, which tap and mark need because they use getChildAt.
		assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == count && grid.getChildCount() == count));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			names.add(((FilesModels) grid.getAdapter().getItem(i)).getmText());
		}
		return names;
	}

	private static void tap(GridView grid, int position) {
		// The item-click listener gets the cell's view, the position, and the position again as
		// the row id.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	private static int mark(GridView grid, int position) {
		// Gives the resource id the cell's selection drawable was created from, so a test can tell
		// pictures_selected from picture_unselected.
		ImageView select = grid.getChildAt(position).findViewById(R.id.cam_select);
		return shadowOf(select.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void phoneShowsDownloadedPhotosAndMoviesAsAGridNewestFirst() throws Exception {
		// Five copies go in, but the grid must list three: the copy with the _thm suffix and the
		// text file stay out, while the lower-case .jpg extension still counts.
		put("PHOTO/2026_1210_081500_001.JPG", "2026_1210_081500_001.jpg",
				"MOVIE/2026_1212_170000_002.MOV", "2026_1212_170000_002.MOV",
				"PHOTO/2026_1211_093012_002.JPG", "2026_1211_093012_002.JPG",
				"PHOTO/2026_1211_093012_002.JPG", "2026_1211_093012_002_thm.jpg",
				"PHOTO/2026_1211_093012_002.JPG", "notes.txt");
		FilesListActivity activity = openGrid();
		GridView grid = grid(activity);

		// Newest first: the movie, then the two photos, which is also descending order of the
		// names.
		assertEquals("[2026_1212_170000_002.MOV, 2026_1211_093012_002.JPG, 2026_1210_081500_001.jpg]",
				cells(grid, 3).toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.is_phone)).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.files_list).getVisibility());
		View movie = grid.getChildAt(0);
		assertEquals(View.VISIBLE, movie.findViewById(R.id.imageView1).getVisibility());
		// Host.phone makes every media source report 75000 ms, which is 75 seconds, shown as one
		// minute and fifteen seconds.
		assertEquals("00:01:15", ((TextView) movie.findViewById(R.id.time_text)).getText().toString());
		View photo = grid.getChildAt(1);
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.imageView1).getVisibility());
		ImageView image = photo.findViewById(R.id.cam_image);
		// The thumbnail does not appear at once, so the test waits for a bitmap of the expected
		// width.
		assertTrue(Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320));

		// the grid mode is kept when the screen opens again
		screen.recreate();
		// After recreate the old activity and its views are gone, so every later lookup goes
		// through screen.get().
		assertTrue(((CheckBox) screen.get().findViewById(R.id.is_phone)).isChecked());
		assertEquals(3, cells(grid(screen.get()), 3).size());
		assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));

		// Clearing the checkbox goes back to the list: the camera must then have this query three
		// times in all, and the grid is hidden.
		screen.get().findViewById(R.id.is_phone).performClick();
		assertTrue(Host.waitFor(() -> camera.received().stream().filter("custom=1&cmd=3015"::equals).count() == 3));
		assertTrue(Constants.isList);
		assertEquals(View.GONE, grid(screen.get()).getVisibility());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.files_list).getVisibility());
	}

	@Test
	public void markedCellsAreDeletedFromThePhoneAtOnce() throws Exception {
		put("PHOTO/2026_1210_081500_001.JPG", "2026_1210_081500_001.JPG",
				"PHOTO/2026_1211_093012_002.JPG", "2026_1211_093012_002.JPG",
				"MOVIE/2026_1212_170000_002.MOV", "2026_1212_170000_002.MOV");
		FilesListActivity activity = openGrid();
		GridView grid = grid(activity);
		cells(grid, 3);
		// Selection mode shows the delete button; taps then mark cells instead of opening them.
		activity.findViewById(R.id.multi_select).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_select_delete_ibtn).getVisibility());

		// Cells 0, 1 and 2 are marked, and a second tap on 1 unmarks it, leaving 0 and 2.
		tap(grid, 0);
		tap(grid, 1);
		tap(grid, 2);
		tap(grid, 1);
		assertEquals(R.drawable.pictures_selected, mark(grid, 0));
		assertEquals(R.drawable.picture_unselected, mark(grid, 1));
		assertEquals(R.drawable.pictures_selected, mark(grid, 2));
		activity.findViewById(R.id.multi_select_delete_ibtn).performClick();

		// Newest first, cells 0 and 2 were the movie and the oldest photo, so only the middle
		// photo remains, in the grid and in the folder.
		assertEquals("[2026_1211_093012_002.JPG]", cells(grid, 1).toString());
		assertEquals("[2026_1211_093012_002.JPG]", Arrays.toString(download.list()));
		assertFalse(((CheckBox) activity.findViewById(R.id.multi_select)).isChecked());
		// No query with this command reaches the camera, so deleting phone files stays on the
		// phone.
		assertFalse(camera.received().stream().anyMatch(q -> q.contains("cmd=4003")));
	}

	@Test
	public void aChoiceIsDroppedWhenTheGridChanges() throws Exception {
		put("PHOTO/2026_1210_081500_001.JPG", "2026_1210_081500_001.JPG",
				"PHOTO/2026_1211_093012_002.JPG", "2026_1211_093012_002.JPG",
				"MOVIE/2026_1212_170000_002.MOV", "2026_1212_170000_002.MOV");
		FilesListActivity activity = openGrid();
		GridView grid = grid(activity);
		cells(grid, 3);
		activity.findViewById(R.id.multi_select).performClick();
		// Marks the last cell; the lifecycle round trip below must drop that choice.
		tap(grid, 2);

		// away and back; a tap then opens the first file, and the viewer deletes it
		screen.pause().stop().restart().start().resume();
		// Read before the tap: the file at position 0 is removed by hand below, as the viewer's
		// delete would remove it.
		String first = ((FilesModels) grid.getAdapter().getItem(0)).getmText();
		tap(grid, 0);
		// The tap opens the viewer rather than marking a cell, so selection mode did not survive
		// the round trip.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), opened.getComponent().getClassName());
		screen.pause().stop();
		assertTrue(new File(download, first).delete());
		// The OK result arrives while the screen is stopped, before it restarts, as Android
		// delivers it.
		shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
		screen.restart().start().resume();
		cells(grid, 2);

		// With no marked cell left, delete only shows the tip, and both files stay in the folder.
		activity.findViewById(R.id.multi_select_delete_ibtn).performClick();
		assertEquals("Please select a file first",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(2, download.list().length);
	}

	@Test
	public void aTappedCellOpensTheViewerAndLeavesTheGridWhenItIsDeletedThere() throws Exception {
		put("PHOTO/2026_1210_081500_001.JPG", "2026_1210_081500_001.JPG",
				"PHOTO/2026_1211_093012_002.JPG", "2026_1211_093012_002.JPG");
		FilesListActivity activity = openGrid();
		GridView grid = grid(activity);
		cells(grid, 2);

		// Cell 1 is the older photo, newest first.
		tap(grid, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("local", false));
		assertEquals(1, opened.getIntExtra("position", -1));
		screen.pause().stop();
		ActivityController<FileActivity> viewer = Robolectric.buildActivity(FileActivity.class, opened).setup();
		FileActivity file = viewer.get();
		// Position 1 counts from zero, so the viewer shows it as 2 of 2.
		assertEquals("2/2", ((TextView) file.findViewById(R.id.num_textview)).getText().toString());
		ImageView image = file.findViewById(R.id.imageView);
		assertTrue(Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));

		file.findViewById(R.id.delete_ibtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(file::isFinishing));
		// The viewer finishes with RESULT_OK, and that result is handed back to the grid below
		// before it restarts.
		assertEquals(Activity.RESULT_OK, shadowOf(file).getResultCode());
		assertEquals("[2026_1211_093012_002.JPG]", Arrays.toString(download.list()));
		viewer.pause().stop().destroy();
		shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
		screen.restart().start().resume();

		// The grid reloaded from the folder and dropped the deleted cell.
		assertEquals("[2026_1211_093012_002.JPG]", cells(grid, 1).toString());
	}

	@Test
	public void anEmptyFolderToastsNoFilesAndDeletingNothingShowsTheTip() {
		FilesListActivity activity = openGrid();
		// An empty download folder gives the No files toast and an empty adapter.
		assertTrue(Host.waitFor(() -> "No files".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, grid(activity).getAdapter().getCount());

		activity.findViewById(R.id.multi_select).performClick();
		// With nothing marked, delete shows the same tip as when no choice was made.
		activity.findViewById(R.id.multi_select_delete_ibtn).performClick();
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals("Please select a file first", shadowOf(tip).getMessage().toString());
	}
}
