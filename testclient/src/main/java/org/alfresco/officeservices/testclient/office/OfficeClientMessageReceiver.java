/*
 * Receives single text messages, one message per call.
 */
package org.alfresco.officeservices.testclient.office;

public interface OfficeClientMessageReceiver
{
	public void message(String msg);
}
