/*
 * PortScanException whose code is fixed at SERVER_DOWN_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class PortScanServerDownException extends PortScanException {
    public PortScanServerDownException(String message){
        super(message, ErrorCodes.SERVER_DOWN_EXCEPTION);
    }
}
