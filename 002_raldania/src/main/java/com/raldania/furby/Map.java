/*
 * Loads and queries an isometric world: a shared header with tables of tilesets, object sprites
 * and animations, then one map's tile grid, gates, repaint lists and placed objects, all read
 * through DataInputStream. loadMap drives the work. It calls loadTileSets, loadObjects and
 * loadAnimations in that order on one stream, then opens a second resource and skips earlier map
 * records to reach the chosen one. Each map cell is packed into one short in map; objectsMap packs
 * up to two object references per cell; listObjectsMap holds one row per placed object. The paint
 * and query methods read these arrays afterwards and need isoEngine set first, while unloadAll
 * drops them so the next loadMap starts again from the header.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;
import com.raldania.utils.SSResourceManager;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Map {

    public static final int MAP_FOREST_INDEX = 0;
    public static final int MAP_BEACH_INDEX = 1;
    public static final int MAP_RIVER_INDEX = 2;
    public static final int MAP_GARDEN_INDEX = 3;
    public static final int MAP_LAKE_INDEX = 4;
    public static final int MAP_PORT_INDEX = 5;
    public static final int MAP_CAVE_INDEX = 6;
    public static final int MAP_TOWN_INDEX = 7;
    public static final int MAP_HOUSE_INDEX = 8;
    public static final int MAP_HOUSE_SLEEP_X = 6;
    public static final int MAP_HOUSE_SLEEP_Y = 2;
    public static final int MAP_HOUSE_HUNGRY_X = 2;
    public static final int MAP_HOUSE_HUNGRY_Y = 7;
    public static final int MAP_HOUSE_FUN_X = 4;
    public static final int MAP_HOUSE_FUN_Y = 3;
    public static final int POINT_DIAMETER = 15;
    public static final int POINT_SELECTED_GAP_SIZE = 4;
    public static final int POINT_SELECTED_TIME = 2000;
    /**
     * Eight triples, read in strides of three; the third entry of each triple is a distinct number
     * from 0 to 7.
     */
    public final int[] MAP_POINTS = {
        180, 50, 6,
        120, 85, 2,
        55, 120, 0,
        170, 130, 4,
        55, 190, 5,
        105, 200, 7,
        200, 180, 1,
        110, 245, 3
    };
    /**
     * Also eight triples of three values each, the same count as MAP_POINTS.
     */
    public final int[] MAP_POINTS_TILE = {
        0, 4, 3,
        8, 0, 2,
        14, 7, 1,
        14, 12, 1,
        9, 2, 1,
        9, 2, 1,
        1, 13, 0,
        0, 8, 3
    };
    /**
     * Resource names are built from these prefixes: tileset i is "w" + i + ".png", object group g
     * is "wo" + g + ".png", animation i is "wo" + i + ".lqa" and the map records are in "wmaps".
     */
    private static final String WORLD_NAME = "w";
    private static final String OBJECT_NAME = "o";
    /**
     * Bit layout of each short in map: bits 0-4 tile number (0-31), bits 5-7 tileset (0-7), bits
     * 8-10 repaint count (0-7), bits 11-14 height (0-15) and bit 15 walkable. For 0x9A43 this
     * gives tile 3, tileset 2, repaint count 2, height 3 and walkable set. Bit 15 is the short's
     * sign bit, so a walkable tile is stored as a negative value, and the getters mask after
     * shifting to undo sign extension.
     */
    private static final int MASK_NUM_TILE = 31,
            OFFSET_NUM_TILE = 0,
            MASK_NUM_TILESET = 7,
            OFFSET_NUM_TILESET = 5,
            MASK_NUM_TILE_REPAINT = 7,
            OFFSET_NUM_TILE_REPAINT = 8,
            MASK_TILE_HEIGHT = 15,
            OFFSET_TILE_HEIGHT = 11,
            MASK_WALKABLE = 1,
            OFFSET_WALKABLE = 15;
    /**
     * Column indices into each four-byte row of listObjectsMap: group (bit 7 set marks an
     * animation group), object number, and the anchor tile's x and y.
     */
    public static final int OBJECT_IDGROUP = 0,
            OBJECT_IDOBJECT = 1,
            OBJECT_X = 2,
            OBJECT_Y = 3;
    private static final int OBJECT_ID = 1,
            OBJECT_COLLISION = 2,
            OBJECT_REPAINT = 3;
    /**
     * The first four index a four-short sprite record (source x, source y, width, height); the two
     * offset entries index a two-byte offset record once 4 is subtracted, as getSpriteDataTile
     * does.
     */
    public static final int TILE_IMAGE_X = 0,
            TILE_IMAGE_Y = 1,
            TILE_WIDTH = 2,
            TILE_HEIGHT = 3,
            TILE_OFFSET_X = 4,
            TILE_OFFSET_Y = 5;
    /**
     * Same layout as the TILE_ indices, used by getSpriteDataWall for wall records.
     */
    public static final int WALL_IMAGE_X = 0,
            WALL_IMAGE_Y = 1,
            WALL_WIDTH = 2,
            WALL_HEIGHT = 3,
            WALL_OFFSET_X = 4,
            WALL_OFFSET_Y = 5;
    /**
     * Must be assigned before any paintObject call, which uses it for tile-to-world coordinates,
     * screen culling and repaint drawing.
     */
    public IsoEngine isoEngine;
    /**
     * numTileSets and numGroups start at 7 and 29 so getNumResourcesToLoad has a value before the
     * stream is read. Both are replaced by counts from the data. After loadObjects, numGroups is
     * reduced by numAnimations, so from then on it counts only image groups and marks where
     * animation groups begin.
     */
    private int tileWidth, tileHeight, tileGapX, tileGapY, tileGapHeight, numTileSets = 7,
            numAnimations, numGroups = 29, numMaps;
    /**
     * Per tileset: number of tile records and number of wall records.
     */
    private byte numWalls[], numTiles[];
    /**
     * One bitmask per map, taken from the header; bit i set means tileset, object image group or
     * animation i is needed by that map.
     */
    private int sTileSets[], sObjects[], sAnimations[];
    /**
     * Per tileset, two offset bytes per record, walls first and then tiles; tilesWallsSpriteData
     * holds four shorts per record in the same order.
     */
    private byte tilesWallsOffset[][];
    private short tilesWallsSpriteData[][];
    /**
     * Per tileset, the wall index of each tile, read by getNumWall.
     */
    private byte tilesIndexWall[][];
    private Image images[];
    private int mapWidth, mapHeight;
    /**
     * Row-major grid of packed tiles, indexed through getCoordUniDim; a cell holding -1 is left
     * untouched by setWalkable and by the field-packing setTile.
     */
    private short map[];
    /**
     * Same size as map. Each short holds two object bytes, and the low one is filled first. In
     * each byte the top two bits give the entry kind (01 anchor, 10 collision, 11 repaint) and the
     * low six bits give the listObjectsMap row, so only rows 0 to 63 can be stored intact.
     */
    private short objectsMap[];
    /**
     * Repaint lists; element 0 of each list is a linear tile index, and binarySearchIndexRepaint
     * searches on it.
     */
    private short tilesRepaint[][];
    /**
     * One row per placed object; a removed row holds -1 in its group and object columns.
     */
    private byte listObjectsMap[][];
    /**
     * One image per non-animated group, sized numGroups minus numAnimations.
     */
    private Image imageObjects[];
    private short objectsOffset[][];
    private short objectsSpriteData[][];
    /**
     * Per group and object: bit 0 fixed, bit 1 walkable.
     */
    private byte objectsFixedWalkable[][];
    /**
     * Per group and object, a flat list of (dx, dy) byte pairs relative to the object's anchor
     * tile; objectsRepaint uses the same format.
     */
    private byte objectsCollision[][][];
    private byte objectsRepaint[][][];
    /**
     * One animation per slot, parsed from wo<i>.lqa; a slot is null when the current map does not
     * need it.
     */
    private SSAnimation animations[];
    /**
     * Field indices within each five-byte gate record in gates.
     */
    public static final int GATE_TILE_X = 0,
            GATE_TILE_Y = 1,
            GATE_TARGET_TILE_X = 2,
            GATE_TARGET_TILE_Y = 3,
            GATE_TARGET_INDEX_MAP = 4;
    /**
     * Five bytes per gate. Values are stored as bytes, so getGate returns a negative number for
     * anything read above 127.
     */
    private byte gates[];
    /**
     * Animation file and animation number that isItemToFish matches.
     */
    public static final int FISHER_FILE_NUM_ANIMATION = 0,
            FISHER_FILE_ID_ANIMATION = 1;
    /**
     * Pairs of (animation file, animation number); the file number is an index into animations
     * after the group offset is removed.
     */
    public static final int FURBY1_ID_ANIMATION = 5,
            FURBY1_NUM_ANIMATION = 0,
            FURBY2_ID_ANIMATION = 6,
            FURBY2_NUM_ANIMATION = 0,
            FURBY3_ID_ANIMATION = 7,
            FURBY3_NUM_ANIMATION = 0,
            FURBY4_ID_ANIMATION = 8,
            FURBY4_NUM_ANIMATION = 0,
            FURBY5_ID_ANIMATION = 9,
            FURBY5_NUM_ANIMATION = 0,
            FURBY6_ID_ANIMATION = 10,
            FURBY6_NUM_ANIMATION = 0,
            FURBY7_ID_ANIMATION = 11,
            FURBY7_NUM_ANIMATION = 0,
            FURBY8_ID_ANIMATION = 13,
            FURBY8_NUM_ANIMATION = 0,
            FURBY9_ID_ANIMATION = 16,
            FURBY9_NUM_ANIMATION = 0,
            FURBY10_ID_ANIMATION = 17,
            FURBY10_NUM_ANIMATION = 0,
            FURBY11_ID_ANIMATION = 18,
            FURBY11_NUM_ANIMATION = 0,
            FURBY12_ID_ANIMATION = 19,
            FURBY12_NUM_ANIMATION = 0;
    /**
     * Flattened pairs. By position, pair k corresponds to FURBY_* constant k and to pair k of
     * furbyFriendsName.
     */
    public final int furbyFriends[] = {
        FURBY1_ID_ANIMATION, FURBY1_NUM_ANIMATION,
        FURBY2_ID_ANIMATION, FURBY2_NUM_ANIMATION,
        FURBY3_ID_ANIMATION, FURBY3_NUM_ANIMATION,
        FURBY4_ID_ANIMATION, FURBY4_NUM_ANIMATION,
        FURBY5_ID_ANIMATION, FURBY5_NUM_ANIMATION,
        FURBY6_ID_ANIMATION, FURBY6_NUM_ANIMATION,
        FURBY7_ID_ANIMATION, FURBY7_NUM_ANIMATION,
        FURBY8_ID_ANIMATION, FURBY8_NUM_ANIMATION,
        FURBY9_ID_ANIMATION, FURBY9_NUM_ANIMATION,
        FURBY10_ID_ANIMATION, FURBY10_NUM_ANIMATION,
        FURBY11_ID_ANIMATION, FURBY11_NUM_ANIMATION,
        FURBY12_ID_ANIMATION, FURBY12_NUM_ANIMATION
    };
    /**
     * Two strings per friend, in the same order as the FURBY_* constants.
     */
    public static final String[] furbyFriendsName = {
        "$FURBY2$", "LA BRUJA",
        "$FURBY51$", "EL COCINERO",
        "$FURBY32$", "EL DEPORTISTA",
        "$FURBY41$", "EL GUARDABOSQUES",
        "$FURBY12$", "EL GRANJERO",
        "$FURBY22$", "EL PESCADOR",
        "$FURBY1$", "EL SABIO",
        "$FURBY42$", "EL COMILÓN",
        "$FURBY11$", "EL VECINO",
        "$FURBY3$", "EL TENDERO",
        "$FURBY31$", "EL CARPINTERO",
        "$FURBY21$", "EL COLECCIONISTA"
    };
    /**
     * Indices 0 to 11 into the pair tables; MAX_FURBYS is the count, 12.
     */
    public static final int FURBY_BRUJA = 0,
            FURBY_COCINERO = 1,
            FURBY_DEPORTISTA = 2,
            FURBY_GUARDABOSQUES = 3,
            FURBY_GRANJERO = 4,
            FURBY_PESCADOR = 5,
            FURBY_SABIO = 6,
            FURBY_COMILON = 7,
            FURBY_VECINO = 8,
            FURBY_TENDERO = 9,
            FURBY_CARPINTERO = 10,
            FURBY_COLECCIONISTA = 11,
            MAX_FURBYS = FURBY_COLECCIONISTA + 1;
    /**
     * Rocks and shells share animation file 4 and differ only by animation number, 0 and 1.
     */
    public static final int ROCKS_ID_ANIMATION = 4,
            ROCKS_NUM_ANIMATION = 0,
            SHELL_ID_ANIMATION = 4,
            SHELL_NUM_ANIMATION = 1,
            PLANT_ID_ANIMATION = 14,
            PLANT_NUM_ANIMATION = 0,
            WOOD_ID_ANIMATION = 15,
            WOOD_NUM_ANIMATION = 0;
    /**
     * Single-pair tables, so the isItem methods can use the same loop shape as furbyFriends.
     */
    public final int rocksItems[] = {ROCKS_ID_ANIMATION, ROCKS_NUM_ANIMATION};
    public final int shellsItems[] = {SHELL_ID_ANIMATION, SHELL_NUM_ANIMATION};
    public final int plantItems[] = {PLANT_ID_ANIMATION, PLANT_NUM_ANIMATION};
    public final int woodItems[] = {WOOD_ID_ANIMATION, WOOD_NUM_ANIMATION};
    private Items items;
    private GameEngine ge;
    private GameCanvas gc;

    /**
     * The canvas is stored because the load methods call its resourceLoaded once per resource
     * slot.
     */
    public Map(GameCanvas gc) {
        this.gc = gc;
    }

    /**
     * Drops every loaded array and image. Call it only after a completed loadMap, since it reads
     * array lengths without null checks. sTileSets, sObjects and sAnimations are kept, but they
     * are replaced when the header is read again.
     */
    public void unloadAll() {
        numTiles = null;
        numWalls = null;
        for (int i = 0; i < tilesIndexWall.length; i++) {
            tilesIndexWall[i] = null;
        }
        tilesIndexWall = null;
        for (int i = 0; i < tilesRepaint.length; i++) {
            tilesRepaint[i] = null;
        }
        tilesRepaint = null;
        for (int i = 0; i < tilesWallsOffset.length; i++) {
            tilesWallsOffset[i] = null;
        }
        tilesWallsOffset = null;
        for (int i = 0; i < tilesWallsSpriteData.length; i++) {
            tilesWallsSpriteData[i] = null;
        }
        tilesWallsSpriteData = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        imageObjects = null;
        map = null;
        objectsMap = null;
        for (int i = 0; i < listObjectsMap.length; i++) {
            listObjectsMap[i] = null;
        }
        listObjectsMap = null;
        objectsMap = null;
        for (int i = 0; i < objectsOffset.length; i++) {
            objectsOffset[i] = null;
        }
        objectsOffset = null;
        for (int i = 0; i < objectsSpriteData.length; i++) {
            objectsSpriteData[i] = null;
        }
        objectsSpriteData = null;
        for (int i = 0; i < objectsFixedWalkable.length; i++) {
            objectsFixedWalkable[i] = null;
        }
        objectsFixedWalkable = null;
        for (int i = 0; i < objectsCollision.length; i++) {
            for (int j = 0; j < objectsCollision[i].length; j++) {
                objectsCollision[i][j] = null;
            }
            objectsCollision[i] = null;
        }
        objectsCollision = null;
        for (int i = 0; i < objectsRepaint.length; i++) {
            for (int j = 0; j < objectsRepaint[i].length; j++) {
                objectsRepaint[i][j] = null;
            }
            objectsRepaint[i] = null;
        }
        objectsRepaint = null;
        for (int i = 0; i < animations.length; i++) {
            animations[i] = null;
        }
        animations = null;
        gates = null;
        tileWidth = tileHeight = 0; // the next loadMap reads the header again
    }

    /**
     * numFile is an animation slot; a slot the current map did not load returns null.
     */
    public SSAnimation getAnimation(int numFile) {
        return animations[numFile];
    }

    public void setGameEngine(GameEngine ge) {
        this.ge = ge;
    }

    public void setItems(Items items) {
        this.items = items;
    }

    /**
     * Progress total. Before the first load it is the default 7 + 29; afterwards it uses the
     * counts read from the data.
     */
    public int getNumResourcesToLoad() {
        return numTileSets + numGroups;
    }

    /**
     * Reads the tileset table only when images is still null; later calls only swap images. Walls
     * come first: wall j uses offset position j*2 and sprite position j*4. Tile j follows all
     * walls, at numWalls*2 + j*2 and numWalls*4 + j*4.
     */
    private void loadTileSets(DataInputStream dis, SSResourceManager resManager, int sTileSets) throws Exception {
        if (images == null) {
            numTileSets = dis.readUnsignedByte();
            images = new Image[numTileSets];
            tilesWallsOffset = new byte[numTileSets][];
            tilesWallsSpriteData = new short[numTileSets][];
            tilesIndexWall = new byte[numTileSets][];
            numTiles = new byte[numTileSets];
            numWalls = new byte[numTileSets];

            for (int i = 0; i < numTileSets; i++) {
                // Lee numTiles y numWalls, ambos byte

                numTiles[i] = (byte) dis.readUnsignedByte();
                numWalls[i] = (byte) dis.readUnsignedByte();

                // Reserva espacio para cada tileSet
                tilesWallsOffset[i] = new byte[(numTiles[i] + numWalls[i]) * 2];
                tilesWallsSpriteData[i] = new short[(numTiles[i] + numWalls[i]) * 4];
                tilesIndexWall[i] = new byte[numTiles[i]];

                // Primero los muros: 2 bytes de offset y 4 shorts de sprite por muro
                for (int j = 0; j < numWalls[i]; j++) {
                    tilesWallsOffset[i][j * 2 + TILE_IMAGE_X] = dis.readByte();
                    tilesWallsOffset[i][j * 2 + TILE_IMAGE_Y] = dis.readByte();
                    tilesWallsSpriteData[i][j * 4 + TILE_IMAGE_X] = dis.readShort();
                    tilesWallsSpriteData[i][j * 4 + TILE_IMAGE_Y] = dis.readShort();
                    tilesWallsSpriteData[i][j * 4 + TILE_WIDTH] = dis.readShort();
                    tilesWallsSpriteData[i][j * 4 + TILE_HEIGHT] = dis.readShort();
                }

                // Después las tiles, guardadas tras los muros, con su índice de muro
                for (int j = 0; j < numTiles[i]; j++) {
                    tilesIndexWall[i][j] = (byte) dis.readUnsignedByte();
                    tilesWallsOffset[i][numWalls[i] * 2 + j * 2 + TILE_IMAGE_X] = dis.readByte();
                    tilesWallsOffset[i][numWalls[i] * 2 + j * 2 + TILE_IMAGE_Y] = dis.readByte();
                    tilesWallsSpriteData[i][numWalls[i] * 4 + j * 4 + TILE_IMAGE_X] = dis.readShort();
                    tilesWallsSpriteData[i][numWalls[i] * 4 + j * 4 + TILE_IMAGE_Y] = dis.readShort();
                    tilesWallsSpriteData[i][numWalls[i] * 4 + j * 4 + TILE_WIDTH] = dis.readShort();
                    tilesWallsSpriteData[i][numWalls[i] * 4 + j * 4 + TILE_HEIGHT] = dis.readShort();
                }
            }
        }

        // Releases every image whose bit is clear before anything new is loaded; with mask 0b101,
        // slots 0 and 2 are kept or loaded and slot 1 is released.
        for (int i = 0; i < numTileSets; i++) {
            if ((sTileSets >> i & 1) != 1) {
                images[i] = null;
            }
        }

        // The collection and pause come after releasing and before loading, so released images
        // need not share memory with the new ones.
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        for (int i = 0; i < numTileSets; i++) {
            // Loads only a needed slot that is empty, so an image already held from the previous
            // map is reused.
            if (images[i] == null && (sTileSets >> i & 1) == 1) {
                images[i] = resManager.getImage(WORLD_NAME + i + ".png");
            }
            // Ticks once per slot whether or not anything was loaded, so progress always advances
            // by numTileSets here.
            gc.resourceLoaded();
        }
    }

    /**
     * Same release-then-load pattern as loadTileSets, but for object groups. The table covers
     * every group, animation groups included: two offsets, four sprite shorts, a fixed/walkable
     * byte, and repaint and collision pairs per object. Images exist only for the first numGroups
     * - numAnimations groups.
     */
    private void loadObjects(DataInputStream dis, SSResourceManager resManager, int sObjects) throws Exception {

        if (imageObjects == null) {
            numGroups = dis.readUnsignedByte();
            // Relies on numAnimations already being read, which loadMap's header step does before
            // this call.
            imageObjects = new Image[numGroups - numAnimations];
            objectsOffset = new short[numGroups][];
            objectsSpriteData = new short[numGroups][];
            objectsFixedWalkable = new byte[numGroups][];
            objectsRepaint = new byte[numGroups][][];
            objectsCollision = new byte[numGroups][][];

            for (int g = 0; g < numGroups; g++) {
                int numObjects = dis.readUnsignedByte();
                // The shifts multiply by 2 and 4: two offset shorts and four sprite shorts per
                // object.
                objectsOffset[g] = new short[numObjects << 1];
                objectsSpriteData[g] = new short[numObjects << 2];
                objectsFixedWalkable[g] = new byte[numObjects];
                objectsRepaint[g] = new byte[numObjects << 1][];
                objectsCollision[g] = new byte[numObjects << 1][];

                for (int j = 0; j < numObjects; j++) {
                    objectsOffset[g][(j << 1) + 0] = dis.readShort();
                    objectsOffset[g][(j << 1) + 1] = dis.readShort();
                    objectsSpriteData[g][(j << 2) + 0] = dis.readShort();
                    objectsSpriteData[g][(j << 2) + 1] = dis.readShort();
                    objectsSpriteData[g][(j << 2) + 2] = dis.readShort();
                    objectsSpriteData[g][(j << 2) + 3] = dis.readShort();
                    // Bit 0: fijo, bit 1: caminable
                    objectsFixedWalkable[g][j] = dis.readByte();

                    //REPAINT
                    int numRepaint = dis.readUnsignedByte();
                    // numRepaint counts pairs, so 3 repaints take 6 bytes; collision lists below
                    // use the same rule.
                    objectsRepaint[g][j] = new byte[numRepaint << 1];
                    for (int k = 0; k < numRepaint * 2; k++) {
                        objectsRepaint[g][j][k] = dis.readByte();
                    }
                    //COLLISION
                    int numCollision = dis.readUnsignedByte();
                    objectsCollision[g][j] = new byte[numCollision << 1];
                    for (int k = 0; k < numCollision * 2; k++) {
                        objectsCollision[g][j][k] = dis.readByte();
                    }
                }
            }

            // From here numGroups counts only image groups; an animation group g in listObjectsMap
            // maps to animations[g - numGroups].
            numGroups -= numAnimations;
        }


        // Bit g of sObjects selects image group g; the release, pause and load steps mirror
        // loadTileSets.
        for (int g = 0; g < imageObjects.length; g++) {
            if ((sObjects >> g & 1) == 0) {
                imageObjects[g] = null;
            }
        }

        System.gc();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        for (int g = 0; g < imageObjects.length; g++) {
            if (imageObjects[g] == null && (sObjects >> g & 1) == 1) {
                imageObjects[g] = resManager.getImage(WORLD_NAME + OBJECT_NAME + g + ".png");
            }
            gc.resourceLoaded();
        }
    }

    /**
     * Reads nothing from the map stream; each needed animation is parsed from its own .lqa
     * resource.
     */
    private void loadAnimations(SSResourceManager resManager, int sAnimations) throws Exception {

        if (animations == null) {
            // Created once and kept across maps until unloadAll.
            animations = new SSAnimation[numAnimations];
        }

        for (int i = 0; i < numAnimations; i++) {
            if ((sAnimations >> i & 1) == 0) {
                animations[i] = null;
            }
        }

        System.gc();
        try {
            Thread.sleep(20);
        } catch (Exception e) {
        }

        for (int i = 0; i < numAnimations; i++) {
            // Unlike the image loaders, a needed animation is parsed again even when its slot is
            // already filled.
            if ((sAnimations >> i & 1) == 1) {
                animations[i] = new SSAnimation(resManager.getResourceAsStream(WORLD_NAME + OBJECT_NAME + i + ".lqa"));
            }
            gc.resourceLoaded();
        }

    }

    /**
     * Loads map numMap. The first call reads the header: tile size, gap sizes, animation count,
     * map count and three 32-bit masks per map. It then reads the tables, closes the stream, and
     * reads the map record from wmaps. Any exception is caught and printed, leaving the fields in
     * whatever state they had reached.
     */
    public void loadMap(DataInputStream dis, SSResourceManager resManager, int numMap) {
        try {
            // The header is read only while both sizes are unset, that is on the first call or
            // after unloadAll. On later calls loadTileSets and loadObjects also skip their tables,
            // so the stream is not read at all.
            if (tileWidth <= 0 && tileHeight <= 0) {
                tileWidth = dis.readUnsignedByte();
                tileHeight = dis.readUnsignedByte();
                tileGapX = dis.readUnsignedByte();
                tileGapY = dis.readUnsignedByte();
                tileGapHeight = dis.readUnsignedByte();
                numAnimations = dis.readUnsignedByte();
                numMaps = dis.readUnsignedByte();
                sTileSets = new int[numMaps];
                sObjects = new int[numMaps];
                sAnimations = new int[numMaps];
                for (int i = 0; i < numMaps; i++) {
                    sTileSets[i] = dis.readInt();
                    sObjects[i] = dis.readInt();
                    sAnimations[i] = dis.readInt();
                }
            }
            // The header sizes are replaced with twice the gaps, so gaps of 16 and 8 give 32 by
            // 16. Unless both gaps are zero, this also keeps the header check false on later
            // calls.
            tileWidth = tileGapX * 2;
            tileHeight = tileGapY * 2;

            // numMap indexes the per-map masks and must be below the header's map count.
            loadTileSets(dis, resManager, sTileSets[numMap]);
            loadObjects(dis, resManager, sObjects[numMap]);
            loadAnimations(resManager, sAnimations[numMap]);
            dis.close();

            // wmaps starts with its own map count. Each record holds width, height, gate count,
            // five bytes per gate, width*height shorts, the repaint lists, and four bytes per
            // object. skipMaps must follow exactly this layout.
            dis = resManager.getResourceAsStream(WORLD_NAME + "maps");

            numMaps = dis.readUnsignedByte();
            skipMaps(dis, numMap);

            mapWidth = dis.readUnsignedByte();
            mapHeight = dis.readUnsignedByte();

            int numGates = dis.readUnsignedByte();
            // Both grids are allocated fresh; in objectsMap a zero means empty.
            map = new short[mapWidth * mapHeight];
            objectsMap = new short[mapWidth * mapHeight];
            gates = new byte[numGates * 5];

            //Lee puertas
            for (int j = 0; j < numGates; j++) {
                gates[j * 5 + GATE_TILE_X] = (byte) dis.readUnsignedByte();
                gates[j * 5 + GATE_TILE_Y] = (byte) dis.readUnsignedByte();
                gates[j * 5 + GATE_TARGET_TILE_X] = (byte) dis.readUnsignedByte();
                gates[j * 5 + GATE_TARGET_TILE_Y] = (byte) dis.readUnsignedByte();
                gates[j * 5 + GATE_TARGET_INDEX_MAP] = (byte) dis.readUnsignedByte();
            }
            //Lee tiles
            for (int j = 0; j < mapHeight; j++) {
                for (int i = 0; i < mapWidth; i++) {
                    // Read row by row, y outer, and stored unchanged.
                    short compressedTile = dis.readShort();
                    setTile(i, j, compressedTile);
                }
            }
            //LEE ARRAY DE LISTAS DE TILES
            int numTilesRepaint = dis.readUnsignedByte();
            tilesRepaint = new short[numTilesRepaint][];
            for (int i = 0; i < numTilesRepaint; i++) {
                int numRepaints = dis.readUnsignedByte();
                tilesRepaint[i] = new short[numRepaints];
                for (int j = 0; j < numRepaints; j++) {
                    tilesRepaint[i][j] = (short) dis.readUnsignedShort();
                }
            }

            int numObjects = dis.readUnsignedByte();
            listObjectsMap = new byte[numObjects][4];
            for (int i = 0; i < numObjects; i++) {
                // The group is read signed so the bit 7 animation flag survives as a negative
                // byte; the other columns are read unsigned and then narrowed.
                listObjectsMap[i][OBJECT_IDGROUP] = dis.readByte();
                listObjectsMap[i][OBJECT_IDOBJECT] = (byte) dis.readUnsignedByte();
                listObjectsMap[i][OBJECT_X] = (byte) dis.readUnsignedByte();
                listObjectsMap[i][OBJECT_Y] = (byte) dis.readUnsignedByte();

                // Placed right after its row is filled, because addObjectInMap reads the group and
                // object from that row.
                addObjectInMap(listObjectsMap[i][OBJECT_X], listObjectsMap[i][OBJECT_Y], i);
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes mapsToSkip records without storing them. Java evaluates operands left to right, so
     * the width byte is read before the height byte.
     */
    private void skipMaps(DataInputStream dis, int mapsToSkip) throws Exception {
        for (int m = 0; m < mapsToSkip; m++) {
            int mTiles = dis.readUnsignedByte() * dis.readUnsignedByte();
            int mGates = dis.readUnsignedByte() * 5;

            for (int i = 0; i < mGates; i++) {
                dis.readUnsignedByte();
            }

            for (int i = 0; i < mTiles; i++) {
                dis.readShort();
            }

            int mTilesRepaint = dis.readUnsignedByte();
            for (int i = 0; i < mTilesRepaint; i++) {
                int mNumRepaints = dis.readUnsignedByte();
                for (int j = 0; j < mNumRepaints; j++) {
                    dis.readUnsignedShort();
                }
            }
            // Four bytes per object: group, object, x, y.
            int mObjects = dis.readUnsignedByte() * 4;
            for (int i = 0; i < mObjects; i++) {
                dis.readByte();
            }
        }
    }

    /**
     * Five bytes per gate record.
     */
    public int getNumGates() {
        return gates.length / 5;
    }

    /**
     * type is one of the GATE_* field indices.
     */
    public int getGate(int numGate, int type) {
        return gates[numGate * 5 + type];
    }

    /**
     * Removes a listed object. It scans the whole grid for anchor entries (kind 01), in either
     * byte, whose row equals idList, and clears that byte. With checkCollision, each collision
     * offset around the found anchor, and the anchor tile itself, become walkable again. Repaint
     * and collision entries stay in objectsMap; the row's group and object become -1, so the paint
     * and lookup methods skip it.
     */
    public void removeObjectInMap(int idList, boolean checkCollision) {

        // Strips the animation flag. idGroup then indexes objectsCollision directly, which covers
        // animation groups too because that table was sized before numGroups was reduced.
        int idGroup = (byte) (listObjectsMap[idList][OBJECT_IDGROUP] & 0x7f);
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];

        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {

                // For 0x83C5 the low byte 0xC5 is kind 3 (repaint) and the high byte 0x83 is kind
                // 2 (collision), so neither is treated as an anchor.
                int lowPart = objectsMap[getCoordUniDim(i, j)] & 0xFF;
                int highPart = (objectsMap[getCoordUniDim(i, j)] & 0xFF00) >> 8;
                int typeLowPart = lowPart >> 6 & 3;
                int typeHighPart = highPart >> 6 & 3;
                //Si la parte baja es una cabecera (01 en los dos primeros bits)
                if (typeLowPart == 1) {
                    lowPart = lowPart & 0x3f;
                    if (lowPart == idList) {
                        //Elimina parte baja, cabecera
                        objectsMap[getCoordUniDim(i, j)] = (short) (objectsMap[getCoordUniDim(i, j)] & 0xff00);
                        if (checkCollision) {
                            for (int k = 0; k < objectsCollision[idGroup][idObject].length; k += 2) {
                                setWalkable(i + objectsCollision[idGroup][idObject][k], j + objectsCollision[idGroup][idObject][k + 1], true);
                            }
                            setWalkable(i, j, true);
                        }
                    }
                }
                if (typeHighPart == 1) {
                    highPart = highPart & 0x3f; //0011 1111
                    if (highPart == idList) {
                        //Elimina parte alta, cabecera
                        objectsMap[getCoordUniDim(i, j)] = (short) (objectsMap[getCoordUniDim(i, j)] & 0x00ff);
                        if (checkCollision) {
                            for (int k = 0; k < objectsCollision[idGroup][idObject].length; k += 2) {
                                setWalkable(i + objectsCollision[idGroup][idObject][k], j + objectsCollision[idGroup][idObject][k + 1], true);
                            }
                            setWalkable(i, j, true);
                        }
                    }
                }
            }
        }

        listObjectsMap[idList][OBJECT_IDGROUP] = -1;
        listObjectsMap[idList][OBJECT_IDOBJECT] = -1;
    }


    /**
     * Registers row idList in objectsMap in this order: repaint cells, then collision cells (which
     * also become unwalkable), then the anchor. Each entry goes into the low byte of an empty cell
     * or the high byte of a half-filled one. A full cell only logs a message, and cells outside
     * the grid (existTile -2) are not written.
     */
    private void addObjectInMap(int x, int y, int idList) {
        int xRepaint, yRepaint;
        int xCollision, yCollision;
        byte idGroup = (byte) (listObjectsMap[idList][OBJECT_IDGROUP] & 0x7f);
        byte idObject = (listObjectsMap[idList][OBJECT_IDOBJECT]);
        int exist;

        for (int i = 0; i < objectsRepaint[idGroup][idObject].length; i += 2) {
            xRepaint = objectsRepaint[idGroup][idObject][i];
            yRepaint = objectsRepaint[idGroup][idObject][i + 1];
            exist = existTile(x + xRepaint, y + yRepaint);
            if (exist == 0) {
                // Empty cell: the repaint entry takes the low byte, so row 5 gives 0xC5.
                objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)] = (short) (0xc0 | idList);
            } else if (exist == 1) {
                // Half-filled cell: the new entry moves into the high byte and the existing low
                // byte is kept, so a collision for row 3 on 0xC5 gives 0x83C5.
                objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)] = (short) (((0xc0 | idList) << 8) | objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)]);
            } else if (exist == -1) {
                System.out.println("COLISION REPAINT EN: " + (x + xRepaint) + ", " + (y + yRepaint));
            }
        }

        for (int i = 0; i < objectsCollision[idGroup][idObject].length; i += 2) {
            xCollision = objectsCollision[idGroup][idObject][i];
            yCollision = objectsCollision[idGroup][idObject][i + 1];
            exist = existTile(x + xCollision, y + yCollision);
            if (exist == 0) {
                objectsMap[getCoordUniDim(x + xCollision, y + yCollision)] = (short) (0x80 | idList);
            } else if (exist == 1) {
                objectsMap[getCoordUniDim(x + xCollision, y + yCollision)] = (short) (((0x80 | idList) << 8) | objectsMap[getCoordUniDim(x + xCollision, y + yCollision)]);
            } else if (exist == -1) {
                System.out.println("COLISION COLISION EN: " + (x + xCollision) + ", " + (y + yCollision));
            }
            // Walkability is cleared for empty or half-filled cells; full cells are skipped, and
            // out-of-grid cells are ignored by setWalkable's bounds check.
            if (exist != -1) {
                setWalkable(x + xCollision, y + yCollision, false);
            }
        }

        //Si no es caminable, inhabilita la tile del objeto
        if (!isObjectWalkable(idGroup, idObject)) {
            setWalkable(x, y, false);
        }

        // The anchor entry, kind 01, is written last.
        exist = existTile(x, y);
        if (exist == 0) {
            objectsMap[getCoordUniDim(x, y)] = (short) (0x40 | idList);
        } else if (exist == 1) {
            objectsMap[getCoordUniDim(x, y)] = (short) (((0x40 | idList) << 8) | objectsMap[getCoordUniDim(x, y)]);
        } else if (exist == -1) {
            System.out.println("COLISION OBJETO EN: " + (x) + ", " + (y));
        }

    }

    /**
     * Reads bit 0 of the fixed/walkable byte.
     */
    private boolean isObjectFixed(int idGroup, int idObject) {
        return (objectsFixedWalkable[idGroup][idObject] & 1) == 1;
    }

    /**
     * Reads bit 1 of the fixed/walkable byte.
     */
    private boolean isObjectWalkable(int idGroup, int idObject) {
        return ((objectsFixedWalkable[idGroup][idObject] >> 1) & 0x1) == 1;
    }

    /**
     * Returns -2 outside the grid, 0 when the low byte is empty, 1 when only the low byte is used,
     * and -1 when both are used. Only the low byte is tested for emptiness, matching the low-first
     * fill order.
     */
    private int existTile(int x, int y) {
        int pos;
        int small, big;
        if (isTileInMap(x, y)) {
            pos = getCoordUniDim(x, y);
            small = objectsMap[pos] & 0xff;
            big = ((objectsMap[pos]) >> 8) & 0xff;
            if (small == 0) {
                return 0; //false, no existe nada en el punto x,y
            } else {
                if (big == 0) {
                    return 1; //hay un objeto en el punto x,y
                } else {
                    return -1; //hay dos objetos en el punto x,y
                }
            }
        } else {
            return -2;
        }
    }

    /**
     * Sets or clears bit 15 only. Cells holding -1 and out-of-grid coordinates are ignored.
     * Setting the bit on a non-negative short makes it negative without changing the other fields.
     */
    private void setWalkable(int x, int y, boolean walkable) {
        if (isTileInMap(x, y) && map[getCoordUniDim(x, y)] != -1) {
            if (walkable) {
                map[getCoordUniDim(x, y)] |= (1 << OFFSET_WALKABLE);
            } else {
                map[getCoordUniDim(x, y)] &= ~(1 << OFFSET_WALKABLE);
            }
        }
    }

    public int getNumObjectsMap() {
        return listObjectsMap.length;
    }

    //Obtiene la primera parte de la mezcla de dos objetos en la tile.
    public int getFirstObjectRepaint(int tileX, int tileY) {
        // Returns the row when the low byte is a repaint entry (kind 3); for both 0xC5 and 0x83C5
        // the result is 5. Any other kind, or a tile outside the grid, gives -1.
        if (isTileInMap(tileX, tileY)) {
            short object = (short) (objectsMap[getCoordUniDim(tileX, tileY)] & 0xFF);
            if (object >> 6 == 3) {
                return object & 0x3F;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    //Obtiene la segunda parte de la mezcla de dos objetos en la tile.
    public int getSecondObjectRepaint(int tileX, int tileY) {
        // Has no bounds check, so the caller must pass in-grid coordinates. For 0x83C5 the high
        // byte is kind 2, so the result is -1.
        short object = (short) ((objectsMap[getCoordUniDim(tileX, tileY)] >> 8 & 0xFF));
        if (object >> 6 == 3) {
            return object & 0x3F;
        } else {
            return -1;
        }
    }

    /**
     * Draws one listed object, clipped additionally to the given rectangle. Its position is the
     * world offset plus the tile's world coordinates, minus tileGapX to centre it, raised by
     * height times tileGapHeight, then shifted by the object's own offset.
     */
    public void paintObject(Graphics g, int idList, int xWorld, int yWorld, int minClipX, int minClipY, int maxClipX, int maxClipY) {

        // Widening the byte turns an animation group (bit 7 set) into a negative int. The & 0x80
        // test still sees bit 7 because sign extension keeps it set, and a removed row is -1 in
        // both columns.
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];

        if (idGroup != -1 && idObject != -1) {
            int tileX = listObjectsMap[idList][OBJECT_X];
            int tileY = listObjectsMap[idList][OBJECT_Y];
            int x = xWorld + isoEngine.getWorldCoordinateXFromTile(tileX, tileY);
            x -= tileGapX; //Para situar x en el medio de la tile
            int y = yWorld + isoEngine.getWorldCoordinateYFromTile(tileX, tileY);
            y -= getHeightMapTile(tileX, tileY) * tileGapHeight;
            //El primer bit indica si es animación o no
            boolean animObject = ((idGroup & 0x80) >> 7) == 1;
            //Inicializa incremento para animación
            int incx, incy, width, height;

            if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
            {
                idGroup = (byte) (idGroup & 0x7f);
                // For animations, the culling box starts at the animation's minX and minY; static
                // sprites have their box at x, y.
                incx = animations[idGroup - numGroups].minX;
                incy = animations[idGroup - numGroups].minY;
                width = animations[idGroup - numGroups].getFrameWidth(idObject, System.currentTimeMillis());
                height = animations[idGroup - numGroups].getFrameHeight(idObject, System.currentTimeMillis());
            } else {
                incx = 0;
                incy = 0;
                width = objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH];
                height = objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT];
            }
            x += objectsOffset[idGroup][(idObject << 1) + 0];
            y += objectsOffset[idGroup][(idObject << 1) + 1];

            if (isObjectInScreen(x + incx, y + incy, width, height)) {
                if (!animObject) {
                    //Dibuja PNG normales
                    g.setClip(x, y, width, height);
                    g.clipRect(minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY);
                    g.drawImage(imageObjects[idGroup], x - objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_X], y - objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_Y], Graphics.TOP | Graphics.LEFT);
                } else {
                    //Dibuja animación
                    animations[idGroup - numGroups].drawAnimation(g, idObject, System.currentTimeMillis(), x, y, true, 0);
                }
            }
        }
    }

    public int getIdListObject(int tileX, int tileY) {
        for (int i = 0; i < listObjectsMap.length; i++) {
            if (listObjectsMap[i][OBJECT_X] == tileX && listObjectsMap[i][OBJECT_Y] == tileY) {
                return i;
            }
        }
        return -1;
    }

    public int getPropertyObject(int idList, int property) {
        return listObjectsMap[idList][property];
    }

    public void paintAnimation(Graphics g, int x, int y, int numFile, int numAnimation, boolean cyclical) {
        animations[numFile].drawAnimation(g, numAnimation, System.currentTimeMillis(), x, y, cyclical, 0);
    }

    /**
     * Uses the same placement as the clipped version but clips only to the sprite. After drawing,
     * if the anchor tile has a repaint list, isoEngine redraws those tiles over the object's box.
     */
    public void paintObject(Graphics g, int idList, int xWorld, int yWorld) {

        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        if (idGroup != -1 && idObject != -1) {

            int tileX = listObjectsMap[idList][OBJECT_X];
            int tileY = listObjectsMap[idList][OBJECT_Y];
            int x = xWorld + isoEngine.getWorldCoordinateXFromTile(tileX, tileY);
            x -= tileGapX; //Para situar x en el medio de la tile
            int y = yWorld + isoEngine.getWorldCoordinateYFromTile(tileX, tileY);
            y -= getHeightMapTile(tileX, tileY) * tileGapHeight;
            //El primer bit indica si es animación o no
            boolean animObject = ((idGroup & 0x80) >> 7) == 1;
            //Inicializa incremento para animación
            int incx, incy, width, height;

            if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
            {
                idGroup = idGroup & 0x7f;
                incx = animations[idGroup - numGroups].minX;
                incy = animations[idGroup - numGroups].minY;
                width = animations[idGroup - numGroups].getFrameWidth(idObject, System.currentTimeMillis());
                height = animations[idGroup - numGroups].getFrameHeight(idObject, System.currentTimeMillis());
            } else {
                incx = 0;
                incy = 0;
                width = objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH];
                height = objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT];
            }
            x += objectsOffset[idGroup][(idObject << 1) + 0];
            y += objectsOffset[idGroup][(idObject << 1) + 1];


            if (isObjectInScreen(x + incx, y + incy, width, height)) {

                if (!animObject) {
                    //Dibuja PNG normales
                    g.setClip(x, y, objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH], objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT]);
                    g.drawImage(imageObjects[idGroup], x - objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_X], y - objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_Y], Graphics.TOP | Graphics.LEFT);
                } else {
                    //Dibuja animación
                    animations[idGroup - numGroups].drawAnimation(g, idObject, System.currentTimeMillis(), x, y, true, 0);
                }

                // Looked up by the anchor tile; -1 means the tile has no repaint list.
                int indexRepaint = getIndexRepaint(tileX, tileY);

                if (indexRepaint != -1) {
                    isoEngine.paintRepaintsTile(g, indexRepaint, xWorld, yWorld, x, y, width, height);
                }
            }
        }
    }

    /**
     * True when the object box overlaps the camera rectangle given by the IsoEngine constants.
     */
    private boolean isObjectInScreen(int x, int y, int width, int height) {
        return isoEngine.collision(x, y, width, height, IsoEngine.CAMERA_GAP_X, IsoEngine.CAMERA_GAP_Y, IsoEngine.SCREEN_WIDTH, IsoEngine.SCREEN_HEIGHT);
    }

    /**
     * Uses the linear tile index as the key and searches the whole array.
     */
    public int getIndexRepaint(int tileX, int tileY) {
        return binarySearchIndexRepaint(getCoordUniDim(tileX, tileY), 0, tilesRepaint.length - 1);
    }

    public short[] getTilesRepaints(int index) {
        return tilesRepaint[index];
    }

    /**
     * Recursive binary search on element 0 of each list. It requires tilesRepaint sorted ascending
     * by that element and every list non-empty. With keys 12, 40 and 77 and tile 40, mid is 1 and
     * matches on the first step.
     */
    private int binarySearchIndexRepaint(int tile, int left, int right) {
        int mid;

        if (right < left) {
            return -1;
        } else {
            mid = (left + right) / 2;
        }

        if (tilesRepaint[mid][0] == tile) {
            return mid;
        }

        if (tile < tilesRepaint[mid][0]) {
            return binarySearchIndexRepaint(tile, left, mid - 1);
        }

        return binarySearchIndexRepaint(tile, mid + 1, right);
    }

    /**
     * Stores the packed value exactly as read from the file.
     */
    private void setTile(int x, int y, short compressedTile) {
        map[getCoordUniDim(x, y)] = compressedTile;
    }

    /**
     * Builds the packed value field by field, each field masked, so out-of-range values wrap:
     * height 17 is stored as 1. A cell holding -1 keeps that value.
     */
    private void setTile(int x, int y, int numTile, int numTileSet, int height, int numTilesRepaint, boolean walkable) {
        int posTile = getCoordUniDim(x, y);
        if (map[posTile] != -1) {
            map[posTile] = (short) ((numTile & MASK_NUM_TILE) << OFFSET_NUM_TILE);
            map[posTile] |= (numTileSet & MASK_NUM_TILESET) << OFFSET_NUM_TILESET;
            map[posTile] |= (numTilesRepaint & MASK_NUM_TILE_REPAINT) << OFFSET_NUM_TILE_REPAINT;
            map[posTile] |= (height & MASK_TILE_HEIGHT) << OFFSET_TILE_HEIGHT;
            if (walkable) {
                map[posTile] |= (1 << OFFSET_WALKABLE);
            }
        }
    }

    public Image getTileSetImage(int numTileSet) {
        return images[numTileSet];
    }

    /**
     * Reads a tile record of a tileset; tile records follow numWalls wall records. Offset types
     * subtract 4 to reach the byte pair. With 3 walls and tile 2, TILE_OFFSET_Y reads index
     * 3*2+2*2+1 = 11, and TILE_WIDTH reads 12+8+2 = 22.
     */
    public int getSpriteDataTile(int numTile, int numTileSet, int typeData) {
        switch (typeData) {
            case TILE_OFFSET_X:
                return tilesWallsOffset[numTileSet][numWalls[numTileSet] * 2 + numTile * 2 + TILE_OFFSET_X - 4];
            case TILE_OFFSET_Y:
                return tilesWallsOffset[numTileSet][numWalls[numTileSet] * 2 + numTile * 2 + TILE_OFFSET_Y - 4];
            default:
                return tilesWallsSpriteData[numTileSet][numWalls[numTileSet] * 4 + numTile * 4 + typeData];
        }
    }

    /**
     * Wall records start at the beginning of the arrays, so no numWalls shift is applied.
     */
    public int getSpriteDataWall(int numWall, int numTileSet, int typeData) {
        switch (typeData) {
            case WALL_OFFSET_X:
                return tilesWallsOffset[numTileSet][numWall * 2 + WALL_OFFSET_X - 4];
            case WALL_OFFSET_Y:
                return tilesWallsOffset[numTileSet][numWall * 2 + WALL_OFFSET_Y - 4];
            default:
                return tilesWallsSpriteData[numTileSet][numWall * 4 + typeData];
        }
    }

    public short getCompressedTile(int x, int y) {
        return map[getCoordUniDim(x, y)];
    }

    /**
     * Row-major index with no bounds check: with width 20, tile (3, 2) is 43.
     */
    private int getCoordUniDim(int x, int y) {
        return y * mapWidth + x;
    }

    /**
     * The tile's tileset and tile number, decoded from its cell, select the entry in
     * tilesIndexWall.
     */
    public int getNumWall(int x, int y) {
        return tilesIndexWall[getNumTileSet(x, y)][getNumTile(x, y)];
    }

    public short getTile(int x, int y) {
        return map[getCoordUniDim(x, y)];
    }

    /**
     * Each field getter shifts the cell and then masks, so sign extension from bit 15 does not
     * leak into the field.
     */
    public int getNumTile(int x, int y) {
        return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILE) & MASK_NUM_TILE;
    }

    public int getNumTileSet(int x, int y) {
        return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILESET) & MASK_NUM_TILESET;
    }

    public int getHeightMapTile(int x, int y) {
        return (map[getCoordUniDim(x, y)] >> OFFSET_TILE_HEIGHT) & MASK_TILE_HEIGHT;
    }

    public int getNumTilesRepaint(int x, int y) {
        return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILE_REPAINT) & MASK_NUM_TILE_REPAINT;
    }

    /**
     * Shifting a negative short sign-extends, but the mask keeps only bit 15's value.
     */
    public boolean getWalkableTile(int x, int y) {
        return ((map[getCoordUniDim(x, y)] >> OFFSET_WALKABLE) & MASK_WALKABLE) == 1;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileGapX() {
        return tileGapX;
    }

    public int getTileGapY() {
        return tileGapY;
    }

    public int getTileGapHeight() {
        return tileGapHeight;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * Bounds are in tiles: 0 up to but not including the map width and height.
     */
    public boolean isTileInMap(int tileX, int tileY) {
        return tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight;
    }

    /**
     * True for any row whose group and object match a furbyFriends pair.
     */
    public boolean isFurby(int idList) {
        return getNumFurbyFromObject(idList) != -1;

    }

    /**
     * For animation rows, strips the flag and subtracts numGroups to get the animation file, then
     * finds the matching pair. With numGroups 20, group byte 0x80|27 and object 0, the file is 7,
     * which is pair 2, so it returns 2 (FURBY_DEPORTISTA). Non-animated rows always give -1.
     */
    public int getNumFurbyFromObject(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            for (int i = 0; i < furbyFriends.length; i += 2) {
                if (idGroup == furbyFriends[i] && idObject == furbyFriends[i + 1]) {
                    return i / 2;
                }
            }
        }
        return -1;
    }

    /**
     * Same decoding as getNumFurbyFromObject, matched against rocksItems.
     */
    public boolean isItemRock(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            for (int i = 0; i < rocksItems.length; i += 2) {
                if (idGroup == rocksItems[i] && idObject == rocksItems[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same decoding, matched against shellsItems.
     */
    public boolean isItemShell(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            for (int i = 0; i < shellsItems.length; i += 2) {
                if (idGroup == shellsItems[i] && idObject == shellsItems[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same decoding, matched against plantItems.
     */
    public boolean isItemPlant(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            for (int i = 0; i < plantItems.length; i += 2) {
                if (idGroup == plantItems[i] && idObject == plantItems[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same decoding, matched against woodItems.
     */
    public boolean isItemWood(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            for (int i = 0; i < woodItems.length; i += 2) {
                if (idGroup == woodItems[i] && idObject == woodItems[i + 1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same decoding, compared against the single FISHER_FILE pair.
     */
    public boolean isItemToFish(int idList) {
        int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
        int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
        //El primer bit indica si es animación o no
        boolean animObject = ((idGroup & 0x80) >> 7) == 1;


        if (animObject) //Se para el primer bit y se obtiene el número de grupo que es
        {
            idGroup = (byte) (idGroup & 0x7f) - numGroups;
            if (idGroup == FISHER_FILE_ID_ANIMATION && idObject == FISHER_FILE_NUM_ANIMATION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an item constant to a fixed group and object of a non-animated object and returns the
     * first row holding it. It returns -1 for other items or when no row matches. Groups 8 and 9
     * have bit 7 clear, so they match only non-animated rows, and removed rows (-1) never match.
     */
    public int isObjectInMap(int item) {
        int idGroup = 0;
        int idObject = 0;
        // Grupo y objeto del mapa que corresponden a cada item
        switch (item) {
            case Items.ITEM_CAMA_SIMPLE:
                idGroup = 8;
                idObject = 6;
                break;
            case Items.ITEM_COCINA_LEÑA:
                idGroup = 8;
                idObject = 14;
                break;
            case Items.ITEM_COCINA_GAS:
                idGroup = 8;
                idObject = 16;
                break;
            case Items.ITEM_MESA_COCINA:
                idGroup = 9;
                idObject = 3;
                break;
            case Items.ITEM_TV_PEQUEÑA:
                idGroup = 8;
                idObject = 7;
                break;
            default:
                return -1;
        }

        for (int i = 0; i < listObjectsMap.length; i++) {
            if (listObjectsMap[i][OBJECT_IDGROUP] == idGroup && listObjectsMap[i][OBJECT_IDOBJECT] == idObject) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the row's group and object. The objectsMap entries and walkability that
     * addObjectInMap set for the previous object stay as they were, and the anchor tile is
     * unchanged.
     */
    public void replaceObjectInMap(int objectIndex, byte newIdGroup, byte newIdObject) {
        listObjectsMap[objectIndex][OBJECT_IDGROUP] = newIdGroup;
        listObjectsMap[objectIndex][OBJECT_IDOBJECT] = newIdObject;
    }
}
