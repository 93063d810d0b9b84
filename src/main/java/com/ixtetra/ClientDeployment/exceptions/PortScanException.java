/*
 * Abstract base so both port scan failures can be caught together; subclasses choose the code.
 */
package com.ixtetra.ClientDeployment.exceptions;

public abstract class PortScanException extends ErrorException
{
    public PortScanException(String message, int exceptionCode){
        super(message, exceptionCode);
    }
}
