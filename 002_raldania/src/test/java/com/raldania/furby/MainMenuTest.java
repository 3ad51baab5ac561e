/*
 * Drives the start screens and main menu through the Emulator helpers by pressing keys and waiting
 * on ge.state, and checks the sound question, the help screen, the sound entry and the exit
 * question. JUnit runs the tests in name order and they share one running MIDlet. Test a answers
 * the sound question itself, and the later tests start from toMainMenu.
 */
package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import com.raldania.utils.SSFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start screens, main menu, help, about and the exit question, through GameMIDlet in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @Test
    public void a_startShowsSplashesLoadingAndSoundQuestionThenMenu() throws Exception {
        start();
        waitState(GameEngine.STATE_SOUND);
        // The sound question puts OK on the left soft key and NO on the right.
        assertEquals(GameCanvas.ICON_OK, ge.iconLeft);
        assertEquals(GameCanvas.ICON_NO, ge.iconRight);
        // Answering no must leave ge.sound false once the menu appears.
        press(SOFT_RIGHT);
        waitState(GameEngine.STATE_MENU);
        assertFalse(ge.sound);
        assertEquals(ge.lang[GameCanvas.TNEWGAME], ge.optionsMenu[0]);
        // Every entry is scanned: with no save present the continue text may appear nowhere, and
        // new game must head the list.
        for (int i = 0; i < ge.optionsMenu.length; i++) {
            assertFalse("no saved game, no continue", ge.optionsMenu[i].equals(ge.lang[GameCanvas.TCONTINUE]));
        }
    }

    @Test
    public void b_helpOpensScrollsAndGoesBack() throws Exception {
        toMainMenu();
        chooseMenu(ge.lang[GameCanvas.THELP]);
        waitState(GameEngine.STATE_HELP);
        // Scrolling needs more lines than a page holds, or DOWN would leave lineActual at 0.
        assertTrue("help is longer than a page", ge.lineData.length > ge.maxLines);
        press(DOWN);
        assertEquals(1, ge.lineActual);
        press(UP);
        press(UP);
        assertEquals(0, ge.lineActual);
        press(SOFT_RIGHT);
        waitState(GameEngine.STATE_MENU);
        // After leaving help, the menu cursor still rests on the help entry.
        assertEquals(ge.lang[GameCanvas.THELP], ge.optionsMenu[ge.optionActual]);
        // the help's lines start at the top of their frame, where the talk box's lines start
        SSFont font = ge.gc.fntGame;
        char[] text = ge.lang[GameCanvas.THELPTEXT].toCharArray();
        Image help = Image.createImage(200, 100), talk = Image.createImage(200, 100);
        // The first call lays the text out in a 192 by 100 frame at 0,0. The second passes lines
        // already split by getLineData at width 192. Equal pixel arrays mean both put the first
        // line at the same height.
        font.drawFastString(help.getGraphics(), text, 0, 0, 192, 100, Graphics.TOP | Graphics.LEFT, 0, 3);
        font.drawFastString(talk.getGraphics(), text, font.getLineData(text, 192), 0, 0, 192, Graphics.TOP | Graphics.LEFT, 0, 3);
        int[] helpPixels = new int[200 * 100], talkPixels = new int[200 * 100];
        help.getRGB(helpPixels, 0, 200, 0, 0, 200, 100);
        talk.getRGB(talkPixels, 0, 200, 0, 0, 200, 100);
        assertArrayEquals(talkPixels, helpPixels);
    }

    @Test
    public void c_soundEntrySwitchesTheSetting() throws Exception {
        toMainMenu();
        chooseMenu(ge.lang[GameCanvas.TSOUND]);
        // Once the toggle has taken, the highlighted entry becomes the sound label plus the on
        // word. The test polls for that text instead of waiting a fixed time.
        final String on = ge.lang[GameCanvas.TSOUND] + " " + ge.lang[GameCanvas.TON];
        waitFor("sound on", 10000, new Condition() {
            public boolean holds() {
                return on.equals(ge.optionsMenu[ge.optionActual]);
            }
        });
        assertTrue(ge.sound);
        // FIRE on the same entry switches sound back off.
        press(FIRE);
        waitFor("sound off", 10000, new Condition() {
            public boolean holds() {
                return !ge.sound;
            }
        });
    }

    @Test
    public void d_exitQuestionNoReturnsYesEnds() throws Exception {
        toMainMenu();
        chooseMenu(ge.lang[GameCanvas.TEXIT]);
        waitState(GameEngine.STATE_EXIT);
        // The right soft key means no: the menu returns and midlet.running stays true.
        press(SOFT_RIGHT);
        waitState(GameEngine.STATE_MENU);
        assertTrue(midlet.running);
        chooseMenu(ge.lang[GameCanvas.TEXIT]);
        waitState(GameEngine.STATE_EXIT);
        // The left soft key means yes, and the MIDlet must stop running within five seconds.
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", 5000, new Condition() {
            public boolean holds() {
                return !midlet.running;
            }
        });
    }
}
