/*
 * Stand-in for the modular POS device and its USB driver, which are not here. The device is kept
 * in the folder named by the system property prank.device (unset, or no such folder: no device
 * attached). In it, device.properties gives type, pid, firmware, config and name; profile.bin is
 * the configuration stored in the device (absent: none); firmware.bin is the last image received.
 */
package BrivoLor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

class ModularDevice
{
    private final File folder;
    private final Properties props = new Properties();

    private ModularDevice( File folder ) throws IOException
    {
        this.folder = folder;
        try (FileInputStream in = new FileInputStream(new File(folder, "device.properties"))) {
            props.load(in);
        }
    }

    /**
     * returns the device attached now, or null when none is
     */
    static ModularDevice attached() throws IOException
    {
        String name = System.getProperty("prank.device");
        if (name == null || !new File(name).isDirectory())
            return null;
        return new ModularDevice(new File(name));
    }

    int type()
    {
        return Integer.parseInt(props.getProperty("type").trim());
    }

    int pid()
    {
        return Integer.decode(props.getProperty("pid").trim());
    }

    /**
     * the size of the stored configuration, 0 when there is none
     */
    int profileSize()
    {
        return (int) profile().length();
    }

    /**
     * the 36-byte version reply: firmware major, minor, configuration major, minor, and the
     * configuration name padded with zeros, or all 0xff when no configuration is stored
     */
    byte[] version()
    {
        byte[] reply = new byte[36];
        String[] fw = props.getProperty("firmware").trim().split("\\.");
        String[] cfg = props.getProperty("config").trim().split("\\.");
        reply[0] = Byte.parseByte(fw[0]);
        reply[1] = Byte.parseByte(fw[1]);
        reply[2] = Byte.parseByte(cfg[0]);
        reply[3] = Byte.parseByte(cfg[1]);
        if (!profile().isFile())
            Arrays.fill(reply, 4, 36, (byte) 0xff);
        else {
            byte[] name = props.getProperty("name", "").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, reply, 4, Math.min(name.length, 32));
        }
        return reply;
    }

    void readProfile( int offset, byte[] buf, int len ) throws IOException
    {
        pause();
        try (RandomAccessFile f = new RandomAccessFile(profile(), "r")) {
            f.seek(offset);
            f.readFully(buf, offset, len);
        }
    }

    void writeProfile( int offset, byte[] buf, int len ) throws IOException
    {
        write(profile(), offset, buf, len);
    }

    void writeFirmware( int offset, byte[] buf, int len ) throws IOException
    {
        write(new File(folder, "firmware.bin"), offset, buf, len);
    }

    private File profile()
    {
        return new File(folder, "profile.bin");
    }

    /**
     * stores one block; the first block starts the file anew
     */
    private void write( File file, int offset, byte[] buf, int len ) throws IOException
    {
        pause();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            if (offset == 0)
                f.setLength(0);
            f.seek(offset);
            f.write(buf, offset, len);
        }
    }

    /**
     * a block takes a little time on the wire
     */
    private void pause()
    {
        try {Thread.sleep(5);}
        catch (InterruptedException e) {}
    }
}
