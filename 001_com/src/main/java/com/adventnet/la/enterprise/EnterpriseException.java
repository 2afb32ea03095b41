package com.adventnet.la.enterprise;

/**
 * Failure of an admin-server or collector operation (registration, collector scheduling, data
 * collection).
 */
public class EnterpriseException extends Exception
{
	public EnterpriseException(String message)
	{
		super(message);
	}

	public EnterpriseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
