/*
 * Tests run in name order on one game, started once and shared, so each test begins where the last
 * left the map, the furby and the inventory. Gathering refusals come first, then a forest rock and
 * its respawn, a fishing mini game, eating from the inventory, and gifts to a town furby.
 */
package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gathering, timed actions, the Gow mini game, skills, the inventory, eating and giving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatherTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
        // The name is the single key '2', typed by multi-tap.
        newGame("2");
    }

    /**
     * Sums stack sizes over every slot holding this type and number; 0 when none does.
     */
    private static int count(int type, int num) {
        int n = 0;
        for (int i = 0; i < Inventory.INVENTORY_CAPACITY; i++) {
            if (!ge.inventory.isEmptySlot(i) && ge.inventory.getTypeItem(i) == type && ge.inventory.getNumItem(i) == num) {
                n += ge.inventory.getStackItem(i);
            }
        }
        return n;
    }

    @Test
    public void a_aMissingToolAFullInventoryAndALowSkillRefuse() throws Exception {
        face(11, 12);
        doButton(GameCanvas.BUTTON_USE);
        assertEquals(ge.lang[GameCanvas.TNEED_HAMMER], ge.textPopup);
        closeMessages();
        // Distinct materials numbered from 10 fill every slot but one, and the hammer takes the
        // last, so the tool is there but nothing gathered would fit.
        for (int i = 0; i < Inventory.INVENTORY_CAPACITY - 1; i++) ge.inventory.addItem(Items.TYPE_MATERIAL, 10 + i, 1);
        ge.inventory.addItem(Items.TYPE_MANUFACTURE, Items.ITEM_MARTILLO_MADERA, 1);
        doButton(GameCanvas.BUTTON_USE);
        assertEquals(ge.lang[GameCanvas.TINVENTORY_FULL], ge.textPopup);
        closeMessages();
        emptyInventory();
        ge.qm.setActualQuest(GameEngine.QUEST_UNLOCK_BEACH);
        travel(Map.MAP_BEACH_INDEX);
        face(11, 7);
        doButton(GameCanvas.BUTTON_USE);
        assertEquals("beach shells ask for more skill", ge.lang[GameCanvas.TDONT_LEVEL_GATHER], ge.textPopup);
        closeMessages();
    }

    @Test
    public void b_aRockGoesToTheInventoryLeavesTheMapAndComesBack() throws Exception {
        ge.inventory.addItem(Items.TYPE_MANUFACTURE, Items.ITEM_MARTILLO_MADERA, 1);
        travel(Map.MAP_FOREST_INDEX);
        face(4, 11);
        // The object id is read before gathering, since the object then leaves the map at that
        // tile.
        int rock = ge.gc.map.getIdListObject(4, 11);
        doButton(GameCanvas.BUTTON_USE);
        assertEquals(GameEngine.GAME_ACTION_SHORT, ge.stateGame);
        waitStateGame(GameEngine.GAME_PLAY);
        long gathered = System.currentTimeMillis();
        // The action only ends once its finish time has passed.
        assertTrue("the bar ends at 100%", ge.timeFinish <= ge.lastProcessTime);
        assertEquals(1, count(Items.TYPE_MATERIAL, Items.ITEM_CANTO_RODADO));
        // An OBJECT_IDGROUP of -1 marks the object as taken.
        assertEquals(-1, ge.gc.map.getPropertyObject(rock, Map.OBJECT_IDGROUP));
        travel(Map.MAP_FOREST_INDEX);
        assertTrue(System.currentTimeMillis() - gathered < Items.TIME_RESPAWN_ITEMS);
        assertEquals("still gone", -1, ge.gc.map.getPropertyObject(rock, Map.OBJECT_IDGROUP));
        // Sleeps only for what remains of the respawn time; Math.max covers the case where the
        // travel took longer.
        Thread.sleep(Math.max(0, Items.TIME_RESPAWN_ITEMS - (System.currentTimeMillis() - gathered)));
        travel(Map.MAP_FOREST_INDEX);
        assertTrue("back after the respawn time", ge.gc.map.isItemRock(rock));
    }

    @Test
    public void c_theMiniGameResultFollowsWhereThePieceStops() throws Exception {
        ge.inventory.addItem(Items.TYPE_MANUFACTURE, Items.ITEM_CAÑA_BAMBU, 1);
        face(9, 5);
        int fish = Items.ITEM_SARDINA;
        int before = count(Items.TYPE_MATERIAL, fish);
        doButton(GameCanvas.BUTTON_USE);
        assertEquals(ge.lang[GameCanvas.TMINIGAME_TEXT], ge.textPopup);
        press(FIRE);
        assertEquals(GameEngine.GAME_MINIGAME, ge.stateGame);
        // Gives the piece time to move before FIRE stops it.
        Thread.sleep(300);
        press(FIRE);
        assertEquals(GameEngine.GAME_MINIGAME_RESULT, ge.stateGame);
        int piece = ge.percentPiece;
        // Mirrors the game's scoring: a piece in [high, high + size) catches 2, in the medium zone
        // 1, otherwise 0; high is checked first, so an overlap counts as high. With high 40 and
        // size 10, a piece at 45 gives 2.
        int expected = piece >= ge.percentZoneHigh && piece < ge.percentZoneHigh + ge.percentZoneHighSize ? 2
                : piece >= ge.percentZoneMedium && piece < ge.percentZoneMedium + ge.percentZoneMediumSize ? 1 : 0;
        waitFor("the result", 5000, new Condition() {
            public boolean holds() {
                return ge.stateGame != GameEngine.GAME_MINIGAME_RESULT;
            }
        });
        assertEquals(before + expected, count(Items.TYPE_MATERIAL, fish));
        if (expected == 0) assertEquals(ge.lang[GameCanvas.TDONT_TAKE_IT], ge.textPopup);
        closeMessages();
    }

    @Test
    public void d_eatingRaisesHungerAndANonEdibleItemIsRefused() throws Exception {
        emptyInventory();
        ge.inventory.addItem(Items.TYPE_MANUFACTURE, Items.ITEM_SARDINAS_ASADAS, 1);
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_CANTO_RODADO, 1);
        assertTrue(ge.items.isEdibleItem(Items.TYPE_MANUFACTURE, Items.ITEM_SARDINAS_ASADAS));
        // Hunger starts at 50 so that any rise is visible.
        ge.playerBars[GameEngine.BAR_HUNGER] = 50;
        press(SOFT_LEFT);
        press(RIGHT);
        assertEquals(GameCanvas.INTERFACE_INVENTORY, ge.optionActual);
        press(FIRE);
        press(FIRE);
        assertTrue(ge.playerBars[GameEngine.BAR_HUNGER] > 50);
        assertTrue(ge.inventory.isEmptySlot(0));
        // The next slot holds the rock, which is refused and stays in the inventory.
        press(RIGHT);
        press(FIRE);
        assertEquals(ge.lang[GameCanvas.TCANT_EAT], ge.textPopup);
        press(FIRE);
        assertEquals(1, count(Items.TYPE_MATERIAL, Items.ITEM_CANTO_RODADO));
        // The two soft-right presses close the inventory, then the interface.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitStateGame(GameEngine.GAME_PLAY);
    }

    private static int itemWithReaction(int furby, int sign) {
        // Returns the first material below ITEM_PACKAGE_QUEST whose reaction has the given sign: 1
        // for liked, -1 for disliked.
        for (int i = 0; i < Items.ITEM_PACKAGE_QUEST; i++) {
            if (Integer.signum(ge.items.isGoodItemToFurby(furby, Items.TYPE_MATERIAL, i)) == sign) return i;
        }
        throw new AssertionError("no item");
    }

    private static void give(int item) throws Exception {
        // With the inventory empty, the gift lands in the slot FIRE picks.
        emptyInventory();
        ge.inventory.addItem(Items.TYPE_MATERIAL, item, 1);
        doButton(GameCanvas.BUTTON_GIVE);
        assertEquals(GameCanvas.INTERFACE_INVENTORY, ge.optionActual);
        press(FIRE);
    }

    @Test
    public void e_aGiftChangesFriendshipByItsReaction() throws Exception {
        travel(Map.MAP_TOWN_INDEX);
        face(7, 10);
        int friendship = ge.playerSkills[GameEngine.SKILL_FRIENDSHIP];
        give(itemWithReaction(Map.FURBY_VECINO, 1));
        assertEquals(ge.lang[GameCanvas.TGIVE_ITEM_GOOD], ge.textTalk);
        assertEquals(friendship + 1, ge.playerSkills[GameEngine.SKILL_FRIENDSHIP]);
        assertTrue("the gift left the inventory", ge.inventory.isEmptySlot(0));
        closeMessages();
        give(itemWithReaction(Map.FURBY_VECINO, -1));
        assertEquals(ge.lang[GameCanvas.TGIVE_ITEM_BAD], ge.textTalk);
        // After the +1 from the liked gift, the disliked gift brings friendship back to its
        // starting value, a change of -1.
        assertEquals(friendship, ge.playerSkills[GameEngine.SKILL_FRIENDSHIP]);
        closeMessages();
    }
}
