/*
 * Boots the emulator to the main menu, builds a second GameCanvas on Emulator.ge, and loads
 * resources through the game's own loaders. It asserts that the resources are present and
 * consistent: the canvas resources, the texts, items and quests, the island picture, every map
 * with its gates, and flipped animation drawing. The class fixes no method order. The tests share
 * only gc and rm, and the map test loads its own map resource.
 */
package com.raldania.furby;

import static org.junit.Assert.*;

import com.raldania.utils.SSAnimation;
import com.raldania.utils.SSFunctions;
import com.raldania.utils.SSResourceManager;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the code asks for is found and loads through the game's own loaders. */
public class ResourcesTest {
    /**
     * Set once in boot and reused by every test.
     */
    private static GameCanvas gc;
    private static SSResourceManager rm;

    @BeforeClass
    public static void boot() throws Exception {
        // toMainMenu runs first, so Emulator.ge is set up before the canvas is built on it.
        Emulator.toMainMenu();
        gc = new GameCanvas(Emulator.ge);
        rm = gc.resManager;
    }

    @Test
    public void everyCanvasResourceAndPanoramicLoads() {
        // Loads every resource index from 0 up to but not including RES_MAX, then checks the
        // fields those loads fill.
        for (int res = 0; res < GameCanvas.RES_MAX; res++) {
            gc.loadResource(res);
        }
        assertNotNull(gc.fntMenu);
        assertNotNull(gc.fntGame);
        assertNotNull(gc.fntGameSmall);
        assertNotNull(gc.furby);
        assertNotNull(gc.items);
        assertNotNull(gc.dust);
        assertNotNull(gc.sign);
        assertNotNull(gc.menuTitle);
        // Panoramas are loaded for map indices 0 through MAP_HOUSE_INDEX.
        for (int map = 0; map <= Map.MAP_HOUSE_INDEX; map++) {
            gc.loadPanoramic(map);
        }
        assertNotNull(rm.getResource("music.mid"));
        assertNotNull(gc.fntGame.getLineData("Furby".toCharArray(), 100));
    }

    /** An animation drawn flipped is the mirror of the same animation drawn as it is. */
    @Test
    public void aFlippedAnimationIsTheMirrorImage() {
        SSAnimation furby = new SSAnimation(rm.getResourceAsStream("furby.lqa"));
        Image plain = Image.createImage(64, 64), flipped = Image.createImage(64, 64);
        // Both draws use the same animation, frame 0 and anchor 32,48 in a 64x64 image; only the
        // flip flag differs.
        furby.drawAnimation(plain.getGraphics(), Actor.FURBY_ANIM_RIGHT, 0, 32, 48, true, SSAnimation.FLIP_NONE);
        furby.drawAnimation(flipped.getGraphics(), Actor.FURBY_ANIM_RIGHT, 0, 32, 48, true, SSAnimation.FLIP_HORIZONTAL);
        int[] plainPixels = new int[64 * 64], flippedPixels = new int[64 * 64];
        plain.getRGB(plainPixels, 0, 64, 0, 0, 64, 64);
        flipped.getRGB(flippedPixels, 0, 64, 0, 0, 64, 64);
        // Pixel x of a plain row must equal pixel 63 - x of the same flipped row, so x 0 pairs
        // with 63 and x 10 with 53.
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) assertEquals("pixel " + x + "," + y, plainPixels[y * 64 + x], flippedPixels[y * 64 + 63 - x]);
        }
    }

    @Test
    public void textsItemsAndQuestsLoad() {
        // Reads GameCanvas.MAX_LINES strings from the language file, and each must be non-null.
        String[] lang = SSFunctions.loadLangUnicode(rm.getResourceAsStream("lang.dat"), GameCanvas.MAX_LINES);
        for (int i = 0; i < lang.length; i++) assertNotNull("lang " + i, lang[i]);
        Items items = new Items(rm);
        // Material numbers run from 0 through ITEM_PACKAGE_QUEST and manufacture numbers from 0
        // through ITEM_GIFT, and each needs a name and a description.
        for (int i = 0; i <= Items.ITEM_PACKAGE_QUEST; i++) {
            assertNotNull(items.getNameItem(Items.TYPE_MATERIAL, i));
            assertNotNull(items.getDescriptionItem(Items.TYPE_MATERIAL, i));
        }
        for (int i = 0; i <= Items.ITEM_GIFT; i++) {
            assertNotNull(items.getNameItem(Items.TYPE_MANUFACTURE, i));
            assertNotNull(items.getDescriptionItem(Items.TYPE_MANUFACTURE, i));
        }
        QuestManager qm = new QuestManager(null, rm);
        for (int q = 0; q < QuestManager.MAX_QUESTS; q++) {
            assertNotNull(qm.getQuestName(q));
            assertNotNull(qm.getQuestRewardText(q));
            // More than one requirement entry is needed because QuestTest reads the requirements
            // from index 1.
            assertTrue("quest " + q + " has a requirement", qm.getNumRequirements(q) > 1);
        }
    }

    /** The island picture's landmarks lie under the points of their places (the sheet names no place). */
    @Test
    public void theIslandLandmarksLieUnderTheirPoints() {
        // Holds pairs of a map index and its expected RGB colour. Only five maps have a landmark
        // colour.
        int[] landmarks = {Map.MAP_CAVE_INDEX, 0x7A7A7A, Map.MAP_RIVER_INDEX, 0x9FD8F8, Map.MAP_FOREST_INDEX, 0x2E6B2A,
                Map.MAP_LAKE_INDEX, 0x4A80D5, Map.MAP_TOWN_INDEX, 0xF3E9C6};
        // MAP_POINTS holds 8 points of three ints each: the x and y on the island picture, then
        // the map index.
        int[] points = new Map(gc).MAP_POINTS;
        Image island = rm.getImage("island.png");
        int[] rgb = new int[1];
        for (int p = 0; p < 8; p++) {
            for (int l = 0; l < landmarks.length; l += 2) {
                // Points whose map has no pair in landmarks are skipped.
                if (points[p * 3 + 2] != landmarks[l]) continue;
                island.getRGB(rgb, 0, 1, points[p * 3], points[p * 3 + 1], 1, 1);
                // The alpha byte is masked off, so only the 24-bit colour is compared.
                assertEquals("landmark of map " + landmarks[l], landmarks[l + 1], rgb[0] & 0xFFFFFF);
            }
        }
    }

    /** Each of the nine maps loads, is at least 16x16, and its gates lead to walkable tiles of maps that lead back. */
    @Test
    public void everyMapLoadsWithWalkableGateTargets() {
        // The map resource is loaded here so this test does not depend on
        // everyCanvasResourceAndPanoramicLoads running first.
        gc.loadResource(GameCanvas.RES_MAP);
        IsoEngine iso = new IsoEngine(gc);
        iso.setMap(gc.map);
        int[][] gates = new int[Map.MAP_HOUSE_INDEX + 1][];
        boolean[][][] walkable = new boolean[Map.MAP_HOUSE_INDEX + 1][][];
        for (int m = 0; m <= Map.MAP_HOUSE_INDEX; m++) {
            iso.loadMap(m);
            Map map = gc.map;
            assertTrue(map.getMapWidth() >= 16 && map.getMapHeight() >= 16);
            // Each gate has 5 ints, stored flat: entry g is field g % 5 of gate g / 5, so entry 7
            // is field 2 of gate 1.
            gates[m] = new int[map.getNumGates() * 5];
            for (int g = 0; g < gates[m].length; g++) gates[m][g] = map.getGate(g / 5, g % 5);
            // Walkability is copied now, while this map is the one loaded into gc.map.
            walkable[m] = new boolean[map.getMapWidth()][map.getMapHeight()];
            for (int x = 0; x < map.getMapWidth(); x++) {
                for (int y = 0; y < map.getMapHeight(); y++) walkable[m][x][y] = map.getWalkableTile(x, y);
            }
            assertTrue("map " + m + " has a gate", gates[m].length > 0);
        }
        for (int m = 0; m <= Map.MAP_HOUSE_INDEX; m++) {
            for (int g = 0; g < gates[m].length; g += 5) {
                // For each gate, the target tile on the target map must be walkable, and some gate
                // of the target map must point back to this map.
                int target = gates[m][g + Map.GATE_TARGET_INDEX_MAP];
                assertTrue("gate target walkable", walkable[target][gates[m][g + Map.GATE_TARGET_TILE_X]][gates[m][g + Map.GATE_TARGET_TILE_Y]]);
                boolean back = false;
                for (int b = 0; b < gates[target].length; b += 5) back |= gates[target][b + Map.GATE_TARGET_INDEX_MAP] == m;
                assertTrue("map " + target + " leads back to " + m, back);
            }
        }
        // MAP_POINTS_TILE gives each point's arrival tile x and y at offsets 0 and 1, and
        // MAP_POINTS offset 2 gives the map it arrives on.
        int[] points = gc.map.MAP_POINTS;
        int[] tiles = gc.map.MAP_POINTS_TILE;
        for (int p = 0; p < 8; p++) {
            assertTrue("arrival tile of point " + p, walkable[points[p * 3 + 2]][tiles[p * 3]][tiles[p * 3 + 1]]);
        }
        // a map unloaded with unloadAll loads again as it was
        gc.map.unloadAll();
        // After unloadAll, reloading the house must give the same walkable grid as the first load.
        iso.loadMap(Map.MAP_HOUSE_INDEX);
        for (int x = 0; x < gc.map.getMapWidth(); x++) {
            for (int y = 0; y < gc.map.getMapHeight(); y++) assertEquals(walkable[Map.MAP_HOUSE_INDEX][x][y], gc.map.getWalkableTile(x, y));
        }
        boolean[][] house = walkable[Map.MAP_HOUSE_INDEX];
        // The house's sleep, hunger and fun tiles and the new-game start tile must all be
        // walkable.
        assertTrue(house[Map.MAP_HOUSE_SLEEP_X][Map.MAP_HOUSE_SLEEP_Y] && house[Map.MAP_HOUSE_HUNGRY_X][Map.MAP_HOUSE_HUNGRY_Y]
                && house[Map.MAP_HOUSE_FUN_X][Map.MAP_HOUSE_FUN_Y] && house[GameEngine.NEW_GAME_TILE_X][GameEngine.NEW_GAME_TILE_Y]);
    }
}
