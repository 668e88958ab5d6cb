/*
 * Runs one of four device operations on a background thread while a non-modal progress dialog
 * reports what is happening: query, profile upload, profile download and firmware update. Each
 * public starter stores the operation code and its input in static fields, sets status to BUSY and
 * starts a thread on run(). run() clears a local Kernel directory and queries the device type and
 * version through PrankSystem, with up to getRetry() attempts. It then performs the transfer,
 * updates fields of the parent PrankConfigMain and closes the dialog. When it finishes normally it
 * also sets status to DONE and shows a summary. Because operation, status and the byte buffers are
 * static, every instance shares them, and getStatus lets callers poll for the end of the work.
 */
package BrivoLor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The object serves both as the dialog and as the Runnable its worker thread executes, so run()
 * can drive jpb and title directly.
 */
public class PrankProgressDialog extends JDialog implements Runnable
{      
    /**
     * initializes the Progress Dialog.  Constructor.
     */
    public PrankProgressDialog( PrankConfigMain parent, PrankSystem _system, String msg)
    {
        // non-modal dialog
        super( parent, "Toshiba Modular Device Progress Dialog", false );
        // The PrankSystem carries out every device exchange (query, version, upload, download,
        // firmware, reset) that run() performs.
        system = _system;               // retrieve the pointer to the PrankSystem
        main = parent;                  // retrieve the pointer to the PRANK Configuration Main Application
        // titleMsg is static, so the message given here replaces the one from any earlier
        // instance, and initComponents later copies it into the label.
        titleMsg = msg;
    }
    /**
     * With no parent, main is null, so run() skips the steps guarded by main != null; an upload
     * then writes the profile to a file instead of handing it to the main window.
     */
    public PrankProgressDialog( PrankSystem _system, String msg)
    {
        this( null, _system, msg );      // reuse the other constructor
    }


    /**
     * Initialize the dialog
     */
    private void initComponents()
    {
        // The label and progress bar are created only here, so setTitle, setStatus and setProgress
        // throw NullPointerException if they are called before run() has built the components.
        title = new JLabel();
        jpb = new JProgressBar();
        jpb.setPreferredSize(new Dimension(180,20));

        // Glue above and below keeps the progress bar vertically centred in the panel, and the
        // rigid area adds a fixed 5-pixel gap above it.
        JPanel action_strip = new JPanel();
        action_strip.setLayout(new BoxLayout(action_strip, BoxLayout.Y_AXIS));
        action_strip.add(Box.createVerticalGlue());                         // glue at top
        action_strip.add(Box.createRigidArea(new Dimension(5, 5)));         // spacer above the progress bar
        action_strip.add(jpb);    // add the progress bar
        action_strip.add(Box.createVerticalGlue());                         // glue spacer at bottom

        // basic dialog setup
        this.setLocation(300,200);
        // The size must be set before getBounds is read below, because the centring uses this
        // 400x200 size; the 300,200 location is replaced there.
        this.setSize(400,200);

        // The label takes the static titleMsg from construction time; run() later overwrites it
        // with phase names such as the query message.
        title.setText(titleMsg);
        title.setHorizontalAlignment(title.CENTER);
        // The label sits in the north region and the bar strip in the centre region of the content
        // pane's BorderLayout.
        getContentPane().add(title,BorderLayout.NORTH);

        getContentPane().add( action_strip, BorderLayout.CENTER );

        // A 0 to 100 range lets run() pass percentages straight to setValue. With string painting
        // on, the bar shows any text set by setString in place of the percent figure.
        jpb.setMinimum(0); jpb.setMaximum(100);
        jpb.setStringPainted(true);

        // The dialog is centred on the screen: on a 1920x1080 display the corner becomes
        // ((1920-400)/2, (1080-200)/2) = (760, 440).
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle r = this.getBounds();
        this.setLocation((d.width-r.width)/2,(d.height-r.height)/2);
    }

    /**
     * The event argument is ignored, which is why run() passes null. The dialog is hidden first
     * and then disposed to release its native resources.
     */
    public void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Sets the title label to a new message
     */
    public void setTitle( String s )            
    {
        // A null message is ignored and the previous text stays. This overrides the inherited
        // Dialog.setTitle, so it changes the label, not the window's title bar.
        if( s != null )
            title.setText(s);
    }

    /**
     * Sets the status strip to a new status message
     */
    public void setStatus( String newStatus )            
    {
        // A null status is ignored. A non-null one replaces the text painted on the bar.
        if( newStatus != null )
            jpb.setString(newStatus);
    }

    /**
     * Sets the progress in the progress bar
     */
    public void setProgress( int percentage )
    {
        // JProgressBar's model clamps the value to its 0 to 100 range, so setProgress(150) shows
        // 100 and setProgress(-5) shows 0.
        jpb.setValue(percentage);
    }

    /**
     * Thread run() method
     */
    public void run()
    {
        // These locals collect the query results: MSR type and 32k-pad flag, both from the product
        // id, and the kind of final message. errmsg_flag 1 means a plain information dialog.
        // MsgPadType holds the summary shown at the end, and an empty string suppresses it.
        int msrType = 1;
        int pad32k = 0;
        int errmsg_flag = 1;
        String MsgPadType = "No supported device was found.";
        boolean CrystalSupportPad=false;
        
        int pid = 0;
        
        // op starts as YES so the later checks go ahead unless a dialog changes it.
        // showOptionDialog returns the index of the chosen button: "Ok" is index 0, equal to
        // YES_OPTION, "Cancel" gives 1 and closing the window gives -1.
        int op = JOptionPane.YES_OPTION;
        Object [] options ={"Ok","Cancel"};

        
        
        // operation is UnDef when run() is called without a starter or after a finished run has
        // reset it, so the method only closes the dialog.
        if (operation == UnDef)
        {
            closeDialog(null);
            return;        
            
            
        }        
        
        // delete the Kernel directory first
        try {
            // The Kernel path is relative to the working directory. Its direct children are
            // deleted first because File.delete fails on a non-empty directory. Any exception is
            // swallowed, so the operation continues even when the cleanup fails.
            File f=new File("Kernel");
            if (f.exists())
            {
                File [] files = f.listFiles();
                for (int i=0;i<files.length;i++)
                    files[i].delete();
                f.delete();
            }
        }        
        
        catch (Exception e) {            
        }
        
        delay(300);
        // The query asks for confirmation before talking to the device. Choosing Cancel or closing
        // the prompt sets DONE and returns without building the progress components.
        if( operation == QUERY ) {
            delay(1500);
            op = JOptionPane.showOptionDialog(main, "Start Device Communications.\nPlease do not use the Device or Pointer \nafter Communications Starts", "Query/Download/Upload", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,options,options[0]);
            if (op != JOptionPane.YES_OPTION)
            {
                status = DONE;
                closeDialog(null);
                return;
            }
            // Components are built only after the confirmation, since setVisible and the jpb/title
            // calls below depend on them.
            initComponents();
            // show the dialog and wait a little bit
            setVisible( true );
            delay( 250 );
            
            system.unHookKeyboard(); // remove any hook on the keyboard
            // When getRetry returns zero or less the loop never runs, deviceType stays 0 and the
            // main window is reset through resetFrame.
            int attempts = system.getRetry();        // get the number of attempts to make to the POS system            
            int configtype =0,deviceType = 0;
            
            title.setText("Query Phase, Please Wait....");
            for (int i=0; i<attempts; i++) {
                jpb.setString("Query Toshiba Modular Device.." + (i+1));
                jpb.setValue(20);
                deviceType = system.queryDevice();
                // Bit 0x10 in the query result marks the new configuration format (configtype 1).
                // The low nibble is the device type, so 0x12 gives configtype 1 and type 2. Without
                // bit 0x10 nothing is masked, so a result with bits 0x20 and above set stays outside
                // the 1-7 range that the later checks accept.
                if ( (deviceType & 0x10) != 0)
                {
                    configtype =1;
                    deviceType&=0xf;
                }
                else
                    configtype =0; 
                
                byte [] buffer=null;
                
                // The version reply is expected to be 36 bytes: bytes 0 and 1 are the firmware
                // major and minor numbers, bytes 2 and 3 the configuration version, and bytes 4 to
                // 35 a 32-byte configuration name.
                buffer = system.version();                
                
                pid = system.getpid();
                
                // g_fwCheck becomes true for firmware above 3.26, since 0x1a is 26: for example
                // 3.27 or 4.00 gives true, while 3.26 on a type 1 to 3 device gives false. Devices
                // for which isKeelung is false always pass.
                if (buffer != null && buffer.length == 36)  //版本小于3.26 ,不支援新 config format
                {
                        if (buffer[0]>0x03)
                            main.g_fwCheck = true;
                        else if (buffer[0] == 0x03 && buffer[1]>0x1a) //大於3.26
                            main.g_fwCheck = true;
                        else if (!isKeelung(deviceType))
                            main.g_fwCheck = true;
                        else
                            main.g_fwCheck = false;
                }
                
                // The summary text and button enabling are only done when the device answered with
                // a nonzero type and a full 36-byte version reply.
                if (buffer != null && deviceType != 0 && buffer.length == 36)
                {
                    //get config file name
                    int k=32;
                    // k ends as the index of the first zero byte in the name field, or 32 if there
                    // is none. It is later used as the length in new String(buffer, 4, k).
                    for (k=0; k<32; k++)
                    {
                        if (buffer[k+4]==0)
                        {
                            break;
                        }
                    }
                    if ((configtype == 0)&&(deviceType == 0))                        
                            deviceType = 3;                                            
                    
                    // Type codes are mapped to display names. Codes 0x04 and 0x05 share a label
                    // and are told apart later by CrystalSupportPad.
                    if (deviceType == 0) {
                        MsgPadType = new String("No supported device was found.");
                    }
                    else if (deviceType == 0x01) {
                        MsgPadType = new String("ANPOS II Keyboard");
                    }
                    else if (deviceType == 0x02) {		
                        MsgPadType = new String("67-Key Keyboard");	
                    }
                    else if (deviceType == 0x03) {
                        MsgPadType = new String("CANPOS II Keyboard");
                    }
                    else if (deviceType == 0x04) {
                        MsgPadType = new String("Touch Display I/O Module");
                    }
                    else if (deviceType == 0x05) {
                        MsgPadType = new String("Touch Display I/O Module");
                    }
                    else if (deviceType == 0x06) {
                        MsgPadType = new String("Touch Display I/O Module PLU");
                    }
                    else if (deviceType == 0x07) {
                        MsgPadType = new String("67-Key/LCD Keyboard");
                    }
                    // firmware version
                    String strFwVer = "";
                    // configuration version
                    String strCfgVer = "";
                    int bFullFF=1;
                    // Each version byte is padded to two digits: firmware bytes 3 and 27 give
                    // "03.27", and configuration bytes 1 and 5 give "0105". The char '0' plus a
                    // String concatenates as text, not as a number.
                    if (buffer[0] < 10)
                        strFwVer += '0' + Byte.toString(buffer[0]) + '.';
                    else
                        strFwVer += Byte.toString(buffer[0]) + '.';
                    if (buffer[1] < 10)
                        strFwVer += '0' + Byte.toString(buffer[1]);
                    else
                        strFwVer += Byte.toString(buffer[1]);

                    if (buffer[2] < 10)
                        strCfgVer += '0' + Byte.toString(buffer[2]);
                    else
                        strCfgVer += Byte.toString(buffer[2]);
                    if (buffer[3] < 10)
                        strCfgVer += '0' + Byte.toString(buffer[3]);
                    else
                        strCfgVer += Byte.toString(buffer[3]);
                    
                    // A name field made entirely of 0xFF bytes is treated as no stored
                    // configuration. bFullFF drops to 0 at the first byte that differs.
                    for (int s=0; s<32; s++)
                    {
                        if (buffer[s+4]!=(byte)0xff)
                        {
                            bFullFF=0;
                            break;
                        }
                    }
                    
                    // errmsg_flag 2 makes the final summary appear as a warning dialog instead of
                    // a plain message.
                    if (bFullFF==1)
                    {
                        // The message and the warning flag are chosen in priority order: an empty
                        // configuration first, then a firmware/format mismatch, then the plain
                        // version summary.
                        MsgPadType = new String(MsgPadType + "\n" + "Application Firmware V" + strFwVer + "\n" + "Configuration File doesn't exist in Device"+ "\n" + "Please Write Configuration to Device");
                        errmsg_flag=2;
                    }
                    else
                    if ((main.g_fwCheck==false)&&(configtype==1))
                    {
                        // This case is reached when the device reports the new format (configtype
                        // 1) but g_fwCheck is false, meaning firmware 3.26 or older on a type 1 to
                        // 3 device.
                        MsgPadType = new String(MsgPadType + "\n" + "Application Firmware V" + strFwVer + "\n" + "Configuration File V" + strCfgVer + "\n" + "Firmware Version and Configuration Format not Match" + "\n" + "Please update firmware to new version(>=3.27)");
                        errmsg_flag=2;
                         
                    }
                    else if (configtype == 0 && isKeelung(deviceType))
                        MsgPadType = new String(MsgPadType + "\n" + "Application Firmware V" + strFwVer + "\n" + "Configuration File V" + strCfgVer);
                    else
                        MsgPadType = new String(MsgPadType + "\n" + "Application Firmware V" + strFwVer + "\n" + "Configuration File V" + strCfgVer + "\n" + "Configuration Name: " + new String(buffer,4,k));
                    //Enable the upload/download buttons even if the FW version doesn't match
                    if (main != null)
                    {
                        // The transfer buttons are enabled and the connection flag set even when
                        // one of the warnings above applies.
                        main.btnDownloadKbd.setEnabled(true);
                        main.btnUploadKbd.setEnabled(true);
                        main.g_isconnection = true;
                        main.updateMenuBar();
                    }                        
                }
                
                // Only a type from 1 to 7 with a 36-byte version reply ends the retries early.
                // Otherwise the next attempt overwrites deviceType, buffer and pid.
                if (deviceType >= 1 && deviceType <= 7 && buffer != null && buffer.length==36) {
                    jpb.setString("Toshiba Modular Device Found");
                    jpb.setValue(90);
                    delay(600);
                    break;
                }
            }
            
            // The device is reset once after the query loop, whether or not a device was found.
            system.resetPOS();
            if( main != null ) {
                // For type 0x02 the MSR type comes from the product id. The three listed ids get
                // 0, and otherwise an unset main.g_msrtype of 0 is replaced by 1 or the stored
                // value is kept.
                if(deviceType==0x02)
                {
                   if ((pid==0x4601)||(pid==0x4701)||(pid==0x4801)) //67key use no MSR
                       msrType = 0;
               	   else if( main.g_msrtype == 0 )	// no MSR type set yet
                    	msrType = 1;
                   else
                        msrType = main.g_msrtype;
                }
                else if(deviceType==0x04 || deviceType==0x05 || deviceType==0x06)
                {
                	// For the touch display types the 32k-pad flag is set only for the nine listed
                	// product ids, for example 0x4770 gives 1 and 0x4690 gives 0.
                	if(pid==0x4670 || pid==0x4770 || pid==0x4870 || pid==0x4671  || pid==0x4771  || pid==0x4871  || pid==0x4672  || pid==0x4772  || pid==0x4872)
                	{
                		pad32k = 1;
                	}
                	else
                	{
                		pad32k = 0;
                	}
                        
                        // The MSR type is derived from the product id, for example 0x4673 gives 1,
                        // 0x4774 gives 2 and 0x4890 gives 0; any unlisted id falls back to 1.
                        if(pid==0x4671  || pid==0x4771  || pid==0x4871 || pid==0x4673  || pid==0x4773  || pid==0x4873)
                        {
                             msrType = 1;
                        }
                        else if(pid==0x4672  || pid==0x4772  || pid==0x4872 || pid==0x4674  || pid==0x4774  || pid==0x4874)
                        {
                             msrType = 2;
                        }
                        else if(pid==0x4690  || pid==0x4790  || pid==0x4890)
                        {
                             msrType = 0;
                        }
                        else
                        {
                             msrType = 1;
                        }
                         
                        // Only type 0x05 sets CrystalSupportPad, which is later stored in
                        // main.g_32kv3 and is what distinguishes 0x05 from 0x04 after the type is
                        // folded.
                        if(deviceType==0x05)
                        {
                             CrystalSupportPad=true;  
                        }
                        else
                        {
                             CrystalSupportPad=false; 
                        }
                }
                    
                
                
                // A confirmation is needed only when the detected pad kind differs from
                // main.g_32kv3 or the utility memory holds unsaved changes. Choosing Ok also drops
                // main.infile.
                if( deviceType >= 1 && deviceType <= 7 ) {
                    op = JOptionPane.YES_OPTION;
                    if(main.g_32kv3!=CrystalSupportPad|| main.Modified)
                    {
                        op = JOptionPane.showOptionDialog(null, "New Device Configuration detected. \nConfiguration settings now in utility memory will be lost.", "Change Device Type", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,options,options[0]);
                        if (op == JOptionPane.YES_OPTION) 
                            main.infile=null;
                    }
                    
                    
                        
                    if (op == JOptionPane.YES_OPTION) 
                    {
                        // The cases fall through on purpose. For 0x05 the type becomes 4, then the
                        // 32k fields, config format 1, MSR fields and g_kbtype=4 are all set. For
                        // 0x07 the steps start at config format 1, for 0x02 at the MSR fields, and
                        // 0x01 or 0x03 set only g_kbtype.
                        switch( deviceType ) 
                        {
                            case 0x05:
                                deviceType = 0x04;
                            case 0x04:
                            case 0x06:
                                main.g_32kPad=pad32k;
                                main.g_32kv3=CrystalSupportPad;
                            case 0x07:
                                main.setConfigFormat(1);
                            case 0x02:
                                main.g_msrtype = msrType;
                                main.g_msrtrackenable = 0;
                            case 0x01:
                            case 0x03:
                                main.g_kbtype = deviceType;
                                break;         
                            default:
                                break;
                        }
                        
                        // Once the new device settings are stored, the modified flag is cleared
                        // before resetConfiguration rebuilds the main window's configuration.
                        main.Modified = false;
                        main.resetConfiguration();
                    }
                }    
                else
                    main.resetFrame();
            }                
        }                     
        
       else if( operation == UPLOAD ) {
            initComponents();
           
            // show the dialog and wait a little bit
            setVisible( true );
            delay( 250 );
            
            system.unHookKeyboard(); // remove any hook on the keyboard
            int attempts = system.getRetry();        // get the number of attempts to make to the POS system
            // configtype is overwritten on every query attempt, so after the loop it reflects the
            // last attempt's reply.
            int configtype =1;
            int deviceType = 0;
            byte [] versionBuffer=null;
            
            title.setText("Query Phase, Please Wait....");
            for (int i=0; i<attempts; i++) {
                jpb.setString("Query Toshiba Modular Device.." + (i+1));
                jpb.setValue(10);
                deviceType = system.queryDevice();
                if ( (deviceType & 0x10) != 0)
                {
                   configtype =1;
                   deviceType&=0xf;
                }
                else
                    configtype =0;
                
                versionBuffer = system.version();                
                // The same firmware rule as in the query sets g_fwCheck. If the version reply is
                // not 36 bytes, g_fwCheck keeps the value from an earlier run.
                if (versionBuffer != null && versionBuffer.length == 36)  //版本小於3.26 ,不支援新 config format
                {
                        if (versionBuffer[0]>0x03)
                            main.g_fwCheck = true;
                        else if (versionBuffer[0] == 0x03 && versionBuffer[1]>0x1a) //大於3.26
                            main.g_fwCheck = true;
                        else if (!isKeelung(deviceType))
                            main.g_fwCheck = true;
                        else
                            main.g_fwCheck = false;    
                        // For the old format the configuration version is stored padded, so bytes
                        // 5 and 12 give g_cfgver "0512".
                        if (configtype==0)
                        {
                                String strver="";
                                String strver1="";
                                strver=""+Byte.toString(versionBuffer[2]);
                                strver1=""+Byte.toString(versionBuffer[3]);                                
                                if (strver.length()==1) strver = "0"+strver;
                                if (strver1.length()==1) strver1 = "0"+strver1;
                                main.g_cfgver= strver+strver1; 
                        }               
                }                  
                
                if (deviceType == 0) {
                    MsgPadType = new String("No supported device was found.");
                }
                else if (deviceType == 0x01) {
                    MsgPadType = new String("ANPOS II Keyboard");
                }
                else if (deviceType == 0x02) {		
                    MsgPadType = new String("67-Key Keyboard");	
                }
                else if (deviceType == 0x03) {
                    MsgPadType = new String("CANPOS II Keyboard");
                }
                else if (deviceType == 0x04) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                else if (deviceType == 0x05) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                    else if (deviceType == 0x06) {
                    MsgPadType = new String("Touch Display I/O Module PLU");
                }
                else if (deviceType == 0x07) {
                    MsgPadType = new String("67-Key/LCD Keyboard");
                }
                jpb.setString(MsgPadType);

                delay(600);

                // This loop also stops on type 0 or on a version reply of any nonzero length. The
                // 36-byte and range checks below then decide whether the upload goes ahead.
                if (deviceType >= 0 && deviceType <= 7 && versionBuffer != null && ( versionBuffer.length!=0)) {
                    break;
                }
            } 
            // A new-format device with firmware that failed the check is refused before any
            // upload. The device is reset first, then the warning is shown.
            if (main.g_fwCheck==false&&configtype==1)
            {
                system.resetPOS();
                closeDialog(null);
                delay(500);
                JOptionPane.showMessageDialog(null, "Firmware Version and Configuration Format not Match\nPlease update firmware to new version(>=3.27)\nor write configuration to keyboard(select config format V1)", "Warning",JOptionPane.WARNING_MESSAGE);
                status = DONE;
                closeDialog(null);
                return;
            }  
            else if (configtype == 0 && (isCrystal(deviceType)||deviceType==7))
            {       
                system.resetPOS();
                closeDialog(null);
                delay(500);
                JOptionPane.showMessageDialog(null, "Configuration File doesn't exist in Device\nPlease Write Configuration to Device", "Alert", JOptionPane.ERROR_MESSAGE);
                status = DONE;
                closeDialog(null);
                return;
            }
            
            // A version reply of any length other than 36 ends the upload here, after the device
            // reset.
            if (deviceType < 0 || deviceType > 7 || versionBuffer == null || versionBuffer.length!=36){
                system.resetPOS();
                closeDialog(null);
                JOptionPane.showMessageDialog(null, "Upload Failed, Query Toshiba Modular Device Error !", "Alert", JOptionPane.ERROR_MESSAGE);
                status = DONE;
                closeDialog(null);
                return;
            }            
            
            jpb.setValue(10);
            jpb.setString("Reset...");
            delay(250);
            
            byte [] buffer = null;
                        
            // Each attempt starts a new ProgressDisplayThread on the shared bar. The profile size
            // depends on the reported format: OLD_PROFILE_SIZE for configtype 0 and
            // NEW_PROFILE_SIZE otherwise.
            for (int i=0; i<attempts; i++) {
                jpb.setValue(20);
                title.setText("Upload Phase");
                jpb.setString("Toshiba Modular Device upload Profile to Host..." + (i+1));
                ProgressDisplayThread dp = new ProgressDisplayThread( main, system, jpb);
                dp.start();
                if(configtype==0)
                  buffer = system.uploadProfile(PrankSystem.OLD_PROFILE_SIZE);
                else 
                  buffer = system.uploadProfile(PrankSystem.NEW_PROFILE_SIZE);
                // An empty array from uploadProfile marks a failed attempt and leads to another
                // try. A null return is not expected here, because .length is read directly.
                if (buffer.length != 0) {
                    jpb.setValue(100);
                    jpb.setString("Upload Complete");
                    break;
                }
                else {
                    jpb.setValue(10);
                    jpb.setString("Retry ....");
                }
            }
            system.resetPOS();                
            
            // When every attempt returned an empty array the user is told and run() returns.
            // operation is not reset to UnDef on this path.
            if( buffer.length == 0 ) {	// upload failed !!
                closeDialog(null);
                JOptionPane.showMessageDialog(null, "Upload Failed, Please Try Again !", "Alert", JOptionPane.ERROR_MESSAGE);
                status = DONE;			
                return;				                
            }	                      
	    else {
	        if( main != null ) {
	            // When setProfile rejects the buffer the message becomes empty, so no summary
	            // dialog appears at the end.
	            if (main.setProfile( buffer )) {		            		            
			    MsgPadType = new String("Upload Complete !!");
	                }
	            else
	                MsgPadType = new String("");
	            }
                else {
	            // Without a main window the profile goes to a file. ProFileName is static and
	            // never cleared, so a name given to upload(String) is reused by later upload()
	            // calls.
	            String fn;
	            if( ProFileName != null )
	                fn = new String(ProFileName);
	            else
	                fn = new String("PRANK.PROFILE");
	            // try-with-resources closes the stream even if the write throws; the error is then
	            // printed and reported to the user.
	            try (FileOutputStream fos = new FileOutputStream(fn)) {
	                fos.write(buffer);
	                fos.flush();
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                JOptionPane.showMessageDialog(null, "Upload Failed, Profile not saved to " + fn + " !", "Alert", JOptionPane.ERROR_MESSAGE);
	            }
	        }
            }   
            // g_32kv3 is set from the uploaded device type, true only for 0x05, whether or not the
            // type below differs from g_kbtype.
            if (deviceType==0x05)
                main.g_32kv3=true;
            else
                main.g_32kv3=false;
            
            // The confirmation appears only when unsaved changes exist. Otherwise op is still YES
            // from its start value, and the new type is applied at once.
            if (deviceType >= 1 && deviceType <= 7 && deviceType != main.g_kbtype) 
            {
                if (main.Modified)
                    op = JOptionPane.showOptionDialog(null, "New Device Type detected. \nConfiguration settings now in utility memory will be lost.", "Change Device Type", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,options,options[0]);
                if (op == JOptionPane.YES_OPTION) 
                {                        
                    // The cases fall through: 0x05 becomes 4, and 4, 6 and 7 switch the config
                    // format to 1 before g_kbtype is stored. Types 1 to 3 only store g_kbtype.
                    switch( deviceType )
                    {
                        case 0x05:
                            deviceType = 0x04;
                        case 0x04:
                        case 0x06:
                        case 0x07:
                            main.setConfigFormat(1);                        
                        case 0x01:
                        case 0x02:
                        case 0x03:
                            main.g_kbtype = deviceType;
                            break;
                        default:
                            break;
                     }
                           main.Modified = false;       
                       }
            }               
        }   
        
        else if( operation == DOWNLOAD ) {
            initComponents();
            
            // show the dialog and wait a little bit
            setVisible( true );
            delay( 250 );
            
            system.unHookKeyboard();                // remove any hook on the keyboard
            int attempts = system.getRetry();       // get the number of attempts to make to the POS system
            int deviceType = 0;
            
            title.setText("Query Phase, Please Wait....");
            for (int i=0; i<attempts; i++) {
                jpb.setString("Query Toshiba Modular Device.." + (i+1));
                jpb.setValue(10);
                
                deviceType =system.queryDevice();
                // The format bit is masked off without being recorded; the format check below uses
                // main.g_configformat, the format chosen in the utility.
                if ( (deviceType & 0x10) != 0)
                    deviceType&=0xf;
                jpb.setValue(90);
                byte [] versionBuffer=null;
                versionBuffer = system.version();   
                
                if (versionBuffer != null && versionBuffer.length == 36)  //版本小於3.26 ,不支援新 config format
                {
                        if (versionBuffer[0]>0x03)
                            main.g_fwCheck = true;
                        else if (versionBuffer[0] == 0x03 && versionBuffer[1]>0x1a) //大於3.26
                            main.g_fwCheck = true;
                        else if (!isKeelung(deviceType))
                            main.g_fwCheck = true;
                        else
                            main.g_fwCheck = false;    
                }     
                
                // A profile in config format 1 cannot be sent to firmware that failed the check,
                // so the download stops with a warning.
                if (main.g_fwCheck==false&&main.g_configformat==1)
                {
                    system.resetPOS();
                    closeDialog(null);
                    delay(500);
                    JOptionPane.showMessageDialog(null, "Firmware Version and Configuration Format not Match\nPlease update firmware to new version(>=3.27)\nor write configuration to keyboard(select config format V1)", "Warning",JOptionPane.WARNING_MESSAGE);
                    status = DONE;
                    closeDialog(null);
                    return;
                }                
                // Type 0x05 is folded into 0x04 before the comparison, because the query and
                // upload paths store 0x05 devices as g_kbtype 4.
                if(deviceType==0x05) deviceType = 0x04;
                
                // Sending a profile built for one device type to another is refused. Type 0 and
                // values above 7 skip this check.
                if (deviceType >= 1 && deviceType <= 7  && deviceType != main.g_kbtype)
                {
                    system.resetPOS();
                    closeDialog(null);
                    delay(500);
                    JOptionPane.showMessageDialog(null, "Device type not match !!", "Alert", JOptionPane.ERROR_MESSAGE);
                    status = DONE;
                    closeDialog(null);
                    return;                         
                }           
                                
                if (deviceType == 0) {
                    MsgPadType = new String("No supported device was found.");
                }
                else if (deviceType == 0x01) {
                    MsgPadType = new String("ANPOS II Keyboard");
                }
                else if (deviceType == 0x02) {		
                    MsgPadType = new String("67-Key Keyboard");	
                }
                else if (deviceType == 0x03) {
                    MsgPadType = new String("CANPOS II Keyboard");
                }
                else if (deviceType == 0x04) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                else if (deviceType == 0x05) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                    else if (deviceType == 0x06) {
                    MsgPadType = new String("Touch Display I/O Module PLU");
                }
                else if (deviceType == 0x07) {
                    MsgPadType = new String("67-Key/LCD Keyboard");
                }
                jpb.setString(MsgPadType);

                delay(600);

                // Any type from 0 to 7 ends the query loop. Values outside that range, which can
                // only arise without the 0x10 bit, retry and then fail below.
                if (deviceType >= 0 && deviceType <= 7) {
                    break;
                }
            }            
            
            if (deviceType < 0 || deviceType > 7) {
                system.resetPOS();
                closeDialog(null);
                delay(500);
                JOptionPane.showMessageDialog(null, "Download Failed, Query Toshiba Modular Device Error !", "Alert", JOptionPane.ERROR_MESSAGE);
                status = DONE;
                closeDialog(null);
                return;
            }
            
            jpb.setValue(10);
            jpb.setString("Reset...");
            title.setText("Download Phase");
            delay(600);
            
            // A result of 0 or more from downloadProfile counts as success. On failure MsgPadType
            // keeps the last attempt's failure text for the final message.
            for (int i=0; i<attempts; i++) {
                jpb.setValue(20);
                jpb.setString("Download current Profile into Toshiba Modular Device ");
                ProgressDisplayThread dp = new ProgressDisplayThread( main, system, jpb );
                dp.start();
                int r = system.downloadProfile(DownloadBuffer, DownloadBuffer.length);
                if (r >= 0) { // Download succeed !!!
                    jpb.setValue(100);
                    jpb.setString("Download Complete");
                    MsgPadType = new String("Download Complete !!");
		    break;
                }
                else {
                    jpb.setValue(10);
                    jpb.setString("Retry ...." + (i+1));
                    MsgPadType = new String("Download Failed !!");	// download failed !!
                    continue;
                }
            }	// endfor
            // The static buffer is released after the attempts so the profile bytes are not kept
            // until the next download.
            DownloadBuffer = null;
            // After a download the device is reset whatever the result, unlike the firmware
            // update, which resets only on failure.
            system.resetPOS();
        }       
        else if( operation == FIRMWARE_UPDATE) {
            initComponents();
            
            // show the dialog and wait a little bit
            setVisible( true );
            delay( 250 );
           
            
            system.unHookKeyboard();                // remove any hook on the keyboard
            int attempts = system.getRetry();       // get the number of attempts to make to the POS system
            int configtype =0,deviceType = 0;
            
            title.setText("Query Phase, Please Wait....");
            for (int i=0; i<attempts; i++) {
                jpb.setString("Query Toshiba Modular Device.." + (i+1));
                jpb.setValue(10);
                // configtype is computed here but not used later in the firmware path.
                deviceType = system.queryDevice();
                if ( (deviceType & 0x10) != 0)
                {
                    configtype =1;
                    deviceType&=0xf;
                }
                else
                    configtype =0;
                
                jpb.setValue(90);
                
                if (deviceType == 0) {
                    MsgPadType = new String("No supported device was found.");
                }
                else if (deviceType == 0x01) {
                    MsgPadType = new String("ANPOS II Keyboard");
                }
                else if (deviceType == 0x02) {		
                    MsgPadType = new String("67-Key Keyboard");	
                }
                else if (deviceType == 0x03) {
                    MsgPadType = new String("CANPOS II Keyboard");
                }
                else if (deviceType == 0x04) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                else if (deviceType == 0x05) {
                    MsgPadType = new String("Touch Display I/O Module");
                }
                else if (deviceType == 0x06) {
                    MsgPadType = new String("Touch Display I/O Module PLU");
                }
                else if (deviceType == 0x07) {
                    MsgPadType = new String("67-Key/LCD Keyboard");
                }
                jpb.setString(MsgPadType);

                delay(600);

                if (deviceType >= 0 && deviceType <= 7) {
                    break;
                }
            }
            
            // A type outside 0 to 7 after all attempts aborts the update before the image header
            // is inspected.
            if (deviceType < 0 || deviceType > 7) {
                system.resetPOS();
                closeDialog(null);
                delay(500);
                JOptionPane.showMessageDialog(null, "Firmware update Failed, Query Toshiba Modular Device Error !", "Alert", JOptionPane.ERROR_MESSAGE);
                status = DONE;
                closeDialog(null);
                return;				                
            }
        
            
            jpb.setValue(10);
            jpb.setString("Reset...");
            title.setText("Firmware update Phase , Please Wait....");            
            delay(600);
            
            {
                // derive the target device type from the firmware image header
                int d = 0,checkType=0;
                // The target type comes from header bytes 0, 2, 3 and 5 of the image, using the
                // same numbering as deviceType. It stays 0 when no pattern matches or the image is
                // shorter than these six header bytes.
                if(UpdateCode.length > 5 && UpdateCode[0]==0x34){
                        if(UpdateCode[2]==0x30){
                                if(UpdateCode[3]==0x31 || UpdateCode[3]==0x36){
                                        d=2;
                                }
                                else if(UpdateCode[3]==0x32){
                                        d=7;
                                }
                                else if(UpdateCode[3]==0x34){
                                        d=1;
                                }
                                else if(UpdateCode[3]==0x39){
                                        d=3;
                                }
                                else{
                                        d=0;
                                }        
                        }
                        else if(UpdateCode[2]==0x37){
                                if(UpdateCode[5]==0x33){
                                        d=5;
                                }else if(UpdateCode[5]==0x34){
                                        d=4;
                                }
                        }
                        else if(UpdateCode[2]==0x39){
                                if(UpdateCode[3]==0x30){
                                    d=6;
                                }
                        }
                
                }
                else{
                    d = 0;
                }

                    // The image and the device are compatible when d equals the reported type, or
                    // when they are 4 and 6 in either order. For d 4 or 5, version byte 0 must
                    // also be 0x04 or 0x03, for example d=5 on a device replying 0x03 passes. A
                    // missing or short version reply leaves checkType 0.
                    if(d!=deviceType){
                               if((d== 6&&deviceType==4)||(d== 4&&deviceType==6)){
                                        checkType=1;
                                }
                                else{
                                        checkType=0;
                                }
                    }
                    else{
                          if(d==4||d==5){

                              byte [] buff = system.version();
                              if(buff != null && buff.length == 36){
                                      
                                      if(d==4&&buff[0]==0x04){
                                              checkType=1;
                                      }
                                      else if(d==5&&buff[0]==0x03){
                                              checkType=1;                               
                                      }
                                      else{
                                              checkType=0;
                                      }
                              }
                          }
                          else{
                              checkType=1;
                          }
                    }

                        // checkType 0 aborts after resetting the device, so an incompatible image
                        // is never sent.
                        if(checkType == 0){
                                system.resetPOS();
                                closeDialog(null);
                                delay(500);
                                JOptionPane.showMessageDialog(null, "Firmware update Failed, Device not match !",  "Alert", JOptionPane.ERROR_MESSAGE);                                
                                status = DONE;
                                closeDialog(null);
                                return;

                        }
            }
            
            // updated records success, so the device is reset after the loop only when every
            // attempt failed.
            int updated = 0;
            for (int i=0; i<attempts; i++) {
                jpb.setValue(20);
                jpb.setString("Update Firmware of Toshiba Modular Device ");
                ProgressDisplayThread dp = new ProgressDisplayThread( main, system, jpb );
                dp.start();
                // The whole image is sent in each attempt, and a ProgressDisplayThread started
                // just before it updates the shared bar during the transfer.
                int r = system.codeUpdateFirmware(UpdateCode, UpdateCode.length);
                
                if (r >= 0) { // Update succeed !!!
                    updated = 1;
                    jpb.setValue(100);
                    jpb.setString("Update Complete");
                    MsgPadType = new String("Update Complete !!");
		    break;
                }
                else {
                    jpb.setValue(10);
                    jpb.setString("Retry ...." + (i+1));	
                    
                    // The no-ACK code (-4) gets its own message. Both branches continue with the
                    // next attempt, so MsgPadType ends with the text of the last failure.
                    if (r == ECODE_NO_ACK_RESPONSE)
        	    {
  	             	jpb.setString("No ACK Response!");
                        MsgPadType = new String("No ACK Response!");   		
        	    }
        	    else
        	    {	
                        MsgPadType = new String("Firmware update Failed !!");	// Update failed !!
                        continue;
                    }
                    continue;
                }
            }	// endfor            
            
            if (updated != 1) // update failed
            {
                system.resetPOS();
            }
            // The image reference is dropped after the attempts, successful or not.
            UpdateCode = null;            
        }
        
        // On this common exit the dialog closes, status turns DONE and operation returns to UnDef,
        // so a later run() without a starter does nothing.
        closeDialog(null);
        
        status = DONE;
        operation = UnDef;
        // The short pause lets the dialog close before the main window is validated and repainted.
        delay(500);
        if( main != null ) {
            main.validate();
            main.repaint();
        }
        
        
        // The summary needs a main window and a non-empty text. errmsg_flag selects a plain
        // message (1) or a warning (2).
        if (main != null && MsgPadType.length() != 0) {
                if (errmsg_flag==1)
                    JOptionPane.showMessageDialog(main, MsgPadType);    
                if (errmsg_flag==2)
                    JOptionPane.showMessageDialog(main, MsgPadType,"Warning", JOptionPane.WARNING_MESSAGE);
                if (errmsg_flag==3)
                    JOptionPane.showMessageDialog(main, MsgPadType,"Alert", JOptionPane.ERROR_MESSAGE);
        }		
    }

    /**
     * Integer.MIN_VALUE cannot clash with any operation code or status value, so it marks "nothing
     * requested" for both.
     */
    private static final int UnDef = Integer.MIN_VALUE;	// not defined
    /**
     * The operation is static: a starter on any instance sets it, and the run() on that instance's
     * thread reads it.
     */
    private static int operation = UnDef;
    
    /**
     * status is UnDef before the first start, BUSY from a starter until run() finishes or returns
     * early, and DONE after that.
     */
    private static int status = UnDef;
    private Thread thread = null;
    /**
     * Operation codes stored in operation by the starters and tested in order by run().
     */
    private static final int QUERY = 1;
    private static final int UPLOAD = 2;
    private static final int DOWNLOAD = 3;
    private static final int FIRMWARE_UPDATE = 4;
    private static final int TRANSSPEED = 220;
    /**
     * Public status values returned by getStatus.
     */
    public static final int BUSY = 1;
    public static final int DONE = 2;
    private static final int FAIL = -1;
    private static final int PRANK_NOT_FOUND = -3;
    private static final int PRANK_COMMUNICATION_ERROR = -2;
    /**
     * The code returned by codeUpdateFirmware when the device gives no acknowledgement; run()
     * reports it with its own message.
     */
    private static final int ECODE_NO_ACK_RESPONSE = -4;
    
    /**
     * A file name for uploads done without a main window, set only by upload(String).
     */
    private static String ProFileName = null;
    private static String titleMsg = null;
    private PrankSystem system;
    private PrankConfigMain main;
    /**
     * The profile to send, set by download and cleared by run() after the attempts.
     */
    private static byte[] DownloadBuffer = null;
    /**
     * The firmware image, set by codeUpdateFirmware; its header bytes decide which device type it
     * targets.
     */
    private static byte[] UpdateCode = null;
    
    // variables used by dialog
    private JProgressBar jpb;
    private JLabel title;    
    
    /** 
     * Starts a thread for the query phase.
     */    
    public void query() 
    {
        // Because status is static, a request made while any instance's run() is BUSY closes this
        // dialog and leaves the running operation alone.
        if( status == BUSY ) {
            closeDialog(null);
            return;
        }
        // operation and status are set before the thread starts, so run() sees the request and
        // getStatus reports BUSY right away.
        operation = QUERY;
        thread = new Thread(this);
        status = BUSY;
        thread.start();        
    }
    
    /** 
     * Starts a thread for the upload phase.
     */    
    public void upload() 
    {
        if( status == BUSY ) {
            closeDialog(null);
            return;
        }
        operation = UPLOAD;
        thread = new Thread(this);
        status = BUSY;
        thread.start();        
    }
    
    /** 
     * Starts a thread for the upload phase.
     */    
    public void upload(String fn) {
        if( status == BUSY ) {
            closeDialog(null);
            return;
        }
        operation = UPLOAD;
        // The name is stored only for the case without a main window, where the uploaded profile
        // is written to this file.
        ProFileName = new String(fn);
        thread = new Thread(this);
        status = BUSY;
        thread.start();
    }
    
    public void download(byte [] buffer) {
        if( status == BUSY ) {
            closeDialog(null);
            return;
        }
        operation = DOWNLOAD;
        // The caller's array is kept by reference and read by run() on the worker thread.
        DownloadBuffer = buffer;
        thread = new Thread(this);
        status = BUSY;
        thread.start();
    }
    
    public void codeUpdateFirmware(byte[] codeBuffer) {
        if( status == BUSY ) {
            closeDialog(null);
            return;
        }
        operation = FIRMWARE_UPDATE;
        // The image is kept by reference; run() checks its header against the queried device type
        // before sending it.
        UpdateCode = codeBuffer;
        thread = new Thread(this);
        status = BUSY;
        thread.start();
    }
    
    /**
     * returns whether or not the Prank keyboard is a Keelung
     */
    public boolean isKeelung(int kbdType) 
    {
        // Types 1, 2 and 3 count as Keelung. This decides the firmware-version rule and whether
        // the configuration name is shown.
        switch(kbdType)
        {
            case 1:
            case 2:
            case 3:
               return true;
        }    
        return false;
    }
    /**
     * returns whether or not the Prank keyboard is a Crystal
     */
    public boolean isCrystal(int kbdType) 
    {
        // Types 4, 5 and 6 count as Crystal; type 7 is neither, and the upload path checks it
        // separately.
        switch(kbdType)
        {
            case 4:
            case 5:
            case 6:
               return true;
        }    
        return false;
    }
    /**
     * returns the phase status of this dialog
     */
    public int getStatus() 
    {
        // Callers poll this to learn whether the worker has finished. It is shared by all
        // instances because status is static.
        return status;
    }
    
    /**
     * Sleeps for the given number of milliseconds.
     */
    private void delay( int millis )
    {
        // Any exception, including an interrupt, is ignored, so an interrupted sleep simply ends
        // early and run() carries on.
        try {Thread.sleep(millis);}
        catch (Exception e ) {}
    }
}
