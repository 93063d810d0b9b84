/*
 * UsbException whose code is fixed at USB_DISCONNECT_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbDisconnectException extends UsbException
{
    public UsbDisconnectException(String message)
    {
        super(message, ErrorCodes.USB_DISCONNECT_EXCEPTION);
    }
}
