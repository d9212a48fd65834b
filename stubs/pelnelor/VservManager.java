/*
 * Stand-in for the Vserv ad SDK's VservManager: the ad service is not rebuilt here.
 * It shows no ad. showAtStart() lets the MIDlet start its game; showAtEnd() ends the MIDlet.
 * The config table is not read.
 */
package pelnelor;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    public static boolean startMainApp = false;
    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((BallBalance) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
