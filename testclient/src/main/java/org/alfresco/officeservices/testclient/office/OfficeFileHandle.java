/*
 * Mutable holder for an opened document's URIs, FPSE endpoint, WebDAV lock token and username.
 */
package org.alfresco.officeservices.testclient.office;

import java.net.URI;

public class OfficeFileHandle
{
	public URI target;
	public String fileUrl;
	public String webUrl;
	public URI fpseEndpoint;
	public String webdavLockToken;
	public String username;
}
