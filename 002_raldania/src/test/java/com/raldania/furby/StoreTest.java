/*
 * Checks buying, selling, crafting, furniture and words by key presses on one game, started once
 * for the class and moved to the town. JUnit runs the tests in name order, and each test continues
 * from where the previous one stopped. Buying leaves the store open for selling, selling closes
 * back to play, crafting opens the interface from play, and the bed test walks into the house
 * before the dictionary test travels to the garden. addCosts puts a manufacture's materials
 * straight into the inventory so crafting can go ahead.
 */
package com.raldania.furby;

import static com.raldania.furby.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The store (buy and sell), handcraft and furniture, the dictionary. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
        newGame("2");
        travel(Map.MAP_TOWN_INDEX);
    }

    /**
     * Adds each material in the manufacture's cost list, with the stack size that cost asks for.
     */
    private static void addCosts(int manufacture) {
        for (int i = 0; i < ge.items.getNumItemsCostManufactureItem(manufacture); i++) {
            ge.inventory.addItem(Items.TYPE_MATERIAL, ge.items.getNumItemCost(manufacture, i), ge.items.getStackItemCost(manufacture, i));
        }
    }

    @Test
    public void a_buyingTakesThePriceAndIsRefusedWhenTooPoor() throws Exception {
        emptyInventory();
        // The trader at 15,5 opens the store on the buy tab.
        face(15, 5);
        doButton(GameCanvas.BUTTON_TRADE);
        assertEquals(GameCanvas.INTERFACE_STORE_BUY, ge.optionActual);
        assertEquals(Map.FURBY_TENDERO, ge.idFurbyTalk);
        // With 0 money the buy screen opens but its button stays inactive. FIRE is then refused:
        // the state stays GAME_BUY and nothing enters the inventory.
        ge.playerMoney = 0;
        press(FIRE);
        assertEquals(GameEngine.GAME_BUY, ge.stateGame);
        assertFalse(ge.activeButton);
        press(FIRE);
        assertEquals("refused", GameEngine.GAME_BUY, ge.stateGame);
        assertEquals(0, ge.inventory.getActualCapacity());
        // SOFT_RIGHT backs out before the money is set to 1000 and the same first item is bought.
        press(SOFT_RIGHT);
        ge.playerMoney = 1000;
        press(FIRE);
        assertTrue(ge.activeButton);
        press(FIRE);
        assertEquals(GameEngine.GAME_INTERFACE, ge.stateGame);
        // Store entry 0 is the one bought, so its price, type and number are checked.
        assertEquals(1000 - ge.items.getItemStorePrice(0), ge.playerMoney);
        assertTrue(ge.inventory.isItemInInventory(ge.items.getItemStoreType(0), ge.items.getItemStoreNumItem(0), 1));
    }

    @Test
    public void b_sellingGivesTheSellPrice() throws Exception {
        // RIGHT switches the still-open store to the sell tab.
        press(RIGHT);
        assertEquals(GameCanvas.INTERFACE_STORE_SELL, ge.optionActual);
        press(FIRE);
        // Type and number are read before selling, because the slot is empty afterwards.
        int type = ge.inventory.getTypeItem(0), num = ge.inventory.getNumItem(0);
        int money = ge.playerMoney;
        press(FIRE);
        assertEquals(GameEngine.GAME_SELL, ge.stateGame);
        press(FIRE);
        assertEquals(money + ge.items.getSellPrice(type, num), ge.playerMoney);
        assertTrue(ge.inventory.isEmptySlot(0));
        // the queen conch sells at its own price (4), not at the price of the store's manufacture with its number
        ge.inventory.addItem(Items.TYPE_MATERIAL, Items.ITEM_CONCHA_REINA, 1);
        money = ge.playerMoney;
        press(FIRE);
        assertEquals(GameEngine.GAME_SELL, ge.stateGame);
        press(FIRE);
        assertEquals(money + 4, ge.playerMoney);
        // a plain modifier with a negative value draws as a number, not as a packed item modifier
        ge.gc.resetModifiers();
        ge.gc.addModifier(120, 160, -4, GameEngine.MODIFIER_LIFE);
        ge.paint(Image.createImage(240, 320).getGraphics());
        // Two SOFT_RIGHT presses leave the store and return to play.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitStateGame(GameEngine.GAME_PLAY);
    }

    @Test
    public void c_craftingTakesTheMaterialsAndIsRefusedWithoutThem() throws Exception {
        emptyInventory();
        // From play, SOFT_LEFT opens the interface and two LEFT presses reach the handcraft tab.
        press(SOFT_LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(GameCanvas.INTERFACE_HANDCRAFT, ge.optionActual);
        press(FIRE);
        assertEquals(GameEngine.GAME_CREATE, ge.stateGame);
        // Without materials the create button is inactive, and SOFT_RIGHT backs out before the
        // costs are added.
        assertFalse(ge.activeButton);
        press(SOFT_RIGHT);
        addCosts(Items.ITEM_CAÑA_BAMBU);
        // a second slot of a material keeps its items when the cost is taken from the first
        int spare = ge.items.getNumItemCost(Items.ITEM_CAÑA_BAMBU, 0);
        // The slot value packs the count in the high byte and the item number in the low byte. 5
        // << 8 | spare puts 5 of the first cost material in the last slot; spare 12, for example,
        // gives 1292.
        ge.inventory.setShortSlot((short) (5 << 8 | spare), Inventory.INVENTORY_CAPACITY - 1);
        press(FIRE);
        assertTrue(ge.activeButton);
        press(FIRE);
        // Crafting passes through the long action state before play returns.
        assertEquals(GameEngine.GAME_ACTION_LONG, ge.stateGame);
        waitStateGame(GameEngine.GAME_PLAY);
        assertTrue(ge.inventory.isItemInInventory(Items.TYPE_MANUFACTURE, Items.ITEM_CAÑA_BAMBU, 1));
        // A capacity of 2 means the cost slots were emptied while the last slot of 5 stayed,
        // beside the new rod.
        assertEquals("only the rod and the second slot are left", 2, ge.inventory.getActualCapacity());
        assertTrue(ge.inventory.isItemInInventory(Items.TYPE_MATERIAL, spare, 5));
    }

    @Test
    public void d_aCraftedBedReplacesTheHouseObject() throws Exception {
        face(5, 5);
        // Keeps walking in the direction face(5, 5) left the player facing until the state leaves
        // GAME_PLAY. It then waits up to 20 seconds for play to resume in the house.
        walk(ge.playerActor.direction == Actor.DIRECTION_UP ? UP : ge.playerActor.direction == Actor.DIRECTION_DOWN ? DOWN
                : ge.playerActor.direction == Actor.DIRECTION_LEFT ? LEFT : RIGHT, 5000, new Condition() {
            public boolean holds() {
                return ge.stateGame != GameEngine.GAME_PLAY;
            }
        });
        waitFor("the house", 20000, new Condition() {
            public boolean holds() {
                return ge.stateGame == GameEngine.GAME_PLAY && ge.isoEngine.getNumActualMap() == Map.MAP_HOUSE_INDEX;
            }
        });
        // A result of -1 would mean the house has no simple-bed object.
        int bed = ge.gc.map.isObjectInMap(Items.ITEM_CAMA_SIMPLE);
        assertTrue(bed != -1);
        addCosts(Items.ITEM_CAMA_SIMPLE);
        press(SOFT_LEFT);
        press(LEFT);
        press(LEFT);
        // Steps DOWN through the handcraft list until posStore equals the bed's item number.
        for (int i = 0; ge.posStore != Items.ITEM_CAMA_SIMPLE; i++) pressAgain(i, DOWN, "the bed");
        press(FIRE);
        press(FIRE);
        waitStateGame(GameEngine.GAME_POPUP);
        assertEquals(ge.lang[GameCanvas.TNEW_FURNITURE], ge.textPopup);
        // The house object found before crafting now carries the simple bed's group and object
        // ids.
        assertEquals(Items.ITEM_CAMA_SIMPLE_IDGROUP, ge.gc.map.getPropertyObject(bed, Map.OBJECT_IDGROUP));
        assertEquals(Items.ITEM_CAMA_SIMPLE_IDOBJECT, ge.gc.map.getPropertyObject(bed, Map.OBJECT_IDOBJECT));
        closeMessages();
    }

    @Test
    public void e_aBoughtWordShowsItsMeaning() throws Exception {
        travel(Map.MAP_GARDEN_INDEX);
        face(6, 7);
        doButton(GameCanvas.BUTTON_TRADE);
        // The garden furby at 6,7 opens the interface on the dictionary.
        assertEquals(GameCanvas.INTERFACE_DICTIONARY, ge.optionActual);
        ge.playerMoney = 100;
        int price = ge.dictionaryWordsPrices[0];
        assertTrue(price > 0);
        press(FIRE);
        assertEquals(GameEngine.GAME_BUY, ge.stateGame);
        press(FIRE);
        // Buying word 0 sets its price to 0 and takes the old price from the 100.
        assertEquals(0, ge.dictionaryWordsPrices[0]);
        assertEquals(100 - price, ge.playerMoney);
        // The popup starts with the new-word text and ends with the word-list text.
        assertTrue(ge.textPopup.startsWith(ge.lang[GameCanvas.TWORD_NEW]));
        assertTrue(ge.textPopup.endsWith(ge.lang[GameCanvas.TDICTIONARY_WORDS]));
    }
}
