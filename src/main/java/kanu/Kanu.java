/*
 * MIDlet entry point: the constructor builds the splash canvas and makes it the current display,
 * so it shows before startApp runs; the lifecycle callbacks do nothing, and exit ends the MIDlet
 * through notifyDestroyed.
 */
package kanu;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SplashScreen;

public class Kanu extends MIDlet
{
    public SplashScreen canvas = null;

    public Kanu()
    {
	canvas = new SplashScreen(this);
	Display.getDisplay(this).setCurrent(canvas);
    }

    public final void startApp()
    {
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean f) throws MIDletStateChangeException
    {
    }

    public final void exit()
    {
	try
	{
	    notifyDestroyed();
	}
	catch(Exception e)
	{
	}
    }
}
