/*
 * Renders an isometric tile map through a wrapping off-screen buffer, then draws trails, entries,
 * a bouncing marker and sprites over it. initBuffer sizes the buffer from the display and tile
 * size, and drawWorld fills it around a camera tile. After that, updateScroll moves sub-tile
 * offsets and, each time a whole tile has passed, redraws only one column or row through
 * scrollColumn or scrollRow while moving the wrap seam. paint puts the four buffer parts back
 * together on screen and layers the rest, using map_offset_x/y to turn world pixels into screen
 * pixels. Calls must run in order: setTileMap, loadMap, initBuffer, then setPlayer or drawWorld,
 * because each one relies on state set by the one before.
 */
package com.raldania.furby;

import com.raldania.animation.SpriteAnimation;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {

   private GameRenderer gameRenderer;
   private MapLevel tile_map;
   /**
    * Level number passed to loadMap and returned by getLevel.
    */
   private int level;
   /**
    * The back buffer is stored wrapped, so the logical top-left tile of the view sits at (wrap_x,
    * wrap_y) rather than at the image origin.
    */
   private Image bufferImg;
   private int buffer_w;
   private int buffer_h;
   private int tile_w;
   private int tile_h;
   /**
    * Number of tile columns and rows the buffer holds, set by initBuffer.
    */
   private int tiles_x;
   private int tiles_y;
   /**
    * The wrap seam, in tiles (wrapTileX/Y) and in pixels (wrap_x/y). drawBuffer begins its screen
    * image at this pixel. The scroll methods move it one tile at a time and wrap it at tiles_x and
    * tiles_y.
    */
   private int wrapTileX;
   private int wrapTileY;
   private int wrap_x;
   private int wrap_y;
   /**
    * Graphics of bufferImg; updateScroll passes it to the scroll methods, and they draw only into
    * it.
    */
   public Graphics bufferG;
   /**
    * Result of walkTile, read by the caller straight after each call.
    */
   private int walkTileX;
   private int walkTileY;
   /**
    * Screen position of the map view; these are static, so every instance shares them, and
    * initBuffer resets both to 0.
    */
   public static int start_x;
   public static int start_y;
   /**
    * Sub-tile pixel offset at which drawBuffer places the buffer; updateScroll keeps it above
    * minus one tile size and no higher than 0.
    */
   private int diff_x;
   private int diff_y;
   /**
    * Scroll speed in pixels per updateScroll call, set through setScrollDx and setScrollDy.
    */
   private int delta_x;
   private int delta_y;
   private int world_x;
   private int world_y;
   /**
    * Tile at the buffer's logical top-left corner, set by drawWorld and stepped by the scroll
    * methods as the view moves.
    */
   private int camTileX;
   private int camTileY;
   private int tile_w2;
   private int tile_h2;
   /**
    * Screen offset of world pixel 0,0; start_x/start_y plus this plus a world position gives a
    * screen position.
    */
   public int map_offset_x;
   public int map_offset_y;
   /**
    * Up to five sprites, with slot 0 the player; only the first num_sprites are drawn and updated.
    */
   private FurbySprite[] sprites;
   /**
    * Gate index found by the last movePlayer, or -1 if none.
    */
   private int heroGate;
   private int num_sprites;
   /**
    * Circular store of 50 trail marks; each short packs an even coordinate with the trail
    * direction in bit 0, and trail_index is the next slot to overwrite.
    */
   public short[] trails_x;
   public short[] trails_y;
   public int trail_index;
   /**
    * Marker bounce offset in pixels, or -1 while the marker is hidden.
    */
   private int heroIndicator = -1;
   /**
    * Display size in pixels, used to size the buffer, centre the view and set the screen clip.
    */
   public static int disp_width = 176;
   public static int disp_height = 220;
   /**
    * When set, paint shows the raw wrapped buffer at 0,0 instead of the assembled scene.
    */
   public boolean debugMode = false;


   public TileScroller(GameRenderer gameRenderer) {
      this.gameRenderer = gameRenderer;
      // Sized 50, the same count that clearTrails, addTrail and drawTrails loop over.
      this.trails_x = new short[50];
      this.trails_y = new short[50];
      this.trail_index = 0;
   }


   public SpriteAnimation getAnimation(int id) {
      return this.tile_map.getAnimation(id);
   }


   /**
    * Showing the marker starts the bounce at the sign image height only when it was hidden, so
    * repeated calls don't restart it; hiding sets -1, which drawIndicator skips.
    */
   public void setIndicator(boolean show) {
      if(show) {
         if(this.heroIndicator == -1) {
            this.heroIndicator = this.gameRenderer.signImage.getHeight();
         }
      } else {
         this.heroIndicator = -1;
      }
   }


   public FurbySprite getSprite(int num) {
      return this.sprites[num];
   }

   /**
    * Screen x of a sprite origin: view start plus map offset plus the world position;
    * spriteScreenY below works the same way for y.
    */
   public int spriteScreenX(FurbySprite sprite) {
      return start_x + this.map_offset_x + sprite.originX;
   }

   public int spriteScreenY(FurbySprite sprite) {
      return start_y + this.map_offset_y + sprite.originY;
   }


   /**
    * Links both ways by setting the map's renderer field, and must come before anything that reads
    * tile_map.
    */
   public void setTileMap(MapLevel map_loader) {
      this.tile_map = map_loader;
      this.tile_map.renderer = this;
   }


   /**
    * Loads the world resource for the given level, then takes the full tile size as twice the
    * map's half sizes.
    */
   public void loadMap(int level) {
      this.level = level;
      this.tile_map.loadMap(this.gameRenderer.resourceLoader.loadResource("w.fbw"), this.gameRenderer.resourceLoader, level);
      this.tile_w = this.tile_map.getHalfWidth() * 2;
      this.tile_h = this.tile_map.getHalfHeight() * 2;
   }


   /**
    * Steps a tile coordinate vx tiles right and vy tiles down on screen. One step right is (+1,-1)
    * and one step down is (+1,+1); under toWorldX/toWorldY each leaves the other screen axis
    * unchanged. Example: from (5,5) with vx 2 and vy 1 the result is (8,4).
    */
   private void walkTile(int x, int y, int vx, int vy) {
      this.walkTileX = x + vx;
      this.walkTileY = y - vx;
      this.walkTileX += vy;
      this.walkTileY += vy;
   }


   /**
    * Isometric projection: x minus y sets the horizontal position and x plus y the vertical one,
    * each in half-tile units. Example: with half sizes 16 and 8, tile (3,1) maps to (32,32).
    */
   public int toWorldX(int x, int y) {
      return (x - y) * this.tile_map.getHalfWidth();
   }


   public int toWorldY(int x, int y) {
      return (x + y) * this.tile_map.getHalfHeight();
   }


   /**
    * The player sprite is created on the first call only, so initBuffer must already have made the
    * array; later calls only move it. Its origin is the tile's projected point moved half a tile
    * height down, and updateSpriteTiles then derives the sprite's tile and height from that point.
    */
   public void setPlayer(int x, int y) {
      if(this.sprites[0] == null) {
         this.sprites[0] = new FurbySprite("FURBY", 0, 0, 2, gameRenderer.furbyAtlas);
         this.num_sprites = 1;
      }
      this.sprites[0].originX = this.toWorldX(x, y);
      this.sprites[0].originY = this.toWorldY(x, y) + this.tile_map.getHalfHeight();
      this.updateSpriteTiles();
   }

   public void initBuffer() {
      int w = this.tile_map.getHalfWidth() * 2;
      int h = this.tile_map.getHalfHeight() * 2;
      start_x = 0;
      start_y = 0;
      // Whole tiles across the display, plus one spare for scrolling, plus one more when a partial
      // tile remains. Example: width 176 with tile width 32 gives 5 + 1 + 1 = 7 columns and
      // buffer_w 224; height 220 with tile height 16 gives 13 + 1 + 1 = 15 rows and buffer_h 240.
      this.tiles_x = disp_width / w + 1 + (disp_width % w > 0?1:0);
      this.tiles_y = disp_height / h + 1 + (disp_height % h > 0?1:0);
      System.out.println("TilesX = " + this.tiles_x);
      System.out.println("TilesY = " + this.tiles_y);
      this.buffer_w = this.tiles_x * w;
      this.buffer_h = this.tiles_y * h;
      this.bufferImg = Image.createImage(this.buffer_w, this.buffer_h);
      this.bufferG = this.bufferImg.getGraphics();
      // A new array replaces any sprites set up before this call.
      this.sprites = new FurbySprite[5];
   }


   // Fills the whole back buffer in four quadrants around the given centre tile.
   public void drawWorld(Graphics g, int tileX, int tileY) {
      // Clears to black first, because cells with value -1 are skipped and would otherwise keep
      // old pixels.
      this.fillRect(g, 0, 0, this.buffer_w, this.buffer_h);
      this.wrapTileX = this.tiles_x / 2;
      this.wrapTileY = this.tiles_y / 2;
      this.wrap_x = this.wrapTileX * this.tile_w;
      this.wrap_y = this.wrapTileY * this.tile_h;
      // Centres the logical buffer on screen. With 7 columns of width 32, wrapTileX is 3 and
      // wrap_x is 96, so the part right of the seam is 128 wide, less 16 for the odd column count;
      // diff_x is then 88 - 112 = -24.
      this.diff_x = disp_width / 2 - (this.buffer_w - this.wrap_x - this.tile_map.getHalfWidth() * (this.tiles_x % 2));
      this.diff_y = disp_height / 2 - (this.buffer_h - this.wrap_y - this.tile_map.getHalfHeight() * (this.tiles_y % 2));
      this.camTileX = tileX;
      this.camTileY = tileY;
      // With an odd column count the start moves one tile further right. walkTile then steps back
      // (tiles_x - wrapTileX) columns and (tiles_y - wrapTileY) rows to reach the logical top-left
      // tile, which is kept in camTileX/Y for scrolling.
      int startTileX = tileX + (this.tiles_x - this.wrapTileX * 2);
      this.world_x = this.toWorldX(this.camTileX, this.camTileY);
      this.world_y = this.toWorldY(this.camTileX, this.camTileY) + this.tile_map.getHalfHeight();
      // Puts the camera tile's point half a tile below its projection, which is the point
      // setPlayer uses for the player, at the screen centre, minus the view start.
      this.map_offset_x = disp_width / 2 - this.toWorldX(this.camTileX, this.camTileY) - start_x;
      this.map_offset_y = disp_height / 2 - this.tile_map.getHalfHeight() - this.toWorldY(this.camTileX, this.camTileY) - start_y;
      this.tile_w2 = this.tile_map.getHalfWidth();
      this.tile_h2 = this.tile_map.getHalfHeight();
      this.walkTile(startTileX, tileY, -(this.tiles_x - this.wrapTileX), -(this.tiles_y - this.wrapTileY));
      int originX = this.walkTileX;
      this.camTileX = originX;
      int originY = this.walkTileY;
      this.camTileY = originY;
      int x = this.wrap_x;
      int y = this.wrap_y;
      // The quadrant from the seam to the buffer's end in both axes holds the logical top-left of
      // the view. Each quadrant draw is clipped to its own area, so diamonds that cross the seam
      // are cut instead of spilling over.
      this.drawTileRows(g, originX, originY, x - this.tile_map.getHalfWidth(), y - this.tile_map.getHalfHeight(), this.buffer_w, this.buffer_h, x, y, this.buffer_w, this.buffer_h);
      // The part left of the seam and below it continues the columns after the first part, so its
      // start tile is walked (tiles_x - wrapTileX) columns right. leftX comes to 0 because wrap_x
      // is wrapTileX full tile widths.
      this.walkTile(originX, originY, this.tiles_x - this.wrapTileX, 0);
      int leftX = this.wrap_x - this.wrapTileX * this.tile_map.getHalfWidth() * 2;
      this.drawTileRows(g, this.walkTileX, this.walkTileY, leftX - this.tile_map.getHalfWidth(), this.wrap_y - this.tile_map.getHalfHeight(), leftX, this.buffer_h, leftX, this.wrap_y, this.wrap_x, this.buffer_h);
      // The part above the seam continues downward, (tiles_y - wrapTileY) rows on; the last part
      // combines both walks.
      this.walkTile(originX, originY, 0, this.tiles_y - this.wrapTileY);
      int topY = this.wrap_y - this.wrapTileY * this.tile_map.getHalfHeight() * 2;
      this.drawTileRows(g, this.walkTileX, this.walkTileY, this.wrap_x - this.tile_map.getHalfWidth(), topY - this.tile_map.getHalfHeight(), this.buffer_w, this.wrap_y, this.wrap_x, topY, this.buffer_w, this.wrap_y);
      this.walkTile(originX, originY, this.tiles_x - this.wrapTileX + 0, this.tiles_y - this.wrapTileY + 0);
      int cornerX = this.wrap_x - this.wrapTileX * this.tile_map.getHalfWidth() * 2;
      int cornerY = this.wrap_y - this.wrapTileY * this.tile_map.getHalfHeight() * 2;
      this.drawTileRows(g, this.walkTileX, this.walkTileY, cornerX - this.tile_map.getHalfWidth(), cornerY - this.tile_map.getHalfHeight(), this.wrap_x, this.wrap_y, cornerX, cornerY, this.wrap_x, this.wrap_y);
   }


   private void drawTileRows(Graphics g, int tileX, int tileY, int x, int y, int right, int bottom, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      // Stepping both coordinates back is one tile up on screen, which matches rowY starting one
      // pixel height above y, so diamonds that reach into the area from above still get drawn.
      --tileX;
      --tileY;
      int rowY = y - this.tile_map.getPixelHeight();
      // If the start lies off the map, bottom moves down half a tile per unit of the more negative
      // coordinate. Example: a start of (-3,1) adds three half heights.
      if(tileX < 0 || tileY < 0) {
         bottom += this.tile_map.getHalfHeight() * Math.abs(Math.min(tileX, tileY));
      }

      int row = 0;

      // Each row is half a tile height below the last. Rows 0, 1 and 2 begin at (tx,ty), (tx+1,ty)
      // and (tx+1,ty+1), so every two rows advance both coordinates by one.
      while(rowY < bottom) {
         int cellScreenX = x;
         int cellX;
         int cellY;
         // odd rows are shifted by half a tile in the diamond layout
         if(row % 2 == 1) {
            cellScreenX += this.tile_map.getHalfWidth();
            cellX = tileX + (row / 2 + 1);
            cellY = tileY + row / 2;
         } else {
            cellX = tileX + row / 2;
            cellY = tileY + row / 2;
         }

         // These reset for each row, so only this row's tallest span and highest repaint count
         // decide how far bottom moves after it.
         int maxSpan = 0;
         int maxRepaintCount = 0;

         // Each cell along a row is one tile width further right, which is x+1, y-1 on the map;
         // the row ends at clipRight.
         while(cellScreenX < clipRight) {
            // Cells outside the map are skipped, and value -1 marks an empty cell.
            if(cellX >= 0 && cellY >= 0 && cellX < this.tile_map.getMapWidth() && cellY < this.tile_map.getMapHeight()) {
               if(this.tile_map.getCellValue(cellX, cellY) != -1) {
                  // On the last map column, the neighbour at (x, y-1) is painted at its own
                  // position, half a tile right and up, just before this cell. On the last map
                  // row, (x-1, y) is painted the same way, half a tile left and up.
                  if(cellX == this.tile_map.getMapWidth() - 1 && cellY > 0 && this.tile_map.getCellValue(cellX, cellY - 1) != -1) {
                     this.drawTile(g, cellScreenX + this.tile_map.getHalfWidth(), rowY - this.tile_map.getHalfHeight(), this.tile_map.getCellSubIndex(cellX, cellY - 1), this.tile_map.getCellBank(cellX, cellY - 1), this.tile_map.getCellWall(cellX, cellY - 1), this.tile_map.getCellSpan(cellX, cellY - 1), clipLeft, clipTop, clipRight, clipBottom);
                  } else if(cellY == this.tile_map.getMapHeight() - 1 && cellX > 0 && this.tile_map.getCellValue(cellX - 1, cellY) != -1) {
                     this.drawTile(g, cellScreenX - this.tile_map.getHalfWidth(), rowY - this.tile_map.getHalfHeight(), this.tile_map.getCellSubIndex(cellX - 1, cellY), this.tile_map.getCellBank(cellX - 1, cellY), this.tile_map.getCellWall(cellX - 1, cellY), this.tile_map.getCellSpan(cellX - 1, cellY), clipLeft, clipTop, clipRight, clipBottom);
                  }

                  this.drawTile(g, cellScreenX, rowY, this.tile_map.getCellSubIndex(cellX, cellY), this.tile_map.getCellBank(cellX, cellY), this.tile_map.getCellWall(cellX, cellY), this.tile_map.getCellSpan(cellX, cellY), clipLeft, clipTop, clipRight, clipBottom);
                  int repaintCount = this.tile_map.getCellRepaintCount(cellX, cellY);
                  maxSpan = Math.max(maxSpan, this.tile_map.getCellSpan(cellX, cellY));
                  maxRepaintCount = Math.max(maxRepaintCount, repaintCount);
               }
            } else if(cellX == this.tile_map.getMapWidth() && cellY == this.tile_map.getMapHeight() && this.tile_map.getCellValue(cellX - 1, cellY - 1) != -1) {
               this.drawTile(g, cellScreenX, rowY - this.tile_map.getHalfHeight() * 2, this.tile_map.getCellSubIndex(cellX - 1, cellY - 1), this.tile_map.getCellBank(cellX - 1, cellY - 1), this.tile_map.getCellWall(cellX - 1, cellY - 1), this.tile_map.getCellSpan(cellX - 1, cellY - 1), clipLeft, clipTop, clipRight, clipBottom);
            }

            cellScreenX += this.tile_map.getHalfWidth() * 2;
            ++cellX;
            --cellY;
         }

         rowY += this.tile_map.getHalfHeight();
         // tall tiles extend the area that still has to be covered
         bottom += this.tile_map.getLayerHeight() * maxSpan + this.tile_map.getHalfHeight() * 2 * maxRepaintCount;
         ++row;
      }

   }

   /**
    * Wall fields 0 to 5 are source x, source y, width, height, draw offset x and draw offset y
    * within the bank image. Drawing starts span layers up and steps down one layer height each
    * time, and a positive span draws span + 1 pieces. Example: span 2 with layer height 6 draws at
    * -12, -6 and 0 from the base; span 0 draws nothing.
    */
   private void drawTileStack(Graphics g, int x, int y, int bank, int wall, int span, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      int width = this.tile_map.getWallValue(wall, bank, 2);
      int height = this.tile_map.getWallValue(wall, bank, 3);
      int srcX = this.tile_map.getWallValue(wall, bank, 0);
      int srcY = this.tile_map.getWallValue(wall, bank, 1);
      Image image = this.tile_map.getImage(bank);
      int drawX = x + this.tile_map.getWallValue(wall, bank, 4);
      int drawY = y + this.tile_map.getWallValue(wall, bank, 5) - span * this.tile_map.getLayerHeight();
      if(span > 0) {
         ++span;
      }

      for(int layer = 0; layer < span; ++layer) {
         // The clip is narrowed to the piece, then intersected with the region, and the whole
         // image is drawn shifted by the source offset, so only that cell of the image shows; 20
         // is the TOP|LEFT anchor.
         boolean visible = this.intersects(drawX, drawY, width, height, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
         if(visible) {
            g.setClip(drawX, drawY, width, height);
            g.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            g.drawImage(image, drawX - srcX, drawY - srcY, 20);
         }

         drawY += this.tile_map.getLayerHeight();
      }

      image = null;
   }

   /**
    * Tile fields use the same layout as wall fields. The stack is drawn first so the top piece,
    * raised span layers, lands on it. A negative top y offset moves the stack base down by its
    * size.
    */
   private void drawTile(Graphics g, int x, int y, int subIndex, int bank, int wall, int span, int clipLeft, int clipTop, int clipRight, int clipBottom) {
      int width = this.tile_map.getTileValue(subIndex, bank, 2);
      int height = this.tile_map.getTileValue(subIndex, bank, 3);
      int srcX = this.tile_map.getTileValue(subIndex, bank, 0);
      int srcY = this.tile_map.getTileValue(subIndex, bank, 1);
      Image image = this.tile_map.getImage(bank);
      int offsetY = this.tile_map.getTileValue(subIndex, bank, 5);
      // A stack is drawn only when there is both a positive span and a wall index.
      if(span > 0 && wall != -1) {
         this.drawTileStack(g, x, y - (offsetY < 0?offsetY:0), bank, wall, span, clipLeft, clipTop, clipRight, clipBottom);
      }

      int drawX = x + this.tile_map.getTileValue(subIndex, bank, 4);
      int drawY = y + offsetY - span * this.tile_map.getLayerHeight();
      boolean visible = this.intersects(drawX, drawY, width, height, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
      if(visible) {
         g.setClip(drawX, drawY, width, height);
         g.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
         g.drawImage(image, drawX - srcX, drawY - srcY, 20);
      }

      image = null;
   }

   // Redraws one column of the wrapping back buffer after a horizontal scroll.
   private void scrollColumn(Graphics g, int direction) {
      // Direction 0 runs when content moves left (delta_x < 0). The column at the seam, the
      // logical leftmost, is cleared and refilled with the tiles of the new right edge in two
      // parts split at wrap_y. The top-left tile then steps one right and the seam advances,
      // wrapping to 0.
      if(direction == 0) {
         this.fillRect(this.bufferG, this.wrap_x, 0, this.tile_map.getPixelWidth(), this.buffer_h);
         this.walkTile(this.camTileX - 1, this.camTileY - 1, this.tiles_x, this.tiles_y - this.wrapTileY);
         int topY = this.wrap_y - this.wrapTileY * this.tile_map.getPixelHeight();
         this.drawTileRows(this.bufferG, this.walkTileX, this.walkTileY, this.wrap_x - this.tile_w2, topY - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x + this.tile_map.getPixelWidth(), this.wrap_y, this.wrap_x, topY, this.wrap_x + this.tile_map.getPixelWidth(), this.wrap_y);
         this.walkTile(this.camTileX - 1, this.camTileY - 1, this.tiles_x, 0);
         int y = this.wrap_y;
         this.drawTileRows(this.bufferG, this.walkTileX, this.walkTileY, this.wrap_x - this.tile_w2, y - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x + this.tile_map.getPixelWidth(), this.buffer_h, this.wrap_x, y, this.wrap_x + this.tile_map.getPixelWidth(), this.buffer_h);
         ++this.camTileX;
         --this.camTileY;
         ++this.wrapTileX;
         this.wrap_x += this.tile_map.getPixelWidth();
         if(this.wrapTileX == this.tiles_x) {
            this.wrapTileX = 0;
            this.wrap_x = 0;
         }
      } else {
         // Direction 1 mirrors this: the seam moves back first, wrapping to the last column, and
         // the top-left tile steps one left. The column now at the seam gets the new left-edge
         // tiles, and its lower part starts from the top-left tile with no walk.
         --this.wrapTileX;
         this.wrap_x -= this.tile_map.getPixelWidth();
         if(this.wrapTileX < 0 || this.wrap_x < 0) {
            this.wrapTileX = this.tiles_x - 1;
            this.wrap_x = this.buffer_w - this.tile_map.getPixelWidth();
         }

         --this.camTileX;
         ++this.camTileY;
         this.fillRect(this.bufferG, this.wrap_x, 0, this.tile_map.getPixelWidth(), this.buffer_h);
         this.walkTile(this.camTileX - 1, this.camTileY - 1, 0, this.tiles_y - this.wrapTileY);
         int topY = this.wrap_y - this.wrapTileY * this.tile_map.getPixelHeight();
         this.drawTileRows(this.bufferG, this.walkTileX, this.walkTileY, this.wrap_x - this.tile_w2, topY - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x + this.tile_map.getPixelWidth(), this.wrap_y, this.wrap_x, topY, this.wrap_x + this.tile_map.getPixelWidth(), this.wrap_y);
         int startTileX = this.camTileX - 1;
         int startTileY = this.camTileY - 1;
         int y = this.wrap_y;
         this.drawTileRows(this.bufferG, startTileX, startTileY, this.wrap_x - this.tile_w2, y - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x + this.tile_map.getPixelWidth(), this.buffer_h, this.wrap_x, y, this.wrap_x + this.tile_map.getPixelWidth(), this.buffer_h);
      }

   }

   // Redraws one row of the wrapping back buffer after a vertical scroll.
   private void scrollRow(Graphics g, int direction) {
      // Direction 0 runs when content moves up (delta_y < 0). The row at the seam is refilled with
      // tiles tiles_y rows below the top-left tile, split at wrap_x. The left part starts (tiles_x
      // - wrapTileX) columns later. The top-left tile then steps one row down and the seam
      // advances, wrapping to 0.
      if(direction == 0) {
         this.fillRect(this.bufferG, 0, this.wrap_y, this.buffer_w, this.tile_map.getPixelHeight());
         this.walkTile(this.camTileX - 1, this.camTileY - 1, 0, this.tiles_y);
         int y = this.wrap_y;
         this.drawTileRows(this.bufferG, this.walkTileX, this.walkTileY, this.wrap_x - this.tile_w2, y - this.tile_h2 - this.tile_map.getPixelHeight(), this.buffer_w, y + this.tile_map.getPixelHeight(), this.wrap_x, this.wrap_y, this.buffer_w, y + this.tile_map.getPixelHeight());
         this.walkTile(this.camTileX - 1, this.camTileY - 1, this.tiles_x - this.wrapTileX, this.tiles_y);
         int leftX = this.wrap_x - this.wrapTileX * this.tile_map.getPixelWidth();
         int rowY = this.wrap_y;
         this.drawTileRows(this.bufferG, this.walkTileX, this.walkTileY, leftX - this.tile_w2, rowY - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x, rowY + this.tile_map.getPixelHeight(), leftX, this.wrap_y, this.wrap_x, rowY + this.tile_map.getPixelHeight());
         ++this.camTileX;
         ++this.camTileY;
         ++this.wrapTileY;
         this.wrap_y += this.tile_map.getPixelHeight();
         if(this.wrapTileY == this.tiles_y) {
            this.wrapTileY = 0;
            this.wrap_y = 0;
         }
      } else {
         // Direction 1 mirrors this: the seam moves back one row, wrapping to the last row, the
         // top-left tile steps one row up, and the row at the seam gets the new top-edge tiles.
         --this.wrapTileY;
         this.wrap_y -= this.tile_map.getPixelHeight();
         if(this.wrapTileY < 0) {
            this.wrapTileY = this.tiles_y - 1;
            this.wrap_y = this.buffer_h - this.tile_map.getPixelHeight();
         }

         --this.camTileX;
         --this.camTileY;
         this.fillRect(this.bufferG, 0, this.wrap_y, this.buffer_w, this.tile_map.getPixelHeight());
         int startTileX = this.camTileX;
         int startTileY = this.camTileY;
         int y = this.wrap_y;
         this.drawTileRows(this.bufferG, startTileX - 1, startTileY - 1, this.wrap_x - this.tile_w2, y - this.tile_h2 - this.tile_map.getPixelHeight(), this.buffer_w, y + this.tile_map.getPixelHeight(), this.wrap_x, this.wrap_y, this.buffer_w, y + this.tile_map.getPixelHeight());
         this.walkTile(this.camTileX, this.camTileY, this.tiles_x - this.wrapTileX, 0);
         int leftX = this.wrap_x - this.wrapTileX * this.tile_map.getPixelWidth();
         int rowY = this.wrap_y;
         this.drawTileRows(this.bufferG, this.walkTileX - 1, this.walkTileY - 1, leftX - this.tile_w2, rowY - this.tile_h2 - this.tile_map.getPixelHeight(), this.wrap_x, rowY + this.tile_map.getPixelHeight(), leftX, this.wrap_y, this.wrap_x, rowY + this.tile_map.getPixelHeight());
      }

   }

   private void fillRect(Graphics g, int x, int y, int w, int h) {
      // The clip stays narrowed to this rectangle afterwards, so drawing that follows sets its own
      // clip.
      g.setClip(x, y, w, h);
      g.setColor(0);
      g.fillRect(x, y, w, h);
   }

   // Blits the wrapping back buffer to the screen in four parts.
   private void drawBuffer(Graphics g, int x, int y) {
      // Example with buffer_w 224 and wrap_x 96: buffer columns 96 to 223 appear from x to x+127,
      // and columns 0 to 95 from x+128 on; rows are split at wrap_y in the same way.
      g.setClip(x, y, this.buffer_w - this.wrap_x, this.buffer_h - this.wrap_y);
      g.drawImage(this.bufferImg, x - this.wrap_x, y - this.wrap_y, 20);
      g.setClip(x + (this.buffer_w - this.wrap_x), y, this.wrap_x, this.buffer_h - this.wrap_y);
      g.drawImage(this.bufferImg, x + (this.buffer_w - this.wrap_x), y - this.wrap_y, 20);
      g.setClip(x, y + (this.buffer_h - this.wrap_y), this.buffer_w - this.wrap_x, this.wrap_y);
      g.drawImage(this.bufferImg, x - this.wrap_x, y + (this.buffer_h - this.wrap_y), 20);
      g.setClip(x + (this.buffer_w - this.wrap_x), y + (this.buffer_h - this.wrap_y), this.wrap_x, this.wrap_y);
      g.drawImage(this.bufferImg, x + (this.buffer_w - this.wrap_x), y + (this.buffer_h - this.wrap_y), 20);
   }

   private void setScreenClip(Graphics g) {
      g.setClip(start_x, start_y, disp_width, disp_height);
   }


   // Converts map pixel coordinates to a tile column using 10-bit fixed point.
   public int toTileX(int x, int y) {
      // Inverse of the projection. It adds y/pixelHeight and x/pixelWidth in 1/1024 units, then
      // shifts the sum down. Example: with a pixel size of 32 by 16, world (32,32) gives (2048 +
      // 1024) >> 10 = 3.
      return y * 1024 / this.tile_map.getPixelHeight() + x * 1024 / this.tile_map.getPixelWidth() >> 10;
   }


   public int toTileY(int x, int y) {
      // Same example: (2048 - 1024) >> 10 = 1, so world (32,32) maps back to tile (3,1).
      return y * 1024 / this.tile_map.getPixelHeight() - x * 1024 / this.tile_map.getPixelWidth() >> 10;
   }


   public int getLayerHeight() {
      return this.tile_map.getLayerHeight();
   }

   public void drawPlayer(Graphics g, int x, int y) {
      // Places the player at the given screen coordinates with y moved down 30, and paints it with
      // no map offset, unlike drawSprite.
      this.sprites[0].originX = x;
      this.sprites[0].originY = y + 30;
      this.sprites[0].paint(g, 0, 0);
   }

   private void drawSprite(Graphics g, FurbySprite sprite) {
      int offsetX = start_x + this.map_offset_x;
      int offsetY = start_y + this.map_offset_y;
      // Sprites on raised cells are lifted by their height in layers, and every clip below uses
      // the lifted bounds.
      int lift = sprite.height * this.tile_map.getLayerHeight();
      sprite.paint(g, offsetX, offsetY - lift);
      sprite.updateFrame();
      // After painting, the tiles listed for the sprite's cell are drawn again, clipped to the
      // sprite's bounds, so they appear over it. Then the cell's first repaint entry and its key
      // entry go through the map's clipped draw, in that order.
      int key = this.tile_map.findKeyIndex(sprite.tileX, sprite.tileY);
      if(key != -1) {
         this.drawKeyTiles(g, key, offsetX, offsetY, offsetX + sprite.originX + sprite.left, offsetY + sprite.originY + sprite.top - lift, sprite.right - sprite.left, sprite.bottom - sprite.top);
      }

      int type = this.tile_map.getFirstRepaintEntry(sprite.tileX, sprite.tileY);
      int overlay = this.tile_map.findKeyIndex(sprite.tileX, sprite.tileY);
      if(type != -1) {
         this.tile_map.drawClipped(g, type, offsetX, offsetY, offsetX + sprite.originX + sprite.left, offsetY + sprite.originY + sprite.top - lift, offsetX + sprite.originX + sprite.right, offsetY + sprite.originY + sprite.bottom - lift);
      }

      if(overlay != -1) {
         this.tile_map.drawClipped(g, overlay, offsetX, offsetY, offsetX + sprite.originX + sprite.left, offsetY + sprite.originY + sprite.top - lift, offsetX + sprite.originX + sprite.right, offsetY + sprite.originY + sprite.bottom - lift);
      }

   }

   public void drawKeyTiles(Graphics g, int key, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
      // Entries from index 1 on are packed cells (y * mapWidth + x); index 0 is skipped. Example:
      // with map width 20, value 47 is cell (7,2), drawn at its projected position moved left half
      // a tile.
      short[] cells = this.tile_map.getKeyRow(key);

      for(int i = 1; i < cells.length; ++i) {
         int cellX = cells[i] % this.tile_map.getMapWidth();
         int cellY = cells[i] / this.tile_map.getMapWidth();
         if(this.tile_map.getCellValue(cellX, cellY) != '\uffff') {
            this.drawTile(g, offsetX + this.toWorldX(cellX, cellY) - this.tile_map.getHalfWidth(), offsetY + this.toWorldY(cellX, cellY), this.tile_map.getCellSubIndex(cellX, cellY), this.tile_map.getCellBank(cellX, cellY), this.tile_map.getCellWall(cellX, cellY), this.tile_map.getCellSpan(cellX, cellY), clipX, clipY, clipX + clipW, clipY + clipH);
         }
      }

   }

   private void drawSprites(Graphics g) {
      for(int i = 0; i < this.num_sprites; ++i) {
         this.drawSprite(g, this.sprites[i]);
      }

   }


   public void drawAnimation(Graphics g, int x, int y, int index, int sequence, boolean cyclical) {
      this.tile_map.drawAnimation(g, x, y, index, sequence, cyclical);
   }

   private void drawEntries(Graphics g) {
      for(int i = 0; i < this.tile_map.getEntryCount(); ++i) {
         // Entries get the same world-to-screen offset as sprites.
         this.tile_map.drawEntry(g, i, start_x + this.map_offset_x, start_y + this.map_offset_y);
      }

   }


   public void paint(Graphics g) {
      // The draw order below sets the layering: buffer, trails, entries, marker, then sprites on
      // top.
      if(this.debugMode) {
         g.setClip(0, 0, this.buffer_w, this.buffer_h);
         g.drawImage(this.bufferImg, 0, 0, 20);
      } else {
         this.drawBuffer(g, start_x + this.diff_x, start_y + this.diff_y);
         this.drawTrails(g, start_x + this.map_offset_x, start_y + this.map_offset_y);
         this.drawEntries(g);
         this.drawIndicator(g);
         this.drawSprites(g);
      }

   }

   private void drawIndicator(Graphics g) {
      this.setScreenClip(g);
      // The sign is anchored at its bottom centre (33 is HCENTER|BOTTOM) above sprite 0, raised by
      // the sprite width and half the sign height, then pushed down by the bounce offset.
      if(this.heroIndicator != -1) {
         g.drawImage(this.gameRenderer.signImage, start_x + this.map_offset_x + this.sprites[0].originX, start_y + this.map_offset_y + this.sprites[0].originY - this.sprites[0].getWidth() - this.gameRenderer.signImage.getHeight() / 2 + this.heroIndicator, 33);
      }

   }

   public void clearTrails() {
      // Zeroes every slot; drawTrails treats a zero coordinate as empty, so cleared slots are not
      // drawn. trail_index is left unchanged.
      for(int i = 0; i < 50; ++i) {
         this.trails_x[i] = 0;
         this.trails_y[i] = 0;
      }

   }

   // The lowest bit of each stored coordinate holds the trail direction.
   public void addTrail(int x, int y, int direction) {
      // Masking with 0xfffe clears bit 0 before the direction goes in, so x 37 with direction 0 is
      // stored as 36.
      this.trails_x[this.trail_index] = (short)(direction & 1 | x & '\ufffe');
      this.trails_y[this.trail_index] = (short)(direction & 1 | y & '\ufffe');
      // Negative coordinates also get bit 15 set.
      if(x < 0) {
         this.trails_x[this.trail_index] = (short)(this.trails_x[this.trail_index] | 32768);
      }

      if(y < 0) {
         this.trails_y[this.trail_index] = (short)(this.trails_y[this.trail_index] | 32768);
      }

      ++this.trail_index;
      // The index wraps at 50, so the oldest mark is overwritten.
      if(this.trail_index >= 50) {
         this.trail_index = 0;
      }

   }

   private void drawTrails(Graphics g, int offsetX, int offsetY) {
      for(int i = 0; i < 50; ++i) {
         // Direction is read from bit 0 of x and removed from both coordinates, since addTrail
         // writes the same bit into each. A slot with x or y of 0 after this is skipped.
         int direction = this.trails_x[i] & 1;
         int x = this.trails_x[i] - direction;
         int y = this.trails_y[i] - direction;
         if(x != 0 && y != 0) {
            this.setScreenClip(g);
            // Draws two 4-pixel lines one pixel apart in two colours, slanting down-left for
            // direction 1 and down-right otherwise.
            if(direction == 1) {
               g.setColor(10912049);
               g.drawLine(offsetX + x, offsetY + y, offsetX + x - 4, offsetY + y + 2);
               g.setColor(12623445);
               g.drawLine(offsetX + x, offsetY + y + 1, offsetX + x - 4, offsetY + y + 3);
            } else {
               g.setColor(10912049);
               g.drawLine(offsetX + x, offsetY + y, offsetX + x + 4, offsetY + y + 2);
               g.setColor(12623445);
               g.drawLine(offsetX + x, offsetY + y + 1, offsetX + x + 4, offsetY + y + 3);
            }
         }
      }

   }


   public int getScrollDx() {
      return this.delta_x;
   }


   public void setScrollDx(int dx) {
      this.delta_x = dx;
   }


   public int getScrollDy() {
      return this.delta_y;
   }


   public void setScrollDy(int dy) {
      this.delta_y = dy;
   }


   public int findGate(int tileX, int tileY, int direction) {
      // Checks the tile first, then one tile further in the direction (0: y-1, 1: x-1, 2: y+1,
      // other: x+1). It returns the first gate whose fields 0 and 1 match, or -1; the tile from
      // the second step is never checked.
      for(int attempt = 0; attempt < 2; ++attempt) {
         for(int i = 0; i < this.tile_map.getGateCount(); ++i) {
            int gateX = this.tile_map.getGateField(i, 0);
            int gateY = this.tile_map.getGateField(i, 1);
            if(tileX == gateX && tileY == gateY) {
               return i;
            }
         }

         switch(direction) {
         case 0:
            --tileY;
            break;
         case 1:
            --tileX;
            break;
         case 2:
            ++tileY;
            break;
         default:
            ++tileX;
         }
      }

      return -1;
   }


   public void movePlayer(int dx, int dy) {
      // Probes the tile three steps ahead but moves only one step, so the player halts before
      // reaching a tile that fails the test.
      int tileX = this.toTileX(this.sprites[0].originX + dx * 3, this.sprites[0].originY + dy * 3);
      int tileY = this.toTileY(this.sprites[0].originX + dx * 3, this.sprites[0].originY + dy * 3);
      if(this.tile_map.inBounds(tileX, tileY) && this.tile_map.isCellFlagged(tileX, tileY)) {
         int span = this.tile_map.getCellSpan(tileX, tileY);
         // The span must be within one of the sprite's height. Example: height 1 passes span 2;
         // span 3 stops scrolling and sets timeFrozen.
         if(Math.abs(this.sprites[0].height - span) <= 1) {
            this.sprites[0].originX += dx;
            this.sprites[0].originY += dy;
         } else {
            this.setScrollDx(0);
            this.setScrollDy(0);
            this.sprites[0].timeFrozen = true;
         }
      } else {
         this.setScrollDx(0);
         this.setScrollDy(0);
         this.sprites[0].timeFrozen = true;
      }

      // Runs whether or not the move happened, with the sprite slot as direction.
      this.heroGate = this.findGate(tileX, tileY, this.sprites[0].slot);
   }


   public void decayBounce() {
      if(this.heroIndicator != -1) {
         // Multiplies by 2/3 with truncation, so 12 gives 8, 5, 3, 2, 1, then 0. It stops at 0,
         // not -1, so the marker stays shown.
         this.heroIndicator = (this.heroIndicator << 1) / 3;
      }

   }


   public void updateSpriteTiles() {
      for(int i = 0; i < this.num_sprites; ++i) {
         // Must run after origins change, because drawSprite reads tileX, tileY and height.
         this.sprites[i].tileX = this.toTileX(this.sprites[i].originX, this.sprites[i].originY);
         this.sprites[i].tileY = this.toTileY(this.sprites[i].originX, this.sprites[i].originY);
         this.sprites[i].height = this.tile_map.getCellSpan(this.sprites[i].tileX, this.sprites[i].tileY);
      }

   }

   public void updateScroll() {
      // The buffer offset and the map offset move together, so tiles and sprites scroll by the
      // same amount.
      this.diff_x += this.delta_x;
      this.diff_y += this.delta_y;
      this.map_offset_x += this.delta_x;
      this.map_offset_y += this.delta_y;
      // Example with tile width 32: diff -2 plus delta 4 gives 2, so a left column is redrawn and
      // diff becomes -(32 - 2) = -30. Diff -30 plus delta -4 gives -34, so a right column is
      // redrawn and -34 % 32 = -2. At most one column is redrawn per call.
      if(this.diff_x > 0 || this.diff_x <= -this.tile_map.getHalfWidth() * 2) {
         if(this.delta_x > 0) {
            this.scrollColumn(this.bufferG, 1);
            this.diff_x = -(this.tile_map.getHalfWidth() * 2 - Math.abs(this.diff_x));
         } else if(this.delta_x < 0) {
            this.scrollColumn(this.bufferG, 0);
            this.diff_x %= this.tile_map.getHalfWidth() * 2;
         }
      }

      // Rows work the same way, using the tile height.
      if(this.diff_y > 0 || this.diff_y <= -this.tile_map.getHalfHeight() * 2) {
         if(this.delta_y > 0) {
            this.scrollRow(this.bufferG, 1);
            this.diff_y = -(this.tile_map.getHalfHeight() * 2 - Math.abs(this.diff_y));
         } else if(this.delta_y < 0) {
            this.scrollRow(this.bufferG, 0);
            this.diff_y %= this.tile_map.getHalfHeight() * 2;
         }
      }

   }


   public boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Strict comparisons mean rectangles that only share an edge do not intersect; for example,
      // x1 0 with width 10 against x2 10.
      return x1 + w1 > x2 && y1 + h1 > y2 && x2 + w2 > x1 && y2 + h2 > y1;
   }


   public int getGateTargetMap() {
      // Reads field 4 of the gate at heroGate; getGateTargetX and getGateTargetY below read fields
      // 2 and 3.
      return this.tile_map.getGateField(this.heroGate, 4);
   }


   public int getHeroGate() {
      return this.heroGate;
   }


   public int getGateTargetX() {
      return this.tile_map.getGateField(this.heroGate, 2);
   }


   public int getGateTargetY() {
      return this.tile_map.getGateField(this.heroGate, 3);
   }


   public int getLevel() {
      return this.level;
   }
}
