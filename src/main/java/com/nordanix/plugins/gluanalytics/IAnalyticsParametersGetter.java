package com.nordanix.plugins.gluanalytics;

/**
 * Gives the parameters that identify the device, the application and its environment to analytics.
 */
public interface IAnalyticsParametersGetter
{
	String getAnalyticsDeviceIdentifier();
	String getAnalyticsApplicationName();
	String getAnalyticsEnvironment();
}
