/*
 * Opens the files list from the main screen, joined to the camera's Wi-Fi or not, and checks
 * listing, paging, pull-to-refresh, downloads, multi-select deletes and the download settings. The
 * camera's card is the temporary folder's card/CARDV, which starts with five files; each test
 * adds, copies or deletes files there to shape what the list gets. rows, row and names read the
 * adapter past its header and footer, shown reads the row views on screen, and deletes picks out
 * the delete requests the camera received. pull and drag send real touch streams, so the list's
 * own scroll and refresh handling runs.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorel.procam.helpers.AppContext;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class FilesListActivityTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;
	private File card;
	private FilesListActivity files;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		camera = Host.camera(dir.getRoot());
		card = new File(dir.getRoot(), "card/CARDV");
		// Static and set by the multi-select tests, so it is reset before each test.
		Constants.isMultiSelect = false;
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** The main screen, joined to the camera's Wi-Fi or not, then its files button. */
	private void open(boolean join) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (join) {
			Host.wifi(main, NetworkInfo.State.CONNECTED);
			assertTrue(Host.waitFor(() -> AppContext.mBuuton));
		}
		main.findViewById(R.id.multimedia).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		files = Robolectric.buildActivity(FilesListActivity.class, intent).setup().get();
		list = ((PullDownListView) files.findViewById(R.id.files_list)).mListView;
	}

	private int rows() {
		// Header and footer views count as adapter items; ten files with one header and one footer
		// give a count of 12 and 10 rows.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row of file n as the list shows it: name, size and time. */
	private String row(int n) {
		// n + 1 skips the header, and the view is built anew from the adapter, so this works for
		// rows scrolled off screen too.
		View row = list.getAdapter().getView(n + 1, null, list);
		return text(row, R.id.file_name) + " " + text(row, R.id.file_size) + " " + text(row, R.id.file_time);
	}

	private String names() {
		return list.getAdapter() == null ? "" : IntStream.range(0, rows())
				.mapToObj(n -> text(list.getAdapter().getView(n + 1, null, list), R.id.file_name))
				.collect(Collectors.joining(" "));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The shown row of file n (the list at its top). */
	private View shown(int n) {
		// Child indexes count from the first visible position, so this works only while file n's
		// row is on screen.
		return list.getChildAt(n + 1 - list.getFirstVisiblePosition());
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private List<String> deletes() {
		// Requests carrying cmd=4003 are the ones these tests count as deletes, kept in the order
		// received.
		return camera.received().stream().filter(q -> q.contains("cmd=4003")).collect(Collectors.toList());
	}

	@Test
	public void listsTheCameraFilesNewestNameFirstTenMoreAtTheFooterAndRefetchesWhenPulled() throws Exception {
		for (int i = 1; i <= 20; i++) {
			// For i = 5 the name ends in 080005_005.MOV; each movie holds 100 bytes.
			Files.write(new File(card, String.format("MOVIE/2026_1201_0800%02d_%03d.MOV", i, i)).toPath(), new byte[100]);
		}
		// The row's time column comes from this modification time, as row(4) below shows.
		new File(card, "MOVIE/2026_1210_080000_001.MOV").setLastModified(LocalDateTime.of(2026, 12, 10, 8, 0)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		open(true);
		// The first page: ten of the 25 files.
		assertTrue(Host.waitFor(() -> rows() == 10));

		// Sent when the list loads; the pull below must send it a second time.
		assertTrue(camera.received().contains("custom=1&cmd=3015"));
		// Sorted by name, newest first, across both folders, so photos and movies interleave.
		assertEquals("2026_1212_174455_003.JPG 2026_1212_170000_002.MOV 2026_1211_093012_002.JPG "
				+ "2026_1210_081500_001.JPG 2026_1210_080000_001.MOV 2026_1201_080020_020.MOV 2026_1201_080019_019.MOV "
				+ "2026_1201_080018_018.MOV 2026_1201_080017_017.MOV 2026_1201_080016_016.MOV", names());
		assertEquals("2026_1210_080000_001.MOV 1.5M 2026/12/10 08:00:00", row(4));
		// A footer is shown while files remain unlisted.
		assertEquals(1, list.getFooterViewsCount());

		// Selecting the last file row, just above the footer, loads the next ten.
		list.setSelection(list.getCount() - 2);
		assertTrue(Host.waitFor(() -> rows() == 20));
		assertEquals(1, list.getFooterViewsCount());
		list.setSelection(list.getCount() - 2);
		// 25 is every file, 5 plus 20, so the third load adds five and the footer goes.
		assertTrue(Host.waitFor(() -> rows() == 25));
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(names().endsWith("2026_1201_080002_002.MOV 2026_1201_080001_001.MOV"));

		// a new photo and fifteen older movies on the card, then a pull from the list's top
		Files.copy(new File(card, "PHOTO/2026_1210_081500_001.JPG").toPath(), new File(card, "PHOTO/2026_1213_090000_004.JPG").toPath());
		for (int i = 1; i <= 15; i++) {
			Files.write(new File(card, String.format("MOVIE/2026_1130_0800%02d_%03d.MOV", i, i)).toPath(), new byte[100]);
		}
		pull();
		// Two requests now: the one from opening and the one from the pull.
		assertTrue(Host.waitFor(() -> camera.received().stream().filter(q -> q.equals("custom=1&cmd=3015")).count() == 2));
		assertTrue(Host.waitFor(() -> names().startsWith("2026_1213_090000_004.JPG 2026_1212_174455_003.JPG")));
		// the footer shows the new pages too
		list.setSelection(list.getCount() - 2);
		// 35 of 41 files (25 + 1 + 15) shown, six left, so the footer is back.
		assertTrue(Host.waitFor(() -> rows() == 35));
		assertEquals(1, list.getFooterViewsCount());
	}

	/** A finger pulls the list down from its top. */
	private void pull() {
		// The pull starts from the list's top; the pass lets the selection settle first.
		list.setSelection(0);
		Host.pass(100);
		drag(20, 320);
	}

	/** A finger drags over the list from one height to another. */
	private void drag(int from, int to) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, from, 0));
		// Moves 30 px every 20 ms; to - from must be a multiple of 30, or y never equals to, and
		// 20 to 320 gives ten moves.
		for (int y = from; y != to; y += Integer.signum(to - from) * 30) {
			Host.pass(20);
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y + Integer.signum(to - from) * 30, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void aRowReusedForAFileNotDownloadedKeepsItsDownloadButtonEnabled() throws Exception {
		for (int i = 1; i <= 20; i++) {
			Files.write(new File(card, String.format("MOVIE/2026_1201_0800%02d_%03d.MOV", i, i)).toPath(), new byte[100]);
		}
		new File(HDCamUtils.getFilePath()).mkdirs();
		// A file of the same name in the download folder counts as downloaded, so the first row's
		// button is disabled.
		Files.write(new File(HDCamUtils.getFilePath(), "2026_1212_174455_003.JPG").toPath(), new byte[1]);
		open(true);
		assertTrue(Host.waitFor(() -> rows() == 10));
		assertFalse(shown(0).findViewById(R.id.imageButton1).isEnabled());

		// scrolled up, the first row's view comes back for a later file
		drag(320, 20);
		Host.pass(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.imageButton1);
			// None of the later files is downloaded, so a reused view may not keep the first row's
			// disabled button; views without the button are skipped.
			assertTrue(button == null || button.isEnabled());
		}
	}

	@Test
	public void anEmptyCardToastsNoFiles() {
		for (String folder : new String[] { "MOVIE", "PHOTO" }) {
			// Empties both card folders.
			for (File f : new File(card, folder).listFiles()) {
				f.delete();
			}
		}
		open(true);

		assertTrue(Host.waitFor(() -> files.getString(R.string.nofiles).equals(toast())));
		assertEquals(0, rows());
	}

	@Test
	public void notConnectedOnlyTheHintShowsAndItOpensTheSystemSettings() {
		open(false);
		Host.pass(300);

		assertEquals(View.VISIBLE, files.findViewById(R.id.textplease).getVisibility());
		// Not connected, the list stays hidden and no list request goes out.
		assertEquals(View.GONE, files.findViewById(R.id.files_list).getVisibility());
		assertFalse(camera.received().contains("custom=1&cmd=3015"));
		files.findViewById(R.id.textplease).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(files).getNextStartedActivity().getAction());
	}

	@Test
	public void aRowDownloadsItsFileWithAProgressNotificationAndThenDisablesItsButton() throws Exception {
		open(true);
		assertTrue(Host.waitFor(() -> rows() == 5));
		File saved = new File(HDCamUtils.getFilePath(), "2026_1212_170000_002.MOV");

		View button = shown(1).findViewById(R.id.imageButton1);
		// The second click, while the first download runs, gives the already-downloading toast.
		button.performClick();
		button.performClick();
		assertEquals(files.getString(R.string.isDownLoad), toast());

		NotificationManager manager = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
		// Success shows as a notification's ticker text.
		assertTrue(Host.waitFor(() -> shadowOf(manager).getAllNotifications().stream()
				.anyMatch(n -> files.getString(R.string.download_success).equals(n.tickerText))));
		assertTrue(saved.getAbsolutePath().contains("MicroCapture/download"));
		assertArrayEquals(Files.readAllBytes(new File(card, "MOVIE/2026_1212_170000_002.MOV").toPath()),
				Files.readAllBytes(saved.toPath()));
		// The finished download leaves no file with the .unfinished suffix beside it.
		assertFalse(new File(saved.getPath() + ".unfinished").exists());
		assertTrue(Host.waitFor(() -> !shown(1).findViewById(R.id.imageButton1).isEnabled()));
		// Only the downloaded row's button turns off.
		assertTrue(shown(0).findViewById(R.id.imageButton1).isEnabled());
	}

	@Test
	public void multiSelectDeletesTheChosenFilesFromTheCamera() {
		open(true);
		assertTrue(Host.waitFor(() -> rows() == 5));

		files.findViewById(R.id.multi_select).performClick();
		// In multi-select mode each row shows its choice box and hides its download button.
		assertTrue(Host.waitFor(() -> shown(0).findViewById(R.id.multi_select_list).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, shown(0).findViewById(R.id.imageButton1).getVisibility());
		shown(0).findViewById(R.id.multi_select_list).performClick();
		// Position 3 is file 2, after the header; with file 0 ticked that makes two choices.
		list.performItemClick(shown(2), 3, 3);
		files.findViewById(R.id.multi_select_delete_ibtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the 2 selected file(s)?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(Host.waitFor(() -> files.getString(R.string.delect_success).equals(toast())));
		// One request per chosen file, in list order; the movie between them is left alone.
		assertEquals("[custom=1&cmd=4003&str=A:\\CARDV\\PHOTO\\2026_1212_174455_003.JPG, "
				+ "custom=1&cmd=4003&str=A:\\CARDV\\PHOTO\\2026_1211_093012_002.JPG]", deletes().toString());
		assertFalse(new File(card, "PHOTO/2026_1212_174455_003.JPG").exists());
		assertFalse(new File(card, "PHOTO/2026_1211_093012_002.JPG").exists());
		assertTrue(Host.waitFor(() -> names().equals(
				"2026_1212_170000_002.MOV 2026_1210_081500_001.JPG 2026_1210_080000_001.MOV")));
	}

	@Test
	public void deleteWithoutAChoiceTipsCancelClearsItAndAFileTheCameraCannotDeleteStays() {
		open(true);
		assertTrue(Host.waitFor(() -> rows() == 5));
		files.findViewById(R.id.multi_select).performClick();
		Host.pass(100);
		View delete = files.findViewById(R.id.multi_select_delete_ibtn);

		delete.performClick();
		assertEquals(files.getString(R.string.select_a_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shown(0).findViewById(R.id.multi_select_list).performClick();
		delete.performClick();
		// Cancelling drops the choice, so the next delete finds none.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		delete.performClick();
		assertEquals(files.getString(R.string.select_a_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No delete request has gone out so far.
		assertTrue(deletes().isEmpty());

		// the camera no longer has the first file
		assertTrue(new File(card, "PHOTO/2026_1212_174455_003.JPG").delete());
		shown(0).findViewById(R.id.multi_select_list).performClick();
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The camera cannot delete a file it no longer has: the error toast shows and the row
		// stays.
		assertTrue(Host.waitFor(() -> files.getString(R.string.delect_error).equals(toast())));
		assertEquals(1, deletes().size());
		assertEquals(5, rows());
		assertTrue(names().startsWith("2026_1212_174455_003.JPG "));
	}

	@Test
	public void aPullDropsTheChoiceSoNoOtherFileIsDeleted() throws Exception {
		open(true);
		assertTrue(Host.waitFor(() -> rows() == 5));
		files.findViewById(R.id.multi_select).performClick();
		Host.pass(100);
		shown(0).findViewById(R.id.multi_select_list).performClick();

		Files.copy(new File(card, "PHOTO/2026_1210_081500_001.JPG").toPath(), new File(card, "PHOTO/2026_1213_090000_004.JPG").toPath());
		pull();
		assertTrue(Host.waitFor(() -> names().startsWith("2026_1213_090000_004.JPG 2026_1212_174455_003.JPG")));
		// The choice made before the pull no longer holds, so the delete asks for a choice rather
		// than deleting the new file now in row 0.
		files.findViewById(R.id.multi_select_delete_ibtn).performClick();
		assertEquals(files.getString(R.string.select_a_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void downloadSettingsOpenTheirScreenAndWifiGridTheSystemWifiSettings() {
		open(true);
		files.findViewById(R.id.down_setting).performClick();
		Intent intent = shadowOf(files).getNextStartedActivity();
		assertEquals(GridSettingActivity.class.getName(), intent.getComponent().getClassName());
		GridSettingActivity settings = Robolectric.buildActivity(GridSettingActivity.class, intent).setup().get();

		PreferenceScreen download = (PreferenceScreen) settings.findPreference("download_setting");
		assertEquals("download_quality", ((ListPreference) download.getPreference(0)).getKey());
		ListAdapter prefs = settings.getListView().getAdapter();
		// Two top-level items: the download screen and the Wi-Fi grid.
		assertEquals(2, prefs.getCount());
		assertEquals("wifi_grid", ((PreferenceScreen) prefs.getItem(1)).getKey());
		// Clicking the second item opens the system's Wi-Fi settings.
		settings.getListView().performItemClick(null, 1, 1);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}
}
