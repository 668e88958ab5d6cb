package BrivoLor;

import javax.swing.JProgressBar;

/**
 * Shows the progress of the transfer that starts right after this thread, on the given bar, and
 * ends when that transfer ends. The dialog sets the bar's final value itself.
 */
public class ProgressDisplayThread extends Thread
{
    private static final int PERIOD = 50;            // milliseconds between two looks
    private static final int START_WAIT = 1000;      // how long to wait for the transfer to start

    private PrankSystem system;
    private JProgressBar jpb;

    public ProgressDisplayThread( PrankConfigMain main, PrankSystem _system, JProgressBar bar )
    {
        // main may be null; the bar alone shows the progress
        system = _system;
        jpb = bar;
        setDaemon(true);
    }

    public void run()
    {
        boolean started = false;
        for (int waited = 0; started || waited < START_WAIT; waited += PERIOD) {
            int p = system.getProgress();
            if (p < 100) {
                started = true;
                jpb.setValue(p);
            }
            else if (started)
                return;             // the transfer has ended
            try {Thread.sleep(PERIOD);}
            catch (InterruptedException e) {
                return;
            }
        }
    }
}
