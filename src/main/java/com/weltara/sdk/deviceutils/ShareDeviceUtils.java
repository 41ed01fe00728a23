/*
 * Collects device, app, advertising and attribution values for an analytics SDK and exposes them
 * through one shared instance. Most getters fetch a value lazily, store it in a field and turn
 * null into "", so callers always get a string. Constructing the instance starts a background
 * thread that loads the Google Play advertising id, stores it in preferences and then sets
 * mIsPlayAdIdLoaded. CheckDeviceUniqueIdentifier starts a second worker that waits for that flag
 * before it builds and stores the composite device identifier. Attribution names come by
 * reflection from whichever of two analytics classes can be loaded.
 */
package com.weltara.sdk.deviceutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class ShareDeviceUtils {

	/**
	 * Gates only the error and debug logs; several Log.d and Log.w calls in this class are written
	 * whatever its value.
	 */
	public boolean mDebug = false;

	public void setDebug(boolean debug) {
		this.mDebug = debug;
	}

	static final String TAG = "ShareDeviceUtils";
	private static final String ADJUSTCLASS = "com.weltara.sdk.analytics.adjust.ShareAdjust";
	private static final String APPSFLYERCLASS = "com.weltara.sdk.analytics.adjust.ShareAppsflyer";

	/**
	 * Shared by every instance and filled by getInstance only while null, so they keep the first
	 * non-null context and activity seen; mActivity owns the preferences used for the ad id and
	 * the unique identifier.
	 */
	protected static Context mContext;
	protected static Activity mActivity;

	// 存储路径
	String readWritePath = "";// 各个平台的路径，得单独去取得
	// 设备唯一标识: md5(设备ID或Mac) + androidId + gps adid
	String deviceUniqueIdentifier = "";

	String appName = "";// 应用名
	String versionCode = "";// 应用版本号
	String deviceId = "";
	String playAdId = "";// android的gps adid
	String androidId = "";// Android的androidid
	String macMd5 = "";// Mac的md5码
	String idfa = "";// iOS的idfa
	String idfv = "";// iOS的idfv

	String country = "";// 设备当前语言对应的所在国家--大写

	private static final float KB = 0.0009765625f;
	/**
	 * Equals 1/1048576 (2^-20) and turns bytes into megabytes, e.g. 4294967296 bytes times MB
	 * gives 4096.
	 */
	private static final float MB = 0.00000095367431640625f;

	String language = "";// 设备当前语言--小写
	String deviceName = "";// 设备名称
	String deviceType = "";// 设备类型(厂商)
	String osType = "2"; // Android为2,IOS为1
	String osName = "android";
	String osVersion = "";// 操作系统版本
	String cpuType = "";// CPU类型
	String eventTime = ""; // s
	float systemMemory = 0.0f;// 系统总内存--单位M
	String systemDisk = "";// 系统总储存空间单位M
	/* Analytics后取得 */
	String networkName = "";// 归因网络名称
	String campaignName = "";// 广告系列名称
	String adGroupName = "";// 广告系列组名称
	String creativeName = "";// 广告系列组内广告名称
	float availableMemory = 0.0f;// 可用的内存
	String availableDisk = "";// 可用的磁盘空间 单位M

	private static ShareDeviceUtils mInstance;

	/**
	 * The statics are filled before the first instance is built because the constructor's
	 * background thread reads both mContext and mActivity.
	 */
	public static ShareDeviceUtils getInstance() {
		if (mContext == null) {
			mContext = ContextUtil.getApplicationContext();
		}
		if (mActivity == null) {
			mActivity = ActivityUtil.getInstance().getCurrentActivity();
		}

		if (mInstance == null) {
			mInstance = new ShareDeviceUtils();
		}

		return mInstance;
	}

	/**
	 * Each construction starts its own reloadPlayIds thread, so a direct new call also begins
	 * loading the ad id.
	 */
	public ShareDeviceUtils() {
		reloadPlayIds();
	}

	// 存储路径
	public String GetReadWritePath() {
		// Cached once non-empty; when the lookup throws, the field stays "" and the next call
		// tries again.
		if (TextUtils.isEmpty(readWritePath)) {
			try {
				readWritePath = DeviceEnvironment.GetPersistentDataPath(mActivity);
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetReadWritePath, Exception: " + throwable);
				}
			}
		}
		if (readWritePath == null) {
			readWritePath = "";
		}
		return readWritePath;
	}
	
	// 设备唯一标识: md5(设备ID或Mac) + androidId + gps adid
	public String GetDeviceUniqueIdentifier() {
		// Never waits for the worker: unless a stored value exists, calls made before the
		// background computation finishes return "".
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.w(TAG, "GetDeviceUniqueIdentifier, called from the main thread");
		}
		CheckDeviceUniqueIdentifier(mActivity);
		if (this.deviceUniqueIdentifier == null) {
			this.deviceUniqueIdentifier = "";
		}
		return this.deviceUniqueIdentifier;
	}

	/**
	 * Assigned once and never cleared, so each instance starts at most one identifier worker.
	 */
	private Thread mThreadCheckDeviceUniqueIdentifier = null;

	/**
	 * Returns at once when an identifier is already known in memory or in the activity's
	 * preferences; otherwise starts the worker. Synchronized because both callers and the
	 * reloadPlayIds thread reach it.
	 */
	public synchronized void CheckDeviceUniqueIdentifier(final Activity activity) {
		final String identifier = this.deviceUniqueIdentifier;
		if (identifier != null && identifier.isEmpty() == false) {
			return;
		}
		try {
			// A null activity throws here; the throw is caught and control goes on to start the
			// worker.
			SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
			String str = preferences.getString("Muf_DeviceUniqueIdentifier", "");
			if (str != null && str.isEmpty() == false) {
				this.deviceUniqueIdentifier = str;
				return;
			}
		} catch (Throwable th) {
			// Ignored
		}
		if (mThreadCheckDeviceUniqueIdentifier == null) {
			Log.d(TAG, "CheckDeviceUniqueIdentifier...");
			try {
				mThreadCheckDeviceUniqueIdentifier = new Thread(new Runnable() {
					public void run() {
						// 等待gps adid加载完成
						while (mIsPlayAdIdLoaded == false) {
							try {
								Thread.sleep(100);
							} catch (Throwable throwable) {
								// Ignored
							}
						}
						String uniqueId = null;
						String deviceId = Util.getDeviceId(activity);
						if (deviceId == null || deviceId.isEmpty()) {
							deviceId = null;
							BufferedReader reader = null;
							try {
								StringBuilder sb = new StringBuilder(1000);
								// Fallback when Util gives no device id: the wlan0 MAC address is
								// read from sysfs and its colons are removed, e.g.
								// "a1:b2:c3:d4:e5:f6" becomes "a1b2c3d4e5f6".
								reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"), 1024);
								char[] buffer = new char[1024];
								int count;
								while (((count = reader.read(buffer)) != -1)) {
									sb.append(String.valueOf(buffer, 0, count));
								}
								deviceId = sb.toString();
								deviceId = deviceId.replace(":", "");
							} catch (Throwable th) {
								// Ignored
							}
							if (reader != null) {
								try {
									reader.close();
								} catch (Throwable th) {
									// Ignored
								}
							}
							if (deviceId == null || deviceId.isEmpty()) {
								// When neither source yields text, a fixed string of zeros is
								// hashed, so all such devices share the same first part.
								deviceId = "00000000000000000000000000000000";
							}
						}
						uniqueId = Util.md5(deviceId);
						if (mDebug) {
							Log.d(TAG, "CheckDeviceUniqueIdentifier, uniqueId: " + uniqueId);
						}
						String androidId = Util.getAndroidId(activity);
						if (androidId == null || androidId.isEmpty()) {
							androidId = "none";
						}
						if (mDebug) {
							Log.d(TAG, "CheckDeviceUniqueIdentifier, androidId: " + androidId);
						}
						if (playAdId == null || playAdId.isEmpty()) {
							playAdId = "";
						}
						Log.d(TAG, "CheckDeviceUniqueIdentifier, gpsadid: " + playAdId);
						String gpsadid = null;
						if (playAdId == null || playAdId.isEmpty()) {
							gpsadid = "none";
						} else {
							gpsadid = playAdId;
						}
						// Hash, android id and ad id are joined with no separator; with both ids
						// missing the result is the hash followed by "nonenone".
						deviceUniqueIdentifier = uniqueId + androidId + gpsadid;
						try {
							SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("Muf_DeviceUniqueIdentifier", deviceUniqueIdentifier);
							// commit writes synchronously, so later checks find the stored value
							// and start no worker.
							edit.commit();
						} catch (Throwable th) {
							// Ignored
						}
					}
				});
				mThreadCheckDeviceUniqueIdentifier.start();
			} catch (Throwable th2) {
				Log.w(TAG, "CheckDeviceUniqueIdentifier, thread Throwable: " + th2.toString());
			}
		}
	}

	// 应用名
	public String GetAppName() {
		if (TextUtils.isEmpty(appName)) {
			try {
				// The label is resolved through its resource id; a labelRes of 0 makes getString
				// throw, which is caught and leaves appName as "".
				int labelRes = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.labelRes;
				appName = mContext.getResources().getString(labelRes);
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetAppName, Throwable: " + throwable);
				}
			}
		}
		if (appName == null) {
			appName = "";
		}
		return appName;
	}

	// 应用版本号
	public String GetVersionCode() {
		if (TextUtils.isEmpty(versionCode)) {
			try {
				// Stores the versionName string from PackageInfo, not the integer version code.
				versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetVersionCode, Throwable: " + throwable.toString());
				}
			}
		}
		if (versionCode == null) {
			versionCode = "";
		}
		return versionCode;
	}

	public String GetDeviceId() {
		if (TextUtils.isEmpty(deviceId)) {
			// Cached once non-empty; if the ad id has not loaded yet, only the android id is kept
			// and is never recomputed.
			deviceId = GetAndroidId() + GetGPSAdId();
		}
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}

	// android的gps adid
	String playAdIdSource = ""; // for debug
	/**
	 * Filled by reloadPlayIds from the Play services client or, failing that, from Util.
	 */
	Boolean isTrackingEnabled = false;
	/**
	 * Volatile so that the worker sees the reloader's write; playAdId is written before the flag,
	 * so its value is visible once the flag reads true.
	 */
	volatile boolean mIsPlayAdIdLoaded = false;

	public String GetGPSAdId() {
		// Starts no load: it returns the in-memory value or the "GPSAdId" preference written by
		// reloadPlayIds, else "".
		if (TextUtils.isEmpty(playAdId) == false) {
			return playAdId;
		}

		try {
			SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
			String str = preferences.getString("GPSAdId", "");
			if (str != null && str.isEmpty() == false) {
				playAdId = str;
			}
		} catch (Throwable th) {
			// Ignored
		}
		if (playAdId == null) {
			playAdId = "";
		}
		return playAdId;
	}

	// Android的androidid
	public String GetAndroidId() {
		if (TextUtils.isEmpty(androidId)) {
			androidId = Util.getAndroidId(mContext);
		}
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}

	// Mac的md5码
	public String GetMacMD5() {
		if (TextUtils.isEmpty(macMd5)) {
			try {
				// The MAC address has its colons removed before hashing; any throw leaves macMd5
				// as "" for a later retry.
				macMd5 = Util.md5(Util.getMacAddress(mContext).replaceAll(":", ""));
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.w(TAG, "GetMacMD5, Throwable: " + throwable.toString());
				}
			}
		}
		if (macMd5 == null) {
			macMd5 = "";
		}
		return macMd5;
	}

	// iOS的idfa
	public String GetIdfa() {
		// Nothing in this class assigns idfa or idfv, so these return "" unless another class in
		// the package sets the fields.
		if (idfa == null) {
			idfa = "";
		}
		return idfa;
	}

	// iOS的idfv
	public String GetIdfv() {
		if (idfv == null) {
			idfv = "";
		}
		return idfv;
	}

	// 设备当前语言对应的所在国家--大写
	public String GetCountry() {
		if (TextUtils.isEmpty(country)) {
			try {
				// A locale with no country gives "", which is not cached, so the lookup repeats on
				// the next call.
				country = Locale.getDefault().getCountry();
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetCountry, Exception: " + throwable);
				}
			}
		}
		if (country == null) {
			country = "";
		}

		return country;
	}

	// 设备当前语言--小写
	public String GetLanguage() {
		if (TextUtils.isEmpty(language)) {
			try {
				language = Locale.getDefault().getLanguage();
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetLanguage, Exception: " + throwable);
				}
			}
		}
		if (language == null) {
			language = "";
		}
		return language;
	}

	// 设备名称;model(设备型号，如MX4)
	public String GetDeviceName() {
		if (TextUtils.isEmpty(deviceName)) {
			try {
				deviceName = Build.MODEL;
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetDeviceName, Exception: " + throwable);
				}
			}
		}
		if (deviceName == null) {
			deviceName = "";
		}
		return deviceName;
	}

	// 设备类型: 最终取设备厂商名
	public String GetDeviceType() {
		if (TextUtils.isEmpty(deviceType)) {
			try {
				int deviceScreenLayout = mContext.getResources().getConfiguration().screenLayout;
				// The result of the switch is replaced by Build.MANUFACTURER just below, so the
				// manufacturer is what gets returned.
				int screenLayoutSize = deviceScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				switch (screenLayoutSize) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					deviceType = "phone";
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					deviceType = "tablet";
				}
				deviceType = Build.MANUFACTURER;
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetDeviceType, Exception: " + throwable);
				}
			}
		}
		if (deviceType == null) {
			deviceType = "";
		}
		return deviceType;
	}

	// Android为2,IOS为1
	public String GetOsType() {
		return "2";
	}

	// "android,ios"
	public String GetOsName() {
		return "android";
	}

	// 设备版本号
	public String GetOsVersion() {
		if (TextUtils.isEmpty(osVersion)) {
			osVersion = Build.VERSION.RELEASE;
		}
		if (osVersion == null) {
			osVersion = "";
		}
		return osVersion;
	}

	// CPU类型
	public String GetCpuType() {
		if (TextUtils.isEmpty(cpuType)) {
			String[] supportedAbis = Util.getSupportedAbis();
			// Prefers the first entry of the supported ABI list and uses Util.getCpuAbi only when
			// that list is null or empty.
			if (supportedAbis == null || supportedAbis.length == 0) {
				cpuType = Util.getCpuAbi();
			} else {
				cpuType = supportedAbis[0];
			}
		}
		if (cpuType == null) {
			cpuType = "";
		}
		return cpuType;
	}

	// 事件实时时间
	public String GetEventTime() {
		// Not cached: each call gives whole seconds since the epoch, e.g. 1700000000123 ms becomes
		// "1700000000".
		eventTime = (System.currentTimeMillis() / 1000) + "";
		return eventTime;
	}

	// 系统总内存--单位M
	public float GetSystemMemory() {
		try {
			// Recomputed on every call; on failure the previous value is returned, 0 before any
			// success. Math.round gives an int that is widened back to float.
			systemMemory = Math.round(MB * Util.GetMemoryInfo(mActivity).totalMem);
		} catch (Throwable throwable) {
			if (this.mDebug) {
				Log.e(TAG, "GetSystemMemory, Exception: " + throwable);
			}
		}
		return systemMemory;
	}

	// 分配存储设备容量的大小——单位M
	@SuppressLint("NewApi")
	public String GetSystemDisk() {
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long allocationTotalSize = 0;
			// API 18 and later report bytes directly; older releases multiply block size by block
			// count.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // 4.3及以上
				allocationTotalSize = stat.getTotalBytes();
			} else { // 小于4.3
				long blockSize = stat.getBlockSize();
				long blockCount = stat.getBlockCount();
				allocationTotalSize = blockSize * blockCount;
			}
			// E.g. 4096-byte blocks times 16777216 blocks is 68719476736 bytes, stored as "65536".
			systemDisk = "" + Math.round(MB * allocationTotalSize);
		} catch (Throwable throwable) {
			if (this.mDebug) {
				Log.e(TAG, "GetSystemDisk, Exception: " + throwable);
			}
		}
		if (systemDisk == null) {
			systemDisk = "";
		}
		return systemDisk;
	}

	// 可用的内存--单位M
	public float GetAvailableMemory() {
		try {
			// Like GetSystemMemory, this recomputes on each call and keeps the last good value
			// when the lookup throws.
			availableMemory = Math.round(MB * Util.GetMemoryInfo(mActivity).availMem);
		} catch (Throwable throwable) {
			if (this.mDebug) {
				Log.e(TAG, "GetAvailableMemory, Exception: " + throwable);
			}
		}
		return availableMemory;
	}

	// 可用的磁盘空间 单位M
	@SuppressLint("NewApi")
	public String GetAvailableDisk() {
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long availableSize = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // 4.3及以上
				availableSize = stat.getAvailableBytes();
			} else { // 小于4.3
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				availableSize = blockSize * availableBlocks;
			}
			availableDisk = "" + Math.round(MB * availableSize);
		} catch (Throwable throwable) {
			if (this.mDebug) {
				Log.e(TAG, "GetAvailableDisk, Exception: " + throwable);
			}
		}
		if (availableDisk == null) {
			availableDisk = "";
		}
		return availableDisk;
	}

	// 归因网络名称
	public String GetNetworkName() {
		if (TextUtils.isEmpty(networkName)) {
			// Only a non-empty result is kept, so the reflective lookup repeats until the
			// analytics module reports a value.
			networkName = GetAnalyticsValue("network");
		}
		if (networkName == null) {
			networkName = "";
		}
		return networkName;
	}

	// 广告系列名称
	public String GetCampaignName() {
		if (TextUtils.isEmpty(campaignName)) {
			campaignName = GetAnalyticsValue("campaign");
		}
		if (campaignName == null) {
			campaignName = "";
		}
		return campaignName;
	}

	// 广告系列组名称
	public String GetAdGroupName() {
		if (TextUtils.isEmpty(adGroupName)) {
			adGroupName = GetAnalyticsValue("adgroup");
		}
		if (adGroupName == null) {
			adGroupName = "";
		}
		return adGroupName;
	}

	// 广告系列组内广告名称
	public String GetCreativeName() {
		if (TextUtils.isEmpty(creativeName)) {
			creativeName = GetAnalyticsValue("creative");
		}
		if (creativeName == null) {
			creativeName = "";
		}
		return creativeName;
	}

	private String analyticsClazz = "";
	private Object analyticsObj = null;

	/**
	 * Tries the first analytics class and then the second, taking the object from a static
	 * getInstance or else a no-arg constructor. It caches the object and its class name; when both
	 * classes fail, the field stays null and every call retries.
	 */
	private Object GetAnalyticsObj() {
		if (analyticsObj == null) {
			// Return analytics object
			Object obj = null;
			Class<?> clazz = null;
			try {
				clazz = Class.forName(ADJUSTCLASS);
				// getDeclaredMethod throws when getInstance is absent, so a first class without it
				// sends control to the second class.
				Method method = clazz.getDeclaredMethod("getInstance");
				if (method != null) {
					obj = method.invoke(null);
				}
				if (obj == null) {
					obj = clazz.newInstance();
				}
				analyticsObj = obj;
				// The class name is kept so GetAnalyticsValue can reload the same class by name.
				analyticsClazz = clazz.getName();
			} catch (Throwable th) {
				try {
					clazz = Class.forName(APPSFLYERCLASS);
					Method method = clazz.getDeclaredMethod("getInstance");
					if (method != null) {
						obj = method.invoke(null);
						analyticsObj = obj;
					}
					// For the second class, the constructor is used only when getInstance returned
					// null.
					if (analyticsObj == null) {
						obj = clazz.newInstance();
						analyticsObj = obj;
					}
					analyticsClazz = clazz.getName();
				} catch (Throwable th2) {
					// Ignored
				}
			}
		}
		return analyticsObj;
	}

	/**
	 * Invokes GetReportData(key) on the analytics object and returns its toString; no object, no
	 * class name, a null result or any throw gives "".
	 */
	private String GetAnalyticsValue(String key) {
		String value = "";
		Object analyticsObj = GetAnalyticsObj();
		if (analyticsObj != null) {
			try {
				if (TextUtils.isEmpty(analyticsClazz) == false) {
					Class<?> clazz = Class.forName(analyticsClazz);
					// getMethod finds only a public GetReportData(String), including one that is
					// inherited.
					Method method = clazz.getMethod("GetReportData", String.class);
					Object result = null;
					if (method != null && (result = method.invoke(analyticsObj, key)) != null) {
						value = result.toString();
					}
				}
			} catch (Throwable throwable) {
				if (this.mDebug) {
					Log.e(TAG, "GetAnalyticsValue, Exception: " + throwable);
				}
				value = "";
			}
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * A fresh random UUID on every call, not stored; "" only if generation throws.
	 */
	public String GetUUID() {
		try {

			return UUID.randomUUID().toString();
		} catch (Throwable throwable) {
			if (this.mDebug) {
				Log.e(TAG, "GetUUID, Exception: " + throwable);
			}
		}
		return "";
	}
	
	/**
	 * Loads the ad id and tracking flag off the main thread, stores the id, then releases the
	 * identifier worker.
	 */
	void reloadPlayIds() {
		Log.d(TAG, "reloadPlayIds...");

		try {
			new Thread(new Runnable() {
				public void run() {
					// 先从服务取，再从库取，最多重试3次
					for (int i = 0; i < 3; ++i) {
						try {
							GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo = GooglePlayServicesClient
									.getGooglePlayServicesInfo(mContext);
							playAdId = googlePlayServicesInfo.getGpsAdid();
							if (playAdId != null && playAdId.isEmpty() == false) {
								playAdIdSource = "service";
								break;
							}
						} catch (Throwable throwable) {
							if (mDebug) {
								Log.e(TAG,
										"reloadPlayIds, run, getGpsAdid Throwable: " + throwable.toString());
							}
						}
						playAdId = Util.getPlayAdId(mContext);
						if (playAdId != null && playAdId.isEmpty() == false) {
							playAdIdSource = "library";
							break;
						}
					}
					Log.d(TAG, "reloadPlayIds, run, gpsadid: " + playAdId + ", source: "
							+ playAdIdSource);
					// Stored only when non-empty, which feeds the preference fallback in
					// GetGPSAdId.
					if (playAdId != null && playAdId.isEmpty() == false) {
						try {
							SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("GPSAdId", playAdId);
							editor.commit();
						} catch (Throwable th) {
							Log.w(TAG, "reloadPlayIds, run, commit Throwable: " + th.toString());
						}
					}
					// The same three-round pattern fills isTrackingEnabled; a null from both
					// sources moves on to the next round.
					for (int i = 0; i < 3; ++i) {
						try {
							GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo = GooglePlayServicesClient
									.getGooglePlayServicesInfo(mContext);
							isTrackingEnabled = googlePlayServicesInfo.isTrackingEnabled();
							if (isTrackingEnabled != null) {
								break;
							}
						} catch (Throwable throwable) {
							if (mDebug) {
								Log.e(TAG,
										"reloadPlayIds, run, isTrackingEnabled Throwable: " + throwable.toString());
							}
						}
						isTrackingEnabled = Util.isPlayTrackingEnabled(mContext);
						if (isTrackingEnabled != null) {
							break;
						}
					}
					// The flag must be set before the call below so that the worker's wait loop
					// ends; the call starts a worker only if no identifier is stored yet.
					mIsPlayAdIdLoaded = true;
					CheckDeviceUniqueIdentifier(mActivity);
				}
			}).start();
		} catch (Throwable throwable) {
			if (mDebug) {
				Log.e(TAG, "reloadPlayIds, Throwable: " + throwable.toString());
			}
		}
	}

}
