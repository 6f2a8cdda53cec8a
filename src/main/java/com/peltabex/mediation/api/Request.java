package com.peltabex.mediation.api;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.mopub.volley.AuthFailureError;
import com.mopub.volley.DefaultRetryPolicy;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.VolleyError;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for requests to the Peltabex mediation servers.
 */
public class Request extends com.mopub.volley.Request<Response>
{
	private static final String TAG = "Request";
	private final HashMap<String, String> data;
	private final HashMap<String, String> headers;
	private final ResponseParser responseParser;
	private final ResponseHandlerCollection responseHandlerCollection;
	private final List<Action> actions;
	private final Long queuedTime;

	/**
	 * @param uri              Uri to query
	 * @param data             Data for the post
	 * @param headers          Headers to include with the request
	 * @param actions          All actions in this request
	 * @param responseParser   ResponseParser to parse the response
	 * @param responseHandlers Objects which will receive the parsed result
	 */
	public Request(@NonNull String uri, @NonNull HashMap<String, String> data, @NonNull HashMap<String, String> headers, @NonNull List<Action> actions, @NonNull ResponseParser responseParser, @NonNull ResponseHandlerCollection responseHandlers)
	{
		// No error listener is passed; failures reach the action listeners only through the
		// deliverError override below.
		super(Method.POST, uri, null);
		this.data = data;
		this.headers = headers;
		this.responseParser = responseParser;
		setShouldCache(false);
		this.actions = actions;
		// 30-second timeout, zero retries, backoff multiplier 1, so each request is sent at most
		// once.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		responseHandlerCollection = responseHandlers;
		// Taken at construction, so the reported duration includes time spent waiting in the
		// Volley queue, not just network time.
		queuedTime = (new Date()).getTime();
	}

	/**
	 * Headers override for the volley request.
	 *
	 * @return - Headers for the request.
	 * @throws AuthFailureError - Required by the volley signature.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		return headers;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError
	{
		return data;
	}

	/**
	 * Volly override method to specify how we should parse the response.
	 *
	 * @param response Request response data from volley.
	 * @return           Volley response object.
	 */
	@Override
	protected com.mopub.volley.Response<Response> parseNetworkResponse(NetworkResponse response)
	{
		// The body is Base64 text wrapping the XML, read with the platform default charset.
		String xmlBase64 = new String(response.data);

		String xmlString;
		Response responseData = null;

		try
		{
			// Malformed Base64 throws IllegalArgumentException; it is turned into a VolleyError,
			// so action listeners get REQUEST_FAILED.
			xmlString = new String(Base64.decode(xmlBase64, Base64.DEFAULT));
		}
		catch (IllegalArgumentException e)
		{
			FuseLog.e(TAG, "Could not parse base64");
			return com.mopub.volley.Response.error(new VolleyError(e));
		}

		try
		{
			responseData = responseParser.parseResponse(xmlString);
			final long elapsed = (new Date()).getTime() - queuedTime;
			responseData.setRequestDuration(elapsed);
			responseData.setRequestActions(actions);
		}
		catch (ResponseParser.ResponseParsingException e)
		{
			FuseLog.e(TAG, "Error parsing XML", e);
			return com.mopub.volley.Response.error(new VolleyError(e));
		}

		// The null cache entry matches setShouldCache(false): parsed responses are never cached.
		return com.mopub.volley.Response.success(responseData, null);
	}

	/**
	 * Volly override for what to do when we get a successful response.
	 *
	 * @param response - Response from the server.
	 */
	@Override
	protected void deliverResponse(Response response)
	{
		// The handler collection sees the response before any per-action listener is called.
		responseHandlerCollection.handleResponse(response);
        for(Action action : actions)
        {
            if(action.listener != null)
            {
                action.listener.onActionRequestCompleted(response);
            }
        }
	}

	/**
	 * Every action with a listener gets the same REQUEST_FAILED whatever the cause; the handler
	 * collection is not told about errors.
	 */
	public void deliverError(VolleyError error)
	{
		for(Action action : actions)
		{
			if(action.listener != null)
			{
				action.listener.onActionRequestFailed(FuseError.REQUEST_FAILED);
			}
		}
	}
}
