/*
 * MIDlet entry point that builds a DatingCanvas once in the constructor, makes it the current
 * screen on startApp, and releases both references on destroy.
 */
package dating;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainClass extends MIDlet
{
    private Display display = null;
    private DatingCanvas screen = null;

    public mainClass() 
	{
        screen = new DatingCanvas(this);
        display = Display.getDisplay(this);
    }

    public Display getDisplay(){return display;}

    protected void startApp()
    { 
        // startApp can run again after a pause, so the canvas is reshown each time.
        display.setCurrent(screen);
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) 
	{
        // Nulling both fields before System.gc() leaves no reference from here to the canvas or
        // display.
        display = null;
        screen = null;

        System.gc();
    }
}
