/*
 * handleResponse passes the same Response to every handler in the order they were added. A handler
 * added twice runs twice, and an empty collection does nothing.
 */
package com.peltabex.mediation.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers that receive every parsed Response of a request.
 */
public class ResponseHandlerCollection
{
	public interface ResponseHandler
	{
		void handleResponse(Response response);
	}

	private final List<ResponseHandler> handlers = new ArrayList<ResponseHandler>();

	public void add(ResponseHandler handler)
	{
		handlers.add(handler);
	}

	public void handleResponse(Response response)
	{
		for (ResponseHandler handler : handlers)
		{
			handler.handleResponse(response);
		}
	}
}
