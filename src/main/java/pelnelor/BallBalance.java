/*
 * Runs the MIDlet lifecycle behind a gate held in VservManager.startMainApp. Until that flag is
 * true, startApp builds a start configuration table and passes it to VservManager.showAtStart,
 * only once. After that, startApp and pauseApp forward to startMainApp and pauseMainApp.
 * startMainApp probes a network connection; on failure it shows the end configuration through
 * showAtEnd, and otherwise it creates and starts the canvas thread once and later only flags a
 * resume. Pausing stops the canvas's two static sounds and marks the canvas paused with a resume
 * pending.
 */
package pelnelor;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class BallBalance extends MIDlet {

    /**
     * Set only after the canvas thread has started, so an exception during creation leaves it
     * false and the next start retries.
     */
    private boolean canvasStarted;
    /**
     * Once set by a failed connection it is cleared nowhere here, so every later start takes the
     * end-configuration branch.
     */
    private boolean startFailed;
    private BallBalanceCanvas canvas;
    static Hashtable configHashTable;
    /**
     * Set before the start configuration is shown, so repeated startApp calls while
     * VservManager.startMainApp is still false return without creating a second VservManager.
     */
    static boolean isStartInstanceRunning = false;

    public void startMainApp() {
        try {
            // Any exception while opening this connection counts as a start failure and leads to
            // the end configuration; the returned connection is not kept.
            Connector.open("http://www.google.co.in/");
        } catch (Exception ex) {
            startFailed = true;
            System.out.println("started1 ==   " + startFailed);
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "5308");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            // Separate multiple sizes with "|"
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");

            // The return that follows stops the canvas branch from running on this call.
            new VservManager(this, configHashTable).showAtEnd();
            //Vserv_Attributes_End
            return;
        }
        if (!startFailed) {
            if (!canvasStarted) {
                try {
                    canvas = new BallBalanceCanvas(this);
                    Display.getDisplay(this).setCurrent(canvas);
                    Thread t = new Thread(canvas);
                    t.start();
                    canvasStarted = true;
                } catch (Exception e) {
                }
            } else { //resume
                // A canvas thread already exists, so a repeated start only asks it to resume
                // instead of starting a second thread.
                canvas.resumeRequested = 1;
            }
        } else {
            //Vserv_Attributes_Start
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "5308");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            // Separate multiple sizes with "|"
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");

            new VservManager(this, configHashTable).showAtEnd();
            //Vserv_Attributes_End
        }
    }
    // Midlet app attributes like pause/destroy etc

    public void pauseMainApp() {
        try {
            if (BallBalanceCanvas.takingSound != null) {
                BallBalanceCanvas.takingSound.stop();
            }
            if (BallBalanceCanvas.bounceSound != null) {
                BallBalanceCanvas.bounceSound.stop();
            }

            // The canvas stays null until the first successful start, so a pause before then only
            // stops sounds.
            if (canvas != null) {
                canvas.paused = true;
                canvas.resumeRequested = 1;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    protected void destroyApp(boolean unconditional) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void pauseApp() {
        // Pauses are ignored until VservManager.startMainApp is set.
        if (VservManager.startMainApp) {
            pauseMainApp();
        } else {
            return;
        }
    }

    public void constructorMainApp() {
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
        } else if (isStartInstanceRunning) {
            return;
        } else {
            isStartInstanceRunning = true;

            //Vserv_Attributes_Start
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("staticAdTemplate", "staticAd_start.txt");
            configHashTable.put("zoneId", "5308");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            // Separate multiple sizes with "|"
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");
            new VservManager(this, configHashTable).showAtStart();
            //Vserv_Attributes_End
        }
    }
}
