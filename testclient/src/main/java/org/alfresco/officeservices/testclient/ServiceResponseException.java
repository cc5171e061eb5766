package org.alfresco.officeservices.testclient;

/**
 * The document server answered in a way that breaks the protocol: a status error, a missing field or
 * an unexpected HTTP status.
 */
public class ServiceResponseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceResponseException(String message)
    {
        super(message);
    }

    public ServiceResponseException(Throwable cause)
    {
        super(cause);
    }
}
