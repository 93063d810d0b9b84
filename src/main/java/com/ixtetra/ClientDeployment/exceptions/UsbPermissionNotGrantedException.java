/*
 * UsbException whose code is fixed at USB_PERMISSION_NOT_GRANTED_EXCEPTION; only the message
 * varies here.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbPermissionNotGrantedException extends UsbException
{
    public UsbPermissionNotGrantedException(String message)
    {
        super(message, ErrorCodes.USB_PERMISSION_NOT_GRANTED_EXCEPTION);
    }
}
