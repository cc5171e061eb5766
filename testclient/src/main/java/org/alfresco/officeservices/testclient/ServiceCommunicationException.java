package org.alfresco.officeservices.testclient;

/**
 * The document server could not be reached, or a request to it failed on the way.
 */
public class ServiceCommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceCommunicationException(String message)
    {
        super(message);
    }

    public ServiceCommunicationException(Throwable cause)
    {
        super(cause);
    }
}
