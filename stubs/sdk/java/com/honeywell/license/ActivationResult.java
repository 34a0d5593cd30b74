// Stand-in for the decoder SDK's com.honeywell.license.ActivationResult (the SDK can't be had).
package com.honeywell.license;

/** The outcome of an activation, made from the DecodeManager's result code. */
public enum ActivationResult
{
	/** The licence was refused. */
	FAILED_LICENSE_REFUSED(1),
	/** The activation failed for another reason. */
	FAILED_UNKNOWN(-1);

	private final int value;

	ActivationResult(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/** @return the result with that code, FAILED_UNKNOWN for any other code
	 */
	public static ActivationResult fromInt(int value)
	{
		for (ActivationResult result : values())
		{
			if (result.value == value)
				return result;
		}
		return FAILED_UNKNOWN;
	}
}
