package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A wrapper class for working with various analytics solutions.
 * 
 * Controls start/stop of sessions and marshals events and data into
 * the various systems.  Also provides all of the helper methods
 * for logging.
 * 
 */
public class Analytics implements IAnalytics, IAnalyticsParametersGetter, IUserIdentifierSetter
{
	// Properties
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	private final EventBus mEventBus;
	private Map<String,Object> mRuntimeConfig;
	private final Collection<IAnalytics> mAnalytics;
	private final IAnalyticsParametersGetter mGetter;
	private final AtomicBoolean mAppStarted;
	/**
	 * Count of session starts not yet matched by a stop, guarded by this instance's lock. Extra
	 * stops can push it below zero.
	 */
	private long mSessionStarts;
	
	/** Constructor */
	public Analytics(Iterable<IAnalytics> analytics, IAnalyticsParametersGetter getter, EventBus eventBus, Map<String,Object> runtimeConfig)
	{
        mEventBus = eventBus;
		mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
		// Copied into a list so the providers can be walked on every call and cleared in destroy,
		// even when the given Iterable can be walked only once.
		mAnalytics = new ArrayList<IAnalytics>();
		for (final IAnalytics an : analytics)
		{
			mAnalytics.add(an);
		}
		mGetter = getter;
		// Starts false, so the first parameterless startSession reports an app start.
		mAppStarted = new AtomicBoolean();
	}
	
	/** Unsubscribes from the event bus and stops any active session. */
	public void destroy()
	{
		YLoggers.method(mLog);

		// unsubscribe from event bus events.
		mEventBus.unsubscribe(this);
		
		// if we have an active session, set to zero and stop the session.
		long prev;
		// Read and reset under the lock so a concurrent stopSession cannot also reach zero and
		// stop the providers a second time.
		synchronized(this)
		{
			prev = mSessionStarts;
			mSessionStarts = 0;
		}
		
		// Providers are stopped only if a start is still open. A negative count left by extra
		// stops skips this.
		if (prev > 0)
		{				
			// More than one open start means nested starts had no matching stops. The providers
			// are still stopped only once.
			if (prev > 1)
			{
				mLog.w("LIFECYCLE", "DESTROY", "ERROR", "m", "stop-session-early", "v", prev);
			}
			doStopSession(mAnalytics);
		}
		// After this, every forwarding method reaches no provider, and the list is not refilled.
		mAnalytics.clear();
	}
	
	/** Start a session; only the first call counts as the app start. */
	public void startSession()
	{
		// getAndSet is atomic and returns the previous value, so exactly one call, the first,
		// passes true.
		startSession(!mAppStarted.getAndSet(true));
	}
	
	/** Start a session */
	@Override
	public void startSession(boolean appStart)
	{
		YLoggers.method(mLog, appStart);

		long current;
		synchronized(this)
		{
			// A negative count left by unmatched stops is clamped first, so the next start always
			// opens a session. For example, -2 becomes 1, not -1.
			mSessionStarts = Math.max(0, mSessionStarts) + 1;
			current = mSessionStarts;
		}

		// Only the outermost start reaches the providers. A nested start that takes the count from
		// 1 to 2 forwards nothing.
		if (current == 1)
		{
			for (final IAnalytics an : mAnalytics)
			{
				an.startSession(appStart);
			}
		}
		
		// This runs for every appStart call, whether or not this start opened the session.
		if (appStart)
		{
			// A missing tier gives null, and then no device tier event is logged.
			final Long deviceTier = ConfigUtil.getNullableLong(mRuntimeConfig, AnalyticsData.S_DEVICE_TIER, null);
			final boolean isFallback = ConfigUtil.getBoolean(mRuntimeConfig, AnalyticsData.S_DEVICE_TIER_FALLBACK);
			if (deviceTier != null)
			{
				logDeviceTier(deviceTier, isFallback);
			}
			
			// destroy removes this subscription with mEventBus.unsubscribe(this).
			AnalyticsSubscriber.subscribe(mEventBus, this, this);
		}
	}

	/** Stop a session */
	@Override
	public void stopSession()
	{
		YLoggers.method(mLog);

		long current;
		synchronized(this)
		{
			// Not clamped here, so a stop without a start leaves the count negative until the next
			// start.
			mSessionStarts--;
			current = mSessionStarts;
		}

		// Providers are stopped only when the last open start is matched. Going from 2 to 1 sends
		// nothing.
		if (current == 0)
		{
			doStopSession(mAnalytics);
		}
		else if (current < 0)
		{
			mLog.w("LIFECYCLE", "STOP", "ERROR", "m", "no-matching-start-for-stop", "v", current);
		}
	}
	
	/** Log an event with the given data. */
	@Override
	public void logEvent(String name, String stringOne, String stringTwo, String stringThree, Long longOne, Long longTwo,
			Map<String, ? extends Object> map)
	{
		doLogEvent(name, stringOne, stringTwo, stringThree, longOne, longTwo, map);
	}

	/** 
	 * Track a revenue event.  Currency is in USD.
	 * 
	 * @param inAppPurchaseUsd [custom] The price in USD
	 * @param item [custom] The item that was purchased
	 * @param packageType [custom] The package type within the item (if applicable)
	 * @param missionType [custom]
	 * @param map [custom]
	 */
	@Override
	public void trackRevenueInUsd(double inAppPurchaseUsd, String item, String packageType, String missionType,
			Map<String, ? extends Object> map)
	{
		doTrackRevenueInUsd(inAppPurchaseUsd, item, packageType, missionType, map);
	}
	
	/**
	 * [custom] logs the player's in-app purchase
	 * @param price [custom] The price in USD
	 * @param sku [custom] The item that was purchased
	 */
	public void logInAppPurchaseInUsd(double price, String sku, String missionId, String missionType, String missionTier, long hcBalance,  long scBalance, long secondsInGame, Map<String,? extends Object> data)
	{
        AnalyticsHelper.logInAppPurchaseInUsd(this, price, sku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

	/**
	 * [custom] logs the player's in-app purchase, in cents
	 * @param price [custom] The price in cents
	 * @param sku [custom] The item that was purchased
	 */
	public void logInAppPurchaseInCents(long price, String sku, String missionId, String missionType, String missionTier, long hcBalance,  long scBalance, long secondsInGame, Map<String,? extends Object> data)
	{
        AnalyticsHelper.logInAppPurchaseInCents(this, price, sku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

    /**
     * [custom] logs completion of a tutorial step
     * @param stepName [custom] The step that has been completed
     */
    public void logTutorialStepCompleted(String stepName, long stepNumber, String tutorialId, long secondsInGame, Map<String,? extends Object> data)
    {
        AnalyticsHelper.logTutorialStepCompleted(this, stepName, stepNumber, tutorialId, secondsInGame, data);
    }
    
    /**
     * [custom] logs the beginning of a new mission
     * @param missionId [custom] The mission id
     * @param missionType [custom] The mission type
     */
    public void logMissionStarted(String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String,? extends Object> data)
    {
        AnalyticsHelper.logMissionStarted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

    /**
     * [custom] logs a mission that has been completed
     */
    public void logMissionCompleted(String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String,? extends Object> data)
    {
        AnalyticsHelper.logMissionCompleted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

    /**
     * [custom] logs a mission that has been failed
     * @param failureReason [custom] The reason the mission was failed
     * @param missionId [custom] The mission id
     * @param missionType [custom] The mission type
     */
    public void logMissionFailed(String failureReason,  String missionId, String missionType, String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String,? extends Object> data)
    {
        AnalyticsHelper.logMissionFailed(this, failureReason, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

   
    /**
     * [custom] logs any transaction paid with an in game currency
     * @param cost [custom] amount paid
     * @param currencyName [custom] the virtual currency used e.g. 'soft currency'
     * @param item [custom] Thing that you spent your virtual currency on
     * @param itemCategory [custom] Category of the item
     * @param missionId [custom] The mission id
     * @param missionType [custom] The mission type
     */
    public void logCurrencySink(long cost, String currencyName, String item, String itemCategory,  String missionId, String missionType, String missionTier,long hcBalance,  long scBalance, long secondsInGame, java.util.Map<String,? extends Object> data)
    {
        AnalyticsHelper.logCurrencySink(this, cost, currencyName, item, itemCategory, missionId, missionType, missionTier ,hcBalance, scBalance, secondsInGame, data);
    }

    /**
     * [custom] logs any in game currency that as acquired by other means than purchase
     * @param cost [custom] amount gained
     * @param currencyName [custom] the virtual currency type e.g. 'soft currency'
     * @param source [custom] Source of the virtual currency, e.g. "killed enemy", "level up"
     * @param sourceType [custom] Type of the source, e.g. "battle", "progression"
     * @param missionId [custom] The mission id
     * @param missionType [custom] The mission type
     */
    public void logCurrencySource(long cost, String currencyName, String source, String sourceType,  String missionId, String missionType, String missionTier, long hcBalance,  long scBalance, long secondsInGame, java.util.Map<String,? extends Object> data)
    {
        AnalyticsHelper.logCurrencySource(this, cost, currencyName, source, sourceType, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
    }

    /**
     *[custom] logs the result of loading an ad
     *@param placement [custom] The (waterfall) placement in the mediation network
     *@param network [custom] The (mediation) network loading the ad
     *@param success [custom] Whether the ad was actually loaded or it failed to load
     *@param adType [custom] The type of ad
     */
    public void logAdvertisementLoaded(String placement, String network, boolean success, String adType, java.util.Map<String,? extends Object> customData)
    {
        AnalyticsHelper.logAdvertisementLoaded(this, placement, network, success, adType, customData);
    }

    /**
     *[custom] logs to ad shown
     *@param placement [custom] The (waterfall) placement in the mediation network
     *@param network [custom] The (mediation) network loading the ad
     *@param adType [custom] The type of ad
     */
    public void logAdvertisementShown(String placement, String network, String adType, java.util.Map<String,? extends Object> customData)
    {
        AnalyticsHelper.logAdvertisementShown(this, placement, network, adType, customData);
    }

    /**
     * [custom] logs when the user clicks on an ad
     *@param placement [custom] The (waterfall) placement in the mediation network
     *@param network [custom] The (mediation) network loading the ad
     *@param adType [custom] The type of ad
     */
    public void logAdvertisementClicked (String placement, String network, String adType, java.util.Map<String,? extends Object> customData)
    {
        AnalyticsHelper.logAdvertisementClicked(this, placement, network, adType, customData);
    }

    /**
     * [custom] logs when the user dismisses an ad
     *@param placement [custom] The (waterfall) placement in the mediation network
     *@param network [custom] The (mediation) network loading the ad
     *@param adType [custom] The type of ad
     */
    public void logAdvertisementDismissed(String placement, String network, String adType, java.util.Map<String,? extends Object> customData)
    {
        AnalyticsHelper.logAdvertisementDismissed(this, placement, network, adType, customData);
    }

	/** IUserIdentifierSetter */
	@Override
	public void setUserIdentifier(String userId)
	{
		for (final IAnalytics an : mAnalytics)
		{
			// Providers that do not implement IUserIdentifierSetter are skipped without notice.
			if (an instanceof IUserIdentifierSetter)
			{
				((IUserIdentifierSetter)an).setUserIdentifier(userId);
			}
		}
	}

	/** IAnalyticsParametersGetter */
	@Override
	public String getAnalyticsDeviceIdentifier() 
	{
		// Null from the getter becomes an empty string, so callers of these getters never receive
		// null.
		String ret = mGetter.getAnalyticsDeviceIdentifier();
		if (ret == null)
		{
			ret = "";
		}
		return ret;
	}
	
	/** IAnalyticsParametersGetter */
	@Override
	public String getAnalyticsApplicationName()
	{
		String ret = mGetter.getAnalyticsApplicationName();
		if (ret == null)
		{
			ret = "";
		}
		return ret;
	}

	/** IAnalyticsParametersGetter */
	@Override
	public String getAnalyticsEnvironment()
	{
		String ret = mGetter.getAnalyticsEnvironment();
		if (ret == null)
		{
			ret = "";
		}
		return ret;
	}

    // Private
	
	private void logDeviceTier(long tier, boolean fallback) 
	{
		AnalyticsHelper.logDeviceTier(this, mRuntimeConfig, tier, fallback);
	}
	
	private void doStopSession(Iterable<IAnalytics> analytics)
	{
		for (final IAnalytics an : analytics)
		{
			an.stopSession();
		}
	}
	
	private void doLogEvent(String name, String stringOne, String stringTwo, String stringThree, Long longOne, Long longTwo,
			Map<String, ? extends Object> map)
	{
		// Only the three strings are normalized. The Long values and the map reach each provider
		// unchanged, nulls included.
		for (final IAnalytics an : mAnalytics)
		{
			// empty strings are passed on as null
			an.logEvent(name, 
					Common.emptyToNull(stringOne), 
					Common.emptyToNull(stringTwo), 
					Common.emptyToNull(stringThree), 
					longOne, longTwo, map);
		}
	}
	
	private void doTrackRevenueInUsd(double inAppPurchaseUsd, String item, String packageType, String missionType,
			Map<String, ? extends Object> map)
	{
		// The amount and the map go to each provider unchanged. Only the three strings become null
		// when empty.
		for (final IAnalytics an : mAnalytics)
		{
			an.trackRevenueInUsd(inAppPurchaseUsd, 
					Common.emptyToNull(item), 
					Common.emptyToNull(packageType), 
					Common.emptyToNull(missionType), 
					map);
		}
	}
}
