package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the intents of an EventBus subscription.
 */
public interface Subscriber
{
	void onReceive(Context context, Intent intent);
}
