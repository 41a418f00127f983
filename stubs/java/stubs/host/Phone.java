package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.belrivia.yazai.activity.CallActivity;
import com.belrivia.yazai.activity.MainActivity;
import com.belrivia.yazai.activity.TransWaveActivity;
import com.dq.itopic.data.DBReq;
import com.dq.itopic.manager.SongPlayManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlavex.audio.Settings;
import com.renlavex.ucs.CameraView;
import com.renlavex.ucs.UCSApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part, not app code: what a phone does around the app under Robolectric. It starts the
 * process fresh (Robolectric keeps static fields between runs), launches the launcher activity as
 * a launcher would, starts the activities the app asks for, and runs the main looper's clock.
 */
public class Phone {
	public final Application app;
	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	/** Thrown where the app ends its process (System.exit), so the host JVM goes on. */
	public static class ProcessExit extends SecurityException {
		public final int status;

		ProcessExit(int status) {
			super("process exit " + status);
			this.status = status;
		}
	}

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.renlavex.")) {
						throw new ProcessExit(status);
					}
				}
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
	}

	public Phone() {
		freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** Clears the static state a new process would not have. */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(UCSApplication.class, "beluga", null);
		ReflectionHelpers.setStaticField(UCSApplication.class, "hasDoneFirstCall", false);
		ReflectionHelpers.setStaticField(UCSApplication.class, "activityVisible", false);
		UCSApplication.curActivity = UCSApplication.SRC_SINGLE_ACTIVITY;
		UCSApplication.lastViewFlag = UCSApplication.FLAG_MUSIC_INFO;
		ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
		ReflectionHelpers.setStaticField(CallActivity.class, "instance", null);
		ReflectionHelpers.setStaticField(TransWaveActivity.class, "instance", null);
		ReflectionHelpers.setStaticField(SongPlayManager.class, "instance", null);
		ReflectionHelpers.setStaticField(DBReq.class, "instance", null);
		ReflectionHelpers.setStaticField(Settings.class, "settings", null);
		CameraView.refCnt = 0;
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Opens the app from the launcher. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts the activity an intent names, or hands the intent to a live singleTask one. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		String name = intent.getComponent().getClassName();
		for (int i = 0; i < started.size(); i++) {
			Activity a = started.get(i).get();
			if (a.getClass().getName().equals(name) && !a.isFinishing() && a instanceof MainActivity) {
				// singleTask: the activities above it in its task are finished
				for (int j = i + 1; j < started.size(); j++) {
					started.get(j).get().finish();
				}
				started.get(i).newIntent(intent);
				return a;
			}
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			started.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts every activity the app has asked for since the last call; returns the front one. */
	public Activity follow() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				start(next);
			}
		}
		return front();
	}

	/** The newest activity that is not finishing, or null. */
	public Activity front() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity a = started.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	/** Lets ms of the main looper's time pass, giving background threads real time too. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
			pause(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, waiting up to 15 s of real time. */
	public boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			pause(10);
		}
		return false;
	}

	/** Ends every started activity, as the process going away would. */
	public void close() {
		// AsyncTask's serial executor outlives a run here: let the app's queued tasks finish first
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		try {
			drained.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		started.clear();
		// a phone never calls Application.onTerminate, which here ends the process
		ReflectionHelpers.setStaticField(RuntimeEnvironment.class, "application", null);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Lets ms of real time pass, for the app's background threads. */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
