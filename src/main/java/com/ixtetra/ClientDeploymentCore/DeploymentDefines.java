/*
 * Notify command values that PacketNotify matches against its single command byte.
 */
package com.ixtetra.ClientDeploymentCore;

public class DeploymentDefines
{
    public final static int NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE = 0x01;
    public final static int NOTIFY_APPLICATION_FIRMWARE_COMPLETE = 0x02;
}
