/*
 * Groups the package's exception types as nested classes; the outer class is not itself throwable.
 * Every type except EmptyParametersException is checked and passes its message to Exception.
 * HandshakeKeyMismatchException extends DistributedException, so catching DistributedException
 * also catches it.
 */
package com.adventnet.la.distributed;

public class DistributedSystemException
{

	public static class DistributedException extends Exception
	{
		public DistributedException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class InvalidCaseException extends Exception
	{
		InvalidCaseException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class InvalidStartIDException extends Exception
	{
		InvalidStartIDException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class ManagedServerNotFoundException extends Exception
	{
		ManagedServerNotFoundException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class ResourceNotFreeException extends Exception
	{
		ResourceNotFreeException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class SyncAlreadyRunningException extends Exception
	{
		SyncAlreadyRunningException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	public static class NoManagedServersFound extends Exception
	{
		/**
		 * Package-private like most constructors here, so only code in this package can create
		 * this exception even though the class is public.
		 */
		NoManagedServersFound(String errorMessage)
		{
			super(errorMessage);
		}
	}

	/**
	 * Unchecked, with only the implicit no-argument constructor, so it carries no message.
	 */
	static class EmptyParametersException extends RuntimeException
	{
	}

	static class InvalidEnterpriseFile extends Exception
	{
		InvalidEnterpriseFile(String errorMessage)
		{
			super(errorMessage);
		}
	}

	/**
	 * Shares its simple name with javax.servlet.ServletException, which is why the filter writes
	 * the servlet type by its full name.
	 */
	static class ServletException extends Exception
	{
		ServletException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class BuildMismatchException extends Exception
	{
		BuildMismatchException(String errorMessage)
		{
			super(errorMessage);
		}
	}

	static class HandshakeKeyMismatchException extends DistributedException
	{
		HandshakeKeyMismatchException(String errorMessage)
		{
			super(errorMessage);
		}
	}
}
