package com.nordanix.plugins.gluanalytics.util;

import android.os.Message;

/**
 * Handles the messages of a BehaviorContext.
 */
public interface IBehavior
{
	void handleMessage(Message msg, BehaviorContext ctx);
}
