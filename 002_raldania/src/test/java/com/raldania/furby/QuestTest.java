/*
 * Plays quests by emulated key presses on one game, started once for the class and moved to the
 * town. Each test forces the quest number through ge.qm.setActualQuest and puts requirements
 * straight into ge.inventory, so it reaches the talk it needs without playing earlier quests.
 * JUnit runs the tests in name order, so c_aReward runs before c_theWitch. The tests share the
 * player's map, facing and inventory, and each closes its messages for the next test.
 */
package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The action ring, look, talk, quests, the witch, growing up and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
        newGame("2");
        travel(Map.MAP_TOWN_INDEX);
    }

    @Test
    public void a_theRingOffersAFriendsButtonsAndLookDescribesIt() throws Exception {
        // The furby at town tile 7,10 is the neighbour, as the look text below confirms.
        face(7, 10);
        press(FIRE);
        // FIRE while facing a furby opens the button ring, which starts on the eye button.
        waitStateGame(GameEngine.GAME_BUTTONS);
        assertEquals(ge.lang[GameCanvas.TBUTTONS_NAME + GameCanvas.BUTTON_EYE], ge.messageTextDown);
        press(RIGHT);
        assertEquals(ge.lang[GameCanvas.TBUTTONS_NAME + GameCanvas.BUTTON_TALK], ge.messageTextDown);
        press(RIGHT);
        // The second RIGHT lands on give rather than trade, because the neighbour has no trade
        // button.
        assertEquals("the neighbour does not trade", ge.lang[GameCanvas.TBUTTONS_NAME + GameCanvas.BUTTON_GIVE], ge.messageTextDown);
        // SOFT_RIGHT closes the ring without acting.
        press(SOFT_RIGHT);
        assertEquals(GameEngine.GAME_PLAY, ge.stateGame);
        doButton(GameCanvas.BUTTON_EYE);
        assertEquals(GameEngine.GAME_POPUP, ge.stateGame);
        assertEquals(ge.lang[GameCanvas.TDESC_FURBYS + Map.FURBY_VECINO], ge.textPopup);
        closeMessages();
    }

    @Test
    public void b_theGiverGivesTheQuestThenCompletesItAndHandsTheReward() throws Exception {
        // Quest 14 is forced current. Its giver stands at 15,5 in the town, and idFurbyTalk
        // identifies it as the store keeper.
        ge.qm.setActualQuest(14);
        face(15, 5);
        doButton(GameCanvas.BUTTON_TALK);
        assertTrue(ge.textPopup.startsWith(ge.lang[GameCanvas.TNEW_QUEST]));
        // The first talk shows the new-quest popup, and FIRE moves on to the quest's long text.
        press(FIRE);
        assertEquals(ge.qm.getQuestLongText(14), ge.textTalk);
        assertEquals(Map.FURBY_TENDERO, ge.idFurbyTalk);
        closeMessages();
        doButton(GameCanvas.BUTTON_TALK);
        assertEquals(ge.lang[GameCanvas.TQUEST_NOT_COMPLETED], ge.textTalk);
        closeMessages();
        // The asserts below expect all 3 almejas to be gone but at least one of the 4 vieiras to
        // remain, so the quest takes exactly its asked count of each.
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_ALMEJA, 3);
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_VIEIRA, 4);
        int money = ge.playerMoney;
        doButton(GameCanvas.BUTTON_TALK);
        assertEquals(ge.qm.getQuestRewardText(14), ge.textTalk);
        closeMessages();
        // Completing quest 14 advances the current quest to 15 and adds 50 to the money.
        assertEquals(15, ge.qm.getActualQuest());
        assertEquals(money + 50, ge.playerMoney);
        assertFalse(ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, Items.ITEM_ALMEJA, 1));
        assertTrue("only the asked number is taken", ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, Items.ITEM_VIEIRA, 1));
    }

    /** A reward that finds no room leaves the requirements and the quest as they were, until there is room. */
    @Test
    public void c_aRewardWithNoRoomWaitsForRoom() throws Exception {
        // Quest 10's giver stands at forest tile 11,12. This first talk only hands the quest out.
        travel(Map.MAP_FOREST_INDEX);
        ge.qm.setActualQuest(10);
        face(11, 12);
        doButton(GameCanvas.BUTTON_TALK);
        closeMessages();
        emptyInventory();
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_CANTO_RODADO, 5);
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_CLAVOS, 3);
        // One manufacture of each number from 2 up to INVENTORY_CAPACITY - 1 is added beside the
        // two materials, so the inventory has no room for the reward.
        for (int i = 2; i < Inventory.INVENTORY_CAPACITY; i++) ge.inventory.addItem(Items.TYPE_MANUFACTURE, i, 1);
        doButton(GameCanvas.BUTTON_TALK);
        // With no room, the talk shows the inventory-full popup and leaves both quest 10 and the
        // five stones in place.
        assertEquals(ge.lang[GameCanvas.TINVENTORY_FULL], ge.textPopup);
        closeMessages();
        assertEquals(10, ge.qm.getActualQuest());
        assertTrue(ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, Items.ITEM_CANTO_RODADO, 5));
        // Writing 0 into the last slot frees it. The next talk then completes the quest, and the
        // reward of 10 bambú lands there.
        ge.inventory.setShortSlot((short) 0, Inventory.INVENTORY_CAPACITY - 1);
        doButton(GameCanvas.BUTTON_TALK);
        closeMessages();
        assertEquals(11, ge.qm.getActualQuest());
        assertTrue(ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, Items.ITEM_BAMBU, 10));
        // Emptied again so that later tests do not start with a full inventory.
        emptyInventory();
    }

    @Test
    public void c_theWitchsAnswerFollowsTheChoice() throws Exception {
        travel(Map.MAP_FOREST_INDEX);
        // The witch stands at forest tile 3,6. Two FIRE presses step from the first warlock line
        // to the third.
        face(3, 6);
        doButton(GameCanvas.BUTTON_TALK);
        assertEquals(ge.lang[GameCanvas.TWARLOCK_1], ge.textTalk);
        press(FIRE);
        press(FIRE);
        assertEquals(ge.lang[GameCanvas.TWARLOCK_3], ge.textTalk);
        press(FIRE);
        // The third FIRE opens the witch's choice, where DOWN selects the second option.
        assertEquals(GameEngine.GAME_WITCH, ge.stateGame);
        press(DOWN);
        press(FIRE);
        assertEquals(ge.lang[GameCanvas.TPHRASES_FURBYS + Map.FURBY_BRUJA * 2], ge.textTalk);
        closeMessages();
        // Talking again after the choice reaches TWARLOCK_4 after four FIRE presses.
        doButton(GameCanvas.BUTTON_TALK);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("yes", ge.lang[GameCanvas.TWARLOCK_4], ge.textTalk);
        closeMessages();
    }

    @Test
    public void d_growingUpSwitchesTheSprites() throws Exception {
        // Forcing the grow-up quest and talking once hands it out.
        ge.qm.setActualQuest(GameEngine.QUEST_GROW_UP);
        doButton(GameCanvas.BUTTON_TALK);
        closeMessages();
        // The loop starts at 1, so requirement 0 is skipped. Subtracting QuestManager.TYPE_ITEM
        // turns each requirement type into an inventory item type. ResourcesTest's check for more
        // than one requirement entry counts the same way.
        for (int i = 1; i < ge.qm.getNumRequirements(GameEngine.QUEST_GROW_UP); i++) {
            ge.inventory.addItem(ge.qm.getTypeRequirement(GameEngine.QUEST_GROW_UP, i) - QuestManager.TYPE_ITEM,
                    ge.qm.getNumItemRequirement(GameEngine.QUEST_GROW_UP, i), ge.qm.getSizeRequirement(GameEngine.QUEST_GROW_UP, i));
        }
        // The current sprite object is kept so the test can show that growing up replaced it.
        Object baby = ge.gc.furby;
        assertFalse(ge.isGrownUp());
        doButton(GameCanvas.BUTTON_TALK);
        // FIRE is pressed at most ten times and stops as soon as the state leaves STATE_GAME, so
        // the loop cannot run on if the grown-up screen never comes.
        for (int i = 0; i < 10 && ge.state == GameEngine.STATE_GAME; i++) press(FIRE);
        waitState(GameEngine.STATE_FURBY_GROWN);
        assertTrue(ge.isGrownUp());
        assertNotSame(baby, ge.gc.furby);
        press(FIRE);
        closeMessages();
    }

    @Test
    public void e_theLastQuestEndsTheGame() throws Exception {
        // MAX_QUESTS - 1 is the last quest. It is played as a talk in the garden at 6,7, then a
        // talk in the town at 7,10, then a final talk back in the garden.
        int last = QuestManager.MAX_QUESTS - 1;
        ge.qm.setActualQuest(last);
        travel(Map.MAP_GARDEN_INDEX);
        face(6, 7);
        doButton(GameCanvas.BUTTON_TALK);
        closeMessages();
        travel(Map.MAP_TOWN_INDEX);
        face(7, 10);
        doButton(GameCanvas.BUTTON_TALK);
        closeMessages();
        travel(Map.MAP_GARDEN_INDEX);
        face(6, 7);
        doButton(GameCanvas.BUTTON_TALK);
        for (int i = 0; i < 10 && ge.state == GameEngine.STATE_GAME; i++) press(FIRE);
        // Finishing it shows the party screen, and FIRE there returns to the main menu.
        waitState(GameEngine.STATE_PARTY);
        press(FIRE);
        waitState(GameEngine.STATE_MENU);
    }
}
