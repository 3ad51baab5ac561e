package com.raldania.furby;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's headless host (240x320, record stores in memory) and drives it with key codes. */
public class Emulator {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** Presses that a loop may give a key before it fails: a fault fails the test instead of hanging it. */
    public static final int MAX_PRESSES = 100;

    /**
     * These are static so every test shares one emulator; start launches it only while ge is null.
     */
    public static GameMIDlet midlet;
    public static GameEngine ge;

    public static GameEngine start() throws Exception {
        if (ge == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    GameMIDlet.class.getName()});
            // Waits up to 20 s for GameEngine to become the current display. On timeout this
            // returns null.
            long end = System.currentTimeMillis() + 20000;
            while (ge == null && System.currentTimeMillis() < end) {
                midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
                if (midlet != null) ge = (GameEngine) Display.getDisplay(midlet).getCurrent();
                Thread.sleep(50);
            }
        }
        return ge;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        settle();
    }

    /** Waits until a whole frame has run after now, so that the keys sent are handled (5 s at most). */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The first pass waits for a frame that ends after now. The second waits for the frame
        // after that one, so a frame already running when the keys were sent doesn't count. On
        // timeout this returns without failing.
        for (int frames = 0; frames < 2 && System.currentTimeMillis() < end; frames++) {
            long after = frames == 0 ? System.currentTimeMillis() : ge.lastProcessTime;
            while (ge.lastProcessTime <= after && System.currentTimeMillis() < end) Thread.sleep(5);
        }
    }

    /** Press number i of a loop that presses until the game reaches a state; fails after MAX_PRESSES. */
    public static void pressAgain(int i, int keyCode, String what) throws Exception {
        // i counts from 0, so at most MAX_PRESSES presses are sent before the failure.
        if (i >= MAX_PRESSES) throw new AssertionError("no " + what + " after " + MAX_PRESSES + " presses");
        press(keyCode);
    }

    public static void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        settle();
    }

    /** Holds a direction key until the condition holds (or the timeout passes), then releases it. */
    public static void walk(int keyCode, long timeoutMs, Condition until) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.holds() && System.currentTimeMillis() < end) Thread.sleep(10);
        display.keyReleased(keyCode);
        settle();
    }

    /** Types text with the keypad's multi-tap keys, as SSTextBox reads them. */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // The char is widened to its code as the key code, so '2' sends 50.
            press(keys.charAt(i));
            Thread.sleep(1100);
        }
    }

    /** From the main menu: a new game named by the keys typed, through the intro and tutorial, into the world. */
    public static void newGame(String keys) throws Exception {
        chooseMenu(ge.lang[GameCanvas.TNEWGAME]);
        waitState(GameEngine.STATE_NEW_GAME);
        type(keys);
        press(FIRE);
        waitState(GameEngine.STATE_INTRO);
        for (int i = 0; ge.state == GameEngine.STATE_INTRO; i++) pressAgain(i, FIRE, "end of the intro");
        waitState(GameEngine.STATE_TUTORIAL);
        for (int i = 0; ge.state == GameEngine.STATE_TUTORIAL; i++) pressAgain(i, FIRE, "end of the tutorial");
        waitStateGame(GameEngine.GAME_PLAY);
    }

    /** Travels with the island map (interface sheet MAP) to the point of the given map. */
    public static void travel(final int map) throws Exception {
        waitStateGame(GameEngine.GAME_PLAY);
        press(SOFT_LEFT);
        for (int i = 0; ge.optionActual != GameCanvas.INTERFACE_MAP; i++) pressAgain(i, RIGHT, "map sheet");
        press(FIRE);
        int point = 0;
        while (ge.gc.map.MAP_POINTS[point * 3 + 2] != map) point++;
        // posInventory is the selected map point here.
        for (int i = 0; ge.posInventory != point; i++) pressAgain(i, RIGHT, "point " + point);
        press(FIRE);
        waitFor("map " + map, 30000, new Condition() {
            public boolean holds() {
                return ge.state == GameEngine.STATE_GAME && ge.stateGame == GameEngine.GAME_PLAY
                        && ge.isoEngine.getNumActualMap() == map;
            }
        });
    }

    /** Test set-up: puts the furby on a tile of the current map, facing a direction, as a map load does. */
    public static void place(int tileX, int tileY, int direction) throws Exception {
        waitStateGame(GameEngine.GAME_PLAY);
        ge.isoEngine.initBackbuffer(ge.isoEngine.gbb, tileX, tileY);
        ge.isoEngine.setPlayer(tileX, tileY);
        ge.playerActor.direction = direction;
        Thread.sleep(100);
    }

    /** Test set-up: puts the furby on a walkable tile next to the object at (x, y), facing it. */
    public static void face(int x, int y) throws Exception {
        // Neighbours are tried in the order below, right, above, left, each facing back at the
        // object; below gives DIRECTION_UP and right gives DIRECTION_LEFT. The first walkable one
        // wins.
        int[] dx = {0, 1, 0, -1}, dy = {1, 0, -1, 0};
        int[] direction = {Actor.DIRECTION_UP, Actor.DIRECTION_LEFT, Actor.DIRECTION_DOWN, Actor.DIRECTION_RIGHT};
        for (int i = 0; i < 4; i++) {
            // The isTileInMap check comes first, so getWalkableTile is never asked about a tile
            // off the map.
            if (ge.gc.map.isTileInMap(x + dx[i], y + dy[i]) && ge.gc.map.getWalkableTile(x + dx[i], y + dy[i])) {
                place(x + dx[i], y + dy[i], direction[i]);
                return;
            }
        }
        throw new AssertionError("nothing walkable next to " + x + "," + y);
    }

    /** Test set-up: clears every inventory slot. */
    public static void emptyInventory() {
        for (int i = 0; i < Inventory.INVENTORY_CAPACITY; i++) ge.inventory.setShortSlot((short) 0, i);
    }

    /** Opens the action ring and does the button of the given kind. */
    public static void doButton(int button) throws Exception {
        press(FIRE);
        waitStateGame(GameEngine.GAME_BUTTONS);
        chooseButton(button);
    }

    /** In the open action ring, turns to the button of the given kind and does it. */
    public static void chooseButton(int button) throws Exception {
        // At most 11 RIGHT presses are made before the failure.
        for (int i = 0; !ge.lang[GameCanvas.TBUTTONS_NAME + button].equals(ge.messageTextDown); i++) {
            if (i > 10) throw new AssertionError("no button " + button);
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Closes talk boxes and popups until free play. */
    public static void closeMessages() throws Exception {
        // After 40 FIRE presses this stops pressing. waitStateGame then fails after 30 s if play
        // has not resumed.
        for (int i = 0; i < 40 && ge.stateGame != GameEngine.GAME_PLAY; i++) press(FIRE);
        waitStateGame(GameEngine.GAME_PLAY);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds and the frame that made it true has ended (its key buffer clears are done); fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            // The condition is checked before the deadline, so a condition true at the deadline
            // still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
        settle();
    }

    public static void waitState(final int state) throws Exception {
        waitFor("state " + state, 30000, new Condition() {
            public boolean holds() {
                return ge.state == state;
            }
        });
    }

    public static void waitStateGame(final int stateGame) throws Exception {
        waitFor("stateGame " + stateGame, 30000, new Condition() {
            public boolean holds() {
                return ge.state == GameEngine.STATE_GAME && ge.stateGame == stateGame;
            }
        });
    }

    /** From the start: answers the sound question (no sound) and waits for the main menu. */
    public static GameEngine toMainMenu() throws Exception {
        start();
        waitFor("sound question or menu", 30000, new Condition() {
            public boolean holds() {
                return ge.state == GameEngine.STATE_SOUND || ge.state == GameEngine.STATE_MENU;
            }
        });
        // The sound question is answered only when shown; a run already at the menu goes straight
        // on.
        if (ge.state == GameEngine.STATE_SOUND) press(SOFT_RIGHT);
        waitState(GameEngine.STATE_MENU);
        return ge;
    }

    /** Chooses a main-menu entry by its label. */
    public static void chooseMenu(String label) throws Exception {
        waitState(GameEngine.STATE_MENU);
        for (int i = 0; i < ge.optionsMenu.length; i++) {
            // This is a prefix match, so the first entry that begins with the label is chosen.
            if (ge.optionsMenu[i].startsWith(label)) {
                for (int k = 0; ge.optionActual != i; k++) pressAgain(k, DOWN, "menu entry " + label);
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }
}
