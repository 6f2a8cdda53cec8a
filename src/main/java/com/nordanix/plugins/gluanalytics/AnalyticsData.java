/*
 * Gathers device and application details into a map of string keys, for analytics providers to use
 * by default. buildDefault reads the package manager, secure settings, the default locale, the
 * telephony service, Build fields and the plugin's BuildConfig version. Each value goes in under
 * one of the normalized string keys. The finished map then passes through cleanEmpty, so keys
 * whose lookup gave null are left out. The class holds only static members and keeps no state
 * between calls.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default device and application data for analytics providers.
 */
public class AnalyticsData
{
	// Props
	private static final YLogger sLog = YLoggerFactory.getLogger(AnalyticsData.class);

	// [BEGIN] Normalized Keys
	public static final String S_APPLICATION_VERSION = "applicationVersion";
	public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";
	public static final String S_ANDROID_ID = "androidIdentifier";				
	public static final String S_LOCALE_COUNTRY_CODE = "localeCountryCode";
	public static final String S_LOCALE_LANGUAGE_CODE = "localeLanguageCode";
	public static final String S_CARRIER_NAME = "carrierName";
	public static final String S_OS_VERSION = "osVersion";
	public static final String S_DEVICE_MODEL = "deviceModel";
	public static final String S_DEVICE_MANUFACTURER = "deviceManufacturer";
	public static final String S_DEVICE_NAME = "deviceName";
	public static final String S_USER_ID = "userIdentifier";
	public static final String S_SDK_VERSION = "sdkVersion";
	public static final String S_LONG_SDK_VERSION = "longSdkVersion";
	/**
	 * buildDefault never sets these two keys; Analytics.startSession reads them from its runtime
	 * config copy to decide whether to log the device tier.
	 */
	public static final String S_DEVICE_TIER = "deviceTier";
	public static final String S_DEVICE_TIER_FALLBACK = "deviceTierFallback";
	public static final String S_GPU_VENDOR = "gpuDeviceVendor";
	public static final String S_GPU_RENDERER = "gpuDeviceName";
	public static final String S_GOOGLE_ADVERTISING_ID = "googleAdvertisingIdentifier";	
	public static final String S_GOOGLE_ADVERTISING_TRACKING_LIMITED = "googleAdvertisingTrackingLimited";
	public static final String S_CPU_CORE_COUNT = "cpuCoreCount";
	// [END] Normalized Keys
	
	public static final int ROOTED_DEVICE = 0;
	public static final int PACKAGE_VERSION_NAME = 10;
	public static final int PACKAGE_VERSION_CODE = 11;
	public static final int ANDROID_ID = 70;
	public static final int LOCALE_COUNTRY_CODE = 50;
	public static final int LOCALE_LANGUAGE_CODE = 60;
	public static final int CARRIER_NAME = 100;
	public static final int NETWORK_COUNTRY_CODE = 120;
	public static final int SIM_COUNTRY_CODE = 110;
	public static final int OS_VERSION = 30;
	public static final int DEVICE_MODEL = 20;
	public static final int DEVICE_MANUFACTURER = 22;
	public static final int DEVICE_PRODUCT_NAME = 24;
	public static final int USER_ID = 180;
	public static final int PLUGIN_VERSION = 130;
	public static final int SHORT_PLUGIN_VERSION = 140;
	public static final int DEVICE_TIER = 160;
	public static final int DEVICE_TIER_FALLBACK = 170;
	public static final int GPU_VENDOR = 190;
	public static final int GPU_RENDERER = 200;
	public static final int ADVERTISING_ID = 90;
	public static final int ADVERTISING_OPTED_OUT = 92;
	public static final int GLU_DEVICE = 40;
	public static final int BUILD_TAG = 150;
	public static final int CPU_CORES_COUNT = 210;
	
	/**
	 * Private so the class is never instantiated; all of its members are static.
	 */
	private AnalyticsData() { }
	
	/**
	 * Builds a fresh map on each call, so callers may change it without affecting later calls.
	 */
	public static Map<String,Object> buildDefault(Context context)
	{
		final Map<String,Object> ret = CollectionUtil.createMap();
		
		try 
		{
			// If getPackageInfo throws NameNotFoundException, neither version key is added, the
			// error is logged, and the remaining fields are still collected.
			ret.put(S_APPLICATION_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			ret.put(S_APPLICATION_VERSION_CODE, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			YLoggers.error(sLog, e, "MISC", "BUILD_ANALYTICS_DATA", "m", "no-package-version");
		}

		try
		{
			// Catching any Exception means a failed secure-settings lookup drops only the Android
			// ID and does not abort the rest of the map.
			ret.put(S_ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		catch (Exception e)
		{
			YLoggers.error(sLog, e, "MISC", "BUILD_ANALYTICS_DATA", "m", "no-android-id");
		}
	
		ret.put(S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
		ret.put(S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());
		
		// getSystemService can return null, for example on devices without telephony; the carrier
		// key is then simply absent.
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			ret.put(S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());
		}
		ret.put(S_OS_VERSION, Build.VERSION.RELEASE);
		ret.put(S_DEVICE_MODEL, Build.MODEL);
		ret.put(S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
		ret.put(S_DEVICE_NAME, Build.PRODUCT);
		ret.put(S_LONG_SDK_VERSION, BuildConfig.VERSION_NAME);
		
		// take the leading numeric part of the version string
		final Matcher matcher = Pattern.compile("^[\\d\\.]+").matcher(BuildConfig.VERSION_NAME);
		if (matcher.find())
		{
			ret.put(S_SDK_VERSION, matcher.group());
		}
		
		// Null results, such as a null Android ID or Build field, are removed here rather than
		// stored as null values.
		return cleanEmpty(ret);
	}
	
	// [private]
	
	private static Map<String,Object> cleanEmpty(Map<String,Object> map)
	{
		// Copies into a new map and skips only null values; empty strings such as a blank carrier
		// name are kept.
		final Map<String, Object> ret = CollectionUtil.createMap();
		for (final Map.Entry<String, Object> entry : map.entrySet())
		{
			if (entry.getValue() != null)
			{
				ret.put(entry.getKey(), entry.getValue());
			}
		}
		return ret;
	}
};
