package org.alfresco.officeservices.testclient;

import java.net.URI;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP LOCK request.
 */
@Contract(threading=ThreadingBehavior.UNSAFE)
public class HttpLock extends HttpRequestBase
{
    /**
     * Method name.
     */
    public final static String METHOD_NAME = "LOCK";
    
    /**
     * Creates an instance of this class.
     */
    public HttpLock()
    {
        super();
    }
    
    /**
     * Creates an instance of this class with the given URI as a parameter.
     * @param uri not null
     */
    public HttpLock(final URI uri)
    {
        super();
        setURI(uri);
    }
    
    /**
     * Creates an instance of this class with the given URI as a parameter.
     * @param uri not null
     */
    public HttpLock(final String uri)
    {
        super();
        setURI(URI.create(uri));
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.methods.HttpRequestBase#getMethod()
     */
    @Override
    public String getMethod()
    {
        return METHOD_NAME;
    }
}
