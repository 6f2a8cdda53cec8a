package com.peltabex.mediation.api;

import com.peltabex.mediation.FuseError;

/**
 * One action carried by a Request; its listener hears how the request ended.
 */
public class Action
{
	/** Receives the outcome of the request that carries the action. */
	public interface Listener
	{
		void onActionRequestCompleted(Response response);

		void onActionRequestFailed(FuseError error);
	}

	public final Listener listener;

	public Action(Listener listener)
	{
		this.listener = listener;
	}
}
