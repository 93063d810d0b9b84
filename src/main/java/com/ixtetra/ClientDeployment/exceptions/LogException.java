/*
 * ErrorException whose code is fixed at LOG_MESSAGE_SEND; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class LogException extends ErrorException
{
    public LogException(String message)
    {
        super(message, ErrorCodes.LOG_MESSAGE_SEND);
    }
}
