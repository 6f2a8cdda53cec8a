package com.peltabex.mediation.api.parser;

import com.peltabex.mediation.api.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses the XML answer of the mediation server into a Response.
 */
public class ResponseParser
{
	public static class ResponseParsingException extends Exception
	{
		public ResponseParsingException(Throwable cause)
		{
			super(cause);
		}
	}

	/**
	 * @throws ResponseParsingException for text that is not well-formed XML
	 */
	public Response parseResponse(String xml) throws ResponseParsingException
	{
		try
		{
			return new Response(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
		}
		catch (ParserConfigurationException | SAXException | IOException e)
		{
			throw new ResponseParsingException(e);
		}
	}
}
