package com.welnorel.procam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.welnorel.wearcam.rtsp.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		camera = Host.camera(dir.getRoot());
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Launches the main screen and joins the camera's Wi-Fi, as on a phone. */
	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.wifi(activity, NetworkInfo.State.CONNECTED);
		return activity;
	}

	private static boolean enabled(MainActivity activity, int id) {
		return activity.findViewById(id).isEnabled();
	}

	@Test
	public void joiningTheCameraStartsASessionAndShowsItsSettings() {
		MainActivity activity = launch();
		assertTrue(Host.waitFor(() -> camera.time() != null));
		Host.pass(200);

		assertEquals("[custom=1&cmd=3024, custom=1&cmd=3001&par=1, custom=1&cmd=3001&par=1, custom=1&cmd=3014]",
				camera.received().subList(0, 4).toString());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), camera.date());
		assertTrue(enabled(activity, R.id.settingButton));
		assertTrue(enabled(activity, R.id.recording));
		assertTrue(enabled(activity, R.id.switch_photo_video));
		assertEquals("1080P 1920x1080", ((TextView) activity.findViewById(R.id.mainsettingshow)).getText().toString());
		VideoPlayerView player = ReflectionHelpers.getField(activity, "videoPlayerActivity");
		assertTrue(player.getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_view).getVisibility());
	}

	@Test
	public void withTheCameraStoppedTheControlsStayDisabled() {
		camera.stop();
		MainActivity activity = launch();
		Host.pass(1000);

		assertFalse(enabled(activity, R.id.settingButton));
		assertFalse(enabled(activity, R.id.recording));
		assertFalse(enabled(activity, R.id.switch_photo_video));
	}
}
