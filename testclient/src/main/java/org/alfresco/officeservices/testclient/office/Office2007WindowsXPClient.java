/*
 * Replays another client's request sequence, with the same fileDialog flow as the 2003 emulation
 * but a longer open and SOAP-based checkout and checkin. openFile checks the target with
 * header-validated OPTIONS, resolves web and file URLs, and requests meta info for the file and
 * its containing document library. It then runs HEAD, an FPSE checkout, a status query, an
 * uncheckout, a document fetch and a second HEAD before returning the handle. checkoutFile and
 * checkinFile address SOAP calls by the handle's target URI and follow them with FPSE status
 * queries keyed by fileUrl, so the handle must carry target, webUrl, fileUrl and fpseEndpoint.
 * Failed OPTIONS, HEAD or SOAP calls throw ServiceResponseException.
 */
package org.alfresco.officeservices.testclient.office;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.alfresco.officeservices.testclient.AoservicesClient;
import org.alfresco.officeservices.testclient.ServiceCommunicationException;
import org.alfresco.officeservices.testclient.ServiceResponseException;
import org.alfresco.officeservices.testclient.fpse.FPSEResponseElement;
import org.apache.http.client.utils.URIUtils;

/**
 * Test client behaviour for Office 2007 emulation on Windows XP.
 */
public class Office2007WindowsXPClient extends AbstractOfficeClient
{
    /**
     * Constructor for this class.
     * @param username is the username to use
     * @param password is the password to use
     */
    public Office2007WindowsXPClient(String username, String password)
    {
        super(username, password);
    }

    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#fileOpenDialog(java.net.URI)
     */
    @Override
    public void fileOpenDialog(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        fileDialog(target, AoservicesClient.DialogType.FileOpen);        
    }

    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#fileSaveDialog(java.net.URI)
     */
    @Override
    public void fileSaveDialog(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        fileDialog(target, AoservicesClient.DialogType.FileSave);
    }
    
    /**
     * Simulates a file dialog on the given target, falling back once to the parent path if the target is unknown.
     * @param target is the target URI
     * @param dialogType is the type of dialog to request
     */
    public void fileDialog(URI target, AoservicesClient.DialogType dialogType) throws ServiceCommunicationException, ServiceResponseException
    {
        // Guards the single fallback to the parent path; a second miss stops with an empty
        // fileUrl.
        boolean repeated = false;
        // Assigned before every break, so the code after the loop always has a resolution to read.
        AoservicesClient.FPSEUrlToWebUrl fpseUrlToWebUrl = null;
  
        while(true)
        {
            emitMessage("Getting server options...");
            try
            {
                // Server root OPTIONS (scheme, host and port only) with NONE, so no header
                // validation, unlike the ALL used by openFile.
                if(false == this.servicesClient.options(URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), null, null, null), AoservicesClient.OptionsHeaderValidation.NONE))
                {
                    throw new ServiceResponseException("OPTIONS request for server root failed");
                }
            }
            catch(URISyntaxException use)
            {
                throw new ServiceResponseException(use);
            }
            emitMessage("Server valid.");
            
            emitMessage("Getting target options...");
            if(false == this.servicesClient.options(target, AoservicesClient.OptionsHeaderValidation.NONE))
            {
                throw new ServiceResponseException("OPTIONS request for target failed");
            }
            emitMessage("valid.");
            
            ensureVtiInf(target);
            
            ensureFpseVersion(target);
            
            emitMessage("Getting fileUrl and webUrl...");
            fpseUrlToWebUrl = this.servicesClient.getFPSEUrlToWebUrl(target);
            emitMessage("webUrl=" + fpseUrlToWebUrl.webUrl + " fileUrl=" + fpseUrlToWebUrl.fileUrl);            
            
            // The username this returns is not used by the dialog.
            ensureOpenService(fpseUrlToWebUrl.fpseEndpoint);
            
            // Empty fileUrl: skip the meta-info check and ask for the web form with an empty file
            // URL.
            if(fpseUrlToWebUrl.fileUrl.length() <= 0)
            {
                break;
            }

            emitMessage("Getting FPSE status of " + fpseUrlToWebUrl.fileUrl + "...");
            ArrayList<String> targets = new ArrayList<String>(1);
            targets.add(fpseUrlToWebUrl.fileUrl);
            // Validity depends only on fileUrl appearing under urldirs in the reply.
            AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = this.servicesClient.getFPSEGetDocsMetaInfo(fpseUrlToWebUrl.fpseEndpoint, targets);
            FPSEResponseElement metaInfo = docsMetaInfo.urldirs.get(fpseUrlToWebUrl.fileUrl);
            
            if(metaInfo == null)
            {
                emitMessage("Target invalid.");
                
                if(repeated == true)
                {
                    fpseUrlToWebUrl.fileUrl = "";
                    break;
                }
                else
                {
                    // The parent comes from the raw path, e.g. /lib/sub/x.doc gives /lib/sub, and
                    // a path of /x.doc yields the empty path of the server root.
                    int pos = target.getRawPath().lastIndexOf('/');
                    
                    // An empty path has no slash, leaving nothing to fall back to.
                    if(pos == -1)
                    {
                        fpseUrlToWebUrl.fileUrl = "";
                        break;
                    }
                    else
                    {
                        try
                        {
                            // Query and fragment are dropped, and the next pass repeats all checks
                            // for this URI, both OPTIONS requests included.
                            target = URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), target.getRawPath().substring(0, pos), null, null);
                            repeated = true;
                        }
                        catch(URISyntaxException use)
                        {
                            throw new ServiceResponseException(use);
                        }
                    }
                }
            }
            else
            {
                emitMessage("Target is valid.");
                break;
            }
        }
        
        emitMessage("Testing Web Form existance...");
        // Reached with either a validated fileUrl or an empty one.
        boolean webFormExists = this.servicesClient.testWebFormExistence(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, dialogType);
        
        if(webFormExists == true)
        {
            emitMessage("Web form exists.");
            
            emitMessage("Getting Web Form...");
            boolean webFormDelivered = this.servicesClient.getWebForm(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, dialogType, null);
            
            if(webFormDelivered == true)
            {
                emitMessage("Web form received.");
            }
            else
            {
                // target here may already be the parent URI from the fallback.
                throw new ServiceResponseException("Web form not received. target:" + target);
            }
        }
        else
        {
            throw new ServiceResponseException("Web form for target does not exist. target:" + target);
        }
    }
    
    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#openFile(java.net.URI)
     */
    @Override
    public OfficeFileHandle openFile(URI target) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Getting target options...");
        // ALL asks servicesClient to validate the OPTIONS response headers as well; a false result
        // stops the open before any FPSE request.
        if(false == this.servicesClient.options(target, AoservicesClient.OptionsHeaderValidation.ALL))
        {
            throw new ServiceResponseException("OPTIONS request for target failed");
        }
        emitMessage("valid.");
        
        ensureVtiInf(target);

        ensureFpseVersion(target);

        emitMessage("Getting fileUrl and webUrl...");
        AoservicesClient.FPSEUrlToWebUrl fpseUrlToWebUrl = this.servicesClient.getFPSEUrlToWebUrl(target);
        emitMessage("webUrl=" + fpseUrlToWebUrl.webUrl + " fileUrl=" + fpseUrlToWebUrl.fileUrl);            
        
        // The returned username ends up in the handle.
        String username = ensureOpenService(fpseUrlToWebUrl.fpseEndpoint);

        emitMessage("Getting FPSE status of " + target.toString() + "...");
        ArrayList<String> targets = new ArrayList<String>(1);
        // First list entry: the full target URL in decoded form.
        targets.add(urlDecodePath(target.toString()));
        
        // Also query the document library containing the target, if any
        String path = target.getPath();
        String libraryPath = null;
        // Applies only to a path below the web URL. Example: webUrl /sites/team and path
        // /sites/team/Shared Documents/a.docx leave Shared Documents/a.docx, pos 16, and
        // libraryPath sites/team/Shared Documents.
        if(path.startsWith(fpseUrlToWebUrl.webUrl + "/"))
        {
            path = path.substring(fpseUrlToWebUrl.webUrl.length() + 1);
            int pos = path.indexOf('/');
            // pos > 0 needs a library segment followed by more path; a file directly in the web
            // has no slash left and adds no library entry.
            if(pos > 0)
            {
                try
                {
                    // Without a leading slash, this is also the key later looked up in urldirs.
                    libraryPath = fpseUrlToWebUrl.webUrl.substring(1) + "/" + path.substring(0, pos);
                    // Encoded with the inherited urlEncoder to build a valid URI, then passed
                    // through urlDecodePath like the first entry.
                    URI docLibUri = URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), "/" + urlEncoder.encode(libraryPath), null, null);
                    targets.add(urlDecodePath(docLibUri.toString()));
                    emitMessage("...and FPSE status of " + docLibUri.toString() + "...");
                }
                catch(URISyntaxException use)
                {
                    throw new ServiceResponseException(use);
                }
            }
        }
        
        AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = this.servicesClient.getFPSEGetDocsMetaInfo(fpseUrlToWebUrl.fpseEndpoint, targets);
        // File status is keyed by fileUrl, not by the decoded URL sent; a missing entry prints as
        // null.
        AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(fpseUrlToWebUrl.fileUrl);
        emitMessage("Received file status " + status);
        // A missing library entry only warns and does not fail the open.
        if(libraryPath != null)
        {
            FPSEResponseElement libraryDescription = docsMetaInfo.urldirs.get(libraryPath);
            if(libraryDescription == null)
            {
                emitMessage("WARNING: Library description missing");
            }
        }
        
        // HTTP HEAD request on target Url
        emitMessage("Testing HTTP status of target " + target.toString() + "...");
        // The first HEAD must succeed before the checkout.
        if(false == this.servicesClient.doHead(target))
        {
            throw new ServiceResponseException("HEAD request for target failed");
        }
        emitMessage("HTTP status valid");
        
        emitMessage("Checkout document...");
        // FPSE checkout with 10 as the numeric argument, the same call refreshLock makes; the
        // uncheckout below follows before the document is fetched.
        AoservicesClient.FileStatus checkoutStatus = this.servicesClient.getFPSECheckoutDocument(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, 10);
        emitMessage("Received document status: " + checkoutStatus);
        
        // Retrieve FPSE status of target
        emitMessage("Getting FPSE status of " + fpseUrlToWebUrl.fileUrl + "...");
        // A new single-entry list: this status query names only fileUrl, without the library.
        targets = new ArrayList<String>(1);
        targets.add(fpseUrlToWebUrl.fileUrl);
        docsMetaInfo = this.servicesClient.getFPSEGetDocsMetaInfo(fpseUrlToWebUrl.fpseEndpoint, targets);
        status = docsMetaInfo.document_list.get(fpseUrlToWebUrl.fileUrl);
        emitMessage("Received status " + status);
        
        emitMessage("Uncheckout document...");
        status = this.servicesClient.getFPSEUncheckoutDocument(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, true);
        emitMessage("Received document status: " + status);
        
        emitMessage("Getting document...");
        // Document status is only reported; nothing in it stops the open.
        AoservicesClient.FileStatus documentStatus = this.servicesClient.getFPSEGetDocument(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl);
        emitMessage("Received document status: " + documentStatus);
        
        // HTTP HEAD request on target Url
        emitMessage("Testing HTTP status of target " + target.toString() + "...");
        // A second HEAD, after the fetch, must also succeed before the handle is returned.
        if(false == this.servicesClient.doHead(target))
        {
            throw new ServiceResponseException("HEAD request for target failed");
        }
        emitMessage("HTTP status valid");
        
        // Both fileUrl and target are stored because FPSE calls use fileUrl and SOAP calls use
        // target.
        OfficeFileHandle ofh = new OfficeFileHandle();
        ofh.target = target;
        ofh.fileUrl = fpseUrlToWebUrl.fileUrl;
        ofh.webUrl = fpseUrlToWebUrl.webUrl;
        ofh.fpseEndpoint = fpseUrlToWebUrl.fpseEndpoint;
        ofh.username = username;
        
        return(ofh);
    }
    
    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#refreshLock(org.alfresco.officeservices.testclient.office.AbstractOfficeClient.OfficeFileHandle)
     */
    @Override
    public void refreshLock(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Checkout document...");
        // The lock refresh is the same FPSE checkout with 10 that openFile sends.
        AoservicesClient.FileStatus status = this.servicesClient.getFPSECheckoutDocument(ofh.fpseEndpoint, ofh.fileUrl, 10);
        emitMessage("Received document status: " + status);
    }
    
    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#closeFile(org.alfresco.officeservices.testclient.office.AbstractOfficeClient.OfficeFileHandle)
     */
    @Override
    public void closeFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
    {
        emitMessage("Uncheckout document...");
        // Close needs only fpseEndpoint and fileUrl from the handle.
        AoservicesClient.FileStatus status = this.servicesClient.getFPSEUncheckoutDocument(ofh.fpseEndpoint, ofh.fileUrl, true);
        emitMessage("Received document status: " + status);
    }
    
    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#checkoutFile(org.alfresco.officeservices.testclient.office.AbstractOfficeClient.OfficeFileHandle)
     */
    @Override
    public void checkoutFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
    {
        // SOAP Request: checkout

        emitMessage("Checkout document...");
        // SOAP checkout addresses the document by its full target URI, with false as the third
        // argument. A false result throws before the status query.
        if(false == this.servicesClient.soapCheckout(ofh.fpseEndpoint, ofh.target, false))
        {
            throw new ServiceResponseException("Checkout failed");
        }
        emitMessage("Checkout successfull");
        
        // Retrieve FPSE status of target
        emitMessage("Getting FPSE status of " + ofh.fileUrl + "...");
        ArrayList<String> targets = new ArrayList<String>(1);
        targets.add(ofh.fileUrl);
        // Status is looked up by fileUrl after the checkout and only reported.
        AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = this.servicesClient.getFPSEGetDocsMetaInfo(ofh.fpseEndpoint, targets);
        AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(ofh.fileUrl);
        emitMessage("Received status " + status);
    }
    
    /* (non-Javadoc)
     * @see org.alfresco.officeservices.testclient.office.AbstractOfficeClient#checkinFile(org.alfresco.officeservices.testclient.office.AbstractOfficeClient.OfficeFileHandle, java.lang.String, boolean)
     */
    @Override
    public void checkinFile(OfficeFileHandle ofh, String comment, boolean keepEditing) throws ServiceCommunicationException, ServiceResponseException
    {
        // SOAP Request: checkin
    
        emitMessage("Checkin document...");
        // SOAP checkin by target URI; comment is null when the command had no '=' part.
        if(false == this.servicesClient.soapCheckin(ofh.fpseEndpoint, ofh.target, comment))
        {
            throw new ServiceResponseException("Checkin failed");
        }
        emitMessage("Checkin successfull");
        
        // checkin runs this FPSE uncheckout after the checkin; checkin-keep passes keepEditing
        // true and skips it, going straight to the status query.
        if(keepEditing == false)
        {
            emitMessage("Uncheckout document...");
            AoservicesClient.FileStatus status = this.servicesClient.getFPSEUncheckoutDocument(ofh.fpseEndpoint, ofh.fileUrl, true);
            emitMessage("Received document status: " + status);
        }
        
        // Retrieve FPSE status of target
        emitMessage("Getting FPSE status of " + ofh.target.toString() + "...");
        ArrayList<String> targets = new ArrayList<String>(1);
        // Same file-plus-library query as in openFile, built from the handle's target and webUrl
        // instead of a fresh resolution.
        targets.add(urlDecodePath(ofh.target.toString()));
        
        // Also query the document library containing the target, if any
        String path = ofh.target.getPath();
        String libraryPath = null;
        if(path.startsWith(ofh.webUrl + "/"))
        {
            path = path.substring(ofh.webUrl.length() + 1);
            int pos = path.indexOf('/');
            if(pos > 0)
            {
                try
                {
                    libraryPath = ofh.webUrl.substring(1) + "/" + path.substring(0, pos);
                    URI docLibUri = URIUtils.createURI(ofh.target.getScheme(), ofh.target.getHost(), ofh.target.getPort(), "/" + urlEncoder.encode(libraryPath), null, null);
                    targets.add(urlDecodePath(docLibUri.toString()));
                    emitMessage("...and FPSE status of " + docLibUri.toString() + "...");
                }
                catch(URISyntaxException use)
                {
                    throw new ServiceResponseException(use);
                }
            }
        }
        
        AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = this.servicesClient.getFPSEGetDocsMetaInfo(ofh.fpseEndpoint, targets);
        AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(ofh.fileUrl);
        emitMessage("Received status " + status);
        // As in openFile, a missing library entry only warns.
        if(libraryPath != null)
        {
            FPSEResponseElement libraryDescription = docsMetaInfo.urldirs.get(libraryPath);
            if(libraryDescription == null)
            {
                emitMessage("WARNING: Library description missing");
            }
        }
    }
}
