/*
 * Holds the parsed XML document, fixed at construction. The request's duration and actions are set
 * afterwards through setters; until then they read as 0 and null.
 */
package com.peltabex.mediation.api;

import org.w3c.dom.Document;

import java.util.List;

/**
 * A parsed answer of the mediation server, with the request's duration and actions.
 */
public class Response
{
	private final Document document;
	private long requestDuration;
	private List<Action> requestActions;

	public Response(Document document)
	{
		this.document = document;
	}

	public Document getDocument()
	{
		return document;
	}

	public long getRequestDuration()
	{
		return requestDuration;
	}

	public void setRequestDuration(long requestDuration)
	{
		this.requestDuration = requestDuration;
	}

	public List<Action> getRequestActions()
	{
		return requestActions;
	}

	public void setRequestActions(List<Action> requestActions)
	{
		this.requestActions = requestActions;
	}
}
