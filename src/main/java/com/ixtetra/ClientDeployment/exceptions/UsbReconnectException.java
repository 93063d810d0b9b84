/*
 * UsbException whose code is fixed at USB_RECONNECT_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbReconnectException extends UsbException
{
    public UsbReconnectException(String message)
    {
        super(message, ErrorCodes.USB_RECONNECT_EXCEPTION);
    }
}
