package org.alfresco.officeservices.testclient;

import java.net.URI;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP UNLOCK request.
 */
@Contract(threading=ThreadingBehavior.UNSAFE)
public class HttpUnlock extends HttpRequestBase
{
    /**
     * Method name.
     */
    public final static String METHOD_NAME = "UNLOCK";
    
    /**
     * Creates an instance of this class.
     */
    public HttpUnlock()
    {
        super();
    }
    
    /**
     * Creates an instance of this class with the given URI as a parameter.
     * @param uri not null
     */
    public HttpUnlock(final URI uri)
    {
        super();
        setURI(uri);
    }
    
    /**
     * Creates an instance of this class with the given URI as a parameter.
     * @param uri not null
     */
    public HttpUnlock(final String uri)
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
