/*
 * Drives a fixed sequence of WebDAV and FPSE requests against a document server to show file
 * dialogs and to open, lock, check out and check in a document. Every network call goes through
 * the inherited servicesClient. Progress is reported through emitMessage, and the first failed
 * check throws ServiceResponseException. openFile returns an OfficeFileHandle holding the resolved
 * URLs, the FPSE endpoint, the username and the WebDAV lock token. refreshLock, closeFile,
 * checkoutFile and checkinFile read that handle, and refreshLock also updates its token.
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

public class Office2010Windows7Client extends AbstractOfficeClient
{
	public Office2010Windows7Client(String username, String password)
	{
		super(username, password);
	}
	
	@Override
	public void fileOpenDialog(URI target) throws ServiceCommunicationException, ServiceResponseException
	{
		fileDialog(target, AoservicesClient.DialogType.FileOpen);
	}
	
	@Override
	public void fileSaveDialog(URI target) throws ServiceCommunicationException, ServiceResponseException
	{
		fileDialog(target, AoservicesClient.DialogType.FileSave);
	}
	
	/**
	 * Probes the target and then the server root, each with OPTIONS followed by PROPFIND, and
	 * resolves the FPSE URLs. It then requires that the web form for dialogType both exists and is
	 * delivered. Any false result throws, so a normal return means every step passed.
	 */
	public void fileDialog(URI target, AoservicesClient.DialogType dialogType) throws ServiceCommunicationException, ServiceResponseException
	{
		URI serverRoot = null;
		try
		{
			serverRoot = URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), null, null, null);
		}
		catch (URISyntaxException use)
		{
			throw new ServiceResponseException(use);
		}
		
		emitMessage("Getting target options...");
		if (!servicesClient.options(target, AoservicesClient.OptionsHeaderValidation.ALL))
		{
			throw new ServiceResponseException("OPTIONS request for target failed");
		}
		emitMessage("valid.");
		emitMessage("Getting target properties...");
		if (!servicesClient.propfind(target))
		{
			throw new ServiceResponseException("PROPFIND request for target failed");
		}
		emitMessage("valid.");
		
		emitMessage("Getting server options...");
		if (!servicesClient.options(serverRoot, AoservicesClient.OptionsHeaderValidation.ALL))
		{
			throw new ServiceResponseException("OPTIONS request for server root failed");
		}
		emitMessage("Server valid.");
		emitMessage("Getting server properties...");
		if (!servicesClient.propfind(serverRoot))
		{
			throw new ServiceResponseException("PROPFIND request for target failed");
		}
		emitMessage("valid.");
		emitMessage("Getting fileUrl and webUrl...");
		// The webUrl, fileUrl and fpseEndpoint returned here feed every later FPSE call in this
		// method.
		final AoservicesClient.FPSEUrlToWebUrl fpseUrlToWebUrl = servicesClient.getFPSEUrlToWebUrl(target);
		emitMessage("webUrl=" + fpseUrlToWebUrl.webUrl + " fileUrl=" + fpseUrlToWebUrl.fileUrl);
		emitMessage("Testing Web Form existance...");
		boolean webFormExists = servicesClient.testWebFormExistence(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, dialogType);
		if (webFormExists)
		{
			emitMessage("Web form exists.");
			emitMessage("Getting Web Form...");
			boolean webFormDelivered = servicesClient.getWebForm(fpseUrlToWebUrl.fpseEndpoint, fpseUrlToWebUrl.fileUrl, dialogType, null);
			if (webFormDelivered)
			{
				emitMessage("Web form received.");
			}
			else
			{
				throw new ServiceResponseException("Web form not received. target:" + target);
			}
		}
		else
		{
			throw new ServiceResponseException("Web form for target does not exist. target:" + target);
		}
	}
	
	/**
	 * Performs the same target and root probing as fileDialog, then walks the ancestors of the
	 * target path and resolves the FPSE URLs and username. It then queries document status, locks
	 * the target, and only after a valid lock runs GET and PROPFIND. It returns a handle only if
	 * all of these steps succeed.
	 */
	@Override
	public OfficeFileHandle openFile(URI target) throws ServiceCommunicationException, ServiceResponseException
	{
		URI serverRoot = null;
		try
		{
			serverRoot = URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), null, null, null);
		}
		catch (URISyntaxException use)
		{
			throw new ServiceResponseException(use);
		}
		
		emitMessage("Getting target options...");
		if (!servicesClient.options(target, AoservicesClient.OptionsHeaderValidation.ALL))
		{
			throw new ServiceResponseException("OPTIONS request for target failed");
		}
		emitMessage("valid.");
		emitMessage("Getting target properties...");
		if (!servicesClient.propfind(target))
		{
			throw new ServiceResponseException("PROPFIND request for target failed");
		}
		emitMessage("valid.");
		emitMessage("Getting server options...");
		if (!servicesClient.options(serverRoot, AoservicesClient.OptionsHeaderValidation.ALL))
		{
			throw new ServiceResponseException("OPTIONS request for server root failed");
		}
		emitMessage("Server valid.");
		emitMessage("Getting server properties...");
		if (!servicesClient.propfind(serverRoot))
		{
			throw new ServiceResponseException("PROPFIND request for target failed");
		}
		emitMessage("valid.");
		// PROPFIND every ancestor path of the target, from the root downwards
		String[] pathSegments = urlEncoder.encode(target.getPath()).split("/");
		String ancestorPath = "";
		for (String elem : pathSegments)
		{
			// emptyPrefix is read before appending. On the first non-empty segment this appends a
			// trailing slash after it; after that, segments are joined with exactly one slash.
			boolean emptyPrefix = ancestorPath.isEmpty();
			if (!emptyPrefix && !ancestorPath.endsWith("/"))
			{
				ancestorPath += "/";
			}
			ancestorPath += elem;
			if (emptyPrefix && !elem.isEmpty())
			{
				ancestorPath += "/";
			}
			try
			{
				if (!servicesClient.propfind(URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), ancestorPath, null, null)))
				{
					throw new ServiceResponseException("PROPFIND request for target failed");
				}
			}
			catch (URISyntaxException use)
			{
				throw new ServiceResponseException(use);
			}
		}
		
		emitMessage("Getting target options...");
		if (!servicesClient.options(target, AoservicesClient.OptionsHeaderValidation.ALL))
		{
			throw new ServiceResponseException("OPTIONS request for target failed");
		}
		emitMessage("valid.");

		ensureVtiInf(target);
		ensureFpseVersion(target);
		
		emitMessage("Getting fileUrl and webUrl...");
		final AoservicesClient.FPSEUrlToWebUrl fpseUrlToWebUrl = servicesClient.getFPSEUrlToWebUrl(target);
		emitMessage("webUrl=" + fpseUrlToWebUrl.webUrl + " fileUrl=" + fpseUrlToWebUrl.fileUrl);
		
		// The username returned here is stored in the returned handle.
		String username = ensureOpenService(fpseUrlToWebUrl.fpseEndpoint);
		
		emitMessage("Getting FPSE status of " + target.toString() + "...");

		// The list always starts with the decoded target URL. A second entry for the document
		// library is added only when the target lies at least two segments below webUrl.
		ArrayList<String> targets = new ArrayList<String>(1);
		targets.add(urlDecodePath(target.toString()));
		{
			String path = target.getPath();
			String libraryPath = null;
			// With webUrl "/sites" and path "/sites/lib/a.docx", the remainder is "lib/a.docx",
			// pos is 3, and libraryPath becomes "sites/lib": webUrl minus its first character,
			// plus the first segment. A file directly under webUrl leaves pos at -1, and an empty
			// first segment gives 0, so neither adds a library entry.
			if (path.startsWith(fpseUrlToWebUrl.webUrl + "/"))
			{
				path = path.substring(fpseUrlToWebUrl.webUrl.length()+1);
				int pos = path.indexOf('/');
				if (pos > 0)
				{
					try
					{
						libraryPath = fpseUrlToWebUrl.webUrl.substring(1) + "/" + path.substring(0, pos);
						URI docLibUri = URIUtils.createURI(target.getScheme(), target.getHost(), target.getPort(), "/" + urlEncoder.encode(libraryPath), null, null);
						targets.add(urlDecodePath(docLibUri.toString()));
						emitMessage("...and FPSE status of " + docLibUri.toString() + "...");
					} 
					catch (URISyntaxException use)
					{
						throw new ServiceResponseException(use);
					}
				}
			}
			
			AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = servicesClient.getFPSEGetDocsMetaInfo(fpseUrlToWebUrl.fpseEndpoint, targets);
			
			// The status is looked up by fileUrl, not by the decoded URL placed in targets.
			AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(fpseUrlToWebUrl.fileUrl);
			
			emitMessage("Received file status " + status);
			
			if (libraryPath != null)
			{
				// urldirs is keyed by libraryPath, which has no leading slash. A missing entry
				// only emits a warning and does not abort the open.
				FPSEResponseElement libraryDescription = docsMetaInfo.urldirs.get(libraryPath);
				
				if (libraryDescription == null)
				{
					emitMessage("WARNING: Library description missing");
				}
			}
		}

		emitMessage("Locking target...");
		// Passes null where refreshLock passes the current token. A null or empty token aborts
		// before any GET is sent.
		String lockToken = servicesClient.lock(target, null);
		if ((lockToken != null) && (lockToken.length() != 0))
		{
			emitMessage("locked.");
			emitMessage("Getting target...");
			if (!servicesClient.get(target))
			{
				throw new ServiceResponseException("GET request for target failed");
			}
			emitMessage("ok.");
			emitMessage("Getting target properties...");
			if (!servicesClient.propfind(target))
			{
				throw new ServiceResponseException("PROPFIND request for target failed");
			}
			emitMessage("valid.");
		}
		else
		{
			throw new ServiceResponseException("Invalid lock token");
		}
		// The handle carries the lock token that refreshLock renews and closeFile passes to
		// unlock.
		OfficeFileHandle ofh = new OfficeFileHandle();
		ofh.target = target;
		ofh.fileUrl = fpseUrlToWebUrl.fileUrl;
		ofh.webUrl = fpseUrlToWebUrl.webUrl;
		ofh.fpseEndpoint = fpseUrlToWebUrl.fpseEndpoint;
		ofh.username = username;
		ofh.webdavLockToken = lockToken;
		return ofh;
	}
	
	@Override
	public void refreshLock(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
	{
		emitMessage("Re-Locking target...");
		// Sends the handle's current token. On success the handle's token is replaced by the one
		// returned, so a later closeFile uses the newest token.
		String lockToken = servicesClient.lock(ofh.target, ofh.webdavLockToken);
		if ((lockToken != null) && (lockToken.length() != 0))
		{
			ofh.webdavLockToken = lockToken;
			emitMessage("re-locked.");
		}
		else
		{
			throw new ServiceResponseException("Invalid lock token");
		}
	}
	
	@Override
	public void closeFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
	{
		emitMessage("Unlocking target...");
		// The result of unlock is not checked, so "unlocked." is emitted whenever the call returns
		// without throwing.
		servicesClient.unlock(ofh.target, ofh.webdavLockToken);
		emitMessage("unlocked.");
	}
	
	@Override
	public void checkoutFile(OfficeFileHandle ofh) throws ServiceCommunicationException, ServiceResponseException
	{
		emitMessage("Checkout document...");
		// After a successful SOAP checkout, only the status of fileUrl is queried; unlike
		// openFile, no library entry is added.
		if (!servicesClient.soapCheckout(ofh.fpseEndpoint, ofh.target, false))
		{
			throw new ServiceResponseException("Checkout failed");
		}
		
		emitMessage("Checkout successfull");
		emitMessage("Getting FPSE status of " + ofh.fileUrl + "...");
		
		ArrayList<String> targets = new ArrayList<String>(1);
		targets.add(ofh.fileUrl);
		AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = servicesClient.getFPSEGetDocsMetaInfo(ofh.fpseEndpoint, targets);
		AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(ofh.fileUrl);
		emitMessage("Received status " + status);
	}
	
	@Override
	public void checkinFile(OfficeFileHandle ofh, String comment, boolean keepEditing) throws ServiceCommunicationException, ServiceResponseException
	{
		emitMessage("Checkin document...");
		// A failed checkin throws before any uncheckout or status request. When keepEditing is
		// false, the document is also un-checked-out before its status is queried.
		if (!servicesClient.soapCheckin(ofh.fpseEndpoint, ofh.target, comment))
		{
			throw new ServiceResponseException("Checkin failed");
		}
		
		emitMessage("Checkin successfull");
		if (!keepEditing)
		{
			emitMessage("Uncheckout document...");
			AoservicesClient.FileStatus status = servicesClient.getFPSEUncheckoutDocument(ofh.fpseEndpoint, ofh.fileUrl, true);
			emitMessage("Received document status: " + status);
		}
		
		emitMessage("Getting FPSE status of " + ofh.target.toString() + "...");

		ArrayList<String> targets = new ArrayList<String>(1);
		targets.add(urlDecodePath(ofh.target.toString()));
		{
			// Derives the library path the same way as openFile, but from the webUrl and target
			// saved in the handle.
			String path = ofh.target.getPath();
			String libraryPath = null;
			if (path.startsWith(ofh.webUrl + "/"))
			{
				path = path.substring(ofh.webUrl.length()+1);
				int pos = path.indexOf('/');
				if (pos > 0)
				{
					try
					{
						libraryPath = ofh.webUrl.substring(1) + "/" + path.substring(0, pos);
						URI docLibUri = URIUtils.createURI(ofh.target.getScheme(), ofh.target.getHost(), ofh.target.getPort(), "/" + urlEncoder.encode(libraryPath), null, null);
						targets.add(urlDecodePath(docLibUri.toString()));
						emitMessage("...and FPSE status of " + docLibUri.toString() + "...");
					} 
					catch (URISyntaxException use)
					{
						throw new ServiceResponseException(use);
					}
				}
			}
			
			AoservicesClient.FPSEGetDocsMetaInfo docsMetaInfo = servicesClient.getFPSEGetDocsMetaInfo(ofh.fpseEndpoint, targets);
			
			AoservicesClient.FileStatus status = docsMetaInfo.document_list.get(ofh.fileUrl);
			emitMessage("Received status " + status);
			
			if (libraryPath != null)
			{
				FPSEResponseElement libraryDescription = docsMetaInfo.urldirs.get(libraryPath);
				
				if (libraryDescription == null)
				{
					emitMessage("WARNING: Library description missing");
				}
			}
		}
	}
}
