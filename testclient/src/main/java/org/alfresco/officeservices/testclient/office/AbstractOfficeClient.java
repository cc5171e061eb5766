/*
 * Emulates Office clients: each one holds an AoservicesClient built from the user's credentials,
 * and subclasses implement the dialog and file operations on top of it. The shared steps ask the
 * server for its FrontPage configuration, its FPSE version and the authenticated user. Each step
 * and its result is reported through emitMessage. The OfficeFileHandle returned by openFile is
 * what the lock, close, checkout and checkin operations take.
 */
package org.alfresco.officeservices.testclient.office;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.alfresco.officeservices.testclient.AoserviceClientMessageReceiver;
import org.alfresco.officeservices.testclient.AoservicesClient;
import org.alfresco.officeservices.testclient.ServiceCommunicationException;
import org.alfresco.officeservices.testclient.ServiceResponseException;
import org.alfresco.officeservices.testclient.util.URLPathDecoder;
import org.alfresco.officeservices.testclient.util.URLPathEncoder;

/**
 * Base class of the Office client emulations: the services client they talk through, and the steps they share.
 */
public abstract class AbstractOfficeClient
{
    /**
     * Created in the constructor from the given credentials and used by the shared steps below.
     */
    protected AoservicesClient servicesClient;

    /**
     * Percent-encodes each UTF-8 byte that is not unreserved or '/', so "Shared Documents/a.docx"
     * becomes "Shared%20Documents/a.docx" with its segments kept apart.
     */
    protected URLPathEncoder urlEncoder = new URLPathEncoder();

    /**
     * Stays null until setMessageReceivers is called, and emitMessage drops messages until then.
     */
    private OfficeClientMessageReceiver messageReceiver;

    /**
     * Constructor for this class.
     * @param username is the username to use
     * @param password is the password to use
     */
    public AbstractOfficeClient(String username, String password)
    {
        servicesClient = new AoservicesClient(username, password);
    }

    /**
     * Sets who receives this client's messages and the requests that its services client sends.
     */
    public void setMessageReceivers(OfficeClientMessageReceiver officeClientReceiver, AoserviceClientMessageReceiver servicesClientReceiver)
    {
        messageReceiver = officeClientReceiver;
        servicesClient.setMessageReceiver(servicesClientReceiver);
    }

    protected void emitMessage(String msg)
    {
        if (messageReceiver != null)
        {
            messageReceiver.message(msg);
        }
    }

    protected void ensureVtiInf(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Getting FrontPage configuration...");
        // Each step emits its message before the request, so when a request fails, the message
        // announcing it is the last one reported.
        emitMessage("FPVersion=" + servicesClient.getVtiInf(target));
    }

    protected void ensureFpseVersion(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Getting FPSE server version...");
        emitMessage("server version=" + servicesClient.getFPSEServerVersion(target));
    }

    /**
     * @return the name of the user that the server authenticated
     */
    protected String ensureOpenService(URI fpseEndpoint) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Opening service...");
        // The user name comes from the server's open-service answer, not from the credentials
        // passed to the constructor.
        String username = servicesClient.getFPSEOpenService(fpseEndpoint);
        emitMessage("username=" + username);
        return username;
    }

    protected String urlDecodePath(String path) throws ServiceResponseException
    {
        try
        {
            // Decodes with UTF-8. The checked UnsupportedEncodingException is rethrown as
            // ServiceResponseException, so callers handle a single response error type.
            return URLPathDecoder.decode(path, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new ServiceResponseException(uee);
        }
    }

    public abstract void fileOpenDialog(URI target) throws ServiceCommunicationException, ServiceResponseException;

    public abstract void fileSaveDialog(URI target) throws ServiceCommunicationException, ServiceResponseException;

    public abstract OfficeFileHandle openFile(URI target) throws ServiceCommunicationException, ServiceResponseException;

    public abstract void refreshLock(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException;

    public abstract void closeFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException;

    public abstract void checkoutFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException;

    public abstract void checkinFile(OfficeFileHandle ofh, String comment, boolean keepEditing) throws ServiceCommunicationException, ServiceResponseException;
}
