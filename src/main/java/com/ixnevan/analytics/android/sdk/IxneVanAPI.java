/*
 * Singleton entry point of an analytics SDK. init builds the one instance under a lock. The
 * constructor reads manifest metadata and device and visitor identifiers through IxneVanPrivate,
 * registers activity lifecycle callbacks, and creates and trims the SQLite log queue. It then
 * installs the crash handler, starts frame monitoring when anrtime is positive, and starts the
 * timed log sender. The track methods delegate to IxneVanPrivate, and sendLogData turns each
 * record into a "key=value&…" string that is either queued or sent at once.
 */
package com.ixnevan.analytics.android.sdk;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.Keep;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@Keep
public class IxneVanAPI {
	// 主配置
	private String mWebsite;
	private String mAppUrl;
	private String mChannel;
	private String mDeviceId;
	private String mCookieId;
	private String mNetWork;
	private String mOperators;
	/**
	 * Static although the constructor assigns it through this; sent as AUID.
	 */
	public static String mUserId;
	public static String mUserName;
	private String mPmfGroup;
	private Context mContext = null;

	private static IxneVanAPI INSTANCE;
	public static final String SDK_VERSION = "3.4.0";
	private static final Object mLock = new Object();
	private long mReturnCount=0;
	private long mFirstTimes=0;
	private long mLastTimes=0;
	private int sendCount = 0;

	private static Map<String, Object> mDeviceInfo;
	public static String mPackage;
	public static String mMarkNum;
	public static String mShowlog;
	public static String mCustompage;
	public static String mStartTime;
	public static String mAutoClick;
	/**
	 * Visit cookie sent as AVUC.
	 */
	public static long mVisitCookieId=0;
	/**
	 * FPSFrameCallback reports stalls only while this is false.
	 */
	public static boolean IS_START = true;
	/**
	 * Stall threshold in seconds, read from the "anrtime" metadata; 0 or less leaves frame
	 * monitoring off.
	 */
	public static double mAnrTime = 0.0;
	private static String TAG = "yhxwfx456log";

	/**
	 * MySqlLiteBd methods all read this field, so it must be assigned before any of them runs.
	 */
	public static MySqlLiteBd dbHelper;
	public static SQLiteDatabase dbrconn;
	public static SQLiteDatabase dbwconn;

	@Keep
	public static IxneVanAPI init(
		Application application
	) {
		// The lock lets concurrent first calls create only one instance; later calls return it and
		// ignore their application argument.
		synchronized (mLock) {
			if (null == INSTANCE) {
				INSTANCE = new IxneVanAPI(application);
			}
		}
		return INSTANCE;
	}

	@Keep
	public static IxneVanAPI getInstance() {
		// Null until init has run, so callers such as FPSFrameCallback depend on init coming
		// first.
		return INSTANCE;
	}

	private IxneVanAPI(Application application) {
		this.mContext = application.getApplicationContext();

		this.mWebsite = IxneVanPrivate.getMetaData(application, "website");
		this.mPackage = mContext.getPackageName();
		// An empty package name is replaced with "default.package".
		this.mPackage = this.mPackage.equals("") ? "default.package" :  this.mPackage;

		this.mAppUrl = IxneVanPrivate.getMetaData(application, "appurl");
		this.mChannel = IxneVanPrivate.getMetaData(application, "channel");

		this.mShowlog = IxneVanPrivate.getMetaData(application, "logflag");
		this.mCustompage = IxneVanPrivate.getMetaData(application, "custompage");
		// Fixed at "30" rather than read from metadata.
		this.mStartTime = "30";


		this.mAutoClick = IxneVanPrivate.getMetaData(application, "autoclick");

		// The "anrtime" value must parse as a double; otherwise Double.parseDouble throws and the
		// constructor fails.
		this.mAnrTime = Double.parseDouble(IxneVanPrivate.getMetaData(application, "anrtime"));

		// Start time of this process in milliseconds, sent with every record as AMID.
		this.mMarkNum = String.valueOf(System.currentTimeMillis());

		this.mDeviceId = IxneVanPrivate.getAndroidID(mContext);
		this.mCookieId = IxneVanPrivate.getAndroidCookie(mContext);
		// 获取手机信息
		this.mDeviceInfo = IxneVanPrivate.getDeviceInfo(mContext);
		this.mFirstTimes = IxneVanPrivate.getAndroidFirstTimes(mContext);
		this.mLastTimes = IxneVanPrivate.getAndroidLastTimes(mContext);
		this.mReturnCount = IxneVanPrivate.getAndroidReturnCount(mContext);

		this.mVisitCookieId = IxneVanPrivate.getAndroidVisitCookie(mContext);

		this.mNetWork = IxneVanPrivate.getAndroidNetWork(mContext);
		this.mOperators = IxneVanPrivate.getAndroidOperators(mContext);
		this.mUserId = IxneVanPrivate.getAndroidUserId(mContext);
		this.mUserName = IxneVanPrivate.getAndroidUserName(mContext);

		// 注册 Activity 生命周期回调
		IxneVanPrivate.registerActivityLifecycleCallbacks(application);

		// 创建SQL
		dbHelper = new MySqlLiteBd(mContext);

		// 设置Context
		IxneVanPrivate.setCurrContext(mContext);

		// Runs only after dbHelper is assigned, because delete1000Sql reaches the database through
		// IxneVanAPI.dbHelper.
		dbHelper.delete1000Sql();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(application);
		crashHandler.sendPreviousReportsToServer();
		// Frame monitoring starts only for a positive threshold.
		if (mAnrTime > 0) {
			FPSFrameCallback.startMonitoring();
		}

		// 定时任务日志发送
		IxneVanPrivate.timerLogData(mAppUrl);
	}

	/**
	 * Builds one record from fixed fields, then from device info merged with the caller's
	 * properties, then AMID and ASENDID. With isDelayed true the record is saved through
	 * saveLogData; with false it is sent now. Any exception is printed and the record is dropped.
	 */
	public void sendLogData(String trackType ,String trackSubType, boolean isDelayed, JSONObject properties) {
		try {
			// Persisted flag written by setUserStopTrack and setUserStartTrack; while it is true
			// nothing is built or sent.
			boolean isStopTrack = SharedPreferencesUtil.getBoolean(mContext, "localStopTrack", false);
			if (isStopTrack) {
				// 停止收集日志
				IxneVanPrivate.showLogMsg(" -- yhxwfx456 logcount stop track");
				return;
			}

			this.sendCount = this.sendCount >= 10 ? 1 : this.sendCount;

			ArrayList<String> logKeyArray = new ArrayList<String>();

			logKeyArray.add("AWS="+this.mWebsite);
			// Channel, user ID, user name, network, operator and property values are URL-encoded;
			// a null among them makes URLEncoder.encode throw, and the catch drops the record.
			logKeyArray.add("ACH="+ URLEncoder.encode(this.mChannel,"UTF-8"));
			logKeyArray.add("ARD="+trackType);
			logKeyArray.add("ARDT="+trackSubType);
			logKeyArray.add("AUC="+this.mCookieId);
			logKeyArray.add("AVUC="+this.mVisitCookieId);
			logKeyArray.add("APHOID="+this.mDeviceId);
			logKeyArray.add("AIMEI=");
			logKeyArray.add("AUID="+ URLEncoder.encode(this.mUserId,"utf-8"));
			logKeyArray.add("AUN="+URLEncoder.encode(this.mUserName,"utf-8"));
			logKeyArray.add("ALG="+ Locale.getDefault().toString());
			logKeyArray.add("ACL=0");
			logKeyArray.add("AFST="+this.mFirstTimes);
			logKeyArray.add("ALST="+this.mLastTimes);
			logKeyArray.add("ARC="+this.mReturnCount);
			logKeyArray.add("ACS="+Charset.defaultCharset().toString());
			logKeyArray.add("ABR=");
			logKeyArray.add("AWXBR=");
			logKeyArray.add("ANET="+URLEncoder.encode(this.mNetWork,"utf-8"));
			// AMP参数
			if (this.mPmfGroup != null && this.mPmfGroup.indexOf("APMFGROUP") >= 0) {
				logKeyArray.add(this.mPmfGroup);
			}

			// On WIFI the operator is sent empty.
			if (this.mNetWork.equals("WIFI")) {
				logKeyArray.add("AOP=");
			} else {
				logKeyArray.add("AOP="+URLEncoder.encode(this.mOperators,"utf-8"));
			}
			int currTimezone = TimeZone.getDefault().getRawOffset();
			// Hours of the raw offset, which ignores daylight saving, with the sign flipped.
			// Example: UTC+8 gives 28,800,000 ms, so ATZ=-8; UTC+5:30 truncates to -5.
			logKeyArray.add("ATZ="+(0-(currTimezone/1000/60/60)));
			logKeyArray.add("ALOGT=");
			// Starts from a copy of the device info so the caller's properties can be merged in;
			// every resulting key is then sent as key=encoded value.
			JSONObject sendProperties = new JSONObject(mDeviceInfo);
			if (properties != null) {
				IxneVanPrivate.mergeJSONObject(properties, sendProperties);
			}
			Iterator<String> sendPropertiesKeys = sendProperties.keys();
			while (sendPropertiesKeys.hasNext()) {
				String key = sendPropertiesKeys.next();
				String value = sendProperties.getString(key);
				logKeyArray.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
			}
			logKeyArray.add("AMID="+this.mMarkNum);
			// Build time of this record in milliseconds.
			logKeyArray.add("ASENDID="+System.currentTimeMillis());

			if (isDelayed) {
				IxneVanPrivate.saveLogData(this.mAppUrl, String.join("&",logKeyArray));
			} else {
				// 网络请求发送
				IxneVanPrivate.sendLogData(this.mAppUrl, "", String.join("&",logKeyArray));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 传递pageTitle标题
	 *
	 * @param pageTitle
	 *            页面标题
	 */
	public void trackPageTitle(String pageTitle) {
		// Page view with the given title, type "track" and no extra properties.
		IxneVanPrivate.trackAppViewPage(pageTitle, "track", null);
	}

	/**
	 * 传递EventCate事件分类
	 *
	 * @param eventType
	 *            事件动作
	 * @param eventCate
	 *            事件分类
	 * @param eventName
	 *            事件标签
	 */
	public void trackEvent(String eventType, String eventCate,
			String eventName) {
		IxneVanPrivate.trackAppViewEvent(eventType, eventCate, eventName, null);
	}
	/**
	 * Same event as the three-argument form, with extra properties attached.
	 */
	public void trackEvent(String eventType, String eventCate,
							String eventName, JSONObject properties) {
		IxneVanPrivate.trackAppViewEvent(eventType, eventCate, eventName, properties);
	}

	/**
	 * 传递EventCate事件分类，及额外给定参数
	 *
	 * @param eventType
	 *            事件动作
	 * @param eventCate
	 *            事件分类
	 * @param eventName
	 *            事件标签
	 * @param properties
	 *            JSONObject形参数 <br />
	 * @param eventStep
	 *            事件步骤已开始进行中完成结束
	 */
	public void trackEvent(String eventType, String eventCate,
			String eventName, String eventStep, JSONObject properties) {
		// Event variant that also carries a step value.
		IxneVanPrivate.trackAppViewEvent(eventType, eventCate, eventName, eventStep, properties);
	}

	/**
	 * 传递内容信息
	 *
	 * @param contentTitle 内容标题
	 * @param contentNodeId 内容频道id
	 * @param contentId 内容id
	 * @param contentEditor 内容编辑
	 * @param contentPubTime 内容发布时间
	 */
	public void trackContent(String contentTitle, String contentNodeId,
							 String contentId, String contentEditor, String contentPubTime) {
		try {
			JSONObject contentObject = new JSONObject();
			contentObject.put("att", contentTitle);
			contentObject.put("andid", contentNodeId);
			contentObject.put("actid", contentId);
			contentObject.put("aedt", contentEditor);
			contentObject.put("apt", contentPubTime);

			// Content is tracked as a page view with an empty title; its fields travel as
			// properties under short keys.
			IxneVanPrivate.trackAppViewPage("", "track", contentObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * track userId set
	 */
	public void trackUserSet(JSONObject properties) {
		// User fields are sent as an event whose type, category and name are all "userset".
		IxneVanPrivate.trackAppViewEvent("userset", "userset", "userset",  properties);
	}

	/**
	 * 基于android cookie为了采集用户的唯一标示
	 *
	 */
	public String getUserCookie() {
		return this.mCookieId;
	}

	/**
	 * Persists the stop flag, so it holds across restarts until setUserStartTrack.
	 */
	public void setUserStopTrack() {
		// 停止收集日志
		IxneVanPrivate.setAndroidStopTrack(mContext);
	}
	public void setUserStartTrack() {
		// 开始收集日志
		IxneVanPrivate.setAndroidStartTrack(mContext);
	}

	/**
	 * 传递手机崩溃及程序崩溃日志
	 *
	 * @param crashLog 手机崩溃及运行崩溃日志
	 */
	public void trackCrashLog(String crashLog) {
		IxneVanPrivate.trackAppViewCrashLog(crashLog);
	}
	public void trackFPSLog(String fpsLog) {

		// Called by FPSFrameCallback with "FPSFrame|" and the stall seconds, for example
		// "FPSFrame|3.00".
		IxneVanPrivate.trackAppViewFPSLog(fpsLog);
	}
	/**
	 * 返回AbTest接口URL
	 *
	 * @param apiurl 接口地址
	 * @param apiserver 服务类型
	 * @param userid 用户ID
	 * @param abtestid 实验ID
	 * @param cachetime 结果缓存时间
	 * @param filteritem 过滤参数ID
	 * @return 接口URL
	 */
	public String getAbTestUrl(String apiurl, String apiserver,
							   String userid, String abtestid, String cachetime, String filteritem) {
		// Parameters are concatenated without encoding, so callers must pass values that are
		// already URL-safe.
		return apiurl + "?apitype=abtest&acttype=getabtestid&website=" + mWebsite +
				"&server=" + apiserver + "&uipcode=" + mCookieId + "&userid=" + userid +
				"&abtestid=" + abtestid + "&cachetime=" + cachetime + "&filteritem=" + filteritem;
	}
	/**
	 * ab_test日志发送
	 *
	 * @param res 传递getAbTest方法对象参数
	 *
	 */
	public void trackAbTestLog(JSONObject res) {
		IxneVanPrivate.trackAppViewAbTestLog(res);
	}

	/**
	 * AMP参数接收
	 */
	public void trackInstall(String pmfgroup_utmsource, String pmfmedium_utmmedium, String pmfplan_utmcampaign, String pmfunit_utmcontent, String pmfkeyword_utmterm) {
		// Values are stored URL-encoded, and each call replaces the previous group. sendLogData
		// appends it because it contains "APMFGROUP".
		this.mPmfGroup = "APMFGROUP="+Uri.encode(pmfgroup_utmsource)+
				"&APMFMEDIUM="+Uri.encode(pmfmedium_utmmedium)+
				"&APMFPLAN="+Uri.encode(pmfplan_utmcampaign)+
				"&APMFUNIT="+Uri.encode(pmfunit_utmcontent)+
				"&APMFKEYWORD="+Uri.encode(pmfkeyword_utmterm);
	}
}
