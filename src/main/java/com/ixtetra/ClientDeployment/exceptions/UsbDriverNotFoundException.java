/*
 * UsbException whose code is fixed at USB_DRIVER_NOT_FOUND_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbDriverNotFoundException extends UsbException
{
    public UsbDriverNotFoundException(String message)
    {
        super(message, ErrorCodes.USB_DRIVER_NOT_FOUND_EXCEPTION);
    }
}
