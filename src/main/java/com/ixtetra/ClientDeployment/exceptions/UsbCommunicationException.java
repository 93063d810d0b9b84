/*
 * UsbException whose code is fixed at USB_COMMUNICATION_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbCommunicationException extends UsbException
{
    public UsbCommunicationException(String message)
    {
        super(message, ErrorCodes.USB_COMMUNICATION_EXCEPTION);
    }
}
