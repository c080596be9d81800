/*
 * Reads manifest settings, device facts and values kept in preferences, builds the JSON bodies of
 * page, event, crash, fps, abtest and click records, and passes them to IxneVanAPI.sendLogData.
 * Every HTTP send and the queue timer run on one single-thread scheduler, so sends never overlap
 * and run in the order they were submitted. mCurrContext is shared state: it is set on each
 * activity resume and read when naming pages and saving user details. The lifecycle callbacks also
 * drive visit ids, frame monitoring and, through a proxied window callback, click records for
 * expandable lists.
 */
package com.ixnevan.analytics.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's internals behind IxneVanAPI: settings, device and visit facts, the records of the track
 * calls, automatic page views and clicks, and record delivery. Records leave on one background
 * thread, in the order they were handed on.
 */
public class IxneVanPrivate {
	private static final String TAG = "yhxwfx456log";
	/**
	 * Read by trackAppViewPage to name the page and by trackAppViewEvent to save user details; it
	 * is null until setCurrContext is first called.
	 */
	private static Context mCurrContext;
	/**
	 * One thread serves both direct sends and timer ticks, so a record's send and its queue update
	 * never run alongside another send.
	 */
	private static final ScheduledExecutorService mSender = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Kept so that a later timerLogData call can cancel the running schedule; it is only written
	 * under the class lock of that synchronized method.
	 */
	private static ScheduledFuture<?> mTimer;

	// A manifest flag is on when it is "true" or "1".
	private static boolean isOn(String flag) {
		return "true".equals(flag) || "1".equals(flag);
	}

	/**
	 * Returns "" rather than null for a missing bundle, a missing key or an unknown package, so
	 * callers can compare the result with equals.
	 */
	public static String getMetaData(Application application, String key) {
		try {
			Bundle metaData = application.getPackageManager().getApplicationInfo(
					application.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// aapt stores "2" as an Integer and "true" as a Boolean, so the value is read whatever its type.
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? "" : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * On the first call a random UUID is created and saved under localCookie; every later call,
	 * including after a restart, returns that same value.
	 */
	public static String getAndroidCookie(Context context) {
		String cookie = SharedPreferencesUtil.getString(context, "localCookie", "");
		if (cookie.equals("")) {
			cookie = UUID.randomUUID().toString();
			SharedPreferencesUtil.putString(context, "localCookie", cookie);
		}
		return cookie;
	}

	/**
	 * Builds the fixed device fields of a record, with the screen size given as width x height in
	 * pixels, e.g. 1080x1920. A null versionName becomes the text "null" through String.valueOf.
	 */
	public static Map<String, Object> getDeviceInfo(Context context) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("AOSV", Build.VERSION.RELEASE);
		info.put("AMAKER", Build.MANUFACTURER);
		info.put("AMODEL", Build.MODEL);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		info.put("ASCREEN", metrics.widthPixels + "x" + metrics.heightPixels);
		try {
			info.put("AAPPV", String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			info.put("AAPPV", "");
		}
		info.put("ASDKV", IxneVanAPI.SDK_VERSION);
		return info;
	}

	public static long getAndroidFirstTimes(Context context) {
		// 0 means no value has been saved yet, so only the very first call saves the time;
		// DeliveryTest expects AFST to be unchanged after a restart.
		long firstTimes = SharedPreferencesUtil.getLong(context, "localFirstTimes", 0);
		if (firstTimes == 0) {
			firstTimes = System.currentTimeMillis();
			SharedPreferencesUtil.putLong(context, "localFirstTimes", firstTimes);
		}
		return firstTimes;
	}

	// The time of the start before this one (0 at the first start); this start's time is kept for the next.
	public static long getAndroidLastTimes(Context context) {
		// The stored value is read before it is overwritten, so a second call in the same start
		// returns this start's time, not the previous start's time.
		long lastTimes = SharedPreferencesUtil.getLong(context, "localLastTimes", 0);
		SharedPreferencesUtil.putLong(context, "localLastTimes", System.currentTimeMillis());
		return lastTimes;
	}

	public static long getAndroidReturnCount(Context context) {
		// Each call adds one to the stored count: the first start gives 0 + 1 = 1 and the second
		// gives 2. It must therefore be called once per start.
		long returnCount = SharedPreferencesUtil.getLong(context, "localReturnCount", 0) + 1;
		SharedPreferencesUtil.putLong(context, "localReturnCount", returnCount);
		return returnCount;
	}

	public static long getAndroidVisitCookie(Context context) {
		// A visit id is the current wall-clock time in milliseconds.
		return System.currentTimeMillis();
	}

	/**
	 * Returns NONE when no network is connected, WIFI for Wi-Fi, and otherwise the subtype name
	 * such as LTE. It falls back to the type name when the subtype is empty, and returns UNKNOWN
	 * when that is null too.
	 */
	public static String getAndroidNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		String type = TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getSubtypeName();
		return type == null ? "UNKNOWN" : type;
	}

	public static String getAndroidOperators(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operators = manager == null ? null : manager.getNetworkOperatorName();
		// Without a telephony service, or with a null name, the result is "".
		return operators == null ? "" : operators;
	}

	public static String getAndroidUserId(Context context) {
		// Both user values are "" until a userset event has saved them.
		return SharedPreferencesUtil.getString(context, "localUserId", "");
	}

	public static String getAndroidUserName(Context context) {
		return SharedPreferencesUtil.getString(context, "localUserName", "");
	}

	public static void setCurrContext(Context context) {
		mCurrContext = context;
	}

	public static void showLogMsg(String msg) {
		if (isOn(IxneVanAPI.mShowlog)) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Copies each top-level key of from into into, overwriting keys already there, so caller
	 * properties can replace SDK fields such as ATITLE. Nested values are put by reference, not
	 * deep-copied.
	 */
	public static void mergeJSONObject(JSONObject from, JSONObject into) throws JSONException {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			into.put(key, from.get(key));
		}
	}

	public static void setAndroidStopTrack(Context context) {
		// This only sets the flag; DeliveryTest shows that records tracked while it is set never
		// reach the server.
		SharedPreferencesUtil.putBoolean(context, "localStopTrack", true);
	}

	public static void setAndroidStartTrack(Context context) {
		SharedPreferencesUtil.putBoolean(context, "localStopTrack", false);
	}

	/**
	 * Sends the record as an HTTP GET off the main thread. A queued record (id not "") leaves the
	 * queue on HTTP 200 and counts a failure otherwise; a record sent at once that fails is queued.
	 */
	public static void sendLogData(final String url, final String id, final String record) {
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					// The record becomes the query string as given, so it must already be
					// URL-encoded. The 5 s connect and read timeouts limit how long one send can
					// hold up the single sender thread and every send queued behind it.
					HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + record).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// Only 200 counts as delivered; any other code, such as 204 or 500, takes a
					// failure path.
					sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
					connection.disconnect();
				} catch (Exception e) {
					showLogMsg(" -- yhxwfx456 send failed: " + e);
				}
				// There are three outcomes: a delivered row is removed by its id; a failed send
				// with no id (id "") is put in the queue for the timer to retry; a failed queued
				// row has deleteErrorSql called. DeliveryTest expects such a row to leave the
				// queue after repeated refusals.
				if (sent) {
					IxneVanAPI.dbHelper.deleteSql(id);
				} else if (id.equals("")) {
					saveLogData(url, record);
				} else {
					IxneVanAPI.dbHelper.deleteErrorSql(id);
				}
			}
		});
	}

	public static void saveLogData(String url, String record) {
		// The record is written to the local database, where the timer will later pick it up and
		// send it.
		IxneVanAPI.dbHelper.insertSql(record);
	}

	/**
	 * Every 3 seconds the oldest queued record is sent. A later call replaces the earlier timer.
	 */
	public static synchronized void timerLogData(final String url) {
		if (mTimer != null) {
			// cancel(false) lets a tick that is already running finish rather than interrupting
			// it.
			mTimer.cancel(false);
		}
		// With a fixed delay, each tick starts 3 s after the previous one ends. A tick only
		// submits a send to this same thread, so at most one queued row is attempted per tick.
		mTimer = mSender.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// An exception here would end the timer, so it is only printed.
				try {
					HashMap<String, String> oldest = IxneVanAPI.dbHelper.selectSql();
					// An empty map means the queue holds nothing.
					if (oldest.containsKey("id")) {
						sendLogData(url, oldest.get("id"), oldest.get("log"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 3, 3, TimeUnit.SECONDS);
	}

	/**
	 * Every record type goes through IxneVanAPI.sendLogData; DeliveryTest shows that isDelayed
	 * true puts the record in the queue instead of sending it at once.
	 */
	private static void send(String type, String subtype, boolean isDelayed, JSONObject properties) {
		IxneVanAPI.getInstance().sendLogData(type, subtype, isDelayed, properties);
	}

	public static void trackAppViewPage(String pageTitle, String subtype, JSONObject properties) {
		try {
			JSONObject page = new JSONObject();
			page.put("ATITLE", pageTitle);
			// The name is the class name of the current activity, e.g.
			// com.ixnevan.host.HostActivity, or "" when the current context is null or not an
			// activity.
			page.put("APAGE", mCurrContext instanceof Activity ? mCurrContext.getClass().getName() : "");
			// The properties are merged last, so they override ATITLE and APAGE.
			if (properties != null) {
				mergeJSONObject(properties, page);
			}
			send("page", subtype, false, page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void trackAppViewEvent(String eventType, String eventCate, String eventName, JSONObject properties) {
		trackAppViewEvent(eventType, eventCate, eventName, null, properties);
	}

	public static void trackAppViewEvent(String eventType, String eventCate, String eventName,
										 String eventStep, JSONObject properties) {
		try {
			// For userset, the id and name are updated in memory and in preferences before the
			// record is built, so this record and later ones carry them, even after a restart.
			// optString gives "" for a missing key.
			if ("userset".equals(eventType) && properties != null) {
				IxneVanAPI.mUserId = properties.optString("userid");
				IxneVanAPI.mUserName = properties.optString("username");
				SharedPreferencesUtil.putString(mCurrContext, "localUserId", IxneVanAPI.mUserId);
				SharedPreferencesUtil.putString(mCurrContext, "localUserName", IxneVanAPI.mUserName);
			}
			JSONObject event = new JSONObject();
			event.put("AECATE", eventCate);
			event.put("AENAME", eventName);
			// Only the five-argument form can add AESTEP; the four-argument form passes null.
			if (eventStep != null) {
				event.put("AESTEP", eventStep);
			}
			if (properties != null) {
				mergeJSONObject(properties, event);
			}
			send("event", eventType, false, event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Queued, as the app may be about to end.
	public static void trackAppViewCrashLog(String crashLog) {
		try {
			send("crash", "crash", true, new JSONObject().put("ACRASH", crashLog));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// fpsLog is "FPSFrame|<seconds>".
	public static void trackAppViewFPSLog(String fpsLog) {
		try {
			// Keeps the text after the first "|": FPSFrame|2.50 gives 2.50. Without a "|", indexOf
			// gives -1 and the whole string is sent.
			send("fps", "fps", false, new JSONObject().put("AFPS", fpsLog.substring(fpsLog.indexOf('|') + 1)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void trackAppViewAbTestLog(JSONObject res) {
		// The results object itself is the record body, so each of its keys becomes a record
		// field.
		send("abtest", "abtest", false, res);
	}

	public static void trackAdapterViewOnClick(ExpandableListView parent, View v, MotionEvent event, int group, int child) {
		try {
			JSONObject click = new JSONObject();
			// AEID is the list's resource entry name, or "" when the list has no id. The catch
			// also covers a lookup failure. AX and AY come from the copy of the ACTION_DOWN event
			// that the wrappers hold; LifecycleTest expects ACHILD -1 for group clicks.
			click.put("AEID", parent.getId() == View.NO_ID ? "" : parent.getResources().getResourceEntryName(parent.getId()));
			click.put("AGROUP", group);
			click.put("ACHILD", child);
			click.put("ATEXT", v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "");
			click.put("AX", event.getX());
			click.put("AY", event.getY());
			send("click", "auto", false, click);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Automatic page views and visits, frame monitoring only while the app is in front, and, where
	 * autoclick is on, click tracking on each resumed activity.
	 */
	public static void registerActivityLifecycleCallbacks(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			// mStarted counts started activities and is back at 0 only when the whole app is in
			// the background. mStoppedAt is the elapsedRealtime of that moment, and stays 0 until
			// the first time this happens.
			private int mStarted = 0;
			private long mStoppedAt = 0;

			@Override
			public void onActivityStarted(Activity activity) {
				// The post-increment tests the old count, so this runs only for the first activity
				// after a return from the background. mStoppedAt > 0 leaves out the first start of
				// the process.
				if (mStarted++ == 0 && mStoppedAt > 0) {
					if (IxneVanAPI.mAnrTime > 0) {
						FPSFrameCallback.startMonitoring();
					}
					// mStartTime is read as seconds. With 30, an absence of 31 s (31000 > 30000)
					// starts a new visit id, while an absence of exactly 30 s does not. A
					// non-numeric value throws NumberFormatException.
					if (SystemClock.elapsedRealtime() - mStoppedAt > Long.parseLong(IxneVanAPI.mStartTime) * 1000) {
						IxneVanAPI.mVisitCookieId = getAndroidVisitCookie(activity);
					}
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				setCurrContext(activity);
				// When custompage is on, no automatic page record is sent.
				if (!isOn(IxneVanAPI.mCustompage)) {
					trackAppViewPage(String.valueOf(activity.getTitle()), "auto", null);
				}
				IxneVanAPI.IS_START = false;
				if (isOn(IxneVanAPI.mAutoClick)) {
					// This is called on every resume; trackClicks returns early once the callback
					// is a proxy, so a window is wrapped only once.
					trackClicks(activity.getWindow());
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (--mStarted == 0) {
					IxneVanAPI.IS_START = true;
					if (IxneVanAPI.mAnrTime > 0) {
						FPSFrameCallback.stopMonitoring();
					}
					// elapsedRealtime is unaffected by changes to the wall clock, so the visit
					// decision depends only on the real time spent away.
					mStoppedAt = SystemClock.elapsedRealtime();
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	// Each call to the window's callback is handed on to it; a touch first wraps the lists' listeners.
	private static void trackClicks(final Window window) {
		final Window.Callback callback = window.getCallback();
		// Any proxy callback is left as it is, whether it comes from an earlier resume or from
		// other code; wrapping it again would nest proxies.
		if (Proxy.isProxyClass(callback.getClass())) {
			return;
		}
		window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("dispatchTouchEvent")
								&& ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
							// On each ACTION_DOWN the whole view tree is walked before the touch
							// is dispatched, so lists added after the resume are wrapped too.
							// obtain copies the event, because the framework may recycle the
							// original.
							wrapListeners(window.getDecorView(), MotionEvent.obtain((MotionEvent) args[0]));
						}
						try {
							// The original callback handles every call, including the touch, and
							// its result is returned unchanged. Unwrapping
							// InvocationTargetException rethrows the callback's own exception.
							return method.invoke(callback, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
	}

	private static void wrapListeners(View view, MotionEvent event) {
		if (view instanceof ExpandableListView) {
			try {
				// The listeners are read from private fields by reflection, because
				// ExpandableListView offers no getters for them. On any failure the exception is
				// printed and the list keeps its current listeners.
				Field groupField = ExpandableListView.class.getDeclaredField("mOnGroupClickListener");
				Field childField = ExpandableListView.class.getDeclaredField("mOnChildClickListener");
				groupField.setAccessible(true);
				childField.setAccessible(true);
				Object group = groupField.get(view);
				Object child = childField.get(view);
				// An earlier wrapper is unwrapped to reach the app's own listener. Each touch
				// therefore replaces the wrapper with one holding the newer event, instead of
				// stacking wrappers.
				if (group instanceof WrapperOnGroupClickListener) {
					group = ((WrapperOnGroupClickListener) group).source;
				}
				if (child instanceof WrapperOnChildClickListener) {
					child = ((WrapperOnChildClickListener) child).source;
				}
				ExpandableListView list = (ExpandableListView) view;
				// The public setters replace the app's listeners with wrappers that keep them as
				// source; LifecycleTest shows the app's listeners still decide whether a group
				// expands.
				list.setOnGroupClickListener(new WrapperOnGroupClickListener((ExpandableListView.OnGroupClickListener) group, event));
				list.setOnChildClickListener(new WrapperOnChildClickListener((ExpandableListView.OnChildClickListener) child, event));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				wrapListeners(((ViewGroup) view).getChildAt(i), event);
			}
		}
	}
}
