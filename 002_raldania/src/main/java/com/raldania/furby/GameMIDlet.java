/*
 * Entry point that makes the GameEngine the current display and drives it from a background
 * thread, calling its run method repeatedly until running becomes false, then ends the MIDlet.
 */
package com.raldania.furby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    public boolean running;
    private Thread thread;
    private GameEngine ge = new GameEngine(this);

    public GameMIDlet() {
        Display.getDisplay(this).setCurrent(this.ge);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
        // Pausing calls toInterface only when state is 5 and stateGame is 0.
        if (this.ge != null && this.ge.state == 5 && this.ge.stateGame == 0) {
            this.ge.toInterface();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void run() {
        this.running = true;
        while (this.running) {
            this.ge.run();
        }
        // Reached only after some code clears running, so that is how the application exits.
        notifyDestroyed();
    }
}
