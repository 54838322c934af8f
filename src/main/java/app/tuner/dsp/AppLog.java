/*
 * Sends messages to the Android log and then to two optional user-facing outputs. One output is a
 * weakly held status overlay. The other is a toast shown on the most recently registered activity
 * that is still reachable. Activities are kept as weak references, newest first. The register,
 * unregister and top-activity lookups all lock on that list, and cleared references are pruned
 * during the scans. Toasts are posted through runOnUiThread, so any thread may call the toast
 * methods.
 */
package app.tuner.dsp;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.Toast;

import com.ralletix.dsp.datuner.views.StatusOverlay;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class AppLog {
	/**
	 * Held weakly so logging never keeps the overlay alive. While it is null, UI messages are
	 * skipped.
	 */
	private static WeakReference<StatusOverlay> uiTarget = new WeakReference<>(null);

	/**
	 * The newest registration sits at the head. Entries whose activity has been collected stay in
	 * the list until a later scan removes them.
	 */
	static LinkedList<WeakReference<Activity>> activities = new LinkedList<>();

	public static void registerActivity(Activity act) {
		synchronized (activities) {
			activities.addFirst(new WeakReference<>(act));
		}
	}
	/**
	 * Scans from the head and drops cleared references on the way. The index advances only past
	 * live entries, because a removal shifts the next element into the current slot. The scan
	 * stops at the first match, so if the same activity was registered twice, the later copy
	 * remains.
	 */
	public static void unregisterActivity(Activity act) {
		synchronized (activities) {
			int count = activities.size();
			int index = 0;
			boolean found = false;

			while(!found && index != count) {
				WeakReference<Activity> ref = activities.get(index);
				Activity activity = ref.get();

				if(activity == null) {
					activities.remove(index);
					count--;

				} else {
					if(activity == act) {
						activities.remove(index);
						count--;
						found = true;
					}
					index++;
				}
			}
		}
	}
	/**
	 * Returns the first live activity from the head, which is the most recent registration still
	 * reachable, or null if there is none. For example, for the list [cleared, A, B], the cleared
	 * entry is removed and A is returned.
	 */
	private static Activity getTopActivity(){
		synchronized (activities) {
			int count = activities.size();
			Activity	topActivity = null;
			int index = 0;

			while(topActivity==null && index != count) {
				WeakReference<Activity> ref = activities.get(index);
				topActivity = ref.get();

				if(topActivity == null) {
					activities.remove(index);
					count--;

				} else {
					index++;
				}
			}

			return topActivity;
		}
	}

	/**
	 * The message is always written to the Android log. For the overlay, the tag is prepended with
	 * no separator, unlike toasts, which use ":". Any exception from the overlay is swallowed, so
	 * the caller never sees it.
	 */
	public static void logToUi(String tag, String message, int status) {
		Log.i(tag,message);
		try {
			StatusOverlay target = uiTarget.get();
			if (target != null) {
				if (tag != null)
					message = tag + message;
				target.showStatus(message, status);
			}
		} catch (Throwable t) {
		}
	}

	public static void setUiTarget(StatusOverlay target) {
		uiTarget = new WeakReference<>(target);
	}

	public static void debug(String tag,String message) {
	}
	public static void errorWithThrowable(String tag,String message,Throwable throwable) {
	}
	public static void info(String tag,String message) {
	}
	public static void warn(String tag,String message) {
		warning(tag,message);
	}
	public static void error(String tag,String message,Throwable throwable) {
		errorWithThrowable(tag,message,throwable);
	}
	public static void warning(String tag,String message) {
		warningWithException(tag,message,null);
	}
	public static void warningWithException(String tag,String message,Exception e) {
	}
	/**
	 * If no activity is registered, the message only reaches the Android log.
	 */
	public static void toastLong(String tag, String message) {
		Log.i(tag,message);
		try {
			Activity top = getTopActivity();
			if(top!=null) {
				top.runOnUiThread(new ToastTask(top, tag, message, true));
			}
		} catch (Throwable dontCare) {
		}
	}
	public static void toastShort(String tag, String message) {
		Log.i(tag,message);
		try {
			Activity top = getTopActivity();
			if(top!=null) {
				top.runOnUiThread(new ToastTask(top,tag,message,false));
			}
		} catch (Throwable dontCare) {
		}
	}

	/**
	 * Keeps a strong reference to the activity until the task has run on the UI thread.
	 */
	private static class ToastTask implements Runnable {
		Activity activity;
		String message;
		boolean longDuration;

		public ToastTask(Activity activity, String tag, String message, boolean longDur) {
			this.activity = activity;
			longDuration = longDur;
			if(tag!=null) 
				this.message = tag + ":" + message;
			else
				this.message = message;
		}
		@Override
		public void run() {
			try {
				ContextWrapper context = activity;
				if(context!=null) {
					if(longDuration) {
						Toast.makeText(context.getBaseContext(),message,Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context.getBaseContext(),message,Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Throwable dontCare) {
			}
		}
	}

	public static void check(boolean condition) {
	}

	public static void checkWithMessage(boolean condition, String mssg) {
	}
}
