package com.peltabex.mediation;

/**
 * Errors reported to the listeners of mediation requests.
 */
public enum FuseError
{
	REQUEST_FAILED
}
