/*
 * Holds one isometric world map at a time. The world-wide geometry, tile-set tables, object tables
 * and animations are read from a data stream, and the chosen map's grid, gates, repaint lists and
 * placed objects are read from the "wmaps" resource. loadMap is the entry point: it fills the
 * packed tile grid through setTile and registers each placed object with addObjectInMap, which
 * stamps objectsMap and clears walkable bits. Rendering code then queries tiles, sprite rectangles
 * and repaint lists, and paintObject draws objects through isoEngine, which must be assigned
 * before any painting. unloadAll releases everything, so the next loadMap starts again from the
 * stream header.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;
import com.raldania.utils.SSResourceManager;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Once read, the world-wide tables (tile sets, object groups, header bitmasks) are kept across
 * loadMap calls; between maps only the per-map grid data and the set of loaded images and
 * animations change.
 */
public class Map{

	public static final int MAP_FOREST_INDEX	= 0;
	public static final int MAP_BEACH_INDEX     = 1;
	public static final int MAP_RIVER_INDEX     = 2;
	public static final int MAP_GARDEN_INDEX    = 3;
	public static final int MAP_LAKE_INDEX      = 4;
	
	public static final int MAP_PORT_INDEX      = 5;
	public static final int MAP_CAVE_INDEX      = 6;
	public static final int MAP_TOWN_INDEX      = 7;
	public static final int MAP_HOUSE_INDEX     = 8;
	
	public static final int MAP_HOUSE_SLEEP_X = 4;
	public static final int MAP_HOUSE_SLEEP_Y = 1;
	
	public static final int MAP_HOUSE_HUNGRY_X = 2;
	public static final int MAP_HOUSE_HUNGRY_Y = 7;
	
	public static final int MAP_HOUSE_FUN_X = 5;
	public static final int MAP_HOUSE_FUN_Y = 3;
	
	public static final int POINT_DIAMETER = 12;
	public static final int POINT_SELECTED_GAP_SIZE = 2;
	public static final int POINT_SELECTED_TIME     = 2000;
	
	/**
	 * Twelve pairs stored flat; pair n sits at indices 2n and 2n+1.
	 */
	public final int[] MAP_POINTS = {87,  32,
		6,  63,
		47,  2,
		34,  54,
		0,  82,
		58,  4,
		39,  79,
		5,  64,
		81,  7,
		
		97,  74,
		1,  59,
		105, 3};
	
	/**
	 * Twelve pairs laid out like MAP_POINTS, with pair n at indices 2n and 2n+1.
	 */
	public final int[] MAP_POINTS_TILE = {0,  3,
		3,  6,
		0,  2,
		7,  4,
		1,  10,
		8,  1,
		7,  1,
		1,  9,
		2,  1,
		2,  8,
		0,  0,
		6,  3};
	
	/**
	 * Resource name prefixes: tile-set images load as "w"+i+".png" and object images as
	 * "wo"+g+".png", while animations use a literal "wo" prefix with ".lqa".
	 */
	private static final String WORLD_NAME    = "w";
	private static final String OBJECT_NAME   = "o";
	
	/**
	 * Layout of a packed map cell (a short): bits 0-4 hold the tile number, 5-7 the tile set, 8-10
	 * the repaint count, 11-14 the height and bit 15 the walkable flag. For example, 0x8A23
	 * decodes to tile 3, tile set 1, repaint count 2, height 1, walkable.
	 */
	private static final int MASK_NUM_TILE    = 0x1F;
	private static final int OFFSET_NUM_TILE  = 0; 

	private static final int MASK_NUM_TILESET    = 0x7;
	private static final int OFFSET_NUM_TILESET  = 5; 
	

	private static final int MASK_NUM_TILE_REPAINT   = 0x7;
	private static final int OFFSET_NUM_TILE_REPAINT = 8; 
	
	private static final int MASK_TILE_HEIGHT   = 0xF;
	private static final int OFFSET_TILE_HEIGHT = 11; 
	
	private static final int MASK_WALKABLE   = 0x1;
	private static final int OFFSET_WALKABLE = 15; 
	
	
	/**
	 * Column indices into each listObjectsMap row: the group byte (bit 7 flags an animated
	 * object), the object index within the group, then tile x and tile y.
	 */
	public static final int OBJECT_IDGROUP  = 0;
	public static final int OBJECT_IDOBJECT = 1;
	public static final int OBJECT_X        = 2;
	public static final int OBJECT_Y        = 3;
	
	private static final int OBJECT_ID        = 1;
	private static final int OBJECT_COLLISION = 2;
	private static final int OBJECT_REPAINT   = 3;
	
	
	/**
	 * Indices into a 4-short sprite record (sheet x, sheet y, width, height). The offset constants
	 * minus 4 give 0 and 1, their positions in the separate 2-value offset record.
	 */
	public static final int TILE_IMAGE_X    = 0;
	public static final int TILE_IMAGE_Y    = 1;
	public static final int TILE_WIDTH      = 2;
	public static final int TILE_HEIGHT     = 3;
	public static final int TILE_OFFSET_X   = 4;
	public static final int TILE_OFFSET_Y   = 5;
	
	/**
	 * Same layout as the TILE_ constants, used for wall records, which come before the tile
	 * records of each tile set.
	 */
	public static final int WALL_IMAGE_X    = 0;
	public static final int WALL_IMAGE_Y    = 1;
	public static final int WALL_WIDTH      = 2;
	public static final int WALL_HEIGHT     = 3;
	public static final int WALL_OFFSET_X   = 4;
	public static final int WALL_OFFSET_Y   = 5;
	
	
	/**
	 * Must be assigned before paintObject or isObjectInScreen runs, because both call it without a
	 * null check.
	 */
	public IsoEngine isoEngine;
	
	/**
	 * tileWidth and tileHeight also act as the header-read flag: loadMap reads the stream header
	 * only while both are zero or less.
	 */
	private int tileWidth;
	private int tileHeight;
	private int tileGapX;
	private int tileGapY;
	private int tileGapHeight;
	
	/**
	 * Default reported by getNumResourcesToLoad before any data is read; loadTileSets overwrites
	 * it with the count in the stream.
	 */
	private int numTileSets = 7;
	
	private int numAnimations;
	
	/**
	 * Starts as a default. After loadObjects it holds the number of static groups (the total read
	 * minus numAnimations); group ids at or above it are animated and map to animations[id -
	 * numGroups].
	 */
	private int numGroups = 29;
	
	private int numMaps;
	
	private byte[] numWalls;
	private byte[] numTiles;
		
	/**
	 * Per-map bitmasks read from the header: bit i set means that map needs tile set i, object
	 * image i or animation i.
	 */
	private int[] sTileSets;
	private int[] sObjects;
	private int[] sAnimations;
	
	/**
	 * Per tile set, walls first and then tiles: tilesWallsOffset holds 2 signed bytes per record,
	 * tilesWallsSpriteData holds 4 shorts per record, and tilesIndexWall holds one byte per tile,
	 * read just before that tile's record.
	 */
	private byte[][] tilesWallsOffset;
	private short[][] tilesWallsSpriteData;
	private byte[][] tilesIndexWall; 
	
	private Image[] images;
	
	private int mapWidth, mapHeight;
	/**
	 * map holds one packed short per cell in row-major order. objectsMap holds two 8-bit object
	 * entries per cell, and the low byte is filled first.
	 */
	private short[] map;
	private short[] objectsMap;
	/**
	 * Each tilesRepaint row starts with a cell index that binarySearchIndexRepaint uses as the
	 * sort key. listObjectsMap has one 4-byte row per placed object, addressed by its list index.
	 */
	private short[][] tilesRepaint;
	private byte[][] listObjectsMap;
	
	/**
	 * imageObjects covers only static groups, while the other object tables are sized for every
	 * group read, animated ones included.
	 */
	public Image[] imageObjects;
	private short[][] objectsOffset;
	private short[][] objectsSpriteData;
	private byte[][] objectsFixedWalkable;
	private byte[][][] objectsCollision; 
	private byte[][][] objectsRepaint; 
	
	private SSAnimation[] animations;

	
	public static final int GATE_TILE_X = 0;
	public static final int GATE_TILE_Y = 1;
	public static final int GATE_TARGET_TILE_X = 2;
	public static final int GATE_TARGET_TILE_Y = 3;
	public static final int GATE_TARGET_INDEX_MAP = 4;
	
	/**
	 * Five bytes per gate, in the order of the GATE_ constants.
	 */
	private byte[] gates;
	
	public static final int FISHER_FILE_ID_ANIMATION = 22;
	public static final int FISHER_FILE_NUM_ANIMATION = 0;
	
	public static final int FURBY1_ID_ANIMATION = 10;
	public static final int FURBY1_NUM_ANIMATION = 0;
	
	public static final int FURBY2_ID_ANIMATION = 11;
	public static final int FURBY2_NUM_ANIMATION = 0;
	
	public static final int FURBY3_ID_ANIMATION = 12;
	public static final int FURBY3_NUM_ANIMATION = 0;
	
	public static final int FURBY4_ID_ANIMATION = 13;
	public static final int FURBY4_NUM_ANIMATION = 0;
	
	public static final int FURBY5_ID_ANIMATION = 14;
	public static final int FURBY5_NUM_ANIMATION = 0;
	
	public static final int FURBY6_ID_ANIMATION = 15;
	public static final int FURBY6_NUM_ANIMATION = 0;
	
	public static final int FURBY7_ID_ANIMATION = 16;
	public static final int FURBY7_NUM_ANIMATION = 0;
	
	public static final int FURBY8_ID_ANIMATION = 17;
	public static final int FURBY8_NUM_ANIMATION = 0;
	
	public static final int FURBY9_ID_ANIMATION = 18;
	public static final int FURBY9_NUM_ANIMATION = 0;
	
	public static final int FURBY10_ID_ANIMATION = 19;
	public static final int FURBY10_NUM_ANIMATION = 0;
	
	public static final int FURBY11_ID_ANIMATION = 20;
	public static final int FURBY11_NUM_ANIMATION = 0;
	
	public static final int FURBY12_ID_ANIMATION = 21;
	public static final int FURBY12_NUM_ANIMATION = 0;
	
	/**
	 * Group/object pairs identifying each furby's map object. Pair n matches FURBY_ constant n,
	 * which is the value getNumFurbyFromObject returns.
	 */
	public final int[] furbyFriends = {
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
	 * Two strings per furby, with pair n at indices 2n and 2n+1 matching the FURBY_ constants;
	 * FURBY_PESCADOR (5) selects indices 10 and 11.
	 */
	public static final String[] furbyFriendsName = {
		"$FURBY2$","THE WITCH", "$FURBY51$","THE COOK",
		 "$FURBY32$","THE SPORTSMAN","$FURBY41$","THE FOREST RANGER",
		 "$FURBY12$","THE FARMER", "$FURBY22$","THE FISHERMAN",
		 "$FURBY1$","THE WISEMAN","$FURBY42$","THE FOODIE",
		 "$FURBY11$","THE NEIGHBOUR","$FURBY3$","THE SHOPKEEPER",
		 "$FURBY31$","THE CARPENTER","$FURBY21$","THE COLLECTOR"
		
	};
	
	/**
	 * Furby numbers 0 to 11. MAX_FURBYS is their count and also the number of pairs in
	 * furbyFriends and furbyFriendsName.
	 */
	public static final int FURBY_BRUJA  = 0;	
	public static final int FURBY_COCINERO = 1;
	public static final int FURBY_DEPORTISTA = 2;
	public static final int FURBY_GUARDABOSQUES = 3;
	public static final int FURBY_GRANJERO = 4;
	public static final int FURBY_PESCADOR = 5;
	public static final int FURBY_SABIO = 6;
	public static final int FURBY_COMILON = 7;
	public static final int FURBY_VECINO = 8;
	public static final int FURBY_TENDERO = 9;
	public static final int FURBY_CARPINTERO = 10;
	public static final int FURBY_COLECCIONISTA = 11;
	public static final int MAX_FURBYS = 12;
	
	
	public static final int ROCKS_ID_ANIMATION = 24;
	public static final int ROCKS_NUM_ANIMATION = 0;
	
	public static final int SHELL_ID_ANIMATION = 23;
	public static final int SHELL_NUM_ANIMATION = 0;
	
	public static final int PLANT_ID_ANIMATION = 8;
	public static final int PLANT_NUM_ANIMATION = 0;
	
	public static final int WOOD_ID_ANIMATION = 9;
	public static final int WOOD_NUM_ANIMATION = 0;
	
	
	/**
	 * Each array holds one group/object pair, scanned pairwise by the isItem methods, so further
	 * pairs can be appended.
	 */
	public final int[] rocksItems = {ROCKS_ID_ANIMATION, ROCKS_NUM_ANIMATION};
	public final int[] shellsItems = {SHELL_ID_ANIMATION, SHELL_NUM_ANIMATION};
	public final int[] plantItems = {PLANT_ID_ANIMATION, PLANT_NUM_ANIMATION};
	public final int[] woodItems = {WOOD_ID_ANIMATION, WOOD_NUM_ANIMATION};
	
	private Items items;

	private GameEngine ge;
	private GameCanvas gc;
	
	/**
	 * gc receives one resourceLoaded call for each tile set, each object image slot and each
	 * animation slot processed while loading.
	 */
	public Map(GameCanvas gc){
		this.gc = gc;
	}
	
	/**
	 * Must follow a completed loadMap: it reads the length of every table, so any null table
	 * throws NullPointerException. Inner arrays are cleared before their parents, and all images,
	 * animations and read tables are released so that loadMap repopulates them.
	 */
	public void unloadAll(){
		
		numTiles = null;
		numWalls = null;
		
		for(int j=0; j<tilesIndexWall.length; j++){
			tilesIndexWall[j] = null;
		}
		tilesIndexWall = null;
		
		for(int j=0; j<tilesRepaint.length; j++){
			tilesRepaint[j] = null;
		}
		tilesRepaint = null;
		
		for(int j=0; j<tilesWallsOffset.length; j++){
			tilesWallsOffset[j] = null;
		}
		tilesWallsOffset = null;
		
		for(int j=0; j<tilesWallsSpriteData.length; j++){
			tilesWallsSpriteData[j] = null;
		}
		tilesWallsSpriteData = null;
		
		for(int j=0; j<images.length; j++){
			images[j] = null;
		}
		images = null;
		imageObjects = null;
		
		map = null;
		objectsMap = null;
		
		for(int j=0; j<listObjectsMap.length; j++){
			listObjectsMap[j] = null;
		}
		listObjectsMap = null;
		
		objectsMap = null;
		
		for(int j=0; j<objectsOffset.length; j++){
			objectsOffset[j] = null;
		}
		objectsOffset = null;
		
		for(int j=0; j<objectsSpriteData.length; j++){
			objectsSpriteData[j] = null;
		}
		objectsSpriteData = null;
		
		for(int j=0; j<objectsFixedWalkable.length; j++){
			objectsFixedWalkable[j] = null;
		}
		objectsFixedWalkable = null;
		
		for(int j=0; j<objectsCollision.length; j++){
			for(int k=0; k<objectsCollision[j].length; k++){
				objectsCollision[j][k] = null;
			}
			objectsCollision[j] = null;
		}
		objectsCollision = null;
		
		for(int j=0; j<objectsRepaint.length; j++){
			for(int k=0; k<objectsRepaint[j].length; k++){
				objectsRepaint[j][k] = null;
			}
			objectsRepaint[j] = null;
		}
		objectsRepaint = null;
		
		for(int j=0; j<animations.length; j++){
			animations[j] = null;
		}
		animations = null;

		gates = null;
		tileWidth = tileHeight = 0; // the next loadMap reads the header again
		
	}
	
	/**
	 * Returns null when that animation's bit was clear in the current map's sAnimations mask.
	 */
	public SSAnimation getAnimation(int numFile) {
		return animations[numFile];
	}

	public void setGameEngine(GameEngine ge) {
		this.ge = ge;
	}
	
	public void setItems(Items items){
		this.items = items;
	}
	

	/**
	 * Before any load this returns 7 + 29 = 36. After loadObjects, numGroups no longer counts the
	 * animated groups.
	 */
	public int getNumResourcesToLoad(){
		return numTileSets + numGroups;
	}
	
	/**
	 * Reads the tile-set table only on the first call, while images is null. Per set it reads a
	 * tile count and a wall count, then each wall's 2 offset bytes and 4 shorts, then each tile's
	 * wall index, 2 offset bytes and 4 shorts. Later calls read nothing from dis and only swap
	 * images to match the bitmask.
	 */
	private void loadTileSets(DataInputStream dis, SSResourceManager resManager, int sTileSets)throws Exception{
		int i,j;
		
		if(images == null){
			numTileSets = dis.readUnsignedByte();
			images = new Image [numTileSets];
			
			tilesWallsOffset = new byte [numTileSets][];
			tilesWallsSpriteData = new short [numTileSets][];
			
			tilesIndexWall = new byte [numTileSets][];
			
			numTiles = new byte[numTileSets];
	        numWalls = new byte[numTileSets];
	        
			for(i=0; i<numTileSets; i++){

				numTiles[i]= (byte)dis.readUnsignedByte();
				numWalls[i]= (byte)dis.readUnsignedByte();
				
				// Walls occupy the first numWalls records and tiles follow; with 2 walls and 3
				// tiles this gives 10 offset bytes and 20 shorts.
				tilesWallsOffset[i]= new byte[ (numTiles[i] + numWalls[i])*2 ];
				tilesWallsSpriteData[i]= new short[ (numTiles[i] + numWalls[i])*4];
				
				tilesIndexWall[i]= new byte [numTiles[i]];

				for(j=0; j< numWalls[i]; j++){	
					// WALL_OFFSET_X - 4 is 0 and WALL_OFFSET_Y - 4 is 1, so each record's two
					// offsets sit at j*2 and j*2+1.
					tilesWallsOffset[i][ j*2 + WALL_OFFSET_X - 4 ] = dis.readByte();
					tilesWallsOffset[i][ j*2 + WALL_OFFSET_Y - 4 ] = dis.readByte();
					tilesWallsSpriteData[i][ j*4 + WALL_IMAGE_X ] = dis.readShort();
					tilesWallsSpriteData[i][ j*4 + WALL_IMAGE_Y ] = dis.readShort();
					tilesWallsSpriteData[i][ j*4 + WALL_WIDTH   ] = dis.readShort();
					tilesWallsSpriteData[i][ j*4 + WALL_HEIGHT  ] = dis.readShort();	
				}

				for(j=0; j< numTiles[i]; j++){		
					tilesIndexWall[i][j] = (byte) dis.readUnsignedByte();
					
					// Tile records start after the wall records, at numWalls*2 in the offset array
					// and at numWalls*4 in the sprite array.
					tilesWallsOffset[i][ numWalls[i]*2 + j*2 + TILE_OFFSET_X - 4] = dis.readByte();
					tilesWallsOffset[i][  numWalls[i]*2 + j*2 + TILE_OFFSET_Y - 4] = dis.readByte();
					tilesWallsSpriteData[i][  numWalls[i]*4 + j*4 + TILE_IMAGE_X] = dis.readShort();
					tilesWallsSpriteData[i][ numWalls[i]*4 + j*4 + TILE_IMAGE_Y ] = dis.readShort();
					tilesWallsSpriteData[i][  numWalls[i]*4 + j*4 + TILE_WIDTH   ] = dis.readShort();
					tilesWallsSpriteData[i][  numWalls[i]*4 + j*4 + TILE_HEIGHT  ] = dis.readShort();
				}			
			}			
		}
		
		// Unneeded images are dropped first and the collector is run with a pause, so their memory
		// can be reclaimed before new images are decoded.
		for(i=0; i<numTileSets; i++){
			if( ( (sTileSets>>i)&0x1 ) != 1 ){
				images[i] = null;
			}
		}
		
		System.gc();
		
		try{
			Thread.sleep(1000);
		}catch(Exception e){}

		
		// An image already held for a needed set is kept. resourceLoaded is called for every set,
		// loaded or not, so progress advances once per tile set.
		for(i=0; i<numTileSets; i++){
			if(images[i] == null && (((sTileSets>>i)&0x1)) == 1){
				images[i] = resManager.getImage( WORLD_NAME + i + ".png");
			}
			gc.resourceLoaded();
		}
	}
	
	/**
	 * On the first call reads the object group table: a group count, then per group an object
	 * count, and per object 2 offset shorts, 4 sprite shorts, a flags byte (bit 0 fixed, bit 1
	 * walkable), and counted lists of repaint and collision offset pairs stored as signed bytes.
	 */
	private void loadObjects(DataInputStream dis, SSResourceManager resManager, int sObjects) throws Exception{
		int g,j,k, numObjects, numRepaint, numCollision;

		if(imageObjects == null){
			numGroups = dis.readUnsignedByte();
			// Only static groups have images, so this array leaves out the numAnimations animated
			// groups, even though those are read from the same table.
			imageObjects = new Image[numGroups - numAnimations];
				
			objectsOffset = new short[numGroups][];			
			objectsSpriteData = new short[numGroups][];
			objectsFixedWalkable = new byte[numGroups][];
			objectsRepaint = new byte[numGroups][][];
			objectsCollision = new byte[numGroups][][];		
			
			for(g=0; g< numGroups; g++){
				numObjects = dis.readUnsignedByte(); 
				
				objectsOffset[g] = new short[numObjects << 1];
				objectsSpriteData[g] = new short[numObjects << 2];
				objectsFixedWalkable[g] = new byte[numObjects];
				objectsRepaint[g] = new byte[numObjects << 1][];
				objectsCollision[g] = new byte[numObjects << 1][];
				
				for(j=0; j< numObjects; j++){
					objectsOffset[g][(j << 1) + OBJECT_X - 2] = dis.readShort();
					objectsOffset[g][(j << 1) + OBJECT_Y - 2] = dis.readShort();

					objectsSpriteData[g][(j << 2) + TILE_IMAGE_X] = dis.readShort();
					objectsSpriteData[g][(j << 2) + TILE_IMAGE_Y] = dis.readShort();
					objectsSpriteData[g][(j << 2) + TILE_WIDTH] = dis.readShort();
					objectsSpriteData[g][(j << 2) + TILE_HEIGHT] = dis.readShort();

					objectsFixedWalkable[g][j] = dis.readByte();
					
					numRepaint = dis.readUnsignedByte();  
					objectsRepaint[g][j] = new byte[numRepaint << 1];
					
					// Each entry is a relative (dx, dy) pair, so twice the count of bytes is read.
					for(k=0; k< numRepaint * 2; k++){
						objectsRepaint[g][j][k] = dis.readByte();
					}
					
					numCollision = dis.readUnsignedByte(); 
					objectsCollision[g][j] = new byte[numCollision << 1];
					
					for(k=0; k< numCollision * 2; k++){
						objectsCollision[g][j][k] = dis.readByte();
					}
					
				}
			}
			
			// From here on numGroups counts only static groups, and paintObject relies on this to
			// index animations[idGroup - numGroups]. For example, 29 groups read with 4 animations
			// leaves 25, and group 27 uses animations[2].
			numGroups -= numAnimations;
		}
		
		// Bit g of sObjects selects object image g. Unneeded images are cleared before the gc
		// pause, as in loadTileSets.
		for(g=0; g< imageObjects.length; g++){
			if((sObjects>>g&0x1) == 0){
				imageObjects[g] = null;
			}
		}
		
		
		System.gc();
		
		try{
			Thread.sleep(1000);
		}catch(Exception e){}

		for(g=0; g< imageObjects.length; g++){

			if(imageObjects[g] == null && (sObjects>>g&0x1) == 1){
				imageObjects[g] = resManager.getImage( WORLD_NAME + OBJECT_NAME + g + ".png");
			}
			gc.resourceLoaded();
		}
		
	}
	
	/**
	 * Unlike the image loaders, every animation whose bit is set is constructed anew from
	 * "wo"+i+".lqa", even if one already exists; a clear bit sets the slot to null.
	 */
	private void loadAnimations(SSResourceManager resManager, int sAnimations) throws Exception{
		int i;
		
		if(animations == null){
			animations = new SSAnimation [numAnimations];
		}
		
		for(i=0; i<numAnimations; i++){
			if( ( (sAnimations>>i)&0x1 ) == 0 ){
				animations[i] = null;
			}
		}
		
		System.gc();

		try{
			Thread.sleep(20);
		}catch(Exception e){}

		for(i=0; i<numAnimations; i++){
			if(((sAnimations>>i)&0x1) == 1){
				animations[i] = new SSAnimation( resManager.getResourceAsStream("wo"+i+".lqa"));
			}
			
			gc.resourceLoaded();
		}
	}
	
	/**
	 * The first stream must hold, in order, the header, the tile-set table and the object table;
	 * later calls skip whichever parts were already read and then close dis. The map itself comes
	 * from the "wmaps" resource. Any exception is printed and swallowed, so a failed load leaves
	 * the fields partly filled.
	 */
	public void loadMap(DataInputStream dis, SSResourceManager resManager, int numMap){
		
		int i,j;
		
		try{
		
			// Header: five geometry bytes, the animation count, the map count, then three int
			// bitmasks per map (tile sets, objects, animations).
			if(tileWidth<=0 && tileHeight<=0){
	
				tileWidth  =  dis.readUnsignedByte();
				tileHeight =  dis.readUnsignedByte();
				tileGapX   =  dis.readUnsignedByte();
				tileGapY   =  dis.readUnsignedByte();
				tileGapHeight = dis.readUnsignedByte();
				
				numAnimations = dis.readUnsignedByte();
				
				
				numMaps = dis.readUnsignedByte();
				
				sTileSets = new int[numMaps];
				sObjects = new int[numMaps];
				sAnimations = new int[numMaps];
	
				for(i = 0; i < numMaps; i++){
					
					sTileSets[i] = dis.readInt();							
					sObjects[i] = dis.readInt();
					sAnimations[i] = dis.readInt();
					
				}
				
			}
			
			// The tile size read from the header is replaced by twice the gaps; for example, gaps
			// 16 and 8 give 32x16. If both gaps are zero, the next call reads the header again.
			tileWidth = tileGapX << 1;
			tileHeight = tileGapY <<1;
			
	
			// numMap must be below numMaps, otherwise the bitmask lookup throws and the catch
			// below swallows the exception.
			loadTileSets(dis, resManager , sTileSets[numMap]);
			loadObjects(dis, resManager , sObjects[numMap]);
			loadAnimations(resManager , sAnimations[numMap]);
		
			dis.close();
	
			// wmaps layout: a map count, then each map as width, height, gate count, 5 bytes per
			// gate, width*height packed tile shorts, the repaint lists and the object rows.
			// skipMaps walks past the earlier maps in this same order.
			dis = resManager.getResourceAsStream("wmaps");
			
			numMaps = dis.readUnsignedByte();
			
			skipMaps(dis, numMap);
			
			mapWidth = dis.readUnsignedByte();
			mapHeight = dis.readUnsignedByte();
			
			int numGates = dis.readUnsignedByte();
			
			// objectsMap starts all zero, which existTile reads as both slots free.
			map = new short[mapWidth * mapHeight];
			objectsMap = new short[mapWidth * mapHeight];
			gates = new byte[numGates * 5];		
	        
			for(j = 0; j < numGates ; j++){
	        	gates[j * 5 + GATE_TILE_X] = (byte)dis.readUnsignedByte();
	        	gates[j * 5 + GATE_TILE_Y] = (byte)dis.readUnsignedByte();
	        	gates[j * 5 + GATE_TARGET_TILE_X] = (byte)dis.readUnsignedByte();
	        	gates[j * 5 + GATE_TARGET_TILE_Y] = (byte)dis.readUnsignedByte();
	        	gates[j * 5 + GATE_TARGET_INDEX_MAP] = (byte)dis.readUnsignedByte();
	        	
	        }

			for(j = 0; j < mapHeight; j++){
						
				for(i = 0;i < mapWidth; i++){
						
					// Each short is already a packed cell in the bit layout above and is stored as
					// it is, without unpacking.
					short compressedTile = dis.readShort();
													
					setTile(i, j, compressedTile);

				}		
								
			}
						
			// Each list is a count followed by unsigned shorts. The first value is the cell index
			// that getIndexRepaint searches for, so the lists must be in ascending order of it.
			int numTilesRepaint = dis.readUnsignedByte();
			tilesRepaint = new short[ numTilesRepaint ][];
			for(i = 0; i < numTilesRepaint; i++){					
				int numRepaints = dis.readUnsignedByte();
				tilesRepaint[i] = new short[numRepaints];
				for(j = 0;j < numRepaints; j++){
					tilesRepaint[i][j] = (short) dis.readUnsignedShort();
				}
			}
	
			// Rows are registered in read order, so each object's list index equals its position
			// in the stream. addObjectInMap needs the row filled before it is called.
			int numObjects = dis.readUnsignedByte();
			listObjectsMap = new byte[numObjects][4];
			
	        for(i=0; i<numObjects; i++){
	        	
	        	listObjectsMap[i][OBJECT_IDGROUP]  = dis.readByte();
	        	listObjectsMap[i][OBJECT_IDOBJECT] = (byte)dis.readUnsignedByte(); 
	        	listObjectsMap[i][OBJECT_X]        = (byte)dis.readUnsignedByte();
	        	listObjectsMap[i][OBJECT_Y]        = (byte)dis.readUnsignedByte();	  
	        	
	        	addObjectInMap(listObjectsMap[i][OBJECT_X], listObjectsMap[i][OBJECT_Y], i);
	        }

			dis.close();
	
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Reads and discards mapsToSkip whole maps. Every read must match loadMap's order, or the
	 * following map would be parsed from the wrong offset. Java evaluates the two reads for mTiles
	 * left to right, width then height.
	 */
	private void skipMaps(DataInputStream dis, int mapsToSkip)throws Exception{
		
		int m,i,j, mTiles, mTilesRepaint, mNumRepaints, mObjects, mGates;
		
		for(m=0; m<mapsToSkip; m++){
			
			mTiles = dis.readUnsignedByte() * dis.readUnsignedByte();
			
			mGates = dis.readUnsignedByte() * 5;
			
			for(i = 0; i < mGates ; i++){
				dis.readUnsignedByte();
	        }
			
			for(i = 0; i < mTiles; i++){
				dis.readShort();
			}	
			
			mTilesRepaint = dis.readUnsignedByte();
			

			for(i = 0; i < mTilesRepaint; i++){					
				mNumRepaints = dis.readUnsignedByte();
				for(j = 0;j < mNumRepaints; j++){
					dis.readUnsignedShort();
				}
			}
			
			mObjects = dis.readUnsignedByte() * 4;
			
			for(i = 0; i < mObjects; i++){
				dis.readByte();
	        }
			
		}		
	}

	/**
	 * Each gate takes five bytes.
	 */
	public int getNumGates(){

		return gates.length / 5; 
		
	}
	/**
	 * type is one of the GATE_ constants. Values are stored as bytes, so a stored value above 127
	 * comes back negative.
	 */
	public int getGate(int numGate, int type){
		return gates[numGate * 5 + type];
	}
	
	/**
	 * Scans every cell for object entries (type bits 01) holding idList and clears that byte,
	 * leaving the other slot intact. With checkCollision, the object's collision cells, taken
	 * relative to the anchor, and the anchor itself get their walkable bit set. Finally the row's
	 * group and object become -1, which both paintObject methods treat as removed.
	 */
	public void removeObjectInMap(int idList, boolean checkCollision){
		
		// & 0x7F drops the animated flag so the group can index objectsCollision, and the result
		// stays within 0 to 127.
		int idGroup = (byte) (listObjectsMap[idList][OBJECT_IDGROUP] & 0x7F);
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i, j, k, lowPart, highPart;
		
		for(j=0; j<mapHeight; j++){
			for(i=0; i<mapWidth; i++){
				
				// Example: cell 0x8545 has low entry 0x45 (type 1, index 5) and high entry 0x85
				// (type 2, index 5), so only the low entry matches idList 5 here.
				lowPart =  objectsMap[getCoordUniDim(i, j)] & 0xFF;
				highPart = (objectsMap[getCoordUniDim(i, j)] & 0xFF00) >> 8;
				
				if(((lowPart >> 6) & 0x3) == 1){
					
					lowPart = lowPart & 0x3F;
					
					if(lowPart == idList){					
						
						// Keeps the high byte and clears only the low slot.
						objectsMap[getCoordUniDim(i, j)] = (short)(objectsMap[getCoordUniDim(i, j)] & 0xFF00);
						
						if(checkCollision){
							
							for(k=0; k<objectsCollision[idGroup][idObject].length; k+=2){
								setWalkable(i + objectsCollision[idGroup][idObject][k],
										j + objectsCollision[idGroup][idObject][k+1], true);
							}
							
							setWalkable(i, j, true);
							
						}
						
					}
				}
				
				if(((highPart >> 6) & 0x3) == 1){
					
					highPart = highPart & 0x3F;
					
					if(highPart == idList){					
						// Keeps the low byte and clears only the high slot.
						objectsMap[getCoordUniDim(i, j)] = (short)(objectsMap[getCoordUniDim(i, j)] & 0xFF);
						
						if(checkCollision){
							
							for(k=0; k<objectsCollision[idGroup][idObject].length; k+=2){
								setWalkable(i + objectsCollision[idGroup][idObject][k],
										j + objectsCollision[idGroup][idObject][k+1], true);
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
	
	// Each objectsMap cell holds two 8-bit entries: the top two bits mark
	// repaint (0xC0), collision (0x80) or the object itself (0x40), the rest is the list index
	private void addObjectInMap(int x, int y, int idList){
		
		// The entry stores idList in six bits, so list indices 0 to 63 can be encoded. Repaint
		// entries are written first, then collision entries, then the anchor entry. Each goes into
		// the low byte if it is free, otherwise the high byte; it is dropped with a console
		// message when both are taken, and skipped when the cell is off the map.
		byte idGroup = (byte) (listObjectsMap[idList][OBJECT_IDGROUP] & 0x7F);
		byte idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int xRepaint, yRepaint, xCollision, yCollision, exist, i;
		
		for(i = 0; i<objectsRepaint[idGroup][idObject].length; i+=2){
			
			xRepaint = objectsRepaint[idGroup][idObject][i];
			yRepaint = objectsRepaint[idGroup][idObject][i+1];
			
			exist = existTile(x + xRepaint, y + yRepaint);
			
			if(exist == 0){
				
				objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)] = (short) (0xC0 | idList);
			
			}else if(exist == 1){

				// The new entry goes into the high byte: with idList 2 over an existing low entry
				// 0x85, the cell becomes 0xC285.
				objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)] = (short) (((0xC0 | idList) << 8) | objectsMap[getCoordUniDim(x + xRepaint, y + yRepaint)]);

			}else if(exist == -1){
				
				System.out.println("COLISION REPAINT EN: " + (x + xRepaint ) + ", " +  (y + yRepaint));
				
			}

			
		}
		
		for(i = 0; i<objectsCollision[idGroup][idObject].length; i+=2){
			
			xCollision = objectsCollision[idGroup][idObject][i];
			yCollision = objectsCollision[idGroup][idObject][i+1];
			
			exist = existTile(x + xCollision, y + yCollision);
			
			if(exist == 0){
				
				objectsMap[getCoordUniDim(x + xCollision, y + yCollision)] = (short) (0x80 | idList);
			
			}else if(exist == 1){

				objectsMap[getCoordUniDim(x + xCollision, y + yCollision)] = (short) (((0x80 | idList) << 8) | objectsMap[getCoordUniDim(x + xCollision, y + yCollision)]);

			}else if(exist == -1){
				
				System.out.println("COLISION COLISION EN: " + (x + xCollision ) + ", " +  (y + yCollision));
				
			}
			
			// Walkability is cleared whenever an entry was written. Off-map cells also reach
			// setWalkable, which ignores them.
			if(exist != -1){
				setWalkable(x + xCollision, y + yCollision, false);	
			}
		}
		
		// A non-walkable object also blocks its anchor cell, independent of its collision list.
		if(!isObjectWalkable(idGroup, idObject)){
			setWalkable(x, y, false);
		}
		
		exist = existTile(x, y);
		
		if(exist == 0){
			
			objectsMap[getCoordUniDim(x, y)] = (short) (0x40 | idList);
		
		}else if(exist == 1){

			objectsMap[getCoordUniDim(x, y)] = (short) (((0x40 | idList) << 8) | objectsMap[getCoordUniDim(x, y)]);

		}else if(exist == -1){
			
			System.out.println("COLISION OBJETO EN: " + (x ) + ", " +  (y));
			
		}
		
	}
	
	/**
	 * Bit 0 of the flags byte read in loadObjects.
	 */
	private boolean isObjectFixed(int idGroup, int idObject){
		return (objectsFixedWalkable[idGroup][idObject] & 0x1) == 1;
	}
	
	/**
	 * Bit 1 of the same flags byte.
	 */
	private boolean isObjectWalkable(int idGroup, int idObject){
		return ((objectsFixedWalkable[idGroup][idObject] >> 1) & 0x1) == 1;
	}

	/**
	 * Returns 0 when the low slot is free, 1 when only the high slot is free, -1 when both hold
	 * entries, and -2 for a cell outside the map. For example, 0x0085 gives 1 and 0xC285 gives -1.
	 */
	private int existTile(int x, int y){
		
		int pos;
		int small, big;
		
		if(isTileInMap(x,y)){
			
			pos = getCoordUniDim(x, y);
			small = objectsMap[pos] & 0xFF;
			big = (objectsMap[pos] >> 8) & 0xFF;
			
			if(small == 0){
				return 0;
			}else if(big == 0){
				return 1;
			}
			
			return -1;
			
		}else{
			return -2;
		}
		
	}
	
	/**
	 * Toggles bit 15 of the packed cell; off-map cells and cells equal to -1 are left alone. The
	 * compound operators narrow back to short, so setting bit 15 makes the value negative.
	 */
	private void setWalkable(int x, int y, boolean walkable){
		if(isTileInMap(x, y)){
			if(map[getCoordUniDim(x, y)] != -1){
				if(walkable){
					map[getCoordUniDim(x, y)] |= 0x8000;
				}else{
					map[getCoordUniDim(x, y)] &= 0x7FFF; 
				}
				
			}
		}
		
		
	}
	
	public int getNumObjectsMap(){
		return listObjectsMap.length;
	}

	/**
	 * Reads only the low slot. Returns the list index when its type bits are 11 (repaint), and -1
	 * otherwise, including for off-map cells.
	 */
	public int getFirstObjectRepaint(int tileX, int tileY){

		if(isTileInMap(tileX, tileY)){
			
			short object = (short) (objectsMap[getCoordUniDim(tileX, tileY)] & 0xFF);
			
			if( (object >> 6) == 3){
				return object & 0x3F;
			}else{
				return -1;
			}
			
		}else{
			return -1;
		}
		

	}
	
	/**
	 * Same test on the high slot, but without a bounds check, so the coordinates must be inside
	 * the map.
	 */
	public int getSecondObjectRepaint(int tileX, int tileY){

		short object = (short) ((objectsMap[getCoordUniDim(tileX, tileY)] >> 8) & 0xFF);
		
		if( (object >> 6) == 3){
			return object & 0x3F;
		}else{
			return -1;
		}

	}
	
	/**
	 * Draws object idList, additionally clipped to the given window. Its position is the tile's
	 * world coordinates from isoEngine, shifted left by tileGapX and raised by height *
	 * tileGapHeight, plus the object's own offsets. A static object is drawn from its group's
	 * sheet, and the clip on g stays narrowed afterwards; an animated one is drawn through its
	 * SSAnimation.
	 */
	public void paintObject(Graphics g, int idList, int xWorld, int yWorld, 
			int minClipX, int minClipY, int maxClipX, int maxClipY){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		
		// Rows set to -1 by removeObjectInMap are skipped.
		if (idGroup == -1 || idObject == -1){
			return;
		}
		
		int tileX = listObjectsMap[idList][OBJECT_X];
		int tileY = listObjectsMap[idList][OBJECT_Y];
		
		int x = xWorld + isoEngine.getWorldCoordinateXFromTile(tileX, tileY) - tileGapX;
		int y = yWorld + isoEngine.getWorldCoordinateYFromTile(tileX, tileY);
		
		// Example: height 2 with tileGapHeight 6 lifts the object by 12 pixels.
		y -= getHeightMapTile(tileX, tileY) * tileGapHeight;
		
		// Bit 7 of the group byte flags an animated object. The byte is sign-extended, so a group
		// byte 0x96 is -106 here, passes this test, and becomes group 22 after & 0x7F.
		boolean animObject = ((idGroup & 0x80) >> 7) == 1;
		int incx, incy, width, height;
		if(animObject){
			idGroup = (byte) (idGroup & 0x7F);
			
			// Animated groups are numbered after the static ones, so their animation slot is
			// idGroup - numGroups. minX and minY offset the box passed to the visibility test.
			incx = animations[idGroup-numGroups].minX;
			incy = animations[idGroup-numGroups].minY;
			
			width = animations[idGroup-numGroups].getFrameWidth(idObject, System.currentTimeMillis()); 
			height = animations[idGroup-numGroups].getFrameHeight(idObject, System.currentTimeMillis()); 
		}else{
			incx = 0;
			incy = 0;
			
			width = objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH]; 
			height = objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT]; 
		}
		
		
		// Per-object offset taken from indices idObject*2 and idObject*2+1. Animated groups have
		// entries too, because this table was sized for every group read.
		x += objectsOffset[idGroup][(idObject << 1) + WALL_OFFSET_X - 4]; 
		y += objectsOffset[idGroup][(idObject << 1) + WALL_OFFSET_Y - 4];
		
		if (isObjectInScreen(x + incx, y + incy, width, height)) {
			
			if(!animObject){
				// The clip selects the sprite's rectangle on screen; drawing the whole sheet
				// shifted by the sprite's sheet position leaves only that sprite inside it.
				g.setClip(x, y,
						width,
						height);

				// clipRect intersects with the current clip, so the result never exceeds either
				// the sprite or the window.
				g.clipRect(minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY);
				
				g.drawImage(
						imageObjects[idGroup],
						x	- objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_X],
						y	- objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_Y],
						Graphics.TOP | Graphics.LEFT);
			}else{
				animations[idGroup-numGroups].drawAnimation(g, idObject, System.currentTimeMillis(), x , y, true, 0);
			}
			
			
		}
		
	}
	
	/**
	 * Linear scan that returns the first row at that tile, or -1 if none. Rows removed by
	 * removeObjectInMap keep their coordinates and can still be returned.
	 */
	public int getIdListObject(int tileX, int tileY){
		int i;
		
		for(i=0; i<listObjectsMap.length; i++){
			if(listObjectsMap[i][OBJECT_X] == tileX && listObjectsMap[i][OBJECT_Y] == tileY){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * property is one of the OBJECT_ column constants; values come back as signed bytes.
	 */
	public int getPropertyObject(int idList, int property){
		return listObjectsMap[idList][property];
	}
	
	
	
	/**
	 * numFile indexes animations directly, not by group id, and that slot must be loaded for the
	 * current map.
	 */
	public void paintAnimation(Graphics g, int x, int y, int numFile, int numAnimation, boolean cyclical){
		animations[numFile].drawAnimation(g, numAnimation, System.currentTimeMillis(), x, y, cyclical, 0);
	}
	
	/**
	 * Variant without a window: the clip is only the sprite rectangle. After drawing, any repaint
	 * list stored for the anchor cell is painted again through isoEngine over the object's box.
	 */
	public void paintObject(Graphics g, int idList, int xWorld, int yWorld){
		
		byte idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		byte idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		
		if (idGroup == -1 || idObject == -1){
			return;
		}
		
		int tileX = listObjectsMap[idList][OBJECT_X];
		int tileY = listObjectsMap[idList][OBJECT_Y];
		
		int x = xWorld + isoEngine.getWorldCoordinateXFromTile(tileX, tileY) - tileGapX;
		int y = yWorld + isoEngine.getWorldCoordinateYFromTile(tileX, tileY);
		
		y -= getHeightMapTile(tileX, tileY) * tileGapHeight;
		
		boolean animObject = ((idGroup & 0x80) >> 7) == 1;
		int incx, incy, width, height;
		if(animObject){
			idGroup = (byte) (idGroup & 0x7F);
			
			incx = animations[idGroup-numGroups].minX;
			incy = animations[idGroup-numGroups].minY;
			
			width = animations[idGroup-numGroups].getFrameWidth(idObject, System.currentTimeMillis()); 
			height = animations[idGroup-numGroups].getFrameHeight(idObject, System.currentTimeMillis()); 
		}else{
			incx = 0;
			incy = 0;
			
			width = objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH]; 
			height = objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT]; 
		}
		
		
		x += objectsOffset[idGroup][(idObject << 1) + WALL_OFFSET_X - 4]; 
		y += objectsOffset[idGroup][(idObject << 1) + WALL_OFFSET_Y - 4];
		
		if (isObjectInScreen(x + incx, y + incy, width, height)) {
			
			if(!animObject){
				g.setClip(x, y,
						objectsSpriteData[idGroup][(idObject << 2) + TILE_WIDTH],
						objectsSpriteData[idGroup][(idObject << 2) + TILE_HEIGHT]);
				
				g.drawImage(
						imageObjects[idGroup],
						x	- objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_X],
						y	- objectsSpriteData[idGroup][(idObject << 2) + TILE_IMAGE_Y],
						Graphics.TOP | Graphics.LEFT);
			}else{
				animations[idGroup-numGroups].drawAnimation(g, idObject, System.currentTimeMillis(), x , y, true, 0);
			}
	
			// Repaint lists are looked up by the anchor cell; -1 means there is none, so nothing
			// is redrawn.
			int indexRepaint = getIndexRepaint(tileX, tileY);
	
			if (indexRepaint != -1) {
				isoEngine.paintRepaintsTile(g, indexRepaint, xWorld, yWorld, x, y, width, height);
			}
		}
		
	}

	/**
	 * Passes the object's box, together with the camera and screen rectangle taken from IsoEngine
	 * constants, to isoEngine.collision.
	 */
	private boolean isObjectInScreen(int x, int y, int width, int height){
		return isoEngine.collision(x, y, width, height, IsoEngine.CAMERA_GAP_X , IsoEngine.CAMERA_GAP_Y ,
				IsoEngine.SCREEN_WIDTH, IsoEngine.SCREEN_HEIGHT);
	}

	/**
	 * The search key is the cell index y*mapWidth + x. An empty tilesRepaint gives right = -1, so
	 * the search returns -1 at once.
	 */
	public int getIndexRepaint(int tileX, int tileY)
	{
		return binarySearchIndexRepaint(getCoordUniDim(tileX, tileY), 0, tilesRepaint.length - 1);
	}

	public short[] getTilesRepaints(int index)
	{
		return tilesRepaint[index];
	}
	
	
	/**
	 * Recursive binary search on the first element of each row. Example with keys 5, 12, 40: tile
	 * 12 hits at mid 1; tile 30 goes right to (2,2), is below 40, moves to (2,1) and returns -1.
	 */
	private int binarySearchIndexRepaint(int tile, int left, int right)
	{
		if (right < left)
			return -1;

		int mid = (left + right) / 2;
		if (tilesRepaint[mid][0] == tile)
			return mid;

		if (tile < tilesRepaint[mid][0])
			return binarySearchIndexRepaint(tile, left, mid - 1);
		else
			return binarySearchIndexRepaint(tile, mid + 1, right);
	}
	
	private void setTile(int x, int y, short compressedTile){
   			map[getCoordUniDim(x, y)] = compressedTile;
	}
	
	/**
	 * Packs the fields into a cell, ignoring cells equal to -1, with excess bits masked off.
	 * Example: tile 3, set 1, height 1, repaint count 2 and walkable give 3 | 0x20 | 0x200 | 0x800
	 * | 0x8000 = 0x8A23.
	 */
	private void setTile(int x, int y, int numTile, int numTileSet, int height, int numTilesRepaint, boolean walkable)
	{
		int posTile = getCoordUniDim(x, y);
		if(map[posTile] != -1){
			
			map[posTile] = (short) ((numTile & MASK_NUM_TILE) << OFFSET_NUM_TILE);
			map[posTile] |= (numTileSet & MASK_NUM_TILESET) << OFFSET_NUM_TILESET;
			map[posTile] |= (numTilesRepaint & MASK_NUM_TILE_REPAINT) << OFFSET_NUM_TILE_REPAINT;
			map[posTile] |= (height & MASK_TILE_HEIGHT) << OFFSET_TILE_HEIGHT;
			
			if (walkable)
				map[posTile] |= 1 << OFFSET_WALKABLE;
			
		}

		
	}

	public Image getTileSetImage(int numTileSet)
	{
		return images[numTileSet];
	}

	/**
	 * Tile records follow the wall records. Example: with 3 walls, tile 2's width is at 3*4 + 2*4
	 * + 2 = 22 in the sprite array, and its x offset is at 3*2 + 2*2 = 10 in the offset array.
	 */
	public int getSpriteDataTile(int numTile, int numTileSet, int typeData)
	{
		switch (typeData) {
		case TILE_OFFSET_X:
			return tilesWallsOffset[numTileSet][ numWalls[numTileSet] * 2 + numTile * 2 + (WALL_OFFSET_X - 4)];
		case TILE_OFFSET_Y:
			return tilesWallsOffset[numTileSet][ numWalls[numTileSet] * 2 + numTile * 2 + (WALL_OFFSET_Y - 4)];
		default:
			return tilesWallsSpriteData[numTileSet][numWalls[numTileSet] * 4 + numTile * 4 + typeData];
		}
	}

	/**
	 * Wall records start at index 0. Offsets come from the byte array and all other fields from
	 * the 4-short record.
	 */
	public int getSpriteDataWall(int numWall, int numTileSet, int typeData)
	{
		switch (typeData) {
		case WALL_OFFSET_X:
			return tilesWallsOffset[numTileSet][numWall * 2 + WALL_OFFSET_X - 4];
		case WALL_OFFSET_Y:
			return tilesWallsOffset[numTileSet][numWall * 2 + WALL_OFFSET_Y - 4];
		default:
			return tilesWallsSpriteData[numTileSet][numWall * 4 + typeData];
		}
	}

	public short getCompressedTile(int x, int y)
	{
		return map[getCoordUniDim(x, y)];
	}
	
	/**
	 * Row-major cell index without a bounds check; with mapWidth 20, (3, 2) gives 43.
	 */
	private int getCoordUniDim(int x, int y)
	{
		return (y * mapWidth + x);
	}
	
	/**
	 * Looks up the byte read before each tile record in loadTileSets, using the cell's tile set
	 * and tile number.
	 */
	public int getNumWall(int x, int y){
		return tilesIndexWall[getNumTileSet(x,y)][getNumTile(x,y)];
	}
	
	public short getTile(int x, int y)
	{
		return map[getCoordUniDim(x, y)];
	}
	
	/**
	 * The shift sign-extends the short, but every getter masks afterwards, so only the field bits
	 * remain; the walkable getter therefore returns true for a negative cell.
	 */
	public int getNumTile(int x, int y)
	{
		return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILE) & MASK_NUM_TILE;
	}
	
	public int getNumTileSet(int x, int y)
	{
		return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILESET) & MASK_NUM_TILESET;
	}
	
	public int getHeightMapTile(int x, int y)
	{
		return (map[getCoordUniDim(x, y)] >> OFFSET_TILE_HEIGHT) & MASK_TILE_HEIGHT;
	}
	
	public int getNumTilesRepaint(int x, int y)
	{
		return (map[getCoordUniDim(x, y)] >> OFFSET_NUM_TILE_REPAINT) & MASK_NUM_TILE_REPAINT;
	}
	
	public boolean getWalkableTile(int x, int y)
	{
		return ((map[getCoordUniDim(x, y)] >> OFFSET_WALKABLE) & MASK_WALKABLE) == 1;
	}
	
	public int getTileWidth()
	{
		return tileWidth;
	}

	public int getTileHeight()
	{
		return tileHeight;
	}

	public int getTileGapX()
	{
		return tileGapX;
	}

	public int getTileGapY()
	{
		return tileGapY;
	}

	public int getTileGapHeight()
	{
		return tileGapHeight;
	}

	public int getMapWidth()
	{
		return mapWidth;
	}

	public int getMapHeight()
	{
		return mapHeight;
	}
	
	public boolean isTileInMap(int tileX, int tileY){
		return (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight); 
	}
	
	public boolean isFurby(int idList){
		return getNumFurbyFromObject(idList) != -1;
	}
	
	/**
	 * Compares the raw list bytes with the furbyFriends pairs and returns the pair number. Group
	 * 12, object 0 matches pair 2, which is FURBY_DEPORTISTA.
	 */
	public int getNumFurbyFromObject(int idList){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i;
		
		for(i=0; i<furbyFriends.length; i+=2){
			if(idGroup == furbyFriends[i] && idObject == furbyFriends[i+1]){
				return i/2;
			}
		}
		
		return -1;
	}
	
	/**
	 * Scans rocksItems pairwise, comparing the raw group byte with its flag bits included.
	 */
	public boolean  isItemRock(int idList){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i;
		
		for(i=0; i<rocksItems.length; i+=2){
			if(idGroup == rocksItems[i] && idObject == rocksItems[i+1]){
				return true;
			}
		}
		return false;
	}
	
	public boolean  isItemShell(int idList){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i;
		
		for(i=0; i<shellsItems.length; i+=2){
			if(idGroup == shellsItems[i] && idObject == shellsItems[i+1]){
				return true;
			}
		}
		return false;
	}
	
	public boolean  isItemPlant(int idList){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i;
		
		for(i=0; i<plantItems.length; i+=2){
			if(idGroup == plantItems[i] && idObject == plantItems[i+1]){
				return true;
			}
		}
		return false;
	}
	
	public boolean  isItemWood(int idList){
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		int i;
		
		for(i=0; i<woodItems.length; i+=2){
			if(idGroup == woodItems[i] && idObject == woodItems[i+1]){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks a single pair, FISHER_FILE_ID_ANIMATION with FISHER_FILE_NUM_ANIMATION.
	 */
	public boolean isItemToFish(int idList){
		
		int idGroup = listObjectsMap[idList][OBJECT_IDGROUP];
		int idObject = listObjectsMap[idList][OBJECT_IDOBJECT];
		
		
		if(idGroup == FISHER_FILE_ID_ANIMATION && idObject == FISHER_FILE_NUM_ANIMATION){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns the list index of the first row holding the object for item. Returns -1 when the
	 * item has no mapping below or when no row matches; removed rows hold -1 and never match.
	 */
	public int isObjectInMap(int item){
		
		int i;
		
		int idGroup = 0;
		int idObject = 0;
		
		// Maps an item id to the object group/index that represents it on the map
		switch(item){
			case Items.ITEM_MESA_COCINA:
				idGroup = 26;
				idObject = 0;
				break;
			case Items.ITEM_CAMA_SIMPLE:
				idGroup = 26;
				idObject = 5;
				break;
			case Items.ITEM_COCINA_LEÑA:
				idGroup = 25;
				idObject = 3;
				break;
			case Items.ITEM_COCINA_GAS:
				idGroup = 25;
				idObject = 4;
				break;
			case Items.ITEM_TV_PEQUEÑA:
				idGroup = 25;
				idObject = 8;
				break;
			default:
				return -1;
		}
		
		for(i=0; i<listObjectsMap.length; i++){
			if(listObjectsMap[i][OBJECT_IDGROUP] == idGroup 
					&& listObjectsMap[i][OBJECT_IDOBJECT] == idObject){
				
				return i;
								
			}
		}
		
		return -1;

	}
	
	/**
	 * Only the row's ids change. objectsMap entries and walkable bits stay as addObjectInMap set
	 * them for the previous object, and both paintObject methods draw the new ids from their next
	 * call.
	 */
	public void replaceObjectInMap(int objectIndex, byte newIdGroup, byte newIdObject){
		listObjectsMap[objectIndex][OBJECT_IDGROUP] = newIdGroup;
		listObjectsMap[objectIndex][OBJECT_IDOBJECT] = newIdObject;
	}


}
