package org.alfresco.officeservices.testclient;

/**
 * Office Services test client.
 */
public class TestClient
{
}
