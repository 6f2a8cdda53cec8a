package com.nordanix.plugins.gluanalytics.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the given looper that hands every message to its behavior, with itself as context.
 */
public class BehaviorContext extends Handler
{
	private final IBehavior mBehavior;

	public BehaviorContext(Looper looper, IBehavior behavior)
	{
		super(looper);
		mBehavior = behavior;
	}

	@Override
	public void handleMessage(Message msg)
	{
		mBehavior.handleMessage(msg, this);
	}
}
