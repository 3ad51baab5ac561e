/*
 * Loads one map of a tiled, layered level from resource streams and answers the renderer's
 * questions about its cells and placed objects. loadMap reads a shared header once, then loads the
 * tile images, sprite sheets and animations that the chosen map's bit masks select, and then reads
 * that map's grid, gates, key rows and object entries from "wmaps". As each entry is read, it is
 * stamped into a per-cell overlay word, and cells it blocks lose their flag bit; the getters
 * decode these words and the packed cell shorts. The draw methods need the public renderer
 * assigned first and place each object by its grid position, span and layer height. release drops
 * everything loadMap built.
 */
package com.raldania.furby;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.raldania.animation.ResourceArchive;
import com.raldania.animation.SpriteAnimation;

public class MapLevel {
	
	public final int[] offsetTable = {
			0x82, 0x19, 0x06, 0x58, 0x3C, 0x02, 0x26, 0x50, 
			0x00, 0x78, 0x56, 0x04, 0x25, 0x8C, 0x05, 0x4B, 
			0x8E, 0x07, 0x8C, 0x7C, 0x01, 0x46, 0xAA, 0x03
	};
	
	public final int[] typeTable = {
		0x00, 0x03, 0x03, 0x07,
		0x00, 0x02, 0x07, 0x04,
		0x01, 0x09, 0x09, 0x01,
		0x09, 0x01, 0x01, 0x09,
		0x02, 0x01, 0x02, 0x09,
		0x00, 0x00, 0x08, 0x03,
	};
	
	/**
	 * Supplies grid-to-screen conversion, the visible-area test and key-tile drawing; every draw
	 * method dereferences it, so it must be assigned before drawing.
	 */
	public TileScroller renderer;
	
	private int _pixelWidth;
	private int _pixelHeight;
	private int _halfWidth;
	private int _halfHeight;
	private int _layerHeight;
	/**
	 * Starts at 7 and is replaced by the bank count that loadImages reads, so getResourceCount
	 * only gives a default before the first load.
	 */
	private int _imageCount = 7;
	private int _animationCount;
	/**
	 * Starts at 29; loadSprites sets it to the total count of sprite and animation types, then
	 * subtracts _animationCount. After that it is the number of still sprite types, and animation
	 * type ids start at it.
	 */
	private int _objectBase = 29;
	private int _mapCount;
	private byte[] _wallCounts;
	private byte[] _tileCounts;
	/**
	 * One mask per map in each of these three arrays: bit i set means image bank, sprite sheet or
	 * animation i must be loaded for that map.
	 */
	private int[] _imageMasks;
	private int[] _spriteMasks;
	private int[] _animationMasks;
	/**
	 * Per image bank: two signed offset bytes per piece, with wall pieces first and tile pieces
	 * after them.
	 */
	private byte[][] _drawOffsets;
	/**
	 * Per image bank: four shorts per piece in the same wall-then-tile order; getTileValue and
	 * getWallValue read fields 0 to 3 from here.
	 */
	private short[][] _imageRects;
	private byte[][] _tileWalls;
	private Image[] _images;
	private int _mapWidth;
	private int _mapHeight;
	/**
	 * One short per cell in row-major order: bits 0-4 sub-index, 5-7 bank, 8-10 repaint count,
	 * 11-14 span, 15 flag. For example, 0x8A45 gives sub-index 5, bank 2, repaint count 2, span 1
	 * and flag set.
	 */
	private short[] _cells;
	/**
	 * Holds two marker bytes per cell, filled low byte first. The top two bits give the kind (0xC0
	 * repaint, 0x80 collision, 0x40 the object's own cell) and the low six bits the entry index,
	 * so decoding only holds for entries below 64.
	 */
	private short[] _cellOverlays;
	/**
	 * Each row starts with a cell index; searchKey is a binary search, so rows must be stored in
	 * ascending order of that first value.
	 */
	private short[][] _keyTable;
	/**
	 * Four bytes per entry: type (bit 7 set marks an animation, bits 0-6 the type id), variant, x,
	 * y.
	 */
	private byte[][] _entries;
	public Image[] sprites;
	/**
	 * Sprite metadata, indexed by type and then variant: two offset shorts, four rect shorts
	 * (source x, y, width, height), a flag byte whose bit 1 means walkable, and lists of (dx, dy)
	 * byte pairs for repaint and collision cells.
	 */
	private short[][] _spriteOffsets;
	private short[][] _spriteRects;
	private byte[][] _spriteFlags;
	private byte[][][] _repaintPatterns;
	private byte[][][] _collisionPatterns;
	private SpriteAnimation[] _animations;
	/**
	 * Five bytes per gate, stored flat; getGateField indexes it as gate * 5 + field.
	 */
	private byte[] _gateTable;
	
	/**
	 * (type, variant) pairs, where the type is counted from _objectBase; findSpecialIndex returns
	 * the pair's position.
	 */
	public final int[] specialTable = {
		0x10, 0x00, 0x11, 0x00,
		0x19, 0x00, 0x12, 0x00,
		0x13, 0x00, 0x14, 0x00,
		0x15, 0x00, 0x16, 0x00,
		0x1A, 0x00, 0x17, 0x00,
		0x18, 0x00, 0x1B, 0x00
	};
	
	/**
	 * Twenty-four strings that alternate a dollar-delimited token with a Unicode-escaped text
	 * string.
	 */
	public static final String[] roleNames = {"$FURBY2$", "\u5973\u5deb", "$FURBY51$", "\u53a8\u5e08", "$FURBY32$", "\u8fd0\u52a8\u5458", "$FURBY41$", "\u62a4\u6797\u5458", "$FURBY12$", "\u519c\u592b", "$FURBY22$", "\u6e14\u592b", "$FURBY1$", "\u667a\u8005", "$FURBY42$", "\u7f8e\u98df\u5bb6", "$FURBY11$", "\u90bb\u5c45", "$FURBY3$", "\u5e97\u94fa\u8001\u677f", "$FURBY31$", "\u6728\u5320", "$FURBY21$", "\u6536\u85cf\u5bb6"};
	/**
	 * Each key is a (type, variant) pair with the type counted from _objectBase, matched by the
	 * isKindN method of the same number.
	 */
	public final int[] kind3Key = {0x03, 0x00};
	public final int[] kind2Key = {0x02, 0x00};
	public final int[] kind5Key = {0x05, 0x00};
	public final int[] kind4Key = {0x04, 0x00};
	private MapListener _eventListener;
	private GameCanvas _eventHandler;
	private GameRenderer progress;
	
	/**
	 * The progress sink receives one incrementProgress per image bank, sprite sheet and animation
	 * slot while a map loads.
	 */
	public MapLevel(GameRenderer progress) {
		this.progress = progress;
	}
	
	/**
	 * Must follow a completed loadMap, since it reads the lengths of the arrays loadMap builds;
	 * rows are nulled before their parent arrays.
	 */
	public void release() {
		_tileCounts = null;
		_wallCounts = null;
		for (int i = 0; i < _tileWalls.length; ++i)
			_tileWalls[i] = null;
		_tileWalls = null;
		for (int i = 0; i < _keyTable.length; ++i)
			_keyTable[i] = null;
		_keyTable = null;
		for (int i = 0; i < _drawOffsets.length; ++i)
			_drawOffsets[i] = null;
		_drawOffsets = null;
		for (int i = 0; i < _imageRects.length; ++i)
			_imageRects[i] = null;
		_imageRects = null;
		for (int i = 0; i < _images.length; ++i)
			_images[i] = null;
		_images = null;
		sprites = null;
		_cells = null;
		_cellOverlays = null;
		for (int i = 0; i < _entries.length; ++i)
			_entries[i] = null;
		_entries = null;
		_cellOverlays = null;
		for (int i = 0; i < _spriteOffsets.length; ++i)
			_spriteOffsets[i] = null;
		_spriteOffsets = null;
		for (int i = 0; i < _spriteRects.length; ++i)
			_spriteRects[i] = null;
		_spriteRects = null;
		for (int i = 0; i < _spriteFlags.length; ++i)
			_spriteFlags[i] = null;
		_spriteFlags = null;
		for (int i = 0; i < _repaintPatterns.length; ++i) {
			for (int j = 0; j < _repaintPatterns[i].length; ++j)
				_repaintPatterns[i][j] = null;
			_repaintPatterns[i] = null;
		}
		_repaintPatterns = null;
		for (int i = 0; i < _collisionPatterns.length; ++i) {
			for (int j = 0; j < _collisionPatterns[i].length; ++j)
				_collisionPatterns[i][j] = null;
			_collisionPatterns[i] = null;
		}
		_collisionPatterns = null;
		for (int i = 0; i < _animations.length; ++i)
			_animations[i] = null;
		_animations = null;
		_gateTable = null;
		_pixelWidth = _pixelHeight = 0; // the next loadMap reads the header again
	}
	
	public SpriteAnimation getAnimation(int i) {
		return _animations[i];
	}
	
	public void setEventHandler(GameCanvas canvas) {
		_eventHandler = canvas;
	}
	
	public void setEventListener(MapListener listener) {
		_eventListener = listener;
	}
	
	/**
	 * Before any load this gives 7 + 29 = 36; afterwards it gives the bank count plus the still
	 * sprite type count.
	 */
	public int getResourceCount() {
		return _imageCount + _objectBase;
	}
	
	/**
	 * Bank metadata is read from the stream only on the first call, while _images is null. Banks
	 * outside the mask are then dropped, and banks in the mask that are missing are loaded as
	 * "w<i>.png"; a bank that is already loaded and still wanted is kept.
	 */
	private void loadImages(DataInputStream dis, ResourceArchive ra, int mask) throws IOException {
		if (_images == null) {
			_imageCount = dis.readUnsignedByte();
			_images = new Image[_imageCount];
			_drawOffsets = new byte[_imageCount][];
			_imageRects = new short[_imageCount][];
			_tileWalls = new byte[_imageCount][];
			_tileCounts = new byte[_imageCount];
			_wallCounts = new byte[_imageCount];
			for (int i = 0; i < _imageCount; ++i) {
				_tileCounts[i] = (byte) dis.readUnsignedByte();
				_wallCounts[i] = (byte) dis.readUnsignedByte();
				// With 3 tiles and 2 walls this allocates 10 offset bytes and 20 rect shorts, and
				// tile j starts at offset index 4 + j * 2.
				_drawOffsets[i] = new byte[(_tileCounts[i] + _wallCounts[i]) * 2];
				_imageRects[i] = new short[(_tileCounts[i] + _wallCounts[i]) * 4];
				_tileWalls[i] = new byte[_tileCounts[i]];
				for (int j = 0; j < _wallCounts[i]; ++j) {
					_drawOffsets[i][j * 2 + 0] = dis.readByte();
					_drawOffsets[i][j * 2 + 1] = dis.readByte();
					_imageRects[i][j * 4 + 0] = dis.readShort();
					_imageRects[i][j * 4 + 1] = dis.readShort();
					_imageRects[i][j * 4 + 2] = dis.readShort();
					_imageRects[i][j * 4 + 3] = dis.readShort();
				}
				for (int j = 0; j < _tileCounts[i]; ++j) {
					_tileWalls[i][j] = (byte) dis.readUnsignedByte();
					_drawOffsets[i][_wallCounts[i] * 2 + j * 2 + 0] = dis.readByte();
					_drawOffsets[i][_wallCounts[i] * 2 + j * 2 + 1] = dis.readByte();
					_imageRects[i][_wallCounts[i] * 4 + j * 4 + 0] = dis.readShort();
					_imageRects[i][_wallCounts[i] * 4 + j * 4 + 1] = dis.readShort();
					_imageRects[i][_wallCounts[i] * 4 + j * 4 + 2] = dis.readShort();
					_imageRects[i][_wallCounts[i] * 4 + j * 4 + 3] = dis.readShort();
				}
			}
		}
		// Unwanted references are cleared before the collection and pause, so their memory can be
		// reclaimed before new images are decoded.
		for (int i = 0; i < _imageCount; ++i) {
			// For example, mask 0b101 keeps banks 0 and 2 and releases every other bank.
			if ((mask >> i & 0x00000001) != 0x00000001)
				_images[i] = null;
		}
		System.gc();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {}
		for (int i = 0; i < _imageCount; ++i) {
			if (_images[i] == null && (mask >> i & 0x00000001) == 0x00000001)
				_images[i] = ra.loadImage("w" + i + ".png");
			// Progress advances once per bank, whether or not an image was loaded.
			progress.incrementProgress();
		}
	}
	
	/**
	 * Reads metadata for every type, animations included, but allocates images only for still
	 * types, so _animationCount must already hold the header value. Each variant record is: two
	 * offset shorts, four rect shorts, a flag byte, then a count and pairs for repaint cells and
	 * the same for collision cells.
	 */
	private void loadSprites(DataInputStream dis, ResourceArchive ra, int mask) throws IOException {
		if (sprites == null) {
			_objectBase = dis.readUnsignedByte();
			sprites = new Image[_objectBase - _animationCount];
			_spriteOffsets = new short[_objectBase][];
			_spriteRects = new short[_objectBase][];
			_spriteFlags = new byte[_objectBase][];
			_repaintPatterns = new byte[_objectBase][][];
			_collisionPatterns = new byte[_objectBase][][];
			for (int i = 0; i < _objectBase; ++i) {
				int count = dis.readUnsignedByte();
				_spriteOffsets[i] = new short[count << 1];
				_spriteRects[i] = new short[count << 2];
				_spriteFlags[i] = new byte[count];
				_repaintPatterns[i] = new byte[count << 1][];
				_collisionPatterns[i] = new byte[count << 1][];
				for (int j = 0; j < count; ++j) {
					_spriteOffsets[i][(j << 1) + 0] = dis.readShort();
					_spriteOffsets[i][(j << 1) + 1] = dis.readShort();
					_spriteRects[i][(j << 2) + 0] = dis.readShort();
					_spriteRects[i][(j << 2) + 1] = dis.readShort();
					_spriteRects[i][(j << 2) + 2] = dis.readShort();
					_spriteRects[i][(j << 2) + 3] = dis.readShort();
					_spriteFlags[i][j] = dis.readByte();
					int patternCount = dis.readUnsignedByte();
					_repaintPatterns[i][j] = new byte[patternCount << 1];
					for (int k = 0; k < patternCount * 2; ++k)
						_repaintPatterns[i][j][k] = dis.readByte();
					patternCount = dis.readUnsignedByte();
					_collisionPatterns[i][j] = new byte[patternCount << 1];
					for (int k = 0; k < patternCount * 2; ++k)
						_collisionPatterns[i][j][k] = dis.readByte();
				}
			}
			// For example, 29 types with 5 animations leaves 24 still sheets; an entry of type 26
			// then uses metadata row 26 and animation 2.
			_objectBase -= _animationCount;
		}
		for (int i = 0; i < sprites.length; ++i) {
			if ((mask >> i & 0x00000001) == 0x00)
				sprites[i] = null;
		}
		
		System.gc();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {}
		
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] == null && (mask >> i & 0x00000001) == 0x00000001)
				sprites[i] = ra.loadImage("wo" + i + ".png");
			progress.incrementProgress();
		}
	}
	
	/**
	 * Unlike images and sprites, every animation the mask selects is rebuilt from "wo<i>.lqa",
	 * even one that is already loaded.
	 */
	private void loadAnimations(ResourceArchive ra, int mask) {
		if (_animations == null)
			_animations = new SpriteAnimation[_animationCount];
		for (int i = 0; i < _animationCount; ++i) {
			if ((mask >> i & 0x00000001) == 0x00)
				_animations[i] = null;
		}
		
		System.gc(); //recoger basura
		try {
			Thread.sleep(20L); //dormir cierto tiempo
		} catch (Exception e) {}
		
		for (int i = 0; i < _animationCount; ++i) {
			if ((mask >> i & 0x00000001) == 0x00000001)
				_animations[i] = new SpriteAnimation(ra.openStream("wo" + i + ".lqa"));
			progress.incrementProgress();
		}
	}
	
	/**
	 * The argument i picks both the mask set and the map record. The order matters: the header
	 * gives _animationCount to loadSprites, and stamping needs the sprite patterns. Any exception
	 * is printed and swallowed, which can leave the level partly loaded.
	 */
	public void loadMap(DataInputStream dis, ResourceArchive ra, int i) {
		try {
			if (_pixelWidth <= 0 && _pixelHeight <= 0) {
				_pixelWidth = dis.readUnsignedByte();
				_pixelHeight = dis.readUnsignedByte();
				_halfWidth = dis.readUnsignedByte();
				_halfHeight = dis.readUnsignedByte();
				_layerHeight = dis.readUnsignedByte();
				_animationCount = dis.readUnsignedByte();
				_mapCount = dis.readUnsignedByte();
				_imageMasks = new int[_mapCount];
				_spriteMasks = new int[_mapCount];
				_animationMasks = new int[_mapCount];
				for (int j = 0; j < _mapCount; ++j) {
					_imageMasks[j] = dis.readInt();
					_spriteMasks[j] = dis.readInt();
					_animationMasks[j] = dis.readInt();
				}
			}
			// Recomputed on every call, so the pixel size is always twice the half size, whatever
			// the header bytes held.
			_pixelWidth = _halfWidth * 2;
			_pixelHeight = _halfHeight * 2;
			loadImages(dis, ra, _imageMasks[i]); //cargar imagenes
			loadSprites(dis, ra, _spriteMasks[i]); //cargar sprites
			loadAnimations(ra, _animationMasks[i]); //cargar animaciones
			
			dis.close();
			dis = ra.openStream("wmaps");
			// The map file begins with its own count byte, which replaces the header's count.
			_mapCount = dis.readUnsignedByte();
			skipMaps(dis, i);
			_mapWidth = dis.readUnsignedByte(); //ancho del mapa
			_mapHeight = dis.readUnsignedByte(); //alto del mapa
			// The map record runs: width, height, gate count, gates, cells as row-major shorts,
			// key rows, then entries; skipMaps walks the same layout.
			int numGates = dis.readUnsignedByte();
			_cells = new short[_mapWidth * _mapHeight];
			_cellOverlays = new short[_mapWidth * _mapHeight];
			_gateTable = new byte[numGates * 5];
			for (int j = 0; j < numGates; ++j) {
				_gateTable[j * 5 + 0] = (byte) dis.readUnsignedByte();
				_gateTable[j * 5 + 1] = (byte) dis.readUnsignedByte();
				_gateTable[j * 5 + 2] = (byte) dis.readUnsignedByte();
				_gateTable[j * 5 + 3] = (byte) dis.readUnsignedByte();
				_gateTable[j * 5 + 4] = (byte) dis.readUnsignedByte();
			}
			
			// Cells must be filled before the entries, because stamping clears flag bits in them.
			for (int y = 0; y < _mapHeight; ++y) {
				for (int x = 0; x < _mapWidth; ++x)
					setCell(x, y, dis.readShort());
			}
			
			
			int numKeys = dis.readUnsignedByte();
			_keyTable = new short[numKeys][];
			for (int k = 0; k < numKeys; ++k) {
				int numValues = dis.readUnsignedByte();
				_keyTable[k] = new short[numValues];
				for (int l = 0; l < numValues; ++l)
					_keyTable[k][l] = (short) dis.readUnsignedShort();
			}
			
			int numEntries = dis.readUnsignedByte();
			// The type byte is read signed, so an animation type such as 0x9A is stored as -102;
			// the later & 0x80 test still sees bit 7, because the sign extension keeps it.
			_entries = new byte[numEntries][4];
			for (int j = 0; j < numEntries; ++j) {
				_entries[j][0] = dis.readByte();
				_entries[j][1] = (byte) dis.readUnsignedByte(); //variante
				_entries[j][2] = (byte) dis.readUnsignedByte(); //x
				_entries[j][3] = (byte) dis.readUnsignedByte(); //y
				// Entries are stamped in file order, so on a shared cell the earlier entry keeps
				// the low marker byte.
				stampObject(_entries[j][2], _entries[j][3], j);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// salta los datos de los mapas anteriores al pedido
	private void skipMaps(DataInputStream dis, int i) throws IOException {
		for (int j = 0; j < i; ++j) {
			int cellCount = dis.readUnsignedByte() * dis.readUnsignedByte();
			int gateBytes = dis.readUnsignedByte() * 5;
			for (int k = 0; k < gateBytes; ++k)
				dis.readUnsignedByte();
			for (int k = 0; k < cellCount; ++k)
				dis.readShort();
			int keyCount = dis.readUnsignedByte();
			for (int k = 0; k < keyCount; ++k) {
				int valueCount = dis.readUnsignedByte();
				for (int l = 0; l < valueCount; ++l)
					dis.readUnsignedShort();
			}
			int entryBytes = dis.readUnsignedByte() * 4;
			for (int l = 0; l < entryBytes; ++l)
				dis.readByte();
		}
	}
	
	public int getGateCount() {
		return _gateTable.length / 5;
	}
	
	/**
	 * j ranges from 0 to 4; bytes are stored signed, so a field above 127 comes back negative.
	 */
	public int getGateField(int i, int j) {
		return _gateTable[i * 5 + j];
	}
	
	/**
	 * Marks each repaint offset with 0xC0|index and each collision offset with 0x80|index, then
	 * marks the object's own cell with 0x40|index. A cell that already has two markers only gets a
	 * message printed, and offsets outside the map are ignored.
	 */
	private void stampObject(int x, int y, int index) {
		byte type = (byte) (_entries[index][0] & 0x7F);
		byte variant = _entries[index][1];
		for (int j = 0; j < _repaintPatterns[type][variant].length; j += 2) {
			byte px = _repaintPatterns[type][variant][j];
			byte py = _repaintPatterns[type][variant][j + 1];
			int state = cellState(x + px, y + py);
			if (state == 0)
				_cellOverlays[cellIndex(x + px, y + py)] = (short) (0xC0 | index);
			else if (state == 1)
				_cellOverlays[cellIndex(x + px, y + py)] = (short) ((0xC0 | index) << 8 | _cellOverlays[cellIndex(x + px, y + py)]);
			else if (state == -1)
				System.out.println("COLISION REPAINT EN: " + (x + px) + ", " + (y + py));
		}
		for (int j = 0; j < _collisionPatterns[type][variant].length; j += 2) {
			byte px = _collisionPatterns[type][variant][j];
			byte py = _collisionPatterns[type][variant][j + 1];
			int state = cellState(x + px, y + py);
			if (state == 0)
				_cellOverlays[cellIndex(x + px, y + py)] = (short) (0x80 | index);
			else if (state == 1)
				_cellOverlays[cellIndex(x + px, y + py)] = (short) ((0x80 | index) << 8 | _cellOverlays[cellIndex(x + px, y + py)]);
			else if (state == -1)
				System.out.println("COLISION COLISION EN: " + (x + px) + ", " + (y + py));
			// Every in-map collision cell loses its flag, including one whose overlay was already
			// full.
			if (state != -1)
				setCellFlag(x + px, y + py, false);
		}
		
		// The object's own cell is cleared only when bit 1 of the variant's flags is unset.
		if (!isSpriteWalkable(type, variant))
			setCellFlag(x, y, false);
		
		int state = cellState(x, y);
		if (state == 0)
			_cellOverlays[cellIndex(x, y)] = (short) (0x40 | index);
		else if (state == 1)
			_cellOverlays[cellIndex(x, y)] = (short) ((0x40 | index) << 8 | _cellOverlays[cellIndex(x, y)]);
		else if (state == -1)
			System.out.println("COLISION OBJETO EN: " + x + ", " + y);
		
	}
	
	private boolean isSpriteWalkable(int i, int j) {
		return (_spriteFlags[i][j] >> 1 & 0x01) == 0x01;
	}
	
	/**
	 * Returns 0 when no marker is present, 1 when only the low marker is set, -1 when both are
	 * set, and -2 outside the map.
	 */
	private int cellState(int x, int y) {
		if (inBounds(x, y)) {
			int index = cellIndex(x, y);
			int lo = _cellOverlays[index] & 0xFF;
			int hi = _cellOverlays[index] >> 8 & 0xFF;
			if (lo == 0)
				return 0;
			else if (hi == 0)
				return 1;
			else
				return -1;
		}
		return -2;
	}
	
	/**
	 * Bit 15 is set or cleared, except in cells whose whole value is -1, which stay as they are.
	 */
	private void setCellFlag(int x, int y, boolean b) {
		if (inBounds(x, y) && _cells[cellIndex(x, y)] != -1)
			if (b)
				_cells[cellIndex(x, y)] |= 0x8000;
			else
				_cells[cellIndex(x, y)] &= 0x7FFF;
	}
	
	public int getEntryCount() {
		return _entries.length;
	}
	
	
	/**
	 * Only repaint markers (top bits 11) count. For example, 0xC5 gives 5, while a collision
	 * marker 0x85 gives -1.
	 */
	public int getFirstRepaintEntry(int x, int y) {
		if (inBounds(x, y)) {
			short byte1 = (short) (_cellOverlays[cellIndex(x, y)] & 0xFF);
			if (byte1 >> 6 == 0x03)
				return byte1 & 0x3F;
			return -1;
		}
		return -1;
	}
	
	/**
	 * There is no bounds check here, so callers must pass coordinates inside the map.
	 */
	public int getSecondRepaintEntry(int x, int y) {
		short byte2 = (short) ((_cellOverlays[cellIndex(x, y)] >> 8) & 0xFF);
		if (byte2 >> 6 == 0x03)
			return byte2 & 0x3F;
		return -1;
	}
	
	/**
	 * Does the same as drawEntry, except that a still sprite's clip is also intersected with the
	 * rectangle from (clipX1, clipY1) to (clipX2, clipY2), and no key tiles are drawn.
	 */
	public void drawClipped(Graphics g, int index, int offsetX, int offsetY, int clipX1, int clipY1, int clipX2, int clipY2) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		// An entry whose type or variant is -1, for instance after setEntry, is not drawn.
		if (type == -1 || variant == -1)
			return;
		int x = _entries[index][2];
		int y = _entries[index][3];
		// The object is centred on its cell by the half tile width and raised by span × layer
		// height.
		int drawX = offsetX + renderer.toWorldX(x, y) - this._halfWidth;
		int drawY = offsetY + renderer.toWorldY(x, y) - getCellSpan(x, y) * this._layerHeight;
		boolean isAnimation = ((type & 0x80) >> 7) == 0x01;
		int minX, minY, w, h;
		if (isAnimation) {
			type &= 0x7F;
			// An animation's visible box starts at its own minX/minY, and its size depends on the
			// current time.
			minX = this._animations[type - this._objectBase].minX;
			minY = this._animations[type - this._objectBase].minY;
			w = this._animations[type - this._objectBase].widthAt(variant, System.currentTimeMillis());
			h = this._animations[type - this._objectBase].heightAt(variant, System.currentTimeMillis());
		} else {
			minY = minX = 0;
			w = _spriteRects[type][(variant << 2) + 2];
			h = _spriteRects[type][(variant << 2) + 3];
		}
		int spriteX = drawX + _spriteOffsets[type][(variant << 1) + 0];
		int spriteY = drawY + _spriteOffsets[type][(variant << 1) + 1];
		if (isOnScreen(spriteX + minX, spriteY + minY, w, h)) {
			if (!isAnimation) {
				g.setClip(spriteX, spriteY, w, h);
				g.clipRect(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
				// The whole sheet is drawn shifted back by the source rect's origin, so the clip
				// exposes just that frame.
				g.drawImage(sprites[type], spriteX - _spriteRects[type][(variant << 2) + 0], spriteY - _spriteRects[type][(variant << 2) + 1], Graphics.LEFT | Graphics.TOP);
			} else
				_animations[type - _objectBase].drawAtTime(g, variant, System.currentTimeMillis(), spriteX, spriteY, true, 0);
		}
	}
	
	public int findEntry(int x, int y) {
		for (int i = 0; i < _entries.length; ++i) {
			if (_entries[i][2] == x && _entries[i][3] == y)
				return i;
		}
		return -1;
	}
	public void drawAnimation(Graphics g, int x, int y, int index, int sequence, boolean cyclical) {
		_animations[index].drawAtTime(g, sequence, System.currentTimeMillis(), x, y, cyclical, 0);
	}
	
	public void drawEntry(Graphics g, int offsetX, int offsetY, int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (type == -1 || variant == -1)
			return;
		int x = _entries[index][2];
		int y = _entries[index][3];
		int drawX = offsetX + renderer.toWorldX(x, y) - this._halfWidth;
		int drawY = offsetY + renderer.toWorldY(x, y) - getCellSpan(x, y) * this._layerHeight;
		boolean isAnimation = ((type & 0x80) >> 7) == 0x01;
		int minX, minY, w, h;
		if (isAnimation) {
			type &= 0x7F;
			minX = this._animations[type - this._objectBase].minX;
			minY = this._animations[type - this._objectBase].minY;
			w = this._animations[type - this._objectBase].widthAt(variant, System.currentTimeMillis());
			h = this._animations[type - this._objectBase].heightAt(variant, System.currentTimeMillis());
		} else {
			minY = minX = 0;
			w = _spriteRects[type][(variant << 2) + 2];
			h = _spriteRects[type][(variant << 2) + 3];
		}
		int spriteX = drawX + _spriteOffsets[type][(variant << 1) + 0];
		int spriteY = drawY + _spriteOffsets[type][(variant << 1) + 1];
		
		if (isOnScreen(spriteX + minX, spriteY + minY, w, h)) {
			if (!isAnimation) {
				g.setClip(spriteX, spriteY, _spriteRects[type][(variant << 2) + 2], _spriteRects[type][(variant << 2) + 3]);
				g.drawImage(this.sprites[type], spriteX - _spriteRects[type][(variant << 2) + 0], spriteY - _spriteRects[type][(variant << 2) + 1], Graphics.LEFT | Graphics.TOP);
			} else
				this._animations[type - this._objectBase].drawAtTime(g, variant, System.currentTimeMillis(), spriteX, spriteY, true, 0);
			// When the object's cell has a key row, the renderer gets that row together with the
			// sprite's rectangle after the object is drawn.
			int key = findKeyIndex(x, y);
			if (key != -1)
				renderer.drawKeyTiles(g, key, offsetX, offsetY, spriteX, spriteY, w, h);
		}
	}
	
	/**
	 * The object is tested against the view rectangle held in TileScroller's static fields.
	 */
	private boolean isOnScreen(int x, int y, int w, int h) {
		return renderer.intersects(x, y, w, h, TileScroller.start_x, TileScroller.start_y, TileScroller.disp_width, TileScroller.disp_height);
	}
	
	/**
	 * The cell's row-major index is the search key; on a map 20 cells wide, (3, 2) searches for
	 * 43.
	 */
	public int findKeyIndex(int x, int y) {
		return searchKey(cellIndex(x, y), 0, this._keyTable.length - 1);
	}
	
	public short[] getKeyRow(int index) {
		return this._keyTable[index];
	}
	
	private int searchKey(int key, int low, int high) {
		if (high < low)
			return -1;
		int mid = (low + high) / 2;
		if (_keyTable[mid][0] == key)
			return mid;
		else if (key < _keyTable[mid][0])
			return searchKey(key, low, mid - 1);
		else
			return searchKey(key, mid + 1, high);
	}
	
	private void setCell(int x, int y, short value) {
		_cells[cellIndex(x, y)] = value;
	}
	
	public Image getImage(int index) {
		return this._images[index];
	}
	
	/**
	 * Fields 0 to 3 come from the rect shorts and fields 4 to 5 from the offset bytes, past the
	 * bank's wall pieces. With 2 walls, subIndex 1 and field 5 reads offsets[7], while field 2
	 * reads rects[14].
	 */
	public int getTileValue(int subIndex, int index, int fieldIndex) {
		switch (fieldIndex) {
			case 4:
			case 5:
				return this._drawOffsets[index][this._wallCounts[index] * 2 + subIndex * 2 + fieldIndex - 4];
			default:
				return this._imageRects[index][this._wallCounts[index] * 4 + subIndex * 4 + fieldIndex];
		}
	}
	
	/**
	 * Same layout as getTileValue, without the skip, because wall pieces come first.
	 */
	public int getWallValue(int subIndex, int index, int fieldIndex) {
		switch (fieldIndex) {
			case 4:
			case 5:
				return this._drawOffsets[index][subIndex * 2 + fieldIndex - 4];
			default:
				return this._imageRects[index][subIndex * 4 + fieldIndex];
		}
	}
	
	public short getCellValue(int x, int y) {
		return _cells[cellIndex(x, y)];
	}
	
	private int cellIndex(int x, int y) {
		return y * _mapWidth + x;
	}
	
	/**
	 * Returns the byte stored with the cell's tile piece, looked up by the cell's bank and
	 * sub-index.
	 */
	public int getCellWall(int x, int y) {
		getCellSubIndex(x, y);
		getCellBank(x, y);
		return _tileWalls[getCellBank(x, y)][getCellSubIndex(x, y)];
	}
	
	public int getCellSubIndex(int x, int y) {
		return _cells[cellIndex(x, y)] >> 0 & 0x1F;
	}
	
	public int getCellBank(int x, int y) {
		return _cells[cellIndex(x, y)] >> 5 & 0x07;
	}
	
	public int getCellSpan(int x, int y) {
		return _cells[cellIndex(x, y)] >> 11 & 0x0F;
	}
	
	public int getCellRepaintCount(int x, int y) {
		return _cells[cellIndex(x, y)] >> 8 & 0x07;
	}
	
	public boolean isCellFlagged(int x, int y) {
		return (_cells[cellIndex(x, y)] >> 15 & 0x01) == 0x01;
	}
	
	public int getPixelWidth() {
		return _pixelWidth;
	}
	
	public int getPixelHeight() {
		return _pixelHeight;
	}
	
	public int getHalfWidth() {
		return _halfWidth;
	}
	
	public int getHalfHeight() {
		return _halfHeight;
	}
	
	public int getLayerHeight() {
		return _layerHeight;
	}
	
	public int getMapWidth() {
		return _mapWidth;
	}
	
	public int getMapHeight() {
		return _mapHeight;
	}
	
	public boolean inBounds(int x, int y) {
		return x >= 0 && y >= 0 && x < _mapWidth && y < _mapHeight;
	}
	
	public boolean hasSpecialEntry(int index) {
		return findSpecialIndex(index) != -1;
	}
	
	/**
	 * Only animation entries can match; the returned value is the pair number, so positions 4 and
	 * 5 give 2.
	 */
	public int findSpecialIndex(int index) {		
		int type = _entries[index][0];
		int variant = _entries[index][1];
		boolean isAnimation = ((type & 0x80) >> 7) == 0x01;
		if (isAnimation) {
			type &= 0x7F;
			type -= _objectBase;
			for (int j = 0; j < specialTable.length; j += 2) {
				if (type == specialTable[j] && variant == specialTable[j + 1])
					return j / 2;
			}
		}
		return -1;
	}
	
	/**
	 * isKind2 to isKind5 each test an animation entry against its own key pair after rebasing the
	 * type by _objectBase; isKind6 tests type 6, variant 0.
	 */
	public boolean isKind3(int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (((type & 0x80) >> 7) == 0x01) {
			type &= 0x7F;
			type -= _objectBase;
			for (int i = 0; i < kind3Key.length; i += 2) {
				if (type == kind3Key[i] && variant == kind3Key[i + 1])
					return true;
			}
		}
		return false;
	}
	
	public boolean isKind2(int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (((type & 0x80) >> 7) == 0x01) {
			type &= 0x7F;
			type -= _objectBase;
			for (int i = 0; i < kind2Key.length; i += 2) {
				if (type == kind2Key[i] && variant == kind2Key[i + 1])
					return true;
			}
		}
		return false;
	}
	
	public boolean isKind5(int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (((type & 0x80) >> 7) == 0x01) {
			type &= 0x7F;
			type -= _objectBase;
			for (int i = 0; i < kind5Key.length; i += 2) {
				if (type == kind5Key[i] && variant == kind5Key[i + 1])
					return true;
			}
		}
		return false;
	}
	
	public boolean isKind4(int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (((type & 0x80) >> 7) == 0x01) {
			type &= 0x7F;
			type -= _objectBase;
			for (int i = 0; i < kind4Key.length; i += 2) {
				if (type == kind4Key[i] && variant == kind4Key[i + 1])
					return true;
			}
		}
		return false;
	}
	
	public boolean isKind6(int index) {
		int type = _entries[index][0];
		int variant = _entries[index][1];
		if (((type & 0x80) >> 7) == 0x01) {
			type &= 0x7F;
			type -= _objectBase;
			if (type == 6 && variant == 0)
				return true;
		}
		return false;
	}
	
	//retornar indice de encuentra de cierta entidad del mapa
	public int findEntryByType(int type) {
		int matchType = 0, matchVariant = 0;
		
		//tipo a buscar
		switch (type) {
			case 20:
				matchType = 0x08;
				matchVariant = 0x04;
				break;
			case 23:
				matchType = 0x07;
				matchVariant = 0x03;
				break;
			case 24:
				matchType = 0x07;
				matchVariant = 0x04;
				break;
			case 28:
				matchType = 0x08;
				matchVariant = 0x05;
				break;
			case 82:
				matchType = 0x07;
				matchVariant = 0x08;
				break;
			default:
				return -1;
		}
		
		//hacer busqueda en el mapa
		for (int i = 0; i < _entries.length; ++i) {
			// The raw type byte is compared directly, so only still-sprite entries (bit 7 clear)
			// can match; the first match wins.
			if (_entries[i][0] == matchType && _entries[i][1] == matchVariant)
				return i;
		}
		
		//no encontrado
		return -1;
	}
	
	//asignar tipo y variante de entidad
	public void setEntry(int index, byte type, byte variant) {
		// Changes what drawing and the kind checks see, but leaves the overlays and cell flags
		// stamped at load unchanged.
		_entries[index][0] = type;
		_entries[index][1] = variant;
	}
}
