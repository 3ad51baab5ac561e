/*
 * Renders a scrolling isometric tile map through a wrap-around backbuffer, then layers footprints,
 * map objects, an exclamation sign and actors over it. Tiles are drawn once into an image slightly
 * larger than the screen. As the camera moves, processScroll repaints only the single column or
 * row that scrolled in and moves a split point, and paintBackbuffer stitches the split pieces back
 * together. World pixels relate to tiles by x = (tileX - tileY) * gapX and y = (tileX + tileY) *
 * gapY, and rootInScreenX/Y place the world origin on screen. Setup needs setMap before anything
 * that reads the map, loadMap before initBackbuffer for the cached tile sizes, and allocBackbuffer
 * before setPlayer or initBackbuffer.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IsoEngine
{
     public static final int CAMERA_OFFSET = 2;

     /**
      * Direction codes for paintColumnBackbuffer: RIGHT paints the column entering on the right,
      * LEFT the one entering on the left.
      */
     private static final int BACKBUFFER_RIGHT = 0;
     private static final int BACKBUFFER_LEFT = 1;

     /**
      * Direction codes for paintRowBackbuffer: DOWN paints the row entering at the bottom, UP the
      * one entering at the top.
      */
     private static final int BACKBUFFER_DOWN = 0;
     private static final int BACKBUFFER_UP = 1;

     private GameCanvas gc;

     private Map map;
     private int numActualMap;

     /**
      * The buffer holds tilesX by tilesY tiles stored rotated around (limitPixelsX, limitPixelsY),
      * so buffer column limitPixelsX is the leftmost one shown on screen.
      */
     private Image backbuffer;
     private int backWidth, backHeight;
     private int tileWidth, tileHeight;
     private int tilesX, tilesY;

     /**
      * Split point of the wrap-around buffer in tiles and pixels; limitPixelsX equals limitX times
      * the tile width, and after every wrap limitX stays in 0..tilesX-1 and limitY in 0..tilesY-1.
      */
     private int limitX, limitY;
     private int limitPixelsX, limitPixelsY;

     public Graphics gbb;

     /**
      * Output of walkTile, read right after each call.
      */
     private int walkTileX, walkTileY;
     /**
      * Extra screen offset added to every drawing position; allocBackbuffer resets both to 0, and
      * being static they are shared by all instances.
      */
     public static int CAMERA_GAP_X, CAMERA_GAP_Y;

     /**
      * Screen position where the buffer view is drawn; processScroll keeps each one above minus a
      * full tile size and at most 0.
      */
     private int cameraX, cameraY;
     /**
      * Per-call scroll step in pixels, applied by processScroll; processPlayer zeroes both when
      * the player is blocked.
      */
     private int offsetX, offsetY;

     private int cameraWorldX, cameraWorldY;
     /**
      * Tile the repaint walks start from: initBackbuffer sets it to the top-left of the buffered
      * area, and each column or row repaint shifts it one tile step.
      */
     private int cameraTileX, cameraTileY;

     /**
      * Half-tile sizes subtracted from the start position of every scroll repaint quad.
      */
     private int offsetCameraTileX, offsetCameraTileY;

     /**
      * Screen position of world origin (0, 0); actors, objects and footprints add their world
      * coordinates to it, and processScroll shifts it with the camera.
      */
     public int rootInScreenX, rootInScreenY;

     public static final int MAX_ACTORS = 5;
     /**
      * Slot 0 is the player; only the first numActors entries are updated and painted.
      */
     private Actor[] actors;
     /**
      * Gate index found by the last processPlayer, or -1 when there is none.
      */
     private int playerGate;
     private int numActors;

     public static final int MAX_FOOTPRINTS = 50;
     public static final int FOOTPRINTS_HORIZONTAL = 0;
     public static final int FOOTPRINTS_VERTICAL = 1;
     public static final int TIME_FOOTPRINT = 250;
     /**
      * Ring of MAX_FOOTPRINTS packed coordinates (see addFootprint); posFootprint is the next slot
      * to overwrite.
      */
     public short[] footPrintsX, footPrintsY;
     public int posFootprint;

     /**
      * -1 hides the exclamation sign; any other value is a pixel lift that processExtras decays
      * toward 0.
      */
     private int exclamationOffsetY = -1;
     private int cloudOffsetY;

     public static int SCREEN_WIDTH = 128, SCREEN_HEIGHT = 160;

     /**
      * Only allocates the footprint rings; map, buffer and actors come later from setMap,
      * allocBackbuffer and setPlayer.
      */
     public IsoEngine(final GameCanvas gc)
     {
          this.gc = gc;
          footPrintsX = new short[MAX_FOOTPRINTS];
          footPrintsY = new short[MAX_FOOTPRINTS];
          posFootprint = 0;
     }

     public SSAnimation getAnimation(final int numFile)
     {
          return map.getAnimation(numFile);
     }

     /**
      * Showing the sign starts the drop at the sign height only when it is hidden, so repeated
      * calls while visible don't restart it.
      */
     public void setExclamation(final boolean visible)
     {
          if (visible) {
               if (exclamationOffsetY == -1) {
                    exclamationOffsetY = gc.sign.getHeight();
               }
          } else {
               exclamationOffsetY = -1;
          }
     }

     /**
      * Uses the same -1 hidden marker as setExclamation, seeded from the cloud image height.
      */
     public void setCloud(final boolean visible)
     {
          if (visible) {
               if (cloudOffsetY == -1) {
                    cloudOffsetY = gc.cloud.getHeight();
               }
          } else {
               cloudOffsetY = -1;
          }
     }

     public Actor getActor(final int numActor) { return actors[numActor]; }

     /**
      * Adds the world origin's screen position and the camera gap to the actor's world x.
      */
     public int getActorX(final Actor actor)
     {
          return CAMERA_GAP_X + rootInScreenX + actor.x;
     }

     public int getActorY(final Actor actor)
     {
          return CAMERA_GAP_Y + rootInScreenY + actor.y;
     }

     public void setMap(final Map map)
     {
          this.map = map;
          this.map.isoEngine = this;
     }

     /**
      * The map reads map numMap from the world resource stream; the full tile size is then cached
      * as twice the gaps, which initBackbuffer reads.
      */
     public void loadMap(final int numMap)
     {
          numActualMap = numMap;

          map.loadMap(gc.resManager.getResourceAsStream("w.fbw"), gc.resManager, numMap);

          tileWidth = map.getTileGapX() * 2;
          tileHeight = map.getTileGapY() * 2;
     }

     /**
      * stepX moves along a screen row and stepY down a screen column. One step right is tileX+1,
      * tileY-1: world x grows by 2*gapX and y is unchanged. One step down adds 1 to both. Example:
      * walkTile(5, 5, 2, 1) gives (8, 4).
      */
     private void walkTile(final int x, final int y, final int stepX, final int stepY)
     {
          walkTileX = x + stepX;
          walkTileY = y - stepX;

          walkTileX += stepY;
          walkTileY += stepY;
     }

     /**
      * Example with gapX 16: tile (3, 1) gives x = (3 - 1) * 16 = 32.
      */
     public int getWorldCoordinateXFromTile(final int tileX, final int tileY)
     {
          return (tileX - tileY) * map.getTileGapX();
     }

     /**
      * Example with gapY 8: tile (3, 1) gives y = (3 + 1) * 8 = 32.
      */
     public int getWorldCoordinateYFromTile(final int tileX, final int tileY)
     {
          return (tileX + tileY) * map.getTileGapY();
     }

     /**
      * Creates the player on the first call, which needs the actors array from allocBackbuffer. It
      * places the player at the tile's world position lowered by gapY, then refreshes its tile and
      * height through processActors.
      */
     public void setPlayer(final int tileX, final int tileY)
     {
          if (actors[0] == null) {
               actors[0] = new Actor("FURBY", 0, 0, Actor.DIRECTION_DOWN, gc.furby);
               numActors = 1;
          }

          actors[0].x = getWorldCoordinateXFromTile(tileX, tileY);
          actors[0].y = getWorldCoordinateYFromTile(tileX, tileY) + map.getTileGapY();

          processActors();
     }

     /**
      * Sizes the buffer to the screen rounded up to whole tiles plus one spare tile, so a full
      * column or row can be repainted off-screen. Example with gaps 16 and 8: tiles are 32x16,
      * tilesX = 4 + 1 + 0 = 5, tilesY = 10 + 1 + 0 = 11, buffer 160x176. It also replaces the
      * actors array, dropping any existing actors.
      */
     public void allocBackbuffer()
     {
          // These locals shadow the fields that loadMap sets.
          final int tileWidth = map.getTileGapX() * 2;
          final int tileHeight = map.getTileGapY() * 2;

          CAMERA_GAP_X = 0;
          CAMERA_GAP_Y = 0;

          tilesX = (SCREEN_WIDTH / tileWidth) + 1 + ((SCREEN_WIDTH % tileWidth) > 0 ? 1 : 0);
          tilesY = (SCREEN_HEIGHT / tileHeight) + 1 + ((SCREEN_HEIGHT % tileHeight) > 0 ? 1 : 0);

          System.out.println("TilesX = " + tilesX);
          System.out.println("TilesY = " + tilesY);

          backWidth = tilesX * tileWidth;
          backHeight = tilesY * tileHeight;

          backbuffer = Image.createImage(backWidth, backHeight);
          gbb = backbuffer.getGraphics();

          actors = new Actor[MAX_ACTORS];
     }

     /**
      * Paints the whole buffer for a camera centred on the given tile. The buffer is split at half
      * its tile counts, and the buffer and world origin are placed so that tile is at screen
      * centre. It then fills four rectangles, each holding the map area diagonally opposite in
      * view, which is the layout paintBackbuffer undoes. The rectangles are buffer pixels, so g is
      * expected to draw into the backbuffer.
      */
     public void initBackbuffer(Graphics g, int cameraTileX, int cameraTileY)
     {
          paintBackground(g, 0, 0, backWidth, backHeight);

          limitX = tilesX / 2;
          limitY = tilesY / 2;

          limitPixelsX = limitX * tileWidth;
          limitPixelsY = limitY * tileHeight;

          // Example with 32x16 tiles and 5x11 tiles: limitPixelsX 64 gives cameraX = 64 - (160 -
          // 64 - 16) = -16, and limitPixelsY 80 gives cameraY = 80 - (176 - 80 - 8) = -8. The
          // odd-count term shifts by half a tile.
          cameraX = (SCREEN_WIDTH / 2) - (backWidth - limitPixelsX - (map.getTileGapX() * (tilesX % 2)));
          cameraY = (SCREEN_HEIGHT / 2) - (backHeight - limitPixelsY - (map.getTileGapY() * (tilesY % 2)));

          this.cameraTileX = cameraTileX;
          this.cameraTileY = cameraTileY;
          // Adds 1 to the local tile x when tilesX is odd; this local seeds the walk to the
          // top-left tile.
          cameraTileX += tilesX - (limitX * 2);

          cameraWorldX = getWorldCoordinateXFromTile(this.cameraTileX, this.cameraTileY);
          cameraWorldY = getWorldCoordinateYFromTile(this.cameraTileX, this.cameraTileY) + map.getTileGapY();

          // Places the world origin so the camera tile, lowered by gapY, lands at screen centre.
          rootInScreenX = (SCREEN_WIDTH / 2) - getWorldCoordinateXFromTile(this.cameraTileX, this.cameraTileY) - CAMERA_GAP_X;
          rootInScreenY = (SCREEN_HEIGHT / 2) - map.getTileGapY() - getWorldCoordinateYFromTile(this.cameraTileX, this.cameraTileY) - CAMERA_GAP_Y;

          this.offsetCameraTileX = map.getTileGapX();
          this.offsetCameraTileY = map.getTileGapY();

          // Pinto la diagonal inferior-izquierda
          walkTile(cameraTileX, cameraTileY, -(tilesX - limitX), -(tilesY - limitY));
          // From here the field holds the buffer's top-left tile, which the scroll repaints walk
          // from.
          cameraTileX = this.cameraTileX = walkTileX;
          int tileIniX = walkTileX;
          cameraTileY = this.cameraTileY = walkTileY;
          int tileIniY = walkTileY;
          fillQuad(g, walkTileX, walkTileY, limitPixelsX - map.getTileGapX(), limitPixelsY - map.getTileGapY(), backWidth, backHeight, limitPixelsX, limitPixelsY, backWidth, backHeight);

          // Pinto la diagonal superior-izquierda
          walkTile(tileIniX, tileIniY, tilesX - limitX, 0);
          // Fills buffer x 0..limitPixelsX, y limitPixelsY..backHeight, starting tilesX - limitX
          // steps right of the top-left tile.
          fillQuad(g, walkTileX, walkTileY, (limitPixelsX - (limitX * map.getTileGapX() * 2)) - map.getTileGapX(), limitPixelsY - map.getTileGapY(), limitPixelsX - (limitX * map.getTileGapX() * 2), backHeight, limitPixelsX - (limitX * map.getTileGapX() * 2), limitPixelsY, limitPixelsX, backHeight);

          // Pinto la diagonal inferior-derecha
          walkTile(tileIniX, tileIniY, 0, tilesY - limitY);
          // Fills buffer x limitPixelsX..backWidth, y 0..limitPixelsY, starting tilesY - limitY
          // steps down.
          fillQuad(g, walkTileX, walkTileY, limitPixelsX - map.getTileGapX(), (limitPixelsY - (limitY * map.getTileGapY() * 2)) - map.getTileGapY(), backWidth, limitPixelsY, limitPixelsX, limitPixelsY - (limitY * map.getTileGapY() * 2), backWidth, limitPixelsY);

          walkTile(tileIniX, tileIniY, tilesX - limitX, tilesY - limitY);
          // Fills the remaining buffer rectangle, 0..limitPixelsX by 0..limitPixelsY, from the
          // tile that is both steps away.
          fillQuad(g, walkTileX, walkTileY, (limitPixelsX - (limitX * map.getTileGapX() * 2)) - map.getTileGapX(), (limitPixelsY - (limitY * map.getTileGapY() * 2)) - map.getTileGapY(), limitPixelsX, limitPixelsY, limitPixelsX - (limitX * map.getTileGapX() * 2), limitPixelsY - (limitY * map.getTileGapY() * 2), limitPixelsX, limitPixelsY);
     }

     /**
      * Paints the diamonds whose sprites reach into the clip rectangle, one half-tile screen row
      * at a time from startY until endY. Row l starts at the walk tile plus (l/2, l/2); odd rows
      * add one more to tileX and shift x by gapX. Each row then steps right (tileX+1, tileY-1,
      * x+2*gapX) until maxClipX. Example: l = 3 starts at tile offset (+2, +1) with x + gapX.
      * Off-map tiles and tiles equal to -1 are skipped.
      */
     private void fillQuad(Graphics g, int paintTileX, int paintTileY, int startX, int startY, int endX, int endY, int minClipX, int minClipY, int maxClipX, int maxClipY)
     {
          int tileGapX = map.getTileGapX();
          int tileGapY = map.getTileGapY();

          // Starting one tile up-left and a full tile height higher lets sprites from rows above
          // that reach into the clip be drawn too.
          paintTileX--; paintTileY--;
          startY -= map.getTileHeight();

          // When the start lies above the map, early rows hit no tiles, so endY is pushed down by
          // gapY per missing step. Example: a start of (-3, 1) adds 3 * gapY.
          if (paintTileX < 0 || paintTileY < 0)
          {
               int distMap = Math.min(paintTileX, paintTileY);
               endY += (map.getTileGapY() * Math.abs(distMap));
          }

          for (int x, y = startY, tileX, tileY, l = 0; y < endY; y += tileGapY, l++)
          {
               tileX = paintTileX;
               tileY = paintTileY;
               x = startX;

               if (l % 2 == 1)
               {
                    x += tileGapX; tileX += (l / 2) + 1; tileY += l / 2;
               }
               else
               {
                    tileX += l / 2; tileY += l / 2;
               }

               int maxHeight = 0;
               int maxTilesRepaint = 0;

               while (x < maxClipX)
               {
                    if (tileX >= 0 && tileY >= 0 && tileX < map.getMapWidth() && tileY < map.getMapHeight())
                    {
                         if (map.getCompressedTile(tileX, tileY) != -1)
                         {
                              // On the last column, the upper neighbour (tileX, tileY-1) is drawn
                              // again before this tile, at its own position half a tile right and
                              // up. On the last row, the left neighbour is drawn the same way,
                              // half a tile left and up.
                              if (tileX == map.getMapWidth() - 1 && tileY > 0 && map.getCompressedTile(tileX, tileY - 1) != -1)
                              {
                                   paintTile(g, x + map.getTileGapX(), y - map.getTileGapY(), map.getNumTile(tileX, tileY - 1), map.getNumTileSet(tileX, tileY - 1), map.getNumWall(tileX, tileY - 1), map.getHeightMapTile(tileX, tileY - 1), minClipX, minClipY, maxClipX, maxClipY);
                              }
                              else
                              if (tileY == map.getMapHeight() - 1 && tileX > 0 && map.getCompressedTile(tileX - 1, tileY) != -1)
                              {
                                   paintTile(g, x - map.getTileGapX(), y - map.getTileGapY(), map.getNumTile(tileX - 1, tileY), map.getNumTileSet(tileX - 1, tileY), map.getNumWall(tileX - 1, tileY), map.getHeightMapTile(tileX - 1, tileY), minClipX, minClipY, maxClipX, maxClipY);
                              }
                              paintTile(g, x, y, map.getNumTile(tileX, tileY), map.getNumTileSet(tileX, tileY), map.getNumWall(tileX, tileY), map.getHeightMapTile(tileX, tileY), minClipX, minClipY, maxClipX, maxClipY);
                              final int tilesRepaint = map.getNumTilesRepaint(tileX, tileY);
                              maxHeight = Math.max(maxHeight, map.getHeightMapTile(tileX, tileY));
                              maxTilesRepaint = Math.max(maxTilesRepaint, tilesRepaint);
                         }
                    }
                    else
                    if (tileX == map.getMapWidth() && tileY == map.getMapHeight())
                    {
                         if (map.getCompressedTile(tileX - 1, tileY - 1) != -1)
                         {
                              paintTile(g, x, y - map.getTileGapY() * 2, map.getNumTile(tileX - 1, tileY - 1), map.getNumTileSet(tileX - 1, tileY - 1), map.getNumWall(tileX - 1, tileY - 1), map.getHeightMapTile(tileX - 1, tileY - 1), minClipX, minClipY, maxClipX, maxClipY);
                         }
                    }

                    x += (tileGapX * 2); tileX++; tileY--;
               }

               // Each row extends endY by its tallest height and longest repaint run, so tall
               // tiles starting below the clip still get their tops drawn. Because endY grows
               // inside the loop, the row count isn't fixed in advance.
               endY += (map.getTileGapHeight() * maxHeight) + (map.getTileGapY() * 2 * maxTilesRepaint);
          }
     }

     /**
      * Draws a raised tile's wall sprite as a stack of segments. The top segment is lifted by
      * height * gapHeight and each later one sits gapHeight lower, giving height + 1 segments when
      * height > 0. Example with height 2 and gapHeight h: segments at y - 2h, y - h and y.
      */
     private void paintWall(Graphics g, int x, int y, int numTileSet, int numWall, int height, int minClipX, int minClipY, int maxClipX, int maxClipY)
     {
          int tileWidth = map.getSpriteDataWall(numWall, numTileSet, Map.WALL_WIDTH);
          int tileHeight = map.getSpriteDataWall(numWall, numTileSet, Map.WALL_HEIGHT);
          int imageX = map.getSpriteDataWall(numWall, numTileSet, Map.WALL_IMAGE_X);
          int imageY = map.getSpriteDataWall(numWall, numTileSet, Map.WALL_IMAGE_Y);
          Image image = map.getTileSetImage(numTileSet);

          x += map.getSpriteDataWall(numWall, numTileSet, Map.WALL_OFFSET_X);
          y += map.getSpriteDataWall(numWall, numTileSet, Map.WALL_OFFSET_Y);

          y -= height * map.getTileGapHeight();
          if (height > 0) height++;

          for (int i = 0; i < height; i++)
          {
               // Only segments overlapping the region are drawn. The clip is the sprite cell
               // intersected with the region, and the tileset image is offset so that cell's atlas
               // position lands at x, y.
               if (collision(x, y, tileWidth, tileHeight, minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY))
               {
                    g.setClip(x, y, tileWidth, tileHeight);
                    g.clipRect(minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY);
                    g.drawImage(image, x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
               }
               y += map.getTileGapHeight();
          }

          image = null;
     }

     /**
      * Paints tilesRepaint tiles below the given one without walls, stepping (+1, +1) and 2*gapY
      * down each time.
      */
     private void paintTilesVertically(Graphics g, int x, int y, int tileX, int tileY, int tilesRepaint, int minClipX, int minClipY, int maxClipX, int maxClipY)
     {
          for (int j = 0; j < tilesRepaint; j++)
          {
               tileX++; tileY++;
               y += map.getTileGapY() * 2;
               if (map.getCompressedTile(tileX, tileY) != 65535)
               {
                    paintTile(g, x, y, map.getNumTile(tileX, tileY), map.getNumTileSet(tileX, tileY), 0, map.getHeightMapTile(tileX, tileY), minClipX, minClipY, maxClipX, maxClipY);
               }
          }
     }

     /**
      * Draws one tile sprite from its tileset atlas, lifted by height * gapHeight. The wall is
      * drawn first so the tile top covers it. With a negative sprite offsetY, the wall starts that
      * many pixels lower while the tile is raised by it.
      */
     private void paintTile(Graphics g, int x, int y, int numTile, int numTileSet, int numWall, int height, int minClipX, int minClipY, int maxClipX, int maxClipY)
     {
          int tileWidth = map.getSpriteDataTile(numTile, numTileSet, Map.TILE_WIDTH);
          int tileHeight = map.getSpriteDataTile(numTile, numTileSet, Map.TILE_HEIGHT);
          int imageX = map.getSpriteDataTile(numTile, numTileSet, Map.TILE_IMAGE_X);
          int imageY = map.getSpriteDataTile(numTile, numTileSet, Map.TILE_IMAGE_Y);
          Image image = map.getTileSetImage(numTileSet);

          int offsetY = map.getSpriteDataTile(numTile, numTileSet, Map.TILE_OFFSET_Y);

          if (height > 0 && numWall != -1)
          {
               paintWall(g, x, y - (offsetY < 0 ? offsetY : 0), numTileSet, numWall, height, minClipX, minClipY, maxClipX, maxClipY);
          }

          x += map.getSpriteDataTile(numTile, numTileSet, Map.TILE_OFFSET_X);
          y += offsetY;

          y -= height * map.getTileGapHeight();

          if (collision(x, y, tileWidth, tileHeight, minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY))
          {
               g.setClip(x, y, tileWidth, tileHeight);
               g.clipRect(minClipX, minClipY, maxClipX - minClipX, maxClipY - minClipY);
               g.drawImage(image, x - imageX, y - imageY, Graphics.TOP | Graphics.LEFT);
          }
          image = null;
     }

     /**
      * Repaints the single tile column that scrolled in, reusing the buffer column that just left
      * view. RIGHT paints at the current split, moves the camera tile one step right, and advances
      * the split, wrapping to 0 at tilesX. LEFT first moves the split back (wrapping to the last
      * column) and the camera tile left, then paints there. Each column is painted as two pieces,
      * above and below limitPixelsY.
      */
     private void paintColumnBackbuffer(Graphics g, int type)
     {
        if (type == BACKBUFFER_RIGHT)
        {
             paintBackground(gbb, limitPixelsX, 0, map.getTileWidth(), backHeight);
             // The first piece fills the top of the buffer column with the column's lower map rows
             // (tilesY - limitY steps down); the second fills the bottom with its upper rows.
             walkTile(cameraTileX - 1, cameraTileY - 1, tilesX, tilesY - limitY);
             fillQuad(gbb, walkTileX, walkTileY, limitPixelsX - offsetCameraTileX, (limitPixelsY - (limitY * map.getTileHeight())) - offsetCameraTileY - map.getTileHeight(), limitPixelsX + map.getTileWidth(), limitPixelsY, limitPixelsX, limitPixelsY - (limitY * map.getTileHeight()), limitPixelsX + map.getTileWidth(), limitPixelsY);
             walkTile(cameraTileX - 1, cameraTileY - 1, tilesX, 0);
             fillQuad(gbb, walkTileX, walkTileY, limitPixelsX - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), limitPixelsX + map.getTileWidth(), backHeight, limitPixelsX, limitPixelsY, limitPixelsX + map.getTileWidth(), backHeight);
             cameraTileX++; cameraTileY--;
             limitX++; limitPixelsX += map.getTileWidth();
             if (limitX == tilesX)
             {
                  limitX = 0; limitPixelsX = 0;
             }
        }
        else
        {
             limitX--; limitPixelsX -= map.getTileWidth();
             if (limitX < 0 || limitPixelsX < 0)
             {
                  limitX = tilesX - 1; limitPixelsX = backWidth - map.getTileWidth();
             }
             cameraTileX--; cameraTileY++;
             paintBackground(gbb, limitPixelsX, 0, map.getTileWidth(), backHeight);
             walkTile(cameraTileX - 1, cameraTileY - 1, 0, tilesY - limitY);
             fillQuad(gbb, walkTileX, walkTileY, limitPixelsX - offsetCameraTileX, (limitPixelsY - (limitY * map.getTileHeight())) - offsetCameraTileY - map.getTileHeight(), limitPixelsX + map.getTileWidth(), limitPixelsY, limitPixelsX, limitPixelsY - (limitY * map.getTileHeight()), limitPixelsX + map.getTileWidth(), limitPixelsY);
             fillQuad(gbb, cameraTileX - 1, cameraTileY - 1, limitPixelsX - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), limitPixelsX + map.getTileWidth(), backHeight, limitPixelsX, limitPixelsY, limitPixelsX + map.getTileWidth(), backHeight);
        }
     }

     /**
      * Row version of paintColumnBackbuffer. DOWN paints the row at limitPixelsY, moves the camera
      * tile (+1, +1) and advances limitY, wrapping at tilesY. UP steps limitY back (wrapping to
      * the last row), moves the camera tile (-1, -1), then paints. Each row is drawn in two pieces
      * split at limitPixelsX.
      */
     private void paintRowBackbuffer(Graphics g, int type)
     {
          if (type == BACKBUFFER_DOWN)
          {
               paintBackground(gbb, 0, limitPixelsY, backWidth, map.getTileHeight());
               walkTile(cameraTileX - 1, cameraTileY - 1, 0, tilesY);
               fillQuad(gbb, walkTileX, walkTileY, limitPixelsX - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), backWidth, limitPixelsY + map.getTileHeight(), limitPixelsX, limitPixelsY, backWidth, limitPixelsY + map.getTileHeight());
               walkTile(cameraTileX - 1, cameraTileY - 1, tilesX - limitX, tilesY);
               fillQuad(gbb, walkTileX, walkTileY, (limitPixelsX - (limitX * map.getTileWidth())) - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), limitPixelsX, limitPixelsY + map.getTileHeight(), limitPixelsX - (limitX * map.getTileWidth()), limitPixelsY, limitPixelsX, limitPixelsY + map.getTileHeight());
               cameraTileX++; cameraTileY++;
               limitY++; limitPixelsY += map.getTileHeight();
               if (limitY == tilesY)
               {
                    limitY = 0; limitPixelsY = 0;
               }
          }
          else
          {
               limitY--; limitPixelsY -= map.getTileHeight();
               if (limitY < 0)
               {
                    limitY = tilesY - 1; limitPixelsY = backHeight - map.getTileHeight();
               }
               cameraTileX--; cameraTileY--;
               paintBackground(gbb, 0, limitPixelsY, backWidth, map.getTileHeight());
               fillQuad(gbb, cameraTileX - 1, cameraTileY - 1, limitPixelsX - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), backWidth, limitPixelsY + map.getTileHeight(), limitPixelsX, limitPixelsY, backWidth, limitPixelsY + map.getTileHeight());
               walkTile(cameraTileX, cameraTileY, tilesX - limitX, 0);
               fillQuad(gbb, walkTileX - 1, walkTileY - 1, (limitPixelsX - (limitX * map.getTileWidth())) - offsetCameraTileX, limitPixelsY - offsetCameraTileY - map.getTileHeight(), limitPixelsX, limitPixelsY + map.getTileHeight(), limitPixelsX - (limitX * map.getTileWidth()), limitPixelsY, limitPixelsX, limitPixelsY + map.getTileHeight());
        }
     }

     /**
      * Clears a rectangle to black and leaves the clip set to it.
      */
     private void paintBackground(Graphics g, int x, int y, int width, int height)
     {
          g.setClip(x, y, width, height);
          g.setColor(0x000000);
          g.fillRect(x, y, width, height);
     }

     /**
      * Draws every map tile straight to g with no buffer, relative to world origin worldX, worldY.
      * Within a map row each tile sits gapX right and gapY down of the previous one; each new row
      * starts gapX left and gapY down of the previous row's start.
      */
     private void paintMap(Graphics g, int worldX, int worldY)
     {
          paintBackground(g, 0, 0, 128, 160);
          int width = map.getMapWidth();
          int height = map.getMapHeight();
          int x = worldX - map.getTileGapX(), y = worldY, xTile, yTile;
          for (int tileY = 0; tileY < height; tileY++)
          {
               xTile = x; yTile = y;
               for (int tileX = 0; tileX < width; tileX++)
               {
                    if (map.getCompressedTile(tileX, tileY) != -1)
                         paintTile(g, x, y, map.getNumTile(tileX, tileY), map.getNumTileSet(tileX, tileY), map.getNumWall(tileX, tileY), map.getHeightMapTile(tileX, tileY), 0, 0, 128, 160);
                    x += map.getTileGapX();
                    y += map.getTileGapY();
               }
               x = xTile - map.getTileGapX();
               y = yTile + map.getTileGapY();
          }
     }

     /**
      * Undoes the split layout. The buffer part from the split to the right and bottom edges goes
      * at (x, y), and the parts before the split follow to its right and below. Example: width 160
      * with limitPixelsX 64 puts buffer columns 64..159 at x..x+95 and columns 0..63 from x+96.
      */
     private void paintBackbuffer(Graphics g, int x, int y)
     {
          g.setClip(x, y, backWidth - limitPixelsX, backHeight - limitPixelsY);
          g.drawImage(backbuffer, x - limitPixelsX, y - limitPixelsY, Graphics.TOP | Graphics.LEFT);

          g.setClip(x + (backWidth - limitPixelsX), y, limitPixelsX, backHeight - limitPixelsY);
          g.drawImage(backbuffer, x + (backWidth - limitPixelsX), y - limitPixelsY, Graphics.TOP | Graphics.LEFT);

          g.setClip(x, y + (backHeight - limitPixelsY), backWidth - limitPixelsX, limitPixelsY);
          g.drawImage(backbuffer, x - limitPixelsX, y + (backHeight - limitPixelsY), Graphics.TOP | Graphics.LEFT);

          g.setClip(x + (backWidth - limitPixelsX), y + (backHeight - limitPixelsY), limitPixelsX, limitPixelsY);
          g.drawImage(backbuffer, x + (backWidth - limitPixelsX), y + (backHeight - limitPixelsY), Graphics.TOP | Graphics.LEFT);
     }

     private void resetClip(Graphics g)
     {
          // Clips to the visible screen, shifted by the camera gap.
          g.setClip(CAMERA_GAP_X, CAMERA_GAP_Y, SCREEN_WIDTH, SCREEN_HEIGHT);
     }

     /**
      * Inverts the world mapping using 10 fractional bits, so the two terms are rounded once as a
      * sum rather than separately. When the Map tile width and height are twice the gaps, tile
      * (tx, ty) gives (tx+ty)/2 + (tx-ty)/2 = tx. The arithmetic shift rounds toward negative
      * infinity.
      */
     public int getMapTileX(final int worldCoordinateX, final int wolrdCoordinateY)
     {
          return (((wolrdCoordinateY << 10) / map.getTileHeight()) + ((worldCoordinateX << 10) / map.getTileWidth())) >> 10;
     }

     /**
      * Same scheme, but the difference of the two terms gives ty.
      */
     public int getMapTileY(final int worldCoordinateX, final int wolrdCoordinateY)
     {
          return (((wolrdCoordinateY << 10) / map.getTileHeight()) - ((worldCoordinateX << 10) / map.getTileWidth())) >> 10;
     }

     public int getTileGapHeight()
     {
          return map.getTileGapHeight();
     }

     /**
      * Overwrites actor 0's x and y with these values (y lowered by 30) and paints with a zero
      * origin, so x and y act as screen coordinates.
      */
     public void paintFurby(final Graphics g, final int x, final int y)
     {
          actors[0].x = x;
          actors[0].y = y + 30;
          actors[0].paint(g, 0, 0);
     }

     /**
      * Draws the actor at its screen position, lifted by its height. It then redraws the tiles and
      * up to two map objects listed for its tile, clipped to the actor's bounding box, so scenery
      * in front covers it. That redraw must come after the actor and after updateMaxClipping sets
      * the box.
      */
     private void paintActor(Graphics g, Actor actor)
     {
          int x = CAMERA_GAP_X + rootInScreenX;
          int y = CAMERA_GAP_Y + rootInScreenY;

          int height = actor.height * map.getTileGapHeight();
          // Pintamos el actor en la posicion de acuerdo con su posicion real
          actor.paint(g, x, y - height);

          // Actualizamos datos para el clipping de los tiles
          actor.updateMaxClipping();
          // Repintado de tiles que se solapan con el actor para que este salga por detras
          int indexRepaint = map.getIndexRepaint(actor.tileX, actor.tileY);
          if (indexRepaint != -1)
          {
               paintRepaintsTile(g, indexRepaint, x, y, x + actor.x + actor.minX, y + actor.y + actor.minY - height, actor.maxX - actor.minX, actor.maxY - actor.minY);
          }
          int obj1 = map.getFirstObjectRepaint(actor.tileX, actor.tileY);
          int obj2 = map.getSecondObjectRepaint(actor.tileX, actor.tileY);
          if (obj1 != -1) map.paintObject(g, obj1, x, y, x + actor.x + actor.minX, y + actor.y + actor.minY - height, x + actor.x + actor.maxX, y + actor.y + actor.maxY - height);
          if (obj2 != -1) map.paintObject(g, obj2, x, y, x + actor.x + actor.minX, y + actor.y + actor.minY - height, x + actor.x + actor.maxX, y + actor.y + actor.maxY - height);
     }

     /**
      * Redraws listed tiles clipped to x, y, width, height. Entries after the first are row-major
      * tile indices: with map width 20, entry 45 is tile (5, 2). Each tile is drawn gapX left of
      * its world x, the same anchor paintMap uses.
      */
     public void paintRepaintsTile(Graphics g, int indexRepaint, int xWorld, int yWorld, int x, int y, int width, int height)
     {
          short[] tilesRepaint = map.getTilesRepaints(indexRepaint);
          for (int i = 1; i < tilesRepaint.length; i++)
          {
               int tileX = tilesRepaint[i] % map.getMapWidth();
               int tileY = tilesRepaint[i] / map.getMapWidth();
               if (map.getCompressedTile(tileX, tileY) != 65535)
               {
                    paintTile(g, xWorld + getWorldCoordinateXFromTile(tileX, tileY) - map.getTileGapX(), yWorld + getWorldCoordinateYFromTile(tileX, tileY), map.getNumTile(tileX, tileY), map.getNumTileSet(tileX, tileY), map.getNumWall(tileX, tileY), map.getHeightMapTile(tileX, tileY), x, y, x + width, y + height);
               }
          }
     }

     private void paintActors(Graphics g)
     {
          // Paints in array order, so later actors are drawn over earlier ones.
          for (int i = 0; i < numActors; i++)
          {
               paintActor(g, actors[i]);
          }
     }

     public void paintAnimation(final Graphics g, final int x, final int y, final int numFile, final int numAnimation, final boolean cyclical)
     {
          map.paintAnimation(g, x, y, numFile, numAnimation, cyclical);
     }

     private void paintObjects(Graphics g)
     {
          // Objects are positioned from the world origin's screen position plus the camera gap.
          for (int i = 0; i < map.getNumObjectsMap(); i++)
          {
               map.paintObject(g, i, CAMERA_GAP_X + rootInScreenX, CAMERA_GAP_Y + rootInScreenY);
          }
     }

     public boolean debugMode = false;

     /**
      * Debug mode draws the raw buffer at 0, 0, showing the split layout. Otherwise layers go back
      * to front: tiles, footprints, objects, sign, then actors on top.
      */
     public void paint(final Graphics g)
     {
          if (debugMode)
          {
               g.setClip(0, 0, backWidth, backHeight);
               g.drawImage(backbuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          else
          {
                paintBackbuffer(g, CAMERA_GAP_X + cameraX, CAMERA_GAP_Y + cameraY);
                paintFootprints(g, CAMERA_GAP_X + rootInScreenX, CAMERA_GAP_Y + rootInScreenY);
                paintObjects(g);
                paintSign(g);
                paintActors(g);
          }
     }

     /**
      * Draws the sign bottom-centred above actor 0, raised by the actor's width and half the sign
      * height, and lowered by the decaying exclamationOffsetY so it drops into place.
      */
     private void paintSign(Graphics g)
     {
          resetClip(g);

          if (exclamationOffsetY != -1)
          {
               g.drawImage(gc.sign, CAMERA_GAP_X + rootInScreenX + actors[0].x, CAMERA_GAP_Y + rootInScreenY + actors[0].y - actors[0].getWidth() - (gc.sign.getHeight() / 2) + exclamationOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
          }
     }

     /**
      * Zeroes every slot, which paintFootprints treats as empty; posFootprint is left where it is.
      */
     public void resetFootprints()
     {
          for (int i = 0; i < MAX_FOOTPRINTS; i++)
          {
               footPrintsY[i] = footPrintsX[i] = 0;
          }
     }

     /**
      * Writes the next ring slot, overwriting the oldest after MAX_FOOTPRINTS. Each coordinate
      * keeps its even bits and stores the type in bit 0, so odd positions lose a pixel: x 37 is
      * stored as 36 with type 0 and as 37 with type 1.
      */
     public void addFootprint(final int x, final int y, final int type)
     {
          // The lowest bit of each coordinate stores the footprint type
          footPrintsX[posFootprint] = (short)((x & 0xFFFE) | (type & 1));
          footPrintsY[posFootprint] = (short)((y & 0xFFFE) | (type & 1));

          // Bit 15 is set for negative coordinates.
          if (x < 0) footPrintsX[posFootprint] |= 0x8000;
          if (y < 0) footPrintsY[posFootprint] |= 0x8000;

          posFootprint++;
          if (posFootprint >= MAX_FOOTPRINTS)
          {
               posFootprint = 0;
          }
     }

     /**
      * Reads the type from bit 0 of x; subtracting it clears bit 0 of both coordinates, since
      * addFootprint wrote the same type into each. Slots with either coordinate 0 are skipped, so
      * a footprint at x or y 0 or 1 is not drawn. Each footprint is a dark and a light two-pixel
      * stroke, slanting left for vertical and right for horizontal.
      */
     private void paintFootprints(Graphics g, int x, int y)
     {
          for (int i = 0; i < MAX_FOOTPRINTS; i++)
          {
               int type = footPrintsX[i] & 1;
               final int fx = footPrintsX[i] - type;
               final int fy = footPrintsY[i] - type;
               if (fx != 0 && fy != 0)
               {
                    resetClip(g);
                    if (type == FOOTPRINTS_VERTICAL)
                    {
                         g.setColor(0xA68131);
                         g.drawLine(x + fx, y + fy, x + (fx - 2), y + (fy + 1));
                         g.setColor(0xC09E55);
                         g.drawLine(x + fx, y + fy + 1, x + (fx - 2), y + (fy + 2));
                    }
                    else
                    {
                         g.setColor(0xA68131);
                         g.drawLine(x + fx, y + fy, x + (fx + 2), y + (fy + 1));
                         g.setColor(0xC09E55);
                         g.drawLine(x + fx, y + fy + 1, x + (fx + 2), y + (fy + 2));
                    }
               }
          }
     }

     public int getOffsetX() { return offsetX; }
     public void setOffsetX(final int offsetX)
     {
          this.offsetX = offsetX;
     }

     public int getOffsetY() { return offsetY; }
     public void setOffsetY(final int offsetY)
     {
          this.offsetY = offsetY;
     }

     /**
      * Returns the first gate on the given tile, else on the next tile in the facing direction,
      * else -1. Example: facing down from (3, 4) checks (3, 4), then (3, 5). Any direction other
      * than up, left or down steps tileX + 1.
      */
     public int getMapGate(int tileX, int tileY, int direction)
     {
          int tx, ty;

          for (int j = 0; j < 2; j++)
          {
               for (int i = 0; i < map.getNumGates(); i++)
               {
                    tx = map.getGate(i, Map.GATE_TILE_X);
                    ty = map.getGate(i, Map.GATE_TILE_Y);

                    if (tileX == tx && tileY == ty)
                    {
                         return i;
                    }
               }
               switch (direction)
               {
                    case Actor.DIRECTION_UP: tileY--; break;
                    case Actor.DIRECTION_LEFT: tileX--; break;
                    case Actor.DIRECTION_DOWN: tileY++; break;
                    default: tileX++; break;
               }
          }

          return -1;
     }

     /**
      * Probes three steps ahead along the offset so the player stops short of blocked tiles:
      * offset (2, 1) tests the tile under (x + 6, y + 3). The move happens only when that tile is
      * in the map, walkable and at most one height level away. Otherwise the scroll offsets are
      * zeroed, which also halts processScroll, and the player is marked stopped.
      */
     public void processPlayer(final int offsetX, final int offsetY)
     {
          int tileX = getMapTileX(actors[0].x + (offsetX * 3), actors[0].y + (offsetY * 3));
          int tileY = getMapTileY(actors[0].x + (offsetX * 3), actors[0].y + (offsetY * 3));

          if (map.isTileInMap(tileX, tileY) && map.getWalkableTile(tileX, tileY))
          {
               int height = map.getHeightMapTile(tileX, tileY);
               if (Math.abs(actors[0].height - height) <= 1)
               {
                    actors[0].x += offsetX;
                    actors[0].y += offsetY;
               }
               else
               {
                    setOffsetX(0); setOffsetY(0);
                    actors[0].stopped = true;
               }
          }
          else
          {
               setOffsetX(0); setOffsetY(0);
               actors[0].stopped = true;
          }

          // The gate is looked up from the probed tile whether or not the move succeeded.
          playerGate = getMapGate(tileX, tileY, actors[0].direction);
     }

     /**
      * Shrinks the sign lift to two thirds per call: 12, 8, 5, 3, 2, 1, 0, then it stays 0.
      */
     public void processExtras()
     {
          if (exclamationOffsetY != -1)
          {
               exclamationOffsetY = (exclamationOffsetY << 1) / 3;
          }
     }

     /**
      * Recomputes each actor's tile from its world position and its height from that tile;
      * paintActor and processPlayer read these values.
      */
     public void processActors()
     {
          for (int i = 0; i < numActors; i++)
          {
               actors[i].tileX = getMapTileX(actors[i].x, actors[i].y);
               actors[i].tileY = getMapTileY(actors[i].x, actors[i].y);
               actors[i].height = map.getHeightMapTile(actors[i].tileX, actors[i].tileY);
          }
     }

     /**
      * Moves the buffer and world origin by the scroll step. When the buffer has slid a full tile,
      * it repaints one column and/or one row and wraps cameraX or cameraY back into range. Only
      * one column and one row can be repainted per call, so a step has to be smaller than a tile.
      */
     public void processScroll()
     {
          cameraX += offsetX; cameraY += offsetY;
          rootInScreenX += offsetX; rootInScreenY += offsetY;

          if (cameraX > 0 || cameraX <= -map.getTileGapX() * 2)
          {
               if (offsetX > 0)
               {
                    paintColumnBackbuffer(gbb, BACKBUFFER_LEFT);
                    // Example with gapX 16: cameraX 2 becomes -(32 - 2) = -30.
                    cameraX = -((map.getTileGapX() * 2) - Math.abs(cameraX));
               }
               else
               if (offsetX < 0)
               {
                    paintColumnBackbuffer(gbb, BACKBUFFER_RIGHT);
                    // Example: -34 % 32 = -2, and exactly -32 gives 0.
                    cameraX %= (map.getTileGapX() * 2);
               }
          }
          if (cameraY > 0 || cameraY <= -map.getTileGapY() * 2)
          {
               if (offsetY > 0)
               {
                    paintRowBackbuffer(gbb, BACKBUFFER_UP);
                    cameraY = -((map.getTileGapY() * 2) - Math.abs(cameraY));
               }
               else
               if (offsetY < 0)
               {
                    paintRowBackbuffer(gbb, BACKBUFFER_DOWN);
                    cameraY %= (map.getTileGapY() * 2);
               }
          }
     }

     /**
      * Strict overlap test: rectangles that only share an edge don't collide, e.g. x 0 width 10
      * against x 10.
      */
     public boolean collision(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2)
     {
          if (x1 + width1  > x2 &&
              y1 + height1 > y2 &&
              x2 + width2  > x1 &&
              y2 + height2 > y1)
               return true;
          else
               return false;
     }

     /**
      * The gate getters read the gate found by the last processPlayer and are meaningful only when
      * getPlayerGate is not -1.
      */
     public int getGateMap()
     {
          return map.getGate(playerGate, Map.GATE_TARGET_INDEX_MAP);
     }
     public int getPlayerGate()
     {
          return playerGate;
     }

     public int getGateMapTargetTileX()
     {
          return map.getGate(playerGate, Map.GATE_TARGET_TILE_X);
     }
     public int getGateMapTargetTileY()
     {
          return map.getGate(playerGate, Map.GATE_TARGET_TILE_Y);
     }

     public Map getMap()
     {
          return map;
     }

     public int getNumActualMap()
     {
          return numActualMap;
     }
}
