/*
 * Base for the USB failures, letting callers catch them together; subclasses pick the code.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class UsbException extends ErrorException
{
    public UsbException(String message, int exceptionCode)
    {
        super(message, exceptionCode);
    }
}
