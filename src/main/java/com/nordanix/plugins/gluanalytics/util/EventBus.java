/*
 * subscribe wraps each Subscriber in its own BroadcastReceiver, registers it on the application
 * context and files it under the caller's key. Subscribing with the same key again adds another
 * receiver. unsubscribe takes the key's whole list out of the map and unregisters every receiver
 * in it, and does nothing for an unknown key. Both methods are synchronized, so the map and the
 * registrations change together.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries the intents that the app broadcasts to the subscribers whose filter matches them.
 * Subscriptions are kept under a key, and unsubscribe removes all of a key's subscriptions.
 */
public class EventBus
{
	private final Context mContext;
	private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<Object, List<BroadcastReceiver>>();

	public EventBus(Context context)
	{
		// Registrations are made on the application context, not on whatever context the caller
		// passed in.
		mContext = context.getApplicationContext();
	}

	public synchronized void subscribe(Object key, final Subscriber subscriber, IntentFilter filter)
	{
		final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				subscriber.onReceive(context, intent);
			}
		};
		List<BroadcastReceiver> receivers = mReceivers.get(key);
		if (receivers == null)
		{
			receivers = new ArrayList<BroadcastReceiver>();
			mReceivers.put(key, receivers);
		}
		receivers.add(receiver);
		mContext.registerReceiver(receiver, filter);
	}

	public synchronized void unsubscribe(Object key)
	{
		// Removing the list first means a second unsubscribe with the same key finds nothing and
		// unregisters nothing.
		final List<BroadcastReceiver> receivers = mReceivers.remove(key);
		if (receivers != null)
		{
			for (final BroadcastReceiver receiver : receivers)
			{
				mContext.unregisterReceiver(receiver);
			}
		}
	}
}
