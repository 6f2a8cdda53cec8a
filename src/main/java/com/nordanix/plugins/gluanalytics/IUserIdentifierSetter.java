package com.nordanix.plugins.gluanalytics;

/**
 * Implemented by providers that attach a user identifier to what they record.
 */
public interface IUserIdentifierSetter
{
	void setUserIdentifier(String userId);
}
