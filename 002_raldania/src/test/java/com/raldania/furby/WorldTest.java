/*
 * Plays a new game by key codes from name entry through the house, the town and the forest, then
 * saves it and continues it. JUnit runs the tests in name order, so a_newGame comes before
 * a_theMapSheet. Each later test starts where the previous one stopped, so changing a route or an
 * end position changes what follows. pointOf finds a map's index among the eight island points,
 * and the map-sheet and arrival checks rely on it.
 */
package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking and gates, the map sheet, save and continue, driven by key codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    private static int map() {
        return ge.isoEngine.getNumActualMap();
    }

    @Test
    public void a_newGameRefusesAnEmptyNameThenStartsInTheHouse() throws Exception {
        toMainMenu();
        chooseMenu(ge.lang[GameCanvas.TNEWGAME]);
        waitState(GameEngine.STATE_NEW_GAME);
        // FIRE with an empty name keeps the state at STATE_NEW_GAME.
        press(FIRE);
        assertEquals("an empty name is refused", GameEngine.STATE_NEW_GAME, ge.state);
        // after a deletion the same key types a new letter
        press('2');
        press(LEFT);
        press('2');
        assertEquals("A", ge.textBox.getText());
        // SOFT_RIGHT leaves the name box, and newGame then types "23" to give the name AD.
        press(SOFT_RIGHT);
        newGame("23");
        assertEquals("AD", ge.playerActor.name);
        // A new game starts in the house at quest 0, with an empty inventory, NEW_GAME_MONEY and a
        // full hunger bar.
        assertEquals(Map.MAP_HOUSE_INDEX, map());
        assertEquals(0, ge.qm.getActualQuest());
        assertEquals(0, ge.inventory.getActualCapacity());
        assertEquals(GameEngine.NEW_GAME_MONEY, ge.playerMoney);
        assertEquals(GameEngine.BAR_MAX, ge.playerBars[GameEngine.BAR_HUNGER]);
    }

    @Test
    public void a_theMapSheetMarksTheHouseOnTheTownPoint() throws Exception {
        press(SOFT_LEFT);
        waitStateGame(GameEngine.GAME_INTERFACE);
        // Steps RIGHT through the interface tabs to the map sheet, where posFurbyMap marks the
        // player's place.
        for (int i = 0; ge.optionActual != GameCanvas.INTERFACE_MAP; i++) pressAgain(i, RIGHT, "map sheet");
        int marked = ge.posFurbyMap;
        press(SOFT_RIGHT);
        waitStateGame(GameEngine.GAME_PLAY);
        // From the house, the marker is the offset of the town point's triple in MAP_POINTS; town
        // at point 2 would give 6.
        assertEquals(3 * pointOf(Map.MAP_TOWN_INDEX), marked);
    }

    @Test
    public void b_walkingMovesStopsAtWallsAndAGateChangesTheMap() throws Exception {
        final Actor furby = ge.playerActor;
        final int startX = furby.tileX;
        // The condition never holds, so the player walks left for the full 3 seconds and ends
        // against the wall.
        walk(LEFT, 3000, new Condition() {
            public boolean holds() {
                return false;
            }
        });
        // tileX must fall but stay at least 1.
        assertTrue("walked left", furby.tileX < startX);
        assertTrue("the wall stops it", furby.tileX >= 1);
        // Walking down to row 12, right to column 7 and then down reaches the gate, and play
        // pauses during the change of map.
        walk(DOWN, 10000, new Condition() {
            public boolean holds() {
                return furby.tileY >= 12;
            }
        });
        walk(RIGHT, 10000, new Condition() {
            public boolean holds() {
                return furby.tileX >= 7;
            }
        });
        walk(DOWN, 10000, new Condition() {
            public boolean holds() {
                return ge.stateGame != GameEngine.GAME_PLAY;
            }
        });
        waitStateGame(GameEngine.GAME_PLAY);
        assertEquals(Map.MAP_TOWN_INDEX, map());
        // Arrival shows the town's name in the lower message.
        assertEquals(ge.lang[GameCanvas.TMAPS_NAME + Map.MAP_TOWN_INDEX], ge.messageTextDown);
    }

    @Test
    public void c_theMapSheetAndTheGatesTravelAndRefuseLockedPlaces() throws Exception {
        press(SOFT_LEFT);
        waitStateGame(GameEngine.GAME_INTERFACE);
        press(RIGHT);
        press(RIGHT);
        assertEquals(GameCanvas.INTERFACE_MAP, ge.optionActual);
        press(FIRE);
        // FIRE on the map sheet sets optionInterface to 1, and posInventory then moves between the
        // island points.
        assertEquals(1, ge.optionInterface);
        int forest = pointOf(Map.MAP_FOREST_INDEX);
        int beach = pointOf(Map.MAP_BEACH_INDEX);
        // Choosing the beach point gives a popup, which FIRE closes; choosing the forest point
        // then travels.
        for (int i = 0; ge.posInventory != beach; i++) pressAgain(i, RIGHT, "the beach point");
        press(FIRE);
        assertEquals(GameEngine.GAME_POPUP, ge.stateGame);
        press(FIRE);
        for (int i = 0; ge.posInventory != forest; i++) pressAgain(i, RIGHT, "the forest point");
        press(FIRE);
        waitFor("the forest", 20000, new Condition() {
            public boolean holds() {
                return ge.state == GameEngine.STATE_GAME && ge.stateGame == GameEngine.GAME_PLAY && map() == Map.MAP_FOREST_INDEX;
            }
        });
        // Arrival puts the player on the forest point's tile taken from MAP_POINTS_TILE.
        assertEquals(ge.gc.map.MAP_POINTS_TILE[forest * 3], ge.playerActor.tileX);
        assertEquals(ge.gc.map.MAP_POINTS_TILE[forest * 3 + 1], ge.playerActor.tileY);
        // Walking left to column 6 or less and then up runs into the gate, which shows
        // TLOCK_WATERFALL instead of changing the map.
        walk(LEFT, 10000, new Condition() {
            public boolean holds() {
                return ge.playerActor.tileX <= 6;
            }
        });
        walk(UP, 10000, new Condition() {
            public boolean holds() {
                return ge.stateGame != GameEngine.GAME_PLAY;
            }
        });
        assertEquals("the gate to the river is locked too", ge.lang[GameCanvas.TLOCK_WATERFALL], ge.textPopup);
        // The position is kept to show that holding UP for 300 ms after the popup closes opens it
        // again without moving the player.
        int x = ge.playerActor.x, y = ge.playerActor.y;
        press(FIRE);
        hold(UP, 300);
        assertEquals(GameEngine.GAME_POPUP, ge.stateGame);
        assertTrue("the furby stays on its side", ge.playerActor.x == x && ge.playerActor.y == y && map() == Map.MAP_FOREST_INDEX);
        closeMessages();
    }

    private static int pointOf(int map) {
        // Looks at each point's map entry at offset 2 and returns the point's index. A map with no
        // point fails the test.
        for (int i = 0; i < 8; i++) {
            if (ge.gc.map.MAP_POINTS[i * 3 + 2] == map) return i;
        }
        throw new AssertionError("no point for map " + map);
    }

    @Test
    public void d_saveAndContinueBringTheGameBack() throws Exception {
        // Money, an item and the position are set before saving so each can be compared after
        // continuing.
        ge.playerMoney = 77;
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_PINO, 3);
        int tileX = ge.playerActor.tileX, tileY = ge.playerActor.tileY, direction = ge.playerActor.direction;
        press(SOFT_LEFT);
        waitStateGame(GameEngine.GAME_INTERFACE);
        press(LEFT);
        assertEquals(GameCanvas.INTERFACE_MENU, ge.optionActual);
        // Steps DOWN through the game menu to save and exit, which returns to the main menu with
        // continue listed first.
        for (int i = 0; !ge.optionsMenu[ge.posStore].equals(ge.lang[GameCanvas.TSAVE_AND_EXIT]); i++) pressAgain(i, DOWN, "save and exit");
        press(FIRE);
        waitState(GameEngine.STATE_MENU);
        assertEquals(ge.lang[GameCanvas.TCONTINUE], ge.optionsMenu[0]);
        // FIRE on continue must restore the forest, the tile, the facing, the name, the money and
        // the 3 pines.
        press(FIRE);
        waitStateGame(GameEngine.GAME_PLAY);
        assertEquals("AD", ge.playerActor.name);
        assertEquals(Map.MAP_FOREST_INDEX, map());
        assertEquals(tileX, ge.playerActor.tileX);
        assertEquals(tileY, ge.playerActor.tileY);
        assertEquals(direction, ge.playerActor.direction);
        assertEquals(77, ge.playerMoney);
        assertTrue(ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, Items.ITEM_PINO, 3));
    }
}
