/*
 * Callback for text messages; TestClient supplies lambdas that print them to standard output.
 */
package org.alfresco.officeservices.testclient;

public interface AoserviceClientMessageReceiver
{
    void message(String message);
}
