/*
 * Holds the single command byte of a notify packet, read from raw bytes or from a bracketed text
 * form, and names it through the DeploymentDefines values for toString and the log.
 */
package com.ixtetra.ClientDeploymentCore;

import com.ixtetra.Utils.LogOutput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketNotify {
    /**
     * notify command of the packet
     */
    byte m_notify_command;

    /**
     * An empty array makes readByte throw EOFException.
     */
    public PacketNotify(byte[] data) throws IOException {
        ByteArrayInputStream bds = new ByteArrayInputStream(data);
        DataInputStream ds = new DataInputStream(bds);

        // packet type is already known
        m_notify_command = ds.readByte();
    }

    /**
     * Strips the outer characters, keeps the text before the first '|' and skips its first hex
     * byte: for "<0A02|FF>", sp[0] is "0A02" and the command becomes 2.
     */
    public PacketNotify(String packet) {
        String substr = packet.substring(1, packet.length() - 1);
        String sp[] = substr.split("\\|");

        m_notify_command = fromHexString(sp[0], 1)[0];
    }

    private static byte[] fromHexString(final String encoded, final int offset) {
        // Counts hex pairs after 2·offset characters; an odd trailing character is dropped, and
        // with offset 1 text shorter than four characters gives an empty array, so the caller's
        // [0] throws.
        final int len = Math.max(encoded.length() / 2 - offset, 0);
        final byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.decode("0x" + encoded.charAt(i * 2 + 2 * offset) + encoded.charAt(i * 2 + 1 + 2 * offset)).byteValue();
        return result;
    }

    /**
     * Sign-extends the byte, so 0xFF comes back as -1.
     */
    public int getNotifyCommand() {
        return m_notify_command;
    }

    private String getCommandString() {
        switch (m_notify_command) {
            case DeploymentDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE:
                return "NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE";
            case DeploymentDefines.NOTIFY_APPLICATION_FIRMWARE_COMPLETE:
                return "NOTIFY_APPLICATION_FIRMWARE_COMPLETE";
            default:
                return "Unknown notify commmand: " + m_notify_command;
        }
    }

    public String toString() {
        return getCommandString();
    }

    /**
     * Unlike toString, an unknown command is logged as "not supported".
     */
    public void toLog() {
        String command_string = "not supported";
        switch (m_notify_command) {
            case DeploymentDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE:
                command_string = getCommandString();
                break;
            case DeploymentDefines.NOTIFY_APPLICATION_FIRMWARE_COMPLETE:
                command_string = getCommandString();
                break;
        }

        LogOutput.println(LogOutput.LOG_OUTPUT_LEVEL_PRINT, "notify command:" + "\t" + m_notify_command + "\t-> [" + command_string + "]");
    }
}
