/*
 * PortScanException whose code is fixed at PORTS_BLOCKED_EXCEPTION; only the message varies.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class PortScanPortsBlockedException extends PortScanException {
    public PortScanPortsBlockedException(String message){
        super(message, ErrorCodes.PORTS_BLOCKED_EXCEPTION);
    }
}
