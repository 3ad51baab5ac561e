package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The furby's needs, sleeping at home, game over, sound and music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NeedsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
        newGame("2");
    }

    @Test
    public void a_sleepingInTheBedFillsTheSleepBar() throws Exception {
        // The bar is set to 30 so that a full bar after the action shows the bed filled it.
        place(Map.MAP_HOUSE_SLEEP_X, Map.MAP_HOUSE_SLEEP_Y, Actor.DIRECTION_UP);
        ge.playerBars[GameEngine.BAR_SLEEP] = 30;
        doButton(GameCanvas.BUTTON_SLEEP);
        assertEquals(GameEngine.GAME_ACTION_SHORT, ge.stateGame);
        assertEquals(Actor.FURBY_ANIM_SLEEP_DOWN, ge.playerActor.numAnimationForced);
        waitStateGame(GameEngine.GAME_PLAY);
        assertEquals(GameEngine.BAR_MAX, ge.playerBars[GameEngine.BAR_SLEEP]);
    }

    /**
     * Name order puts this test before the sleeping one, because "e" sorts before "s".
     */
    @Test
    public void a_eatingDropsALowBarWarningQueuedBeforeIt() throws Exception {
        place(Map.MAP_HOUSE_HUNGRY_X, Map.MAP_HOUSE_HUNGRY_Y, Actor.DIRECTION_UP);
        ge.inventory.addItem(Items.TYPE_MANUFACTURE, Items.ITEM_SARDINAS_ASADAS, 1);
        // The ring is open before the bar is lowered, so the warning arises while it is open.
        press(FIRE);
        ge.playerBars[GameEngine.BAR_HUNGER] = GameEngine.BAR_LOW;
        // One and a half game minutes makes sure at least one minute tick passes. At 1000 ms a
        // minute that is 1500 ms.
        Thread.sleep(GameEngine.GAME_MINUTE_TIME * 3 / 2); // time runs with the ring open: the warning is queued
        chooseButton(GameCanvas.BUTTON_EAT);
        press(FIRE);
        assertTrue(ge.playerBars[GameEngine.BAR_HUNGER] > GameEngine.BAR_LOW);
        assertEquals("no warning once the bar is filled", GameEngine.GAME_PLAY, ge.stateGame);
    }

    @Test
    public void b_soundOnStartsTheMusicAndOffStopsIt() throws Exception {
        press(SOFT_LEFT);
        press(LEFT);
        assertEquals(GameCanvas.INTERFACE_MENU, ge.optionActual);
        press(FIRE);
        waitFor("music", 10000, new Condition() {
            public boolean holds() {
                return ge.sound && ge.isMusicPlaying();
            }
        });
        press(FIRE);
        waitFor("silence", 10000, new Condition() {
            public boolean holds() {
                return !ge.sound && !ge.isMusicPlaying();
            }
        });
        press(SOFT_RIGHT);
        waitStateGame(GameEngine.GAME_PLAY);
    }

    @Test
    public void b_timeStandsStillWhileAPopupIsOpen() throws Exception {
        // Low fun raises a popup, and hunger is read while that popup is open.
        ge.playerBars[GameEngine.BAR_FUN] = GameEngine.BAR_LOW;
        waitStateGame(GameEngine.GAME_POPUP);
        int hunger = ge.playerBars[GameEngine.BAR_HUNGER];
        // The wait is a full hunger fall period, long enough for hunger to drop if time ran.
        Thread.sleep(GameEngine.GAME_MINUTE_TIME * GameEngine.BAR_FALL_MINUTES[GameEngine.BAR_HUNGER]);
        press(FIRE);
        waitStateGame(GameEngine.GAME_PLAY);
        assertEquals("the minutes the popup was open are not charged", hunger, ge.playerBars[GameEngine.BAR_HUNGER]);
    }

    @Test
    public void c_aFallingBarWarnsThenEndsTheGameAtZero() throws Exception {
        // From 1, the bar first warns, then reaches 0 and ends the game.
        ge.playerBars[GameEngine.BAR_HUNGER] = 1;
        waitStateGame(GameEngine.GAME_POPUP);
        assertEquals(ge.lang[GameCanvas.TFALL_BAR_HUNGRY], ge.textPopup);
        press(FIRE);
        waitFor("the game over popup", 30000, new Condition() {
            public boolean holds() {
                return ge.stateGame == GameEngine.GAME_POPUP_GAME_OVER;
            }
        });
        assertEquals(0, ge.playerBars[GameEngine.BAR_HUNGER]);
        assertEquals(ge.lang[GameCanvas.TEMPTY_BAR_HUNGRY], ge.textPopup);
        press(FIRE);
        waitState(GameEngine.STATE_GAME_OVER);
        press(FIRE);
        waitState(GameEngine.STATE_MENU);
    }
}
