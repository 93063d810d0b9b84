/*
 * SocketException whose code is fixed at SOCKET_DISCONNECT_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class SocketInterruptedException extends SocketException
{
    public SocketInterruptedException(String message)
    {
        super(message, ErrorCodes.SOCKET_DISCONNECT_EXCEPTION);
    }
}
