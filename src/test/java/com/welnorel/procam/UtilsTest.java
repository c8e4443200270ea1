/*
 * Unit checks of static helpers from the utils, helpers and models packages on small hand-built
 * inputs. They run under Robolectric so the toast helper has a Context and a main looper. The
 * listing test changes static fields of Constants, and it puts the address back in a finally
 * block.
 */
package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnorel.procam.helpers.StringHelper;
import com.welnorel.procam.models.DataRow;
import com.welnorel.procam.models.FilesModels;
import com.welnorel.procam.utils.Constants;
import com.welnorel.procam.utils.HDCamUtils;
import com.welnorel.procam.utils.ToastShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The helpers under utils, helpers and models, on the plain input their callers give them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void fileExtensionOfANameWithoutADotIsEmpty() {
		// No dot, or a dot only as the first character, gives "". Otherwise the text after the dot
		// comes back with its case kept.
		assertEquals("", StringHelper.getFileExtension("README"));
		assertEquals("", StringHelper.getFileExtension(".profile"));
		assertEquals("JPG", StringHelper.getFileExtension("2026_1210_081500_001.JPG"));
	}

	@Test
	public void md5KeepsItsLeadingZero() {
		// The expected hash starts with 0, so the result must keep all 32 hex digits.
		assertEquals("0a13282848a91a5fe68d0e80c6ed3e7d", StringHelper.md5("14", "photo"));
	}

	@Test
	public void aMissingKeyReadsAsMissingNotAsTheFirstColumn() {
		DataRow row = new DataRow(new ArrayList<>(Arrays.asList("state", "name")), new ArrayList<>(Arrays.asList("3", "a")));
		DataRow other = new DataRow(new ArrayList<>(Arrays.asList("state", "name")), new ArrayList<>(Arrays.asList("5", "a")));
		// A key absent from the columns gives -1 and "". Two rows compared on it are equal (0)
		// rather than ordered by the first column's 3 and 5.
		assertEquals(-1, row.getInt("size"));
		assertEquals("", row.getValue("size"));
		row.setCompareKey("size");
		other.setCompareKey("size");
		assertEquals(0, row.compareTo(other));
		assertEquals(3, row.getInt("state"));
	}

	@Test
	public void pagesOfAListingWithThumbnailsHoldEachFileOnce() {
		StringBuilder html = new StringBuilder();
		for (int n = 1; n <= 12; n++) {
			for (String name : new String[] {String.format("F%02d.JPG", n), String.format("F%02d_thm.JPG", n)}) {
				html.append("<a class=\"link\" href=\"").append(name).append("\">").append(name)
						.append("</a><span class=\"size\">2.9</span><span class=\"unit\">K</span>\n");
			}
		}
		String address = Constants.CAMERA_ADDRESS;
		// Both fields are static and shared. resultall is cleared so earlier entries are not
		// counted.
		Constants.CAMERA_ADDRESS = "http://" + Host.CAMERA_HOST + ":9/";
		Constants.resultall.clear();
		List<FilesModels> result = new ArrayList<>();
		try {
			HDCamUtils.listAddItem(html, 0, result);
			// Page 0 holds 10 files and page 1 the remaining 2, so result ends with 12 distinct
			// names. Meanwhile resultall collects all 24 links, thumbnails included, each once.
			assertEquals(10, result.size());
			HDCamUtils.listAddItem(html, 1, result);
		} finally {
			Constants.CAMERA_ADDRESS = address;
		}
		HashSet<String> names = new HashSet<>();
		result.forEach(f -> names.add(f.getmText()));
		assertEquals(12, result.size());
		assertEquals(12, names.size());
		Constants.resultall.forEach(f -> names.add(f.getmText()));
		assertEquals(24, Constants.resultall.size());
		assertEquals(24, names.size());
	}

	@Test
	public void aWorkerThreadShowsToastsAndGoesOn() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// Toasts come from a thread other than the main one. join(3000) waits at most three
		// seconds, and daemon status keeps a stuck worker from holding the JVM open. Both toasts
		// must appear, with the resource text last.
		Thread worker = new Thread(() -> {
			ToastShow.toastShow(context, "Saved");
			ToastShow.toastShow(context, R.string.download_success);
		});
		worker.setDaemon(true);
		worker.start();
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertTrue(Host.waitFor(() -> context.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
