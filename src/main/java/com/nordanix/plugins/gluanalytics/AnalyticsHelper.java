/*
 * Each public method maps a typed game event onto one IAnalytics call: logEvent with a name, three
 * string slots, two Long number slots and a map, or trackRevenueInUsd for purchases. The caller's
 * map is copied first, and fixed keys are then put into the copy, replacing any same-named keys
 * from the caller. logMission and logCurrency hold the slot layouts shared by the mission and
 * currency methods. putBalances adds the hcBalance, scBalance and secondsInGame trio wherever a
 * method takes those values.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Map;

/**
 * Turns the typed game events into events on an IAnalytics. Each event is named after what
 * happened; up to three names or ids go in the string slots, the amount in the first number slot,
 * and every other argument is added to a copy of the caller's data map under its parameter name.
 */
public final class AnalyticsHelper
{
	/**
	 * The class has only static methods and cannot be instantiated.
	 */
	private AnalyticsHelper() { }

	/**
	 * missionType goes to trackRevenueInUsd as its fourth argument, and the third argument is
	 * null. missionId, missionTier and the balances go into the map.
	 */
	public static void logInAppPurchaseInUsd(IAnalytics analytics, double price, String sku, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		final Map<String, Object> map = copy(data);
		map.put("missionId", missionId);
		map.put("missionTier", missionTier);
		putBalances(map, hcBalance, scBalance, secondsInGame);
		analytics.trackRevenueInUsd(price, sku, null, missionType, map);
	}

	public static void logInAppPurchaseInCents(IAnalytics analytics, long price, String sku, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		// Divides by 100.0, not 100, so cents keep their fraction: 199 becomes 1.99, where integer
		// division would give 1.
		logInAppPurchaseInUsd(analytics, price / 100.0, sku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	/**
	 * stepName and tutorialId fill string slots one and two, and stepNumber is the first number.
	 * Only secondsInGame is added, with no balances.
	 */
	public static void logTutorialStepCompleted(IAnalytics analytics, String stepName, long stepNumber, String tutorialId, long secondsInGame, Map<String, ? extends Object> data)
	{
		final Map<String, Object> map = copy(data);
		map.put("secondsInGame", secondsInGame);
		analytics.logEvent("TUTORIAL_STEP_COMPLETED", stepName, tutorialId, null, stepNumber, null, map);
	}

	public static void logMissionStarted(IAnalytics analytics, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		// The copy is made here because logMission writes the balances into whatever map it
		// receives.
		logMission(analytics, "MISSION_STARTED", missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, copy(data));
	}

	public static void logMissionCompleted(IAnalytics analytics, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		logMission(analytics, "MISSION_COMPLETED", missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, copy(data));
	}

	public static void logMissionFailed(IAnalytics analytics, String failureReason, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		// failureReason is put before logMission adds the balances, so both end up in the same
		// copied map.
		final Map<String, Object> map = copy(data);
		map.put("failureReason", failureReason);
		logMission(analytics, "MISSION_FAILED", missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, map);
	}

	public static void logCurrencySink(IAnalytics analytics, long cost, String currencyName, String item, String itemCategory, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		// For a sink, item and itemCategory fill string slots two and three. For a source, source
		// and sourceType fill them.
		logCurrency(analytics, "CURRENCY_SINK", cost, currencyName, item, itemCategory, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	public static void logCurrencySource(IAnalytics analytics, long cost, String currencyName, String source, String sourceType, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		logCurrency(analytics, "CURRENCY_SOURCE", cost, currencyName, source, sourceType, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	/** The success flag is the amount: 1 loaded, 0 failed. */
	public static void logAdvertisementLoaded(IAnalytics analytics, String placement, String network, boolean success, String adType, Map<String, ? extends Object> customData)
	{
		analytics.logEvent("AD_LOADED", placement, network, adType, success ? 1L : 0L, null, copy(customData));
	}

	public static void logAdvertisementShown(IAnalytics analytics, String placement, String network, String adType, Map<String, ? extends Object> customData)
	{
		analytics.logEvent("AD_SHOWN", placement, network, adType, null, null, copy(customData));
	}

	public static void logAdvertisementClicked(IAnalytics analytics, String placement, String network, String adType, Map<String, ? extends Object> customData)
	{
		analytics.logEvent("AD_CLICKED", placement, network, adType, null, null, copy(customData));
	}

	public static void logAdvertisementDismissed(IAnalytics analytics, String placement, String network, String adType, Map<String, ? extends Object> customData)
	{
		analytics.logEvent("AD_DISMISSED", placement, network, adType, null, null, copy(customData));
	}

	/** The tier is the amount and the fallback flag the second number; a fallback adds the GPU and core count. */
	public static void logDeviceTier(IAnalytics analytics, Map<String, Object> runtimeConfig, long tier, boolean fallback)
	{
		// A fresh map, so nothing from a caller's data is carried over. runtimeConfig is read only
		// when fallback is true, so it may be null otherwise.
		final Map<String, Object> map = CollectionUtil.createMap();
		if (fallback)
		{
			CollectionUtil.putIfNotNull(map, AnalyticsData.S_GPU_VENDOR, runtimeConfig.get(AnalyticsData.S_GPU_VENDOR));
			CollectionUtil.putIfNotNull(map, AnalyticsData.S_GPU_RENDERER, runtimeConfig.get(AnalyticsData.S_GPU_RENDERER));
			CollectionUtil.putIfNotNull(map, AnalyticsData.S_CPU_CORE_COUNT, runtimeConfig.get(AnalyticsData.S_CPU_CORE_COUNT));
		}
		// For example, tier 2 with fallback gives the numbers 2 and 1, and the map holds only the
		// GPU and core values that are present.
		analytics.logEvent("DEVICE_TIER", null, null, null, tier, fallback ? 1L : 0L, map);
	}

	// [private]

	private static void logMission(IAnalytics analytics, String name, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, Object> map)
	{
		// Writes into the map it is given, so both callers pass it a copy.
		putBalances(map, hcBalance, scBalance, secondsInGame);
		analytics.logEvent(name, missionId, missionType, missionTier, null, null, map);
	}

	private static void logCurrency(IAnalytics analytics, String name, long cost, String currencyName, String st2, String st3, String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ? extends Object> data)
	{
		final Map<String, Object> map = copy(data);
		map.put("missionId", missionId);
		map.put("missionType", missionType);
		map.put("missionTier", missionTier);
		putBalances(map, hcBalance, scBalance, secondsInGame);
		// The currency name fills the first string slot and cost the first number, while the
		// mission fields travel in the map.
		analytics.logEvent(name, currencyName, st2, st3, cost, null, map);
	}

	private static void putBalances(Map<String, Object> map, long hcBalance, long scBalance, long secondsInGame)
	{
		// Put after the caller's entries were copied, so these values win over caller keys of the
		// same name.
		map.put("hcBalance", hcBalance);
		map.put("scBalance", scBalance);
		map.put("secondsInGame", secondsInGame);
	}

	/** A copy of the caller's map, so what is added here never changes it. */
	private static Map<String, Object> copy(Map<String, ? extends Object> data)
	{
		// A null map gives an empty LinkedHashMap. Otherwise the entries are copied but the values
		// are shared, so nested maps stay the caller's objects.
		return data != null ? CollectionUtil.<String, Object>shallowClone(data) : CollectionUtil.<String, Object>createMap();
	}
}
