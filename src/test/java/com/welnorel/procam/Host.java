package com.welnorel.procam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.welnorel.procam.helpers.AppContext;
import com.welnorel.procam.utils.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.CameraStandIn;

/**
 * The host's part, as a phone and the camera would give it: the camera stand-in over a copy of
 * samples/card on the camera-host setting's address, mounted storage, media information for
 * MediaPlayer, and the broadcast of Wi-Fi joining or leaving the camera.
 */
public class Host {
	public static final String CAMERA_HOST = System.getProperty("camera.host", "127.0.1.254");
	/** The last Wi-Fi network broadcast, kept (sticky, as on a phone) for receivers registered later. */
	private static Intent wifiState;
	/**
	 * Receivers are counted by identity, so each registered receiver is offered the sticky Wi-Fi
	 * state at most once.
	 */
	private static final Set<ShadowApplication.Wrapper> informed = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Starts the camera over a fresh copy of samples/card and readies the phone. */
	public static CameraStandIn camera(File dir) throws IOException {
		File card = new File(dir, "card");
		// The tests record, take photos and delete on the card, so each works on its own copy.
		// Files.copy fails on an existing target, so dir must be new every time.
		copy(new File("samples/card").toPath(), card.toPath());
		CameraStandIn camera = new CameraStandIn(card, CAMERA_HOST, 80);
		camera.start();
		phone();
		return camera;
	}

	/** Storage mounted, media information for every data source, the app's statics as at launch. */
	public static void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
		// Statics can keep values from an earlier test, so they are set back here as the app has
		// them at launch.
		AppContext.mBuuton = false;
		Constants.isPictures = false;
		Constants.isRecord = false;
		Constants.isList = true;
		wifiState = null;
		informed.clear();
	}

	/** The phone's active network (none without Wi-Fi) and the system's broadcast of its change. */
	public static void wifi(Context context, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? info : null);
		Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
		intent.putExtra("networkInfo", info);
		// This is stored before sending, so sticky() can replay it to receivers registered later.
		wifiState = intent;
		context.sendBroadcast(intent);
		// Every receiver registered now got this broadcast directly, so sticky() must not hand it
		// to them again.
		informed.addAll(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
		idle();
	}

	/** The system's broadcasts of Wi-Fi switched off: the network lost, then Wi-Fi disabled. */
	public static void wifiDisabled(Context context) {
		// Order matters: the network is lost first, then Wi-Fi is reported disabled.
		wifi(context, NetworkInfo.State.DISCONNECTED);
		Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
		context.sendBroadcast(intent);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, the main looper's clock with it, until the condition holds (ten seconds at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time. Each step moves the looper 20 ms and sleeps 20 ms, so
		// the app's timers and the camera's threads keep roughly the same pace.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		// The caller asserts on this. A false means ten seconds passed without the condition.
		return false;
	}

	/** Lets the given time pass, as a user waits. */
	public static void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		sticky();
		try {
			// Sleeping gives background threads, such as the app's requests to the camera, real
			// time to answer.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the loop runs on until its deadline.
			Thread.currentThread().interrupt();
		}
	}

	/** As a phone does after a sticky broadcast: a receiver registered since gets the last Wi-Fi state. */
	private static void sticky() {
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// The add comes before the action match. A receiver that doesn't match is still
			// marked, so it is checked only once, and nothing is marked before any state exists.
			if (wifiState != null && informed.add(receiver) && receiver.getIntentFilter().matchAction(wifiState.getAction())) {
				receiver.getBroadcastReceiver().onReceive(receiver.getContext(), wifiState);
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk yields the root first and parents before children, so each directory
				// exists before its files are copied. A directory copies as an empty one.
				Files.copy(path, to.resolve(from.relativize(path).toString()));
			}
		}
	}
}
