package com.nordanix.plugins.gluanalytics;

/**
 * Where GluAnalytics writes its JSON records; supplied by the caller.
 */
public interface IRecordStream
{
	/** Queues one JSON record. */
	void saveRecord(String record);

	/** Sends the records queued so far. */
	void flush();
}
