/*
 * Base for the network failures; distinct from java.net.SocketException despite the shared simple
 * name.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class SocketException extends ErrorException
{
    public SocketException(String message, int exceptionCode)
    {
        super(message, exceptionCode);
    }
}
