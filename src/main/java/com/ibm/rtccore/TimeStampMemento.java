package com.ibm.rtccore;

/**
 * Holds a value together with the time it was last set, so later operations can be compared by
 * time.
 */
public class TimeStampMemento {
	/**
	 * Maintains information about the
	 * last set value and when that value was changed.
	 */
	/*
	 * The last value set.
	 */
	private String operationValue = null;
	private long operationTimeStamp;
	
	public TimeStampMemento(final String operationValue, final long operationTimeStamp) {
		this.operationValue = operationValue;
		this.operationTimeStamp = operationTimeStamp;
	}
	
	protected String getOperationValue() {
		return operationValue;
	}

	protected long getOperationTimeStamp() {
		return operationTimeStamp;
	}
	
}
