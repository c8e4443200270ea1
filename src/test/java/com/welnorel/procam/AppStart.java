/*
 * Runs one session in a fixed order: start installs a SecurityManager and calls run, which
 * prepares the host and builds MainActivity. run then carries out each step with perform and lets
 * it settle, and show prints what the user would see. screens is the shared stack of activity
 * controllers: settle pushes the screens the app starts and pops those that finish, while perform,
 * view and show act on whatever top() returns. Waits go through Host.pass, used by tap, drag,
 * settle and the wait step.
 */
package com.welnorel.procam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorel.procam.helpers.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (README): launches MainActivity under Robolectric against the camera that
 * start.sh runs, does the host's part (Host), carries out the user's steps from -Dsteps, and shows
 * the screen it reaches: its visible texts and controls, the toasts and notifications, and a PNG.
 * Not part of the test run (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * The front activity's controller is on top; MainActivity stays at the bottom because settle
	 * never pops the last one.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		// checkPermission allows everything, so only checkExit changes behaviour: a System.exit
		// from the app throws instead of ending the JVM, and run reports it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			run();
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void run() throws Exception {
		Host.phone();
		// The native graphics runtime sets itself up on its first decode, which can hang when the
		// app's loader threads reach it together: decode once here first.
		BitmapFactory.decodeFile("samples/card/CARDV/PHOTO/2026_1210_081500_001.JPG");
		screens.push(Robolectric.buildActivity(MainActivity.class).setup());
		// The Wi-Fi state is set only after setup, on the running MainActivity.
		Host.wifi(top(), NetworkInfo.State.CONNECTED);
		Host.waitFor(() -> AppContext.mBuuton);
		settle(1500);
		// -Dsteps holds steps separated by whitespace, each a verb or verb:arg, e.g.
		// "hold:name=800 wait:3000"; unset or blank means none.
		String steps = System.getProperty("steps", "").trim();
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
			System.out.println("> " + step);
			try {
				perform(step);
			} catch (SecurityException e) {
				System.out.println("  the app called " + e.getMessage() + " and ended");
				return;
			}
			// Each step is followed by a 1500 ms settle, which also follows screens the step
			// opened or closed.
			settle(1500);
		}
		show();
	}

	private Activity top() {
		return screens.peek().get();
	}

	private void perform(String step) {
		// verb is the text before the first colon and arg all after it, so "type:field=a:b" gives
		// verb type and arg "field=a:b"; with no colon, arg is empty.
		String verb = step.split(":", 2)[0];
		String arg = step.contains(":") ? step.split(":", 2)[1] : "";
		switch (verb) {
			case "click":
				// click holds for 50 ms; hold:name=ms and touch:ms choose the time, and touch acts
				// on the whole window.
				tap(view(arg), 50);
				break;
			case "hold":
				tap(view(arg.split("=")[0]), Long.parseLong(arg.split("=")[1]));
				break;
			case "drag":
				drag(view(arg.split("=")[0]), Integer.parseInt(arg.split("=")[1]));
				break;
			case "touch":
				tap(top().getWindow().getDecorView(), Long.parseLong(arg));
				break;
			// Split with a limit of 2, so the typed text may itself hold '='.
			case "type":
				((EditText) view(arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]);
				break;
			case "item":
				AbsListView list = find(top().getWindow().getDecorView(), AbsListView.class);
				int position = Integer.parseInt(arg);
				// position counts from the adapter's start, header rows included, while getChildAt
				// takes it relative to the first visible row.
				list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
						position, list.getItemIdAtPosition(position));
				break;
			case "pref":
				ListView prefs = ((PreferenceActivity) top()).getListView();
				ListAdapter adapter = prefs.getAdapter();
				// Every preference whose key equals arg is clicked, by its row index in the list's
				// adapter.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i) instanceof Preference
							&& arg.equals(((Preference) adapter.getItem(i)).getKey())) {
						prefs.performItemClick(null, i, i);
					}
				}
				break;
			case "choose":
				((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
						.performItemClick(null, Integer.parseInt(arg), 0);
				break;
			// Any argument other than "ok" presses the negative button.
			case "dialog":
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(arg.equals("ok")
						? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "back":
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "wifi":
				if (arg.equals("disabled")) {
					Host.wifiDisabled(top());
					break;
				}
				Host.wifi(top(), arg.equals("off") ? NetworkInfo.State.DISCONNECTED
						: NetworkInfo.State.CONNECTED);
				break;
			case "card":
				// Renames the file or folder named by -Dcard to the same path with ".out" added;
				// the step ignores its argument.
				new File(System.getProperty("card")).renameTo(new File(System.getProperty("card") + ".out"));
				break;
			case "rotate":
				// land gives landscape and any other argument portrait; only the front screen goes
				// through the configuration change.
				RuntimeEnvironment.setQualifiers(arg.equals("land") ? "+land" : "+port");
				Configuration config = top().getResources().getConfiguration();
				screens.peek().configurationChange(config).visible();
				break;
			case "wait":
				Host.pass(Long.parseLong(arg));
				break;
			default:
				// An unknown verb ends the run with an exception that the SecurityException catch
				// does not take.
				throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** A finger down on the middle of the view and up again after the given time. */
	private void tap(View view, long millis) {
		long down = SystemClock.uptimeMillis();
		// Coordinates are the view's own centre, since dispatchTouchEvent takes them relative to
		// the view.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.pass(millis);
		// Both events share the down time, so the pair forms one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger down on the middle of the view, moved by dy pixels (down when positive) and lifted. */
	private void drag(View view, int dy) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 20 ms apart, each a tenth further: dy = 300 gives 30, 60 … 300 px below the
		// centre.
		for (int i = 1; i <= 10; i++) {
			Host.pass(20);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** A view of the dialog in front, else of the screen, by its id's name. */
	private View view(String name) {
		int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog still showing is searched first, and the screen only when the dialog has no
		// such view.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		view = view != null ? view : top().findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " on " + top().getLocalClassName());
		}
		return view;
	}

	/** Lets the time pass, follows the screens the app opens and closes, and hands back results. */
	private void settle(long millis) {
		Host.pass(millis);
		toasts();
		// Each activity the front screen started is taken in turn; those of the app's package are
		// built with their intent and become the front, others are only printed.
		Intent next = shadowOf(top()).getNextStartedActivity();
		while (next != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(top().getPackageName())) {
				// The screen underneath is paused and stopped, as a covered screen would be.
				screens.peek().pause().stop();
				screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
				System.out.println("  opened " + top().getLocalClassName());
			} else {
				System.out.println("  started system screen " + next.getAction());
			}
			Host.pass(millis);
			toasts();
			next = shadowOf(top()).getNextStartedActivity();
		}
		// The bottom screen is never closed, even when it finishes.
		while (screens.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> closed = screens.pop();
			System.out.println("  closed " + closed.get().getLocalClassName() + " with result "
					+ shadowOf(closed.get()).getResultCode());
			Intent started = closed.getIntent();
			closed.pause().stop().destroy();
			try {
				// The closed screen's result goes back with the intent that started it, so the
				// front screen gets it as the answer to that request.
				shadowOf(top()).receiveResult(started, shadowOf(closed.get()).getResultCode(),
						shadowOf(closed.get()).getResultIntent());
			} catch (RuntimeException e) {
				// not started for a result
			}
			// The uncovered screen comes back through restart, start and resume, and the loop
			// repeats in case it finishes too.
			screens.peek().restart().start().resume();
			Host.pass(millis);
			toasts();
		}
	}

	/**
	 * Count of toasts seen at the last look; only the newest text is printed, even when several
	 * came since.
	 */
	private int toasts;

	/** The newest toast, when one was shown since the last look. */
	private void toasts() {
		int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		if (shown > toasts) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		toasts = shown;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void show() throws Exception {
		Activity activity = top();
		System.out.println("== Screen: " + activity.getLocalClassName() + " ==");
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog ==");
			print(dialog.getWindow().getDecorView(), "");
		}
		NotificationManager notifications = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + notification.tickerText);
		}
		View decor = activity.getWindow().getDecorView();
		// The picture has the decor view's laid-out size and is drawn by the native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// -Dpng chooses the file, target/screen.png by default; an existing file is overwritten.
		File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png);
	}

	/** Each shown view that has an id or a text: its kind, id, text and state. */
	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		// Only ids of the app's own package, whose top byte is 0x7f, are named; framework and
		// generated ids print none.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			// Clickable views and any ImageView also show enabled or disabled, and Checkable views
			// show checked or unchecked; newlines in text become spaces.
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
					+ (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
					+ (view.isClickable() || view instanceof ImageView ? (view.isEnabled() ? " enabled" : " disabled") : "")
					+ (view instanceof Checkable ? (((Checkable) view).isChecked() ? " checked" : " unchecked") : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * Depth first in child order, returning the first shown view of the type, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
