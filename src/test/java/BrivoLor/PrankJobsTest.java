/*
 * Drives the configuration program end to end: each test writes a device folder, points the
 * prank.device system property at it, then clicks the menu items and buttons of a visible
 * PrankConfigMain or calls a PrankProgressDialog directly, and checks the message boxes shown and
 * the bytes left in profile.bin and firmware.bin. The helpers work by polling from the test thread
 * while Swing runs on the event thread: click waits until the status read through probe leaves
 * BUSY, answer finds the next JOptionPane, presses one of its buttons and waits for it to close,
 * and waitDone expects DONE. Static settings of PrankConfigMain outlive a test, so start resets
 * them, and stop fails the test if any thread threw.
 */
package BrivoLor;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs, run as a user runs them: through the main window's menu and buttons,
 * or the dialog's public calls, against a device folder of the stand-in.
 */
public class PrankJobsTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One PrankSystem serves the window and every dialog a test makes, so the device found by a
     * query through the window is the one later transfers use.
     */
    private final PrankSystem system = new PrankSystem();
    private final List<Throwable> thrown = new ArrayList<>();
    /**
     * A concurrent set, because the AWT listener adds windows on the event thread while answer
     * reads it on the test thread.
     */
    private final Set<Object> shown = ConcurrentHashMap.newKeySet();
    private final AWTEventListener showing = e -> {
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN)
            shown.add(e.getSource());
    };
    private PrankConfigMain main;
    private PrankProgressDialog probe;

    @Before
    public void start() throws Exception
    {
        // Catches exceptions on every thread, including the event thread and progress threads, so
        // stop reports them instead of letting them pass unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        Toolkit.getDefaultToolkit().addAWTEventListener(showing, AWTEvent.COMPONENT_EVENT_MASK);
        // the settings of a program just started
        PrankConfigMain.g_fwCheck = true;
        PrankConfigMain.g_32kv3 = false;
        PrankConfigMain.g_kbtype = 0;
        // Format 0 makes the constructor's resetConfiguration allocate a blank 2796-byte profile.
        PrankConfigMain.setConfigFormat(0);
        PrankConfigMain.g_isconnection = false;
        // invokeAndWait builds the window on the event thread and returns only once main is set.
        EventQueue.invokeAndWait(() -> {
            main = new PrankConfigMain(system);
            main.setVisible(true);
        });
        // Runs no job itself; it is used only to read the status, so the helpers rely on that
        // status following the jobs of other dialogs too.
        probe = new PrankProgressDialog(system, "probe");
    }

    @After
    public void stop() throws Exception
    {
        // Waits first so a job still running cannot add to thrown after the check or touch the
        // disposed window.
        waitDone();
        main.dispose();
        Toolkit.getDefaultToolkit().removeAWTEventListener(showing);
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void queryShowsTheDeviceAndTakesItsSettings() throws Exception
    {
        // With a 3056-byte profile, queryDevice returns 4 | 0x10 = 20, marking the new format.
        device(4, "3.27", new byte[3056]);
        assertEquals("Touch Display I/O Module\nApplication Firmware V03.27\nConfiguration File V0112\nConfiguration Name: Shop 7", query());
        assertTrue(main.btnUploadKbd.isEnabled() && main.btnDownloadKbd.isEnabled() && item("Upload").isEnabled() && item("Download").isEnabled());
        assertEquals(4, PrankConfigMain.g_kbtype);
        assertEquals(2, PrankConfigMain.g_msrtype);
        assertEquals(1, PrankConfigMain.g_32kPad);
        assertEquals(3056, main.profile.length);
    }

    @Test
    public void uploadReadsTheProfileWhileTheBarMoves() throws Exception
    {
        // Seeded by its size, so the same bytes come back on every run.
        byte[] profile = random(2796);
        device(2, "3.27", profile);
        query();
        Set<Integer> bar = new TreeSet<>();
        // Samples the showing progress bar every 5 ms; a TreeSet keeps each distinct value once.
        Thread watch = new Thread(() -> {
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows()) {
                    Component b = find(w, c -> c instanceof JProgressBar && c.isShowing());
                    if (b != null)
                        bar.add(((JProgressBar) b).getValue());
                }
                try {Thread.sleep(5);}
                catch (InterruptedException e) {return;}
            }
        });
        watch.start();
        click(main.btnUploadKbd);
        assertEquals("Upload Complete !!", answer("OK"));
        watch.interrupt();
        assertArrayEquals(profile, main.profile);
        assertEquals(0, PrankConfigMain.g_configformat);
        // only ProgressDisplayThread puts values other than 10, 20, 90 and 100 on the bar
        assertTrue(bar.toString(), bar.stream().anyMatch(v -> v > 20 && v < 100 && v != 90));
    }

    @Test
    public void dialogWithoutParentUploadsToAFileThenDownloadsAndUpdates() throws Exception
    {
        byte[] profile = random(2796), other = new byte[2796], image = image("4601");
        File dev = device(2, "3.27", profile);
        File out = new File(tmp.getRoot(), "x.profile");
        PrankProgressDialog dialog = new PrankProgressDialog(system, "Upload");
        // Without a parent window the uploaded profile goes to the named file.
        dialog.upload(out.getPath());
        assertEquals(PrankProgressDialog.BUSY, dialog.getStatus());
        // Each step waits for the last one, since a request while busy starts nothing.
        waitDone();
        assertArrayEquals(profile, Files.readAllBytes(out.toPath()));
        dialog.download(other);
        waitDone();
        assertArrayEquals(other, Files.readAllBytes(new File(dev, "profile.bin").toPath()));
        dialog.codeUpdateFirmware(image);
        waitDone();
        assertArrayEquals(image, Files.readAllBytes(new File(dev, "firmware.bin").toPath()));
    }

    @Test
    public void downloadWritesTheProfileInMemory() throws Exception
    {
        File dev = device(2, "3.27", null);
        query();
        new Random(2).nextBytes(main.profile);
        click(main.btnDownloadKbd);
        assertEquals("Download Complete !!", answer("OK"));
        assertArrayEquals(main.profile, Files.readAllBytes(new File(dev, "profile.bin").toPath()));
    }

    @Test
    public void firmwareUpdateSendsTheChosenImage() throws Exception
    {
        File dev = device(2, "3.27", null);
        byte[] image = image("4601");
        assertEquals("Update Complete !!", updateFirmware(image));
        assertArrayEquals(image, Files.readAllBytes(new File(dev, "firmware.bin").toPath()));
    }

    @Test
    public void aRequestWhileBusyStartsNothing() throws Exception
    {
        byte[] profile = random(2796);
        File dev = device(2, "3.27", profile);
        File out = new File(tmp.getRoot(), "x.profile");
        // The download comes while this upload is still BUSY; profile.bin keeping its bytes shows
        // it never ran.
        new PrankProgressDialog(system, "first").upload(out.getPath());
        new PrankProgressDialog(system, "second").download(new byte[2796]);
        waitDone();
        assertArrayEquals(profile, Files.readAllBytes(out.toPath()));
        assertArrayEquals(profile, Files.readAllBytes(new File(dev, "profile.bin").toPath()));
    }

    @Test
    public void noDeviceOrCancelTakesNothing() throws Exception
    {
        // A folder that does not exist makes attached() return null, so queryDevice returns
        // PRANK_NOT_FOUND.
        System.setProperty("prank.device", new File(tmp.getRoot(), "unplugged").getPath());
        assertEquals("No supported device was found.", query());
        assertFalse(main.btnUploadKbd.isEnabled() || main.btnDownloadKbd.isEnabled() || item("Upload").isEnabled());
        assertEquals("Firmware update Failed, Query Toshiba Modular Device Error !", updateFirmware(image("4601")));

        device(2, "3.27", null);
        click(item("Query Device"));
        // Cancel on the first box of the query leaves the settings of a new program, g_kbtype 0.
        answer("Cancel");
        waitDone();
        assertFalse(main.btnUploadKbd.isEnabled());
        assertEquals(0, PrankConfigMain.g_kbtype);
    }

    @Test
    public void oldFirmwareRefusesTheNewFormat() throws Exception
    {
        byte[] profile = random(3056);
        // Firmware 3.26 with a 3056-byte profile: the new format needs at least 3.27.
        File dev = device(2, "3.26", profile);
        assertTrue(query().endsWith("Firmware Version and Configuration Format not Match\nPlease update firmware to new version(>=3.27)"));
        click(main.btnUploadKbd);
        assertTrue(answer("OK").startsWith("Firmware Version and Configuration Format not Match"));
        // The refused upload leaves the blank 2796-byte profile from start.
        assertArrayEquals(new byte[2796], main.profile);
        PrankConfigMain.setConfigFormat(1);     // the user selects the new format
        click(main.btnDownloadKbd);
        assertTrue(answer("OK").startsWith("Firmware Version and Configuration Format not Match"));
        assertArrayEquals(profile, Files.readAllBytes(new File(dev, "profile.bin").toPath()));
    }

    @Test
    public void aDeviceWithoutConfigurationHasNothingToUpload() throws Exception
    {
        // With no profile.bin, version() fills bytes 4 to 35 with 0xff and profileSize() is 0.
        device(4, "3.27", null);
        assertTrue(query().endsWith("Configuration File doesn't exist in Device\nPlease Write Configuration to Device"));
        click(main.btnUploadKbd);
        assertEquals("Configuration File doesn't exist in Device\nPlease Write Configuration to Device", answer("OK"));
        assertArrayEquals(new byte[3056], main.profile);

        device(2, "3.27", null);                // types 1-3 try, and the transfer fails
        query();
        click(main.btnUploadKbd);
        assertEquals("Upload Failed, Please Try Again !", answer("OK"));
        assertArrayEquals(new byte[3056], main.profile);
    }

    @Test
    public void downloadToAnotherTypeOrFailingDeviceIsRefused() throws Exception
    {
        device(2, "3.27", null);
        query();
        // Re-points the property after querying type 2, so the download meets a type 1 device.
        File other = device(1, "3.27", null);
        click(main.btnDownloadKbd);
        assertEquals("Device type not match !!", answer("OK"));
        assertFalse(new File(other, "profile.bin").exists());

        // A directory named profile.bin makes the write throw, so send returns
        // ECODE_NO_ACK_RESPONSE.
        new File(device(2, "3.27", null), "profile.bin").mkdir();  // the device cannot store it
        click(main.btnDownloadKbd);
        assertEquals("Download Failed !!", answer("OK"));
    }

    @Test
    public void firmwareForAnotherDeviceOrUnacknowledgedIsRefused() throws Exception
    {
        File dev = device(2, "3.27", null);
        // Headers 4604 and the two-byte 46 both fail the device check, so nothing is written.
        assertEquals("Firmware update Failed, Device not match !", updateFirmware(image("4604")));
        assertEquals("Firmware update Failed, Device not match !", updateFirmware("46".getBytes()));
        assertFalse(new File(dev, "firmware.bin").exists());

        // The write of the first block throws, send returns -4, and the dialog shows No ACK
        // Response!.
        new File(dev, "firmware.bin").mkdir();  // the device cannot store it
        assertEquals("No ACK Response!", updateFirmware(image("4601")));
    }

    /**
     * makes a device folder of the stand-in and attaches it
     */
    private File device( int type, String firmware, byte[] profile ) throws Exception
    {
        File dir = tmp.newFolder();
        // firmware 3.27 becomes version bytes 3 and 27, shown as V03.27; config 1.12 becomes 1 and
        // 12, shown as V0112; name fills bytes 4 on.
        Files.writeString(new File(dir, "device.properties").toPath(), "type=" + type + "\npid=0x4672\nfirmware=" + firmware + "\nconfig=1.12\nname=Shop 7\n");
        if (profile != null)
            Files.write(new File(dir, "profile.bin").toPath(), profile);
        // attached() reads the property at every query, so a later call replaces this device.
        System.setProperty("prank.device", dir.getPath());
        return dir;
    }

    private static byte[] random( int size )
    {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * a firmware image whose header names the device type
     */
    private static byte[] image( String header )
    {
        byte[] b = random(5000);
        // The header overwrites the first bytes; for these ASCII digits length() equals the byte
        // count.
        System.arraycopy(header.getBytes(), 0, b, 0, header.length());
        return b;
    }

    private String query() throws Exception
    {
        click(item("Query Device"));
        // A query shows two boxes: one with an Ok button first, then the result with OK, whose
        // text is returned.
        answer("Ok");
        return answer("OK");
    }

    /**
     * Update Firmware... with the image chosen in the file chooser; returns the message shown
     */
    private String updateFirmware( byte[] image ) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(), image);
        click(item("Update Firmware..."));
        // The chooser is changed on the event thread, which its modal dialog keeps pumping;
        // approveSelection closes it with APPROVE_OPTION.
        JFileChooser chooser = (JFileChooser) waitFor(c -> c instanceof JFileChooser);
        EventQueue.invokeLater(() -> {
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
        return answer("OK");
    }

    private JMenuItem item( String text )
    {
        // Menu 0 is Device, whose entries are all JMenuItems with no separators, so the cast
        // holds.
        for (Component c : main.getJMenuBar().getMenu(0).getMenuComponents())
            if (((JMenuItem) c).getText().equals(text))
                return (JMenuItem) c;
        throw new AssertionError(text);
    }

    /**
     * clicks a button of the main window once the last operation has ended, as a user does
     */
    private void click( AbstractButton b ) throws Exception
    {
        waitIdle();
        // invokeLater, not invokeAndWait, because the click can open a modal box that blocks until
        // answered, and only this thread answers it.
        EventQueue.invokeLater(b::doClick);
    }

    /**
     * presses the button of the message box that shows next, and returns its message
     */
    private String answer( String button ) throws Exception
    {
        JOptionPane pane = (JOptionPane) waitFor(c -> c instanceof JOptionPane);
        Window w = (Window) pane.getTopLevelAncestor();
        // the box clears its answer when its shown event comes, so a click before that is lost
        for (int i = 0; i < 1000 && !shown.contains(w); i++)
            Thread.sleep(20);
        // Presses the button whose text matches exactly, so Ok and OK are different buttons.
        EventQueue.invokeLater(((AbstractButton) find(pane, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())))::doClick);
        // Waiting for the close keeps the next answer from finding this same pane.
        while (w.isShowing())
            Thread.sleep(20);
        return String.valueOf(pane.getMessage());
    }

    private Component waitFor( Predicate<Component> p ) throws Exception
    {
        // Gives up after 1000 looks of 20 ms, about 20 seconds.
        for (int i = 0; i < 1000; i++) {
            for (Window w : Window.getWindows()) {
                // Disposed windows stay in getWindows(), so only showing ones are searched.
                Component c = w.isShowing() ? find(w, p) : null;
                if (c != null)
                    return c;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing shown");
    }

    private static Component find( Component c, Predicate<Component> p )
    {
        // Depth first, so the first match in component order wins.
        if (p.test(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, p);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void waitDone() throws Exception
    {
        waitIdle();
        assertEquals(PrankProgressDialog.DONE, probe.getStatus());
    }

    private void waitIdle() throws Exception
    {
        // Stops after about 20 seconds even when still BUSY, leaving waitDone's check to fail.
        for (int i = 0; i < 1000 && probe.getStatus() == PrankProgressDialog.BUSY; i++)
            Thread.sleep(20);
    }
}
