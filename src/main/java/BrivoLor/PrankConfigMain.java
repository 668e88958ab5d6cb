package BrivoLor;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The PRANK Configuration Main Application. It holds the configuration profile in memory and
 * starts each device operation in a PrankProgressDialog.
 */
public class PrankConfigMain extends JFrame
{
    // settings of the configuration in memory, shared with the dialog also when it has no parent
    public static boolean g_fwCheck = true;        // false once a query finds firmware too old
    public static boolean g_isconnection = false;  // a query has found a device
    public static boolean g_32kv3 = false;
    public static boolean Modified = false;        // unsaved edits in memory
    public static int g_kbtype = 0;
    public static int g_msrtype = 0;
    public static int g_msrtrackenable = 0;
    public static int g_32kPad = 0;
    public static int g_configformat = 0;          // 0: 2796-byte profile, 1: 3056-byte profile
    public static String g_cfgver = null;
    public static File infile = null;

    public JButton btnUploadKbd = new JButton("Upload");
    public JButton btnDownloadKbd = new JButton("Download");
    private JMenuItem miUpload = new JMenuItem("Upload");
    private JMenuItem miDownload = new JMenuItem("Download");

    private PrankSystem system;
    byte[] profile;                                 // the configuration in memory

    public PrankConfigMain( PrankSystem _system )
    {
        super("PRANK Configuration");
        system = _system;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenu device = new JMenu("Device");
        JMenuItem miQuery = new JMenuItem("Query Device");
        JMenuItem miFirmware = new JMenuItem("Update Firmware...");
        device.add(miQuery);
        device.add(miUpload);
        device.add(miDownload);
        device.add(miFirmware);
        JMenuBar bar = new JMenuBar();
        bar.add(device);
        setJMenuBar(bar);

        ActionListener upload = e -> new PrankProgressDialog(this, system, "Upload Profile").upload();
        ActionListener download = e -> new PrankProgressDialog(this, system, "Download Profile").download(profile);
        miQuery.addActionListener(e -> new PrankProgressDialog(this, system, "Query Device").query());
        miUpload.addActionListener(upload);
        btnUploadKbd.addActionListener(upload);
        miDownload.addActionListener(download);
        btnDownloadKbd.addActionListener(download);
        miFirmware.addActionListener(e -> updateFirmware());

        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(btnUploadKbd);
        getContentPane().add(btnDownloadKbd);
        btnUploadKbd.setEnabled(false);
        btnDownloadKbd.setEnabled(false);
        updateMenuBar();
        resetConfiguration();
        setSize(400, 200);
        setLocationRelativeTo(null);
    }

    public static void setConfigFormat( int format )
    {
        g_configformat = format;
    }

    /**
     * Enables Upload and Download in the menu while a device is connected.
     */
    public void updateMenuBar()
    {
        miUpload.setEnabled(g_isconnection);
        miDownload.setEnabled(g_isconnection);
    }

    /**
     * Starts a blank configuration for the settings now set.
     */
    public void resetConfiguration()
    {
        profile = new byte[g_configformat == 1 ? PrankSystem.NEW_PROFILE_SIZE : PrankSystem.OLD_PROFILE_SIZE];
    }

    /**
     * Takes an uploaded profile as the configuration in memory; false when its size is unknown.
     */
    public boolean setProfile( byte[] buffer )
    {
        if (buffer.length == PrankSystem.OLD_PROFILE_SIZE)
            setConfigFormat(0);
        else if (buffer.length == PrankSystem.NEW_PROFILE_SIZE)
            setConfigFormat(1);
        else {
            JOptionPane.showMessageDialog(this, "The uploaded profile has " + buffer.length + " bytes, not " + PrankSystem.OLD_PROFILE_SIZE + " or " + PrankSystem.NEW_PROFILE_SIZE + ".", "Alert", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        profile = buffer;
        return true;
    }

    /**
     * No supported device: Upload and Download are disabled.
     */
    public void resetFrame()
    {
        g_isconnection = false;
        btnUploadKbd.setEnabled(false);
        btnDownloadKbd.setEnabled(false);
        updateMenuBar();
    }

    private void updateFirmware()
    {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            byte[] image = Files.readAllBytes(chooser.getSelectedFile().toPath());
            new PrankProgressDialog(this, system, "Update Firmware").codeUpdateFirmware(image);
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Cannot read " + chooser.getSelectedFile() + "\n" + e.getMessage(), "Alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main( String[] args )
    {
        PrankSystem system = new PrankSystem();
        EventQueue.invokeLater(() -> new PrankConfigMain(system).setVisible(true));
    }
}
