package BrivoLor;

import java.io.IOException;

/**
 * Connects the program to the modular device on the USB port. Each transfer moves the data
 * block by block, and getProgress() tells how far the running one has come.
 */
public class PrankSystem
{
    private static final int RETRY = 3;
    private static final int BLOCK_SIZE = 64;
    public static final int OLD_PROFILE_SIZE = 2796;      // a configuration in the old format
    public static final int NEW_PROFILE_SIZE = 3056;      // a configuration in the new format
    private static final int PRANK_COMMUNICATION_ERROR = -2;
    private static final int PRANK_NOT_FOUND = -3;
    private static final int ECODE_NO_ACK_RESPONSE = -4;

    private ModularDevice device = null;        // the device that answered the last query
    private volatile int progress = 100;

    /**
     * returns the number of attempts for each phase
     */
    public int getRetry()
    {
        return RETRY;
    }

    /**
     * Looks for the attached device and returns its type, with bit 0x10 set when the stored
     * configuration is in the new format, or a negative code.
     */
    public int queryDevice()
    {
        try {
            device = ModularDevice.attached();
        }
        catch (IOException e) {
            device = null;
            return PRANK_COMMUNICATION_ERROR;
        }
        if (device == null)
            return PRANK_NOT_FOUND;
        if (device.profileSize() == NEW_PROFILE_SIZE)
            return device.type() | 0x10;
        return device.type();
    }

    /**
     * returns the 36-byte version reply of the device, empty when no device answers
     */
    public byte[] version()
    {
        if (device == null)
            return new byte[0];
        return device.version();
    }

    /**
     * returns the USB product id of the device that answered the last query, 0 when none did
     */
    public int getpid()
    {
        if (device == null)
            return 0;
        return device.pid();
    }

    public void unHookKeyboard()
    {
        // the stand-in device has no keyboard hook to remove
    }

    public void resetPOS()
    {
        // the stand-in device needs no reset to act as a keyboard again
    }

    /**
     * Reads size bytes of the stored configuration, empty when that fails.
     */
    public byte[] uploadProfile( int size )
    {
        if (device == null || device.profileSize() != size)
            return new byte[0];
        byte[] buf = new byte[size];
        try {
            for (int off = 0; off < size; off += BLOCK_SIZE) {
                progress = off * 100 / size;
                device.readProfile(off, buf, Math.min(BLOCK_SIZE, size - off));
            }
        }
        catch (IOException e) {
            return new byte[0];
        }
        finally {
            progress = 100;
        }
        return buf;
    }

    /**
     * Writes len bytes of buf as the device's configuration; returns len, or a negative code.
     */
    public int downloadProfile( byte[] buf, int len )
    {
        return send(buf, len, false);
    }

    /**
     * Sends a firmware image; returns len, or ECODE_NO_ACK_RESPONSE when a block is not acknowledged.
     */
    public int codeUpdateFirmware( byte[] code, int len )
    {
        return send(code, len, true);
    }

    /**
     * returns the percentage of the running transfer, 100 when none runs
     */
    public int getProgress()
    {
        return progress;
    }

    private int send( byte[] buf, int len, boolean firmware )
    {
        if (device == null)
            return PRANK_NOT_FOUND;
        try {
            for (int off = 0; off < len; off += BLOCK_SIZE) {
                progress = off * 100 / len;
                if (firmware)
                    device.writeFirmware(off, buf, Math.min(BLOCK_SIZE, len - off));
                else
                    device.writeProfile(off, buf, Math.min(BLOCK_SIZE, len - off));
            }
        }
        catch (IOException e) {
            return ECODE_NO_ACK_RESPONSE;
        }
        finally {
            progress = 100;
        }
        return len;
    }
}
