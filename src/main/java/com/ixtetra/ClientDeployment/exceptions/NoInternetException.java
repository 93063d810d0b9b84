/*
 * SocketException whose code is fixed at NO_INTERNET_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class NoInternetException extends SocketException
{
    public NoInternetException(String message)
    {
        super(message, ErrorCodes.NO_INTERNET_EXCEPTION);
    }
}
