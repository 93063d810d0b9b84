/*
 * Checked exception carrying an integer code next to its message; subclasses fix that code from
 * ErrorCodes.
 */
package com.ixtetra.ClientDeployment.exceptions;

public class ErrorException extends Exception
{
    private final int error_code;

    public ErrorException(String message, final int error_code)
    {
        super(message);
        this.error_code = error_code;
    }

    public int getErrorCode()
    {
        return error_code;
    }
}
