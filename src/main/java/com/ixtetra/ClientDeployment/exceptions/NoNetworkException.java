/*
 * SocketException whose code is fixed at NO_NETWORK_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class NoNetworkException extends SocketException
{
    public NoNetworkException(String message)
    {
        super(message, ErrorCodes.NO_NETWORK_EXCEPTION);
    }
}
