/*
 * Draws every screen of a Furby game on a fixed 176x220 canvas, and holds the images, bitmap fonts
 * and sprite atlases that drawing needs. Assets are loaded and released one at a time by numeric
 * id through loadAsset and unloadAsset, which repaint at once so that paintProgressBar can show
 * loading progress. Fields stay null until their asset is loaded, so each paint method needs its
 * assets loaded first. Paint methods read game state straight from the owning GameCanvas. Some
 * write layout values back to it, such as perPage, visibleRows, visibleLines and menuLines, which
 * the scrolling code uses. A pool of seven floating gain/loss labels is kept in one packed int
 * array: addFloatText fills it, updateFloatTexts ages it, and the scene and state screens draw it.
 */
package com.raldania.furby;

import com.raldania.animation.BitmapFont;
import com.raldania.animation.ResourceArchive;
import com.raldania.animation.SpriteAnimation;
import com.raldania.animation.Toolkit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer
{
  /**
   * Owning canvas. It supplies all game state read while painting and is cast to Canvas to force
   * repaints during loading.
   */
  private GameCanvas canvas;
  
  /**
   * Left inset in pixels for the bottom panel's title and subtitle. It is static, so every
   * renderer shares it.
   */
  public static int textMargin = 40;
  /**
   * Cleared by loadBackgroundImage and set by paintProgressBar once the loading picture has been
   * drawn. Later progress repaints then skip the full-screen background and only redraw the bar,
   * so the picture stays visible after its Image is released.
   */
  public boolean loaded;
  
  public BitmapFont menuFont = null;
  public BitmapFont gameFont = null;
  public BitmapFont smallFont = null;
  
  /**
   * Holds the cover (asset 4) or the ending picture (asset 26), whichever was loaded last.
   */
  private Image mainImage = null;
  private Image islandImage = null;
  /**
   * Non-null only during the single forced repaint inside loadBackgroundImage.
   */
  private Image loadingImage = null;
  /**
   * Button sheet of 10 columns by 2 rows. Row 0 holds normal frames and row 1 holds highlighted
   * frames.
   */
  private Image buttonsImage = null;
  private Image downImage = null;
  private Image pointsImage = null;
  /**
   * Three equal-width icons side by side, chosen by drawIconFrame.
   */
  private Image barIconsImage = null;
  private Image featherImage = null;
  private Image arrowsImage = null;
  private Image popupImage = null;
  private Image frameImage = null;
  private Image menuIconsImage = null;
  
  public Image signImage = null;
  /**
   * Released together with signImage when asset 17 is unloaded.
   */
  public Image pendingSignImage = null;
  
  public Image logoImage = null;
  public SpriteAnimation furbyAtlas = null;
  public SpriteAnimation itemsAtlas = null;
  public SpriteAnimation polvoAtlas = null;
  /**
   * Level data built with a back reference to this renderer. Its offsetTable places the stage dots
   * and the Furby, and its specialTable holds animation pairs for cards and the bottom panel.
   */
  public MapLevel layout;
  /**
   * Advanced once by each menu-style paint. It drives the horizontal scroll of the two tree
   * strips.
   */
  private int scrollTick = 0;
  
  public Image menuTreeBigImage = null;
  public Image menuTreeSmallImage = null;
  public Image menuGrassImage = null;
  public Image menuTitleImage = null;
  
  public int yOffset;
  /**
   * Number of loadAsset calls since setProgressMax. progressMax is the count at which the loading
   * bar is full.
   */
  private int progress = 0;
  private int progressMax = 0;
  /**
   * Size of one frame in buttonsImage, worked out when the sheet loads.
   */
  private int buttonWidth;
  private int buttonHeight;
  public ResourceArchive resourceLoader;
  /**
   * Seven slots of four ints each: x, y, packed value and remaining life. A slot is free when its
   * life is exactly zero.
   */
  private int[] floatTexts;
  /**
   * Shared page timer. paintEntryRow and paintItemList both read and reset it to switch between
   * the first and second page of long lists.
   */
  public long nextTextTime = 0L;
  
  
  public GameRenderer(GameCanvas canvas)
  {
    this.canvas = canvas;
    
    // 28 = 7 slots x 4 values.
    floatTexts = new int[28];
    resourceLoader = new ResourceArchive();
  }
  
  /**
   * Zeroing every life value frees all seven slots at once.
   */
  public void clearFloatTexts()
  {
    for (int i = 0; i < floatTexts.length; i++) {
      floatTexts[i] = 0;
    }
  }
  
  /**
   * Checks the life value at offsets 3, 7, ..., 27 and returns the slot's start index (0, 4, ...,
   * 24). It returns -1 when no life is exactly zero. A slot added with a negative life is
   * therefore neither free nor drawn.
   */
  private int findFreeFloatSlot()
  {
    for (int i = 0; i < floatTexts.length; i += 4) {
      if (floatTexts[(i + 3)] == 0) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * When all seven slots are live, the label is dropped without notice. Packing example: count -3,
   * type 1, index 5 gives 0x80000000 | 1<<30 | 3<<16 | 1<<8 | 5. Only the low 8 bits of |count|,
   * type and index are kept, so a count of 300 is stored as 44.
   */
  public void addFloatText(int x, int y, int type, int index, int count, int life)
  {
    int idx = findFreeFloatSlot();
    if (idx != -1)
    {
      // each slot holds x, y, a packed value (flag bit 31, sign bit 30, count, type, index) and the remaining life
      floatTexts[(idx + 0)] = x;
      floatTexts[(idx + 1)] = y;
      floatTexts[(idx + 2)] = (0x80000000 | (count < 0 ? 1 : 0) << 30 | 
        (Math.abs(count) & 0xFF) << 16 | (type & 0xFF) << 8 | index & 0xFF);
      floatTexts[(idx + 3)] = life;
    }
  }
  
  /**
   * Scans the slots in array order and ages only the first one with positive life, then returns.
   * Later labels wait until the earlier one runs out.
   */
  public void updateFloatTexts()
  {
    for (int i = 0; i < floatTexts.length; i += 4) {
      if (floatTexts[(i + 3)] > 0)
      {
        // The label rises one pixel per call while life is above 20. A label added with life 30
        // climbs 10 pixels, then holds still for its last 20 calls.
        if (floatTexts[(i + 3)] > 20) {
          floatTexts[(i + 1)] -= 1;
        }
        floatTexts[(i + 3)] -= 1;
        return;
      }
    }
  }
  
  /**
   * Draws only the first live slot, the same one updateFloatTexts ages. x and y shift the stored
   * position: map origin in the scene view, 0,0 on state screens.
   */
  private void drawFloatTexts(Graphics g, int x, int y)
  {
    int l = floatTexts.length;
    for (int i = 0; i < l; i += 4) {
      if (floatTexts[(i + 3)] > 0)
      {
        drawFloatText(g, x + floatTexts[(i + 0)], y + floatTexts[(i + 1)], floatTexts[(i + 2)]);
        break;
      }
    }
  }
  
  /**
   * Unpacks the fields written by addFloatText. A value without bit 31 can never be negative, so
   * the plain branch prints either "+n" or "0".
   */
  private void drawFloatText(Graphics g, int x, int y, int value)
  {
    // bit 31 set: packed item gain or loss, otherwise a plain number
    if ((value >> 31 & 1) > 0)
    {
      boolean isLoss = (value >> 30 & 1) == 1;
      int type = value >> 8 & 0xFF;
      int index = value & 0xFF;
      int count = value >> 16 & 0xFF;
      
      // A loss of 3 prints "-3 X", with the item icon drawn next to it.
      String title = isLoss ? new StringBuffer().append("-").append(count).append(" X").toString() : new StringBuffer().append("+").append(count).append(" X").toString();
      smallFont.drawText(g, title.toCharArray(), x - 8, y, 10);
      // Type 2 selects one of the three bar icons, centred on the label point. Any other type is
      // looked up through the canvas item table and drawn from the items atlas.
      if (type == 2) {
        drawIconFrame(g, x - barIconsImage.getWidth() / 3 / 2, y - barIconsImage.getHeight() / 2, index);
      } else {
        itemsAtlas.drawAtTime(g, canvas.items.spriteIndexAt(type, index), 0L, x, y, true, 0);
      }
    }
    else
    {
      StringBuffer msg = new StringBuffer();
      if (value > 0) {
        msg.append("+");
      }
      msg.append(value);
      smallFont.drawText(g, msg.toString().toCharArray(), x, y, 33);
    }
  }
  
  /**
   * Restarts the loading bar. progressMax must be non-zero before paintProgressBar runs, because
   * the fill width is divided by it.
   */
  public void setProgressMax(int value)
  {
    progressMax = value;
    progress = 0;
  }
  
  /**
   * Picks a loading picture for the given context: 4 and 5 share one file, and any context not
   * listed uses the default. It then shows the picture through one blocking repaint before
   * releasing it. The 150 ms pause keeps it on screen briefly before loading continues.
   */
  public void loadBackgroundImage(int ctx)
  {
    String fileName;
    switch (ctx)
    {
    case 0: 
      fileName = "p1.png";
      break;
    case 1: 
      fileName = "p2.png";
      break;
    case 4: 
    case 5: 
      fileName = "p4.png";
      break;
    case 7: 
      fileName = "p5.png";
      break;
    default: 
      fileName = "p3.png";
    }
    // Must be cleared before the repaint so that paintProgressBar clears the screen and draws the
    // new picture instead of only the bar.
    loaded = false;
    
    loadingImage = resourceLoader.loadImage(fileName);
    ((Canvas)canvas).repaint();
    ((Canvas)canvas).serviceRepaints();
    // The Image is needed only while serviceRepaints runs. After that, loaded stays true and
    // nothing repaints the background, so the drawn pixels remain while the memory is freed.
    loadingImage = null;
    System.gc();
    canvas.pause(150);
  }
  
  /**
   * Maps each asset id to one file. Ids 0 and 24 both fill logoImage, 4 and 26 fill mainImage, and
   * 6 and 15 fill furbyAtlas, so loading one of a pair replaces the other. Every call advances the
   * progress bar, including calls with an id not in the switch.
   */
  public void loadAsset(int idx)
  {
    switch (idx)
    {
    case 0: 
      logoImage = resourceLoader.loadImage("lq.png");
      break;
    case 1: 
      menuFont = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), (int[][])null);
      break;
    case 2: 
      gameFont = new BitmapFont(resourceLoader.loadBytes("fontGame.ssf"), new int[][] { { 14613267 } });
      break;
    case 3: 
      smallFont = new BitmapFont(resourceLoader.loadBytes("fontGameSmall.ssf"), (int[][])null);
      break;
    case 4: 
      mainImage = resourceLoader.loadImage("cover.png");
      break;
    case 5: 
      // The level object takes this renderer as an argument, so the renderer's state at this point
      // is what MapLevel sees.
      layout = new MapLevel(this);
      break;
    case 6: 
      furbyAtlas = new SpriteAnimation(resourceLoader.loadBytes("furby.lqa"));
      break;
    case 7: 
      buttonsImage = resourceLoader.loadImage("ibuttons.png");
      // Frame size from a 10x2 grid: a 200x60 sheet gives 20x30 frames.
      buttonWidth = (this.buttonsImage.getWidth() / 10);
      buttonHeight = (this.buttonsImage.getHeight() / 2);
      break;
    case 8: 
      islandImage = resourceLoader.loadImage("island.png");
      break;
    case 9: 
      downImage = resourceLoader.loadImage("idown.png");
      break;
    case 10: 
      pointsImage = resourceLoader.loadImage("points.png");
      break;
    case 11: 
      barIconsImage = resourceLoader.loadImage("iconBars.png");
      break;
    case 12: 
      featherImage = resourceLoader.loadImage("feather.png");
      break;
    case 13: 
      itemsAtlas = new SpriteAnimation(resourceLoader.loadBytes("items.lqa"));
      break;
    case 14: 
      arrowsImage = resourceLoader.loadImage("arrows.png");
      break;
    case 15: 
      furbyAtlas = new SpriteAnimation(resourceLoader.loadBytes("bebe.lqa"));
      break;
    case 16: 
      popupImage = resourceLoader.loadImage("popup.png");
      break;
    case 17: 
      signImage = resourceLoader.loadImage("sign.png");
      break;
    case 18: 
      frameImage = resourceLoader.loadImage("trame.png");
      break;
    case 19: 
      polvoAtlas = new SpriteAnimation(resourceLoader.loadBytes("polvo.lqa"));
      break;
    case 20: 
      menuTitleImage = resourceLoader.loadImage("menuTitle.png");
      break;
    case 21: 
      menuGrassImage = resourceLoader.loadImage("menuGrass.png");
      break;
    case 22: 
      menuTreeBigImage = resourceLoader.loadImage("menuTreeBig.png");
      break;
    case 23: 
      menuTreeSmallImage = resourceLoader.loadImage("menuTreeSmall.png");
      break;
    case 24: 
      logoImage = resourceLoader.loadImage("logohasbro.png");
      break;
    case 25: 
      menuIconsImage = resourceLoader.loadImage("iconsMenu.png");
      break;
    case 26: 
      mainImage = resourceLoader.loadImage("ending.png");
    }
    // Counted even for unknown ids, so progressMax can be set to the number of calls.
    incrementProgress();
  }
  
  /**
   * serviceRepaints blocks until the queued paint has finished, so the bar visibly advances
   * between assets.
   */
  public void incrementProgress()
  {
    progress += 1;
    ((Canvas)canvas).repaint();
    ((Canvas)canvas).serviceRepaints();
  }
  
  /**
   * Uses the same ids as loadAsset. For shared fields, either id of the pair clears whichever
   * asset is currently held. After each release it runs the garbage collector and forces a
   * repaint.
   */
  public void unloadAsset(int idx)
  {
    switch (idx)
    {
    case 0: 
    case 24: 
      logoImage = null;
      break;
    case 1: 
      menuFont = null;
      break;
    case 2: 
      gameFont = null;
      break;
    case 3: 
      smallFont = null;
      break;
    case 4: 
    case 26: 
      mainImage = null;
      break;
    case 5: 
      layout = null;
      break;
    case 6: 
    case 15: 
      furbyAtlas = null;
      break;
    case 7: 
      buttonsImage = null;
      break;
    case 8: 
      islandImage = null;
      break;
    case 9: 
      downImage = null;
      break;
    case 10: 
      pointsImage = null;
      break;
    case 11: 
      barIconsImage = null;
      break;
    case 12: 
      featherImage = null;
      break;
    case 13: 
      itemsAtlas = null;
      break;
    case 14: 
      arrowsImage = null;
      break;
    case 16: 
      popupImage = null;
      break;
    case 17: 
      signImage = null;
      pendingSignImage = null;
      break;
    case 18: 
      frameImage = null;
      break;
    case 19: 
      polvoAtlas = null;
      break;
    case 20: 
      menuTitleImage = null;
      break;
    case 21: 
      menuGrassImage = null;
      break;
    case 22: 
      menuTreeBigImage = null;
      break;
    case 23: 
      menuTreeSmallImage = null;
      break;
    case 25: 
      menuIconsImage = null;
    }
    System.gc();
    ((Canvas)canvas).repaint();
    ((Canvas)canvas).serviceRepaints();
  }
  
  /**
   * Anchor 3 (HCENTER|VCENTER) at 88,110 centres the picture on the 176x220 screen. No background
   * is filled first.
   */
  public void paintCover(Graphics g)
  {
    setFullClip(g);
    g.drawImage(mainImage, 88, 110, 3);
  }
  
  /**
   * Draws a 44x6 bar centred horizontally on the Furby's origin, yOffset pixels below it. The fill
   * percentage comes from the gap between canvas.startTime and canvas.now over a 10000 ms window
   * in mode 11, otherwise 5000 ms.
   */
  private void drawFurbyBars(Graphics g, TileScroller scroller)
  {
    int w = 44;
    int h = 3;
    
    int x = TileScroller.start_x + scroller.map_offset_x + canvas.furby.originX - (w >> 1);
    int y = TileScroller.start_y + scroller.map_offset_y + canvas.furby.originY + yOffset;
    
    // Example: startTime 2000 ms after now in a 5000 ms window gives 100 - 40 = 60. Values of zero
    // or less draw no fill.
    int amount = 100 - (int)((canvas.startTime - canvas.now) * 100L / (canvas.mode == 11 ? 10000 : 5000));
    
    // The first bar at 100 draws the full-width track. The second bar overlays the current fill on
    // top of it.
    paintBar(g, x, y, w, h << 1, 100, 14781347, 13248090, 6689582);
    paintBar(g, x, y, w, h << 1, amount, 16561540, 16415503, 8077318);
    
  }
  
  public void fillBlack(Graphics g)
  {
    g.setColor(0);
    // Whole 176x220 screen.
    g.fillRect(0, 0, 176, 220);
  }
  
  /**
   * Paint order matters: map first, then the timer bar in modes 11 and 12, plus the polvo overlay
   * in mode 11, then floating labels in map coordinates, then the header. The down arrow is drawn
   * on top in every mode except 8.
   */
  public void paintFurbyScene(Graphics g, TileScroller scroller)
  {
    scroller.paint(g);
    if (canvas.mode == 12) {
      drawFurbyBars(g, scroller);
    }
    if (canvas.mode == 11)
    {
      drawFurbyBars(g, scroller);
      polvoAtlas.drawAtTime(g, 0, System.currentTimeMillis(), 
        TileScroller.start_x + scroller.map_offset_x + canvas.furby.originX, 
        TileScroller.start_y + scroller.map_offset_y + canvas.furby.originY, true, 0);
    }
    drawFloatTexts(g, TileScroller.start_x + scroller.map_offset_x, TileScroller.start_y + scroller.map_offset_y);
    paintNumberedHeader(g, canvas.headerNumber, canvas.headerValues, canvas.headerTitle);
    if (canvas.mode != 8) {
      paintArrowButton(g, 160, 206, 3, true);
    }
  }
  
  /**
   * Repeats frameImage from the rectangle's top-left (anchor 20). The clip hides the overhang of
   * the last row and column, and it stays set to the rectangle afterwards.
   */
  private void tileFrameImage(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    for (int j = y; j < y + h; j += frameImage.getHeight()) {
      for (int i = x; i < x + w; i += frameImage.getWidth()) {
        g.drawImage(frameImage, i, j, 20);
      }
    }
  }
  
  /**
   * The height is 11 text lines plus 28 for the two 14-pixel borders. With a 10-pixel line height:
   * h = 138, x = 22, y = 41, so the box is centred on screen.
   */
  public void paintDialog(Graphics g, String message)
  {
    int w = 132;
    int h = gameFont.getLineHeight() * 11 + 28;
    
    int x = (176 - w) / 2;
    int y = (220 - h) / 2;
    
    drawPopupFrame(g, x, y, w, h);
    // Text starts one line below the inner top edge and is given the inner height less one line
    // and border at each end.
    gameFont.drawText(g, message.toCharArray(), x + 14, y + 14 + gameFont.getLineHeight(), w - 28, h - (14 + gameFont.getLineHeight()) * 2, 3);
    // Places the animated down arrow inside the bottom-right border.
    paintArrowButton(g, x + w - 14 - 5, y + h - 14 - 7, 3, true);
  }
  
  /**
   * Same frame as paintDialog. The player is drawn at the top centre, and the text is pushed down
   * by three line-plus-leading steps to clear it.
   */
  public void paintDialogWithFurby(Graphics g, String message, TileScroller scroller)
  {
    int w = 132;
    int h = gameFont.getLineHeight() * 11 + 28;
    
    int x = (176 - w) / 2;
    int y = (220 - h) / 2;
    
    drawPopupFrame(g, x, y, w, h);
    scroller.drawPlayer(g, 88, y + 2);
    gameFont.drawText(g, message.toCharArray(), x + 14, y + 14 + (gameFont.getLineHeight() + gameFont.getLeading()) * 3, w - 28, h - (14 + gameFont.getLineHeight()) * 2, 17);
    paintArrowButton(g, x + w - 14 - 5, y + h - 14 - 7, 3, true);
  }
  
  /**
   * Nine-slice drawing from popupImage, whose outer 14 pixels form corners and edges. Edges and
   * centre are tiled in steps of image size minus 28, and each piece is clipped so that only the
   * matching region shows. Example: 40-pixel-wide image, w = 132 at x = 22: stepX = 12 and innerW
   * = 104, so 9 tiles are drawn; the last one at 132 is clipped to 8 pixels to end at 140.
   */
  private void drawPopupFrame(Graphics g, int x, int y, int w, int h)
  {
    int innerW = w - 28;
    int innerH = h - 28;
    
    int stepX = popupImage.getWidth() - 28;
    int stepY = popupImage.getHeight() - 28;
    int ix;
    int clipW;
    for (int i = 0; i <= innerW / stepX; i++)
    {
      ix = x + 14 + i * stepX;
      // The last tile is cut short where it would cross into the right border.
      clipW = ix + stepX >= x + w - 14 ? x + w - 14 - ix : stepX;
      
      g.setClip(ix, y, clipW, 14);
      // Shifting the image left by 14 puts its top-edge region, not its corner, under the clip.
      g.drawImage(popupImage, ix - 14, y, 20);
      g.setClip(ix, y + h - 14, clipW, 14);
      g.drawImage(popupImage, ix - 14, y + h - 14 - (popupImage.getHeight() - 14), 20);
    }
    int iy;
    int clipH;
    for (int i = 0; i <= innerH / stepY; i++)
    {
      iy = y + 14 + i * stepY;
      
      clipH = iy + stepY >= y + h - 14 ? y + h - 14 - iy : stepY;
      
      g.setClip(x, iy, 14, clipH);
      g.drawImage(popupImage, x, iy - 14, 20);
      g.setClip(x + w - 14, iy, 14, clipH);
      g.drawImage(popupImage, x + w - 14 - (popupImage.getWidth() - 14), iy - 14, 20);
    }
    // The four corners are drawn last, each clipped to 14x14 with the image shifted so its
    // matching corner falls under the clip.
    g.setClip(x, y, 14, 14);
    g.drawImage(popupImage, x, y, 20);
    g.setClip(x, y + h - 14, 14, 14);
    g.drawImage(popupImage, x, y + h - 14 - (popupImage.getWidth() - 14), 20);
    g.setClip(x + w - 14, y, 14, 14);
    g.drawImage(popupImage, x + w - 14 - (popupImage.getWidth() - 14), y, 20);
    g.setClip(x + w - 14, y + h - 14, 14, 14);
    g.drawImage(popupImage, x + w - 14 - (popupImage.getWidth() - 14), y + h - 14 - (popupImage.getWidth() - 14), 20);
    
    // Fills the centre with the image's interior region, clipped the same way on the right and
    // bottom.
    for (int i = 0; i <= innerH / stepY; i++)
    {
      int icy = y + 14 + i * stepY;
      for (int j = 0; j <= innerW / stepX; j++)
      {
        ix = x + 14 + j * stepX;
        
        clipW = ix + stepX >= x + w - 14 ? x + w - 14 - ix : stepX;
        
        clipH = icy + stepY >= y + h - 14 ? y + h - 14 - icy : stepY;
        
        g.setClip(ix, icy, clipW, clipH);
        g.drawImage(popupImage, ix - 14, icy - 14, 20);
      }
    }
  }
  
  /**
   * Draws a bottom panel whose height is two lines + 8 + five line-plus-leading rows. Its title
   * depends on canvas.listIndex: if it is 0 or more, a role name and its animated sprite; if it is
   * -2, texts[141]; otherwise the Furby's name. Below the title, the subtitle is drawn in a
   * scrolling window of four lines.
   */
  public void paintBottomPanel(Graphics g, String subtitle, TileScroller scroller)
  {
    int height = gameFont.getLineHeight() * 2 + 8 + (gameFont.getLineHeight() + gameFont.getLeading()) * 5;
    int top = 220 - height;
    int off = 0;
    
    setFullClip(g);
    g.setColor(16777215);
    g.fillRoundRect(0, top, 177, height - 1, 15, 15);
    // Fills over the bottom rounded corners so that only the top corners stay rounded.
    g.fillRect(0, top + height - 15, 176, 15);
    
    g.setColor(8947848);
    g.fillRoundRect(4, top + 4, 167, height - 9, 15, 15);
    
    g.setColor(6702942);
    g.drawRoundRect(4, top + 4, 166, height - 10, 15, 15);
    
    String title;
    if (canvas.listIndex >= 0)
    {
      off = 32;
      // roleNames holds pairs, and the odd entry is the one shown. listIndex 2 reads entry 5.
      title = MapLevel.roleNames[(canvas.listIndex << 1) + 1].toUpperCase();
      // specialTable holds one pair per listIndex: the animation id, and a second value that is
      // passed on plus one.
      SpriteAnimation sprite = scroller.getAnimation(layout.specialTable[(canvas.listIndex << 1)]);
      if (sprite != null) {
        scroller.drawAnimation(g, Math.abs(sprite.minX) + 4, top + (height >> 1), layout.specialTable[(canvas.listIndex << 1)], layout.specialTable[((canvas.listIndex << 1) + 1)] + 1, true);
      }
    }
    else if (canvas.listIndex == -2)
    {
      off = 4;
      title = canvas.texts[141];
    }
    else
    {
      title = canvas.furby.name;
    }
    // Written on every paint. The arrow check below, and the canvas's scrolling, read this window
    // size.
    canvas.visibleLines = 4;
    
    gameFont.setStyle(1);
    gameFont.drawText(g, title.toCharArray(), textMargin + gameFont.getLineHeight(), top + 4 + gameFont.getLineHeight() - gameFont.getLeading() + 2, 20);
    gameFont.setStyle(0);
    
    gameFont.drawText(g, subtitle.toCharArray(), canvas.menuLines, textMargin + gameFont.getLineHeight(), top + 4 + 
      gameFont.getLineHeight() + (gameFont.getLineHeight() + gameFont.getLeading()), 176 - textMargin - gameFont.getLineHeight() * 3, 20, canvas.scrollOffset, canvas.visibleLines);
    // The arrow appears only while lines remain below the window. Example: scrollOffset 2 + 4
    // visible lines = 6, which is less than visibleRows 7, so the arrow shows.
    if (canvas.scrollOffset + canvas.visibleLines < canvas.visibleRows) {
      paintArrowButton(g, 167, top + height - 4 - 7 - 3, 3, true);
    }
  }
  
  private void setFullClip(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
  }
  
  /**
   * Draws nothing until a logo is loaded. The background fill on screen 0 differs from other
   * screens, which use 0.
   */
  public void paintLogo(Graphics g)
  {
    if (logoImage != null)
    {
      g.setColor(canvas.screen == 0 ? 16777215 : 0);
      g.fillRect(0, 0, 176, 220);
      g.drawImage(logoImage, 88, 110, 3);
    }
  }
  
  /**
   * Draws the menu backdrop shared with paintNewGame, paintHelp, paintAbout and paintTutorial. The
   * small tree strip scrolls one pixel per tick and wraps at its width. The big strip wraps at
   * half its width and is drawn at twice that offset, so it moves two pixels per tick. Example:
   * big width 64 at tick 40 gives 40 % 32 = 8, drawn at -16. Screen 4 adds the option list;
   * screens 3 and 11 add one message.
   */
  public void paintMainMenu(Graphics g)
  {
    scrollTick += 1;
    int spacing = 0;
    int rows = 0;
    int currentItem = 0;
    int idx = 0;
    

    g.setColor(2699293);
    g.fillRect(0, 0, 176, 220);
    spacing = Math.min(-(scrollTick % menuTreeSmallImage.getWidth()), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeSmallImage, spacing + i * menuTreeSmallImage.getWidth(), 0, 20);
    }
    spacing = Math.min(-(scrollTick % (menuTreeBigImage.getWidth() / 2)), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeBigImage, 2 * spacing + i * menuTreeBigImage.getWidth(), 0, 20);
    }
    g.drawImage(menuTitleImage, 88, menuTreeBigImage.getHeight() / 2, 3);
    // Anchor 6 (VCENTER|LEFT) centres the grass on the lower edge of the big trees. That is why
    // content starts half a grass height below that edge.
    g.drawImage(menuGrassImage, 0, menuTreeBigImage.getHeight(), 6);
    

    if (canvas.screen == 4)
    {
      int centerY = menuTreeBigImage.getHeight() + menuGrassImage.getHeight() / 2;
      // Each option takes two line heights, and as many options as fit below centerY are shown.
      int maxItems = (220 - centerY) / (2 * menuFont.getLineHeight());
      
      g.setColor(2588703);
      // The highlight stays on the selected row until the selection passes the last visible row,
      // then stays pinned on that last row.
      g.fillRect(0, centerY + Math.min(canvas.menuId, maxItems - 1) * 2 * menuFont.getLineHeight(), 176, 2 * menuFont.getLineHeight());
      
      // Scrolls the list so the selection sits on the last row. Example: 5 rows and menuId 7 give
      // currentItem 3, so options 3 to 7 are shown with the highlight on row 4.
      currentItem = canvas.menuId >= maxItems ? canvas.menuId - maxItems + 1 : 0;
      
      idx = centerY + menuFont.getLineHeight();
      for (int i = 0; (i < maxItems) && (i < canvas.lines.length); i++)
      {
        menuFont.drawText(g, canvas.lines[(i + currentItem)].toCharArray(), 88, idx, 3);
        idx += 2 * menuFont.getLineHeight();
      }
    }
    else if ((canvas.screen == 3) || (canvas.screen == 11))
    {
      String message = "";
      if (canvas.screen == 3) {
        message = canvas.texts[8];
      } else {
        message = canvas.texts[402];
      }
      menuFont.drawText(g, message.toCharArray(), menuFont.getLineHeight() << 1, menuTreeBigImage.getHeight() + (menuFont.getLineHeight() << 1), 176 - (menuFont.getLineHeight() << 1) * 2, 220 - menuTreeBigImage.getHeight() - (menuFont.getLineHeight() << 1) * 2, 3);
    }
  }
  
  /**
   * Soft-key icons in the bottom corners. An icon id of -1 hides that side.
   */
  public void paintIcons(Graphics g)
  {
    if (canvas.leftIcon != -1) {
      drawIcon(g, 2, 204, canvas.leftIcon);
    }
    if (canvas.rightIcon != -1) {
      drawIcon(g, 160, 204, canvas.rightIcon);
    }
  }
  
  /**
   * menuIconsImage is a strip of 14x14 frames. The clip exposes frame number `frame`.
   */
  public void drawIcon(Graphics g, int x, int y, int frame)
  {
    g.setClip(x, y, 14, 14);
    g.drawImage(menuIconsImage, x - frame * 14, y, 20);
  }
  
  /**
   * The bar spans the full width, is one menu line tall, and sits at the bottom of the screen.
   * Before the menu font is loaded its height is 0. The screen and loading picture are drawn only
   * while loaded is false. Fill example: progress 13 of 26 gives 13 * 174 / 26 = 87 pixels.
   */
  public void paintProgressBar(Graphics g)
  {
    int width = 176;
    int height = 0;
    int x;
    int y;
    int centerY;
    if (menuFont != null) {
      height = menuFont.getLineHeight();
    }
    x = (176 - width) / 2;
    y = 220 - height - 1;
    centerY = y;
    
    if (!loaded)
    {
      setFullClip(g);
      g.setColor(6121784);
      g.fillRect(0, 0, 176, 220);
      
      if (loadingImage != null)
      {
        int cx = (176 - loadingImage.getWidth()) / 2;
        // Set so that later progress repaints leave this picture in place after loadingImage is
        // released.
        loaded = true;
        centerY = (220 - loadingImage.getHeight()) / 2;
        g.setColor(0);
        g.drawRect(cx - 1, (220 - loadingImage.getHeight()) / 2 - 1, loadingImage.getWidth() + 2, loadingImage.getHeight() + 1);
        
        g.drawImage(loadingImage, cx, (220 - loadingImage.getHeight()) / 2, 20);
      }
      if ((menuFont != null) && (canvas.texts != null)) {
        // texts[0] sits just above the loading picture, or above the bar when there is no picture.
        menuFont.drawText(g, canvas.texts[0].toCharArray(), 88, centerY - menuFont.getLineHeight() - 4, 17);
      }
    }
    setFullClip(g);
    g.setColor(0);
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(9807453);
    g.fillRect(x + 1, y + 1, progress * (width - 2) / progressMax, height - 2);
  }
  
  /**
   * Shows the menu backdrop, then the texts[15] prompt and the canvas text box centred below it.
   */
  public void paintNewGame(Graphics g)
  {
    scrollTick += 1;
    int spacing = 0;
    int idx = 0;
    

    g.setColor(2699293);
    g.fillRect(0, 0, 176, 220);
    spacing = Math.min(-(scrollTick % menuTreeSmallImage.getWidth()), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeSmallImage, spacing + i * menuTreeSmallImage.getWidth(), 0, 20);
    }
    spacing = Math.min(-(scrollTick % (menuTreeBigImage.getWidth() / 2)), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeBigImage, 2 * spacing + i * menuTreeBigImage.getWidth(), 0, 20);
    }
    g.drawImage(menuTitleImage, 88, menuTreeBigImage.getHeight() / 2, 3);
    g.drawImage(menuGrassImage, 0, menuTreeBigImage.getHeight(), 6);
    
    idx = menuTreeBigImage.getHeight() + menuGrassImage.getHeight() / 2 + menuFont.getLineHeight();
    menuFont.drawText(g, canvas.texts[15].toCharArray(), 88, idx, 3);
    idx += menuFont.getLineHeight();
    canvas.textBox.paint(g, (176 - canvas.textBox.blockWidth) / 2, idx);
  }
  
  /**
   * Scrolling help text (texts[9]) in a 140-pixel column with a scrollbar at x = 165. It reads
   * canvas.menuLines as already wrapped and writes visibleRows back. Thumb size = area / (lines -
   * visible + 2). Example: area 100, 12 lines, 8 visible gives a divisor of 6, so the thumb is 16
   * pixels; at scrollOffset 2 it starts 33 pixels down.
   */
  public void paintHelp(Graphics g)
  {
    scrollTick += 1;
    int spacing = 0;
    int rows = 0;
    int currentItem = 0;
    
    int centerY = 0;
    int maxItems = 0;
    int idx = 0;
    

    g.setColor(2699293);
    g.fillRect(0, 0, 176, 220);
    spacing = Math.min(-(scrollTick % menuTreeSmallImage.getWidth()), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeSmallImage, spacing + i * menuTreeSmallImage.getWidth(), 0, 20);
    }
    spacing = Math.min(-(scrollTick % (menuTreeBigImage.getWidth() / 2)), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeBigImage, 2 * spacing + i * menuTreeBigImage.getWidth(), 0, 20);
    }
    g.drawImage(menuTitleImage, 88, menuTreeBigImage.getHeight() / 2, 3);
    g.drawImage(menuGrassImage, 0, menuTreeBigImage.getHeight(), 6);
    
    centerY = menuTreeBigImage.getHeight() + menuGrassImage.getHeight() / 2;
    // Height in pixels of the text area, ending 5 pixels above y = 206.
    maxItems = 206 - centerY - 5;
    currentItem = 140;
    
    canvas.visibleRows = (maxItems / (gameFont.getLineHeight() + gameFont.getLeading()));
    int h = maxItems / (canvas.menuLines.length - canvas.visibleRows + 2);
    int y = centerY + maxItems * canvas.scrollOffset / (canvas.menuLines.length - canvas.visibleRows + 2);
    
    g.setColor(2588703);
    g.setClip(165, centerY, 11, maxItems);
    g.fillRect(167, y, 7, h);
    g.drawRect(165, centerY, 10, maxItems - 1);
    
    gameFont.drawText(g, canvas.texts[9].toCharArray(), (176 - currentItem) / 2, centerY, currentItem, maxItems, 17, canvas.scrollOffset, canvas.visibleRows);
  }
  


  /**
   * Same layout as paintHelp, but for texts[10]. The thumb height is kept at least one pixel.
   */
  public void paintAbout(Graphics g)
  {
	  scrollTick++;
	  int spacing = 0;
	  int barY = 0;
	  int textWidth = 0;
	  int centerY = 0;
	  int maxItems = 0;
	  g.setColor(2699293);
	  g.fillRect(0, 0, 176, 220);
	  spacing = Math.min(-(scrollTick % menuTreeSmallImage.getWidth()), 0);
	  for (int i = 0; i <= 176 / menuTreeSmallImage
	    .getWidth() + 1; i++) {
		  g.drawImage(menuTreeSmallImage, spacing + i * menuTreeSmallImage
	      .getWidth(), 0, 20);
	  }
	  spacing = Math.min(-(scrollTick % (menuTreeBigImage.getWidth() / 2)), 0);
	  for (int i = 0; i <= 176 / menuTreeSmallImage
	    .getWidth() + 1; i++) {
		  g.drawImage(menuTreeBigImage, 2 * spacing + i * menuTreeBigImage
	      .getWidth(), 0, 20);
	  }
	  g.drawImage(menuTitleImage, 88, menuTreeBigImage.getHeight() / 2,
			  3);
	  g.drawImage(menuGrassImage, 0, menuTreeBigImage.getHeight(),
			  6);
	  centerY = menuTreeBigImage.getHeight() + menuGrassImage
	    .getHeight() / 2;
	  maxItems = 206 - centerY - 5;
	  textWidth = 140;
	  canvas.visibleRows = (maxItems / (gameFont
			  .getLineHeight() + gameFont.getLeading()));
	  int barHeight = maxItems / (canvas.menuLines.length -
			  canvas.visibleRows + 2);
	  barY = centerY + maxItems * canvas.scrollOffset / (
	    canvas.menuLines.length -
	    canvas.visibleRows + 2);
	  if (barHeight <= 0) {
		  barHeight = 1;
	  }
	  g.setColor(2588703);
	  g.setClip(165, centerY, 11, maxItems);
	  g.fillRect(167, barY, 7, barHeight);
	  g.drawRect(165, centerY, 10, maxItems - 1);
	  gameFont.drawText(g, canvas.texts[10].toCharArray(), 
			  (176 - textWidth) / 2, centerY, textWidth, maxItems, 17, 
	    canvas.scrollOffset, canvas.visibleRows);
	}
  
  /**
   * Places each button whose id is not -1 on a circle of radius rayon around the centre, at
   * angles[i] - deltas[i], so changing deltas animates the ring. The button at menuId is drawn
   * highlighted. The title goes below the circle.
   */
  public void paintButtons(Graphics g, int centerX, int centerY, int rayon, byte[] buttons, short[] angles, short[] deltas)
  {
    for (int i = 0; i < buttons.length; i++) {
      if (buttons[i] != -1)
      {
        // Toolkit's trig values are divided by 10000 after scaling by the radius. A cosine value
        // of 7071 with radius 40 gives x = 28. y is negated because screen y grows downward.
        int x = Toolkit.cos(angles[i] - deltas[i]) * rayon / 10000;
        int y = -(Toolkit.sin(angles[i] - deltas[i]) * rayon) / 10000;
        
        drawButton(g, centerX + x - buttonWidth / 2, centerY + y - buttonHeight / 2, buttons[i], i == canvas.menuId);
      }
    }
    gameFont.drawText(g, canvas.headerTitle.toCharArray(), centerX, centerY + rayon + buttonHeight, 17);
  }
  
  /**
   * Column `frame` of the button sheet. The second row gives the highlighted look.
   */
  private void drawButton(Graphics g, int x, int y, int frame, boolean highlighted)
  {
    g.setClip(x, y, buttonWidth, buttonHeight);
    g.drawImage(buttonsImage, x - frame * buttonWidth, y - (highlighted ? buttonHeight : 0), 20);
  }
  
  /**
   * Fills the top area, centres the island in it vertically, then draws the stage dots. The Furby
   * is drawn last at the layout point selected by canvas.layoutBase.
   */
  public void paintStageBackground(Graphics g, int topHeight)
  {
    setFullClip(g);
    g.setColor(4882645);
    g.fillRect(0, 0, 176, topHeight);
    g.drawImage(islandImage, 0, (topHeight - islandImage.getHeight()) / 2, 20);
    
    paintStageDots(g, this.canvas.cursor, topHeight);
    this.canvas.furby.paintAt(g, this.layout.offsetTable[this.canvas.layoutBase], this.layout.offsetTable[(this.canvas.layoutBase + 1)], 0, System.currentTimeMillis(), true);
  }
  
  /**
   * offsetTable stores stages as triples, and only the first two values are used here. The first
   * 24 entries give 8 stages. Subtracting 7 centres each 14-pixel dot on its point.
   */
  private void paintStageDots(Graphics g, int currentStage, int topHeight)
  {
    setFullClip(g);
    for (int i = 0; i < 24; i += 3)
    {
      int x = this.layout.offsetTable[(i + 0)] - 7;
      int y = this.layout.offsetTable[(i + 1)] - 7;
      int stage = i / 3;
      
      drawStageDot(g, x, y, stage == currentStage);
    }
  }
  
  /**
   * The highlighted dot pulses in phase 1: pulse = sin * 2 / 10000, so a sine value of 5000 gives
   * 1. The size grows by pulse while shifting by half of it to stay centred. The inner disc is
   * inset 2 pixels.
   */
  private void drawStageDot(Graphics g, int x, int y, boolean highlight)
  {
    int pulse = 0;
    if ((highlight) && (this.canvas.phase == 1)) {
      pulse = Toolkit.sin((int)(System.currentTimeMillis() >> 1)) * 2 / 10000;
    }
    g.setColor(16777215);
    g.fillArc(x - pulse / 2, y - pulse / 2, 14 + pulse, 14 + pulse, 0, 360);
    if (highlight) {
      g.setColor(13898770);
    } else {
      g.setColor(7566195);
    }
    g.fillArc(x - pulse / 2 + 2, y - pulse / 2 + 2, 14 + pulse - 4, 14 + pulse - 4, 0, 360);
  }
  
  /**
   * downImage is anchored BOTTOM|LEFT (36) at the screen bottom. The number sits near its
   * lower-left and the optional title at the top centre. The three score bars are drawn over it.
   */
  private void paintNumberedHeader(Graphics g, int index, int[] values, String title)
  {
    setFullClip(g);
    g.drawImage(downImage, 0, 220, 36);
    gameFont.drawText(g, String.valueOf(index).toCharArray(), 25, 217, 33);
    if (title != null) {
      gameFont.drawText(g, title.toCharArray(), 88, 5, 17);
    }
    paintScoreBars(g);
  }
  
  /**
   * Bars start 20 pixels below the top of downImage and are 10 pixels apart. With an image 50 tall
   * they sit at 190, 200 and 210.
   */
  private void paintScoreBars(Graphics g)
  {
    paintBar(g, 83, 240 - downImage.getHeight(), 24, 3, this.canvas.headerValues[0], 16770190, 16764973, 8284182);
    paintBar(g, 83, 240 - downImage.getHeight() + 10, 24, 3, this.canvas.headerValues[1], 16561540, 16415503, 8077318);
    paintBar(g, 83, 240 - downImage.getHeight() + 20, 24, 3, this.canvas.headerValues[2], 14216191, 12311807, 6188414);
  }
  
  /**
   * Lays out a state screen: a top status bar (except in state 2), a bottom nav, and a middle
   * panel whose height is 220 minus both bars. The panel depends on the state. States 4 and 7 can
   * add a detail overlay, 4 in mode 5 and 7 in mode 4. The title is drawn after the panel so the
   * panel cannot cover it. Floating labels are drawn last in screen coordinates.
   */
  public void paintScreenForState(Graphics g, int state)
  {
    int topHeight = 0;
    int bottomHeight = 0;
    if (state != 2) {
      topHeight = paintTopStatus(g);
    }
    bottomHeight = paintBottomNav(g);
    switch (state)
    {
    case 0: 
      paintTabbedPanel(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 6: 
      paintFeedPanel(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 3: 
      paintDetailStrip(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 5: 
      paintBriefPanel(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 8: 
      paintDictionaryPanel(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 1: 
      paintInventoryPanel(g, topHeight, 220 - bottomHeight - topHeight);
      break;
    case 4: 
      paintFeedPanel(g, topHeight, 220 - bottomHeight - topHeight);
      if (this.canvas.mode == 5) {
        // The overlay grows 20 pixels per entry row, capped at 3 rows. Five entries give 3 * 20 +
        // 100 = 160.
        paintDetailPanel(g, 176 - (gameFont.getLineHeight() << 1), (3 < this.canvas.items
          .countOf(this.canvas.selected) ? 3 : this.canvas.items.countOf(this.canvas.selected)) * 20 + 100);
      }
      break;
    case 7: 
      paintInventoryPanel(g, topHeight, 220 - bottomHeight - topHeight);
      if (this.canvas.mode == 4)
        paintDetailPanel(g, 176 - (gameFont.getLineHeight() << 2), 146);
      break;
    case 2: 
      paintStageBackground(g, 220 - bottomHeight);
    }
    if (state != 2) {
      paintTopTitle(g, topHeight);
    }
    if ((this.canvas.menuId == 1) || (this.canvas.menuId == 2) || (this.canvas.menuId == 7)) {
      // The arrow points up in phase 0 and down otherwise.
      paintArrowButton(g, 83, 220 - bottomHeight - 3, (this.canvas.phase == 0 ? 2 : 3), true);
    }
    drawFloatTexts(g, 0, 0);
  }
  
  /**
   * Quest screen: a banner, then a name box three lines tall, a description box taking two thirds
   * of the space left, and a reward box filling the rest. Quest indexes of 49 or more show no name
   * or description. Quest 16 also shows no reward list.
   */
  private void paintDetailStrip(Graphics g, int topHeight, int panelHeight)
  {
    setFullClip(g);
    g.setColor(7569481);
    g.fillRect(0, topHeight, 176, panelHeight);
    
    int currentY = topHeight;
    int headerHeight = smallFont.getLineHeight() << 1;
    paintCenteredBanner(g, canvas.texts[40], currentY, headerHeight);
    currentY += headerHeight;
    
    int index = this.canvas.quests.current();
    
    int inset = gameFont.getLineHeight() * 2;
    int width = 176 - inset * 2;
    
    int boxHeight = gameFont.getLineHeight() * 3;
    
    currentY += 2;
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(inset, currentY, width, boxHeight, 5, 5);
    if (canvas.quests.current() < 49) {
      gameFont.drawText(g, canvas.quests.nameAt(index).toCharArray(), inset + gameFont.getLineHeight(), currentY + boxHeight / 2, 6);
    }
    currentY += boxHeight + 2;
    
    // Example: 100-pixel panel with 40 already used gives (100 - 40) * 2 / 3 = 40.
    int descHeight = (panelHeight - (currentY - topHeight)) * 2 / 3;
    
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(inset, currentY, width, descHeight, 5, 5);
    if (canvas.quests.current() < 49) {
      smallFont.drawText(g, canvas.quests.descAt(index).toCharArray(), inset + gameFont.getLineHeight(), currentY + gameFont.getLineHeight(), width - gameFont.getLineHeight() * 3, descHeight - gameFont.getLineHeight() * 2, 20);
    }
    currentY += descHeight + 2;
    
    int remaining = panelHeight - (currentY - topHeight) - 2;
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(inset, currentY, width, remaining, 5, 5);
    
    smallFont.drawText(g, canvas.texts[41].toCharArray(), inset + gameFont.getLineHeight(), currentY + smallFont.getLineHeight() / 2, 36);
    
    currentY += gameFont.getLineHeight();
    remaining -= gameFont.getLineHeight() * 2;
    if ((canvas.quests.current() < 49) && (canvas.quests.current() != 16)) {
      paintItemList(g, inset, currentY, width, remaining, index);
    }
  }
  


  /**
   * Lists the entries of one item record as "amount X", an icon and a name, 20 pixels per row.
   * More than four entries alternate on the nextTextTime timer between rows 0-3 and rows 4 and up.
   * Trace: nextTextTime 0 and now 10000 show the first page and set the timer to 11500. Until then
   * the rest are shown. From 11500 to 13000 the first page shows again, and after that the timer
   * is reset.
   */
  private void paintEntryRow(Graphics g, int x, int y, int w, int h, int entry)
  {
    StringBuffer entryText = new StringBuffer();
    int rowY = y;
    int startIdx;
    int endIdx;
    // more than four rows alternate between the first four and the rest
    if (this.canvas.items.countOf(entry) > 4)
    {
      if (nextTextTime < this.canvas.now)
      {
        startIdx = 0;
        endIdx = 4;
        
        if (nextTextTime + 1500L < this.canvas.now) {
          nextTextTime = (this.canvas.now + 1500L);
        }
      }
      else
      {
        startIdx = 4;
        endIdx = this.canvas.items.countOf(entry);
      }
    }
    else
    {
      startIdx = 0;
      endIdx = this.canvas.items.countOf(entry);
    }
    for (int i = startIdx; i < endIdx; i++)
    {
      int origX = x + gameFont.getLineHeight();
      int category = this.canvas.items.typeAt(entry, i);
      entryText.append(this.canvas.items.amountAt(entry, i));
      entryText.append(" X ");
      gameFont.drawText(g, entryText.toString().toCharArray(), origX, rowY, w, h, 20);
      origX += gameFont.textWidth(entryText.toString().toCharArray());
      // The icon goes 8 pixels after the text. The vertical shift lines a 16-pixel-tall icon up
      // with the text line.
      itemsAtlas.drawAtTime(g, canvas.items.spriteIndexAt(0, category), 0L, origX + 8, 
        rowY - (gameFont.getLineHeight() - 16) / 2, true, 0);
      origX += 16 + gameFont.textWidth(" ".toCharArray());
      
      origX += 4;
      gameFont.drawText(g, canvas.items.nameAt(0, category).toCharArray(), origX, rowY, 20);
      entryText.delete(0, entryText.length());
      rowY += 20;
    }
    String title = null;
  }
  


  /**
   * Lists the rewards of one quest. Entry 0 is skipped whenever there is more than one entry. More
   * than three entries use the same timed paging as paintEntryRow: entries from 1 (or 0) up to 3,
   * then 3 to the end. Kind 1 only adds texts[42] and a role name to entryText. Kinds 2 and up
   * draw label, " X " and an icon from sprite table kind-2 on one row, each 24 pixels after its
   * text.
   */
  private void paintItemList(Graphics g, int x, int y, int w, int h, int category)
  {
    StringBuffer entryText = new StringBuffer();
    int origX = x + gameFont.getLineHeight();
    int rowY = y;
    int startIdx;
    int endIdx;
    if (canvas.quests.countOf(category) > 3)
    {
      if (nextTextTime < canvas.now)
      {
        startIdx = this.canvas.quests.countOf(category) > 1 ? 1 : 0;
        endIdx = 3;
        
        if (nextTextTime + 1500L < canvas.now) {
          nextTextTime = (canvas.now + 1500L);
        }
      }
      else
      {
        startIdx = 3;
        endIdx = canvas.quests.countOf(category);
      }
    }
    else
    {
      startIdx = this.canvas.quests.countOf(category) > 1 ? 1 : 0;
      endIdx = canvas.quests.countOf(category);
    }
    for (int i = startIdx; i < endIdx; i++)
    {
      int type = canvas.quests.kindAt(category, i);
      int bonus = canvas.quests.valueAt(category, i);
      if (type == 1)
      {
        entryText.append(canvas.texts[42]);
        entryText.append(' ');
        entryText.append(MapLevel.roleNames[(bonus * 2 + 1)]);
      }
      else if (type >= 2)
      {
        entryText.append(canvas.quests.labelAt(category, i));
        entryText.append(" X ");
        
        gameFont.drawText(g, entryText.toString().toCharArray(), origX, rowY, w, h, 20);
        origX += gameFont.textWidth(entryText.toString().toCharArray());
        
        itemsAtlas.drawAtTime(
          g, 
          this.canvas.items.spriteIndexAt(type - 2, bonus), 0L, origX + 8, 
          rowY - (gameFont.getLineHeight() - 16) / 2, true, 0);
        origX += 24;
        entryText.delete(0, entryText.length());
      }
    }
    // Any text still in entryText after the loop is drawn in smallFont at the list's top-left.
    if (entryText.length() > 0) {
      smallFont.drawText(g, entryText.toString().toCharArray(), x + gameFont.getLineHeight(), y, w, h - gameFont.getLineHeight() * 2, 20);
    }
    String title = null;
  }
  
  /**
   * Modal item panel centred on screen. Mode 3 shows the selected entry of the item list, mode 4
   * the inventory slot under the cursor, and other modes a kind-1 record for canvas.selected. From
   * top to bottom: title, an icon cell with the name, a description (or entry rows in mode 5), a
   * quantity row (not in mode 5), and two buttons. canvas.choice highlights one of the buttons.
   */
  private void paintDetailPanel(Graphics g, int panelWidth, int panelHeight)
  {
    // Shift binds looser than minus, so this is (176 - width) / 2. A width of 136 gives panelX 20.
    int panelX = (176 - panelWidth >> 1);
    int panelY = (220 - panelHeight >> 1);
    

    int innerX = panelX + 4;
    int innerY = panelY + smallFont.getLineHeight() * 2;
    
    int cellWidth = 24;
    int cellHeight = 16 + smallFont.getLineHeight();
    int innerWidth = panelWidth - 8;
    
    int type = 0;
    int index = 0;
    int quantity = 0;
    String detailTitle = "";
    String leftButtonText = "";
    
    if (this.canvas.mode == 3)
    {
      type = this.canvas.items.kindOf(this.canvas.selected);
      index = this.canvas.items.idOf(this.canvas.selected);
      quantity = this.canvas.items.levelOf(this.canvas.selected);
      
      detailTitle = canvas.texts[24];
      leftButtonText = canvas.texts[24];
    }
    else if (this.canvas.mode == 4)
    {
      type = this.canvas.inventory.typeAt(this.canvas.cursor);
      index = this.canvas.inventory.idAt(this.canvas.cursor);
      quantity = this.canvas.items.statAt(type, index);
      
      detailTitle = canvas.texts[25];
      leftButtonText = canvas.texts[25];
    }
    else
    {
      type = 1;
      index = this.canvas.selected;
      quantity = 0;
      
      detailTitle = canvas.texts[32];
      leftButtonText = canvas.texts[130];
    }
    setFullClip(g);
    g.setColor(7569481);
    g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
    g.setColor(13421772);
    g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
    
    smallFont.drawText(g, detailTitle.toCharArray(), panelX + (panelWidth >> 1), panelY + smallFont.getLineHeight() / 2, 17);
    

    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(innerX, innerY, innerWidth, cellHeight, 5, 5);
    
    paintCellBox(g, innerX, innerY, cellWidth, cellHeight, false, type, index, 0);
    gameFont.drawText(g, this.canvas.items.nameAt(type, index).toCharArray(), innerX + cellWidth + 2, innerY + cellHeight / 2, 6);
    

    int currentY = innerY + cellHeight + 2;
    int descriptionHeight;
    // Mode 5 has no quantity row, so the description also takes that row's cellHeight + 2.
    if (this.canvas.mode != 5) {
      descriptionHeight = panelY + panelHeight - currentY - gameFont.getLineHeight() * 2 - smallFont.getLineHeight() * 2 - cellHeight - 2;
    } else {
      descriptionHeight = panelY + panelHeight - currentY - gameFont.getLineHeight() * 2 - smallFont.getLineHeight() * 2;
    }
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(innerX, currentY, innerWidth, descriptionHeight, 10, 10);
    if (this.canvas.mode != 5) {
      smallFont.drawText(g, this.canvas.items.descAt(type, index).toCharArray(), innerX + 2, currentY + 2, innerWidth - 4, descriptionHeight - 4, 20);
    } else {
      paintEntryRow(g, innerX, currentY + gameFont.getLineHeight(), innerWidth, descriptionHeight, this.canvas.selected);
    }
    if (this.canvas.mode != 5)
    {
      currentY += 2 + descriptionHeight;
      descriptionHeight = 16 + smallFont.getLineHeight();
      
      setFullClip(g);
      g.setColor(6121784);
      g.fillRoundRect(innerX, currentY, innerWidth, descriptionHeight, 10, 10);
      gameFont.drawText(g, canvas.texts[129].toCharArray(), innerX + 4, currentY + 2, innerWidth - 8, descriptionHeight - 4, 6);
      gameFont.drawText(g, String.valueOf(quantity).toCharArray(), innerX + 4, currentY + 2, innerWidth - 8, descriptionHeight - 4, 10);
    }
    currentY += 2 + descriptionHeight;
    
    // Two equal buttons with a gap of two line heights between them.
    int buttonWidth = (innerWidth - gameFont.getLineHeight() * 2) / 2;
    int buttonHeight = panelY + panelHeight - currentY - 2;
    
    setFullClip(g);
    if (canvas.choice == 0) {
      g.setColor(9807453);
    } else {
      g.setColor(6121784);
    }
    g.fillRoundRect(innerX, currentY, buttonWidth, buttonHeight, 10, 10);
    if (canvas.choice == 1) {
      g.setColor(9807453);
    } else {
      g.setColor(6121784);
    }
    g.fillRoundRect(innerX + buttonWidth + gameFont.getLineHeight() * 2, currentY, buttonWidth, buttonHeight, 10, 10);
    
    gameFont.drawText(g, leftButtonText.toCharArray(), innerX + buttonWidth / 2, currentY + buttonHeight / 2, 3);
    gameFont.drawText(g, canvas.texts[128].toCharArray(), innerX + buttonWidth + gameFont.getLineHeight() * 2 + buttonWidth / 2, currentY + buttonHeight / 2, 3);
    // When the canvas is not idle, frameImage is tiled over the left button.
    if (!canvas.idle) {
      tileFrameImage(g, innerX, currentY, buttonWidth, buttonHeight);
    }
  }
  
  private void paintBriefPanel(Graphics g, int topHeight, int panelHeight)
  {
    paintFeedPanel(g, topHeight, panelHeight);
  }
  
  /**
   * Counter header, then a banner (texts[23] on menu 5, otherwise texts[19]), then the item grid
   * filling the rest. Modes 3 and 4 add the detail panel, one line plus leading taller than in
   * state 7.
   */
  private void paintFeedPanel(Graphics g, int topHeight, int panelHeight)
  {
    setFullClip(g);
    g.setColor(7569481);
    g.fillRect(0, topHeight, 176, panelHeight);
    
    int currentY = paintCounterHeader(g, topHeight);
    
    int headerHeight = smallFont.getLineHeight() << 1;
    if (canvas.menuId == 5) {
      paintCenteredBanner(g, canvas.texts[23], currentY, headerHeight);
    } else {
      paintCenteredBanner(g, canvas.texts[19], currentY, headerHeight);
    }
    currentY += headerHeight;
    paintGridItems(g, currentY, panelHeight + topHeight - currentY);
    if (canvas.mode == 3 || canvas.mode == 4) {
      paintDetailPanel(g, 176 - (gameFont.getLineHeight() << 2), 146 + (gameFont.getLineHeight() + gameFont.getLeading() + 1));
    }
  }
  
  /**
   * Fits as many rows as the height allows, writes that count to canvas.perPage, and spreads the
   * leftover pixels evenly above, between and below the rows. Example: height 120 and cellHeight
   * 30 give perPage 3 and spacing (120 - 90) / 4 = 7. Menu 4 lists kind-1 records by index. Menu 5
   * lists canvas.lines as text only, with no icon cell. Other menus list canvas.items entries with
   * their level.
   */
  private void paintGridItems(Graphics g, int y, int height)
  {
    int cellWidth = 24;
    int cellHeight = 16 + smallFont.getLineHeight() + (smallFont.getLineHeight() << 1) / 3;
    
    canvas.perPage = (height / (cellHeight + 1));
    

    int spacing = (height - canvas.perPage * cellHeight) / (canvas.perPage + 1);
    
    int innerWidth = 1;
    int rowY = y + spacing;
    
    int spriteAreaWidth = 0;
    int descriptionWidth = 0;
    
    int textX = 0;
    int itemLevel = 0;
    for (int i = canvas.firstIndex; i < canvas.firstIndex + canvas.perPage; i++)
    {
      int type = 0;
      int index = 0;
      if (canvas.menuId == 4)
      {
        type = 1;
        index = i;
      }
      else if (canvas.menuId == 5)
      {
        type = -1;
        index = -1;
        cellWidth = 0;
        if (i >= canvas.lines.length) {
          // Rows past the end of canvas.lines are skipped. rowY does not advance, but nothing is
          // drawn after them.
          continue;
        }
      }
      else
      {
        type = canvas.items.kindOf(i);
        index = canvas.items.idOf(i);
      }
      boolean isSelected = this.canvas.selected == i;
      
      int spriteX = innerWidth + cellWidth + 1;
      // Default widths: icon 24 and level box 48 give a name box 176 - 24 - 48 - 4 = 100 wide at x
      // = 26, with the level box at x = 127. Menus 4 and 5 have no level box.
      descriptionWidth = canvas.menuId == 4 ? 0 : canvas.menuId == 5 ? 0 : cellWidth * 2;
      if (canvas.menuId != 5) {
        spriteAreaWidth = 176 - cellWidth - descriptionWidth - 4;
      } else {
        spriteAreaWidth = 176 - cellWidth - descriptionWidth - 4;
      }
      itemLevel = innerWidth + cellWidth + spriteAreaWidth + 2;
      if (canvas.menuId != 5) {
        paintCellBox(g, innerWidth, rowY, cellWidth, cellHeight, isSelected, type, index, 0);
      }
      setFullClip(g);
      
      if (isSelected) {
        g.setColor(9807453);
      } else {
        g.setColor(6121784);
      }
      g.fillRoundRect(spriteX, rowY, spriteAreaWidth, cellHeight, 5, 5);
      g.fillRoundRect(itemLevel, rowY, descriptionWidth, cellHeight, 5, 5);
      if (canvas.menuId == 5) {
        gameFont.drawText(g, canvas.lines[i].toCharArray(), spriteX + gameFont.getLineHeight(), rowY, spriteAreaWidth - gameFont.getLineHeight() * 2, cellHeight, 3);
      } else {
        gameFont.drawText(g, canvas.items.nameAt(type, index).toCharArray(), spriteX + gameFont.getLineHeight(), rowY, spriteAreaWidth - gameFont.getLineHeight() * 2, cellHeight, 6);
      }
      if ((canvas.menuId != 4) && (canvas.menuId != 5)) {
        gameFont.drawText(g, String.valueOf(canvas.items.levelOf(i)).toCharArray(), itemLevel + gameFont.getLineHeight(), rowY, descriptionWidth - gameFont.getLineHeight() * 2, cellHeight, 3);
      }
      rowY += cellHeight + spacing;
    }
  }
  
  private void paintInventoryPanel(Graphics g, int topHeight, int panelHeight)
  {
    setFullClip(g);
    g.setColor(7569481);
    g.fillRect(0, topHeight, 176, panelHeight);
    
    int currentY = paintCounterHeader(g, topHeight);
    
    // Shift binds looser than minus, so this is (lineHeight - 1) * 2. A line height of 9 gives 16.
    int headerHeight = (smallFont.getLineHeight() - 1 << 1);
    paintCenteredBanner(g, canvas.texts[19], currentY, headerHeight);
    currentY += headerHeight;
    
    paintInventoryGrid(g, currentY, panelHeight + topHeight - currentY);
  }
  
  /**
   * Draws a 3x7 grid of inventory slots, 21 in all, matching the "/21" counter. 7 * 24 + 6 = 174,
   * so the grid starts at x = 1. The cell at cursor index row * 7 + col is highlighted only in
   * phase 1. Below the grid, a box shows the cursor slot's icon, name and description when that
   * slot holds anything.
   */
  private void paintInventoryGrid(Graphics g, int y, int height)
  {
    int cellWidth = 24;
    
    int cellHeight = 16 + smallFont.getLineHeight();
    

    int startY = y;
    startY += gameFont.getLineHeight();
    int slotIndex = 0;
    
    int totalBarWidth = cellWidth * 7 + 6;
    int spacing = (176 - totalBarWidth) / 2;
    for (int row = 0; row < 3; row++)
    {
      int leftX = spacing;
      for (int col = 0; col < 7; col++)
      {
        int itemType = this.canvas.inventory.typeAt(slotIndex);
        int itemId = this.canvas.inventory.idAt(slotIndex);
        int itemCount = this.canvas.inventory.countAt(slotIndex);
        
        paintCellBox(g, leftX, startY, cellWidth, cellHeight, 
          (this.canvas.phase == 1) && (this.canvas.cursor == row * 7 + col), itemType, itemId, itemCount);
        slotIndex++;
        leftX += cellWidth + 1;
      }
      startY += cellHeight + 1;
    }
    int barX = spacing;
    int barY = startY + 1;
    
    int barWidth = cellWidth * 7 + 6;
    int barHeight = height - (startY - y) - 1 - gameFont.getLineHeight();
    
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(barX, barY, barWidth, barHeight, 5, 5);
    
    if (this.canvas.phase == 1)
    {
      int selectedItemType = this.canvas.inventory.typeAt(this.canvas.cursor);
      int selectedItemId = this.canvas.inventory.idAt(this.canvas.cursor);
      
      if (this.canvas.inventory.countAt(this.canvas.cursor) > 0) {
        paintGridCell(g, barX, barY, barWidth, barHeight, selectedItemType, selectedItemId);
      }
    }
  }
  
  /**
   * The icon is drawn left of the text. Name and description start after a 16-pixel icon plus two
   * small-font line heights.
   */
  private void paintGridCell(Graphics g, int x, int y, int width, int height, int type, int index)
  {
    String title = canvas.items.nameAt(type, index);
    String description = canvas.items.descAt(type, index);
    

    itemsAtlas.drawAtTime(g, canvas.items.spriteIndexAt(type, index), 0L, x + smallFont.getLineHeight() + 8, y + 8, true, 0);
    
    int fieldX = x + smallFont.getLineHeight() * 2 + 16;
    int fieldY = y + 2;
    
    gameFont.drawText(g, title.toCharArray(), fieldX, fieldY, 20);
    fieldY += gameFont.getLineHeight() + gameFont.getLeading();
    
    int visibleWidth = width - (fieldX - x) - smallFont.getLineHeight();
    int visibleHeight = height - (fieldY - y) + 2;
    
    smallFont.drawText(g, description.toCharArray(), fieldX, fieldY, visibleWidth, visibleHeight, 20);
  }
  
  /**
   * Clips to the cell, so the icon cannot spill into neighbouring cells. The icon is drawn when
   * the amount is positive, or always on menus 4 and 6. A positive amount also prints "Xn"
   * bottom-centred (anchor 33) on the cell's lower edge.
   */
  private void paintCellBox(Graphics g, int x, int y, int width, int height, boolean selected, int type, int index, int amount)
  {
    g.setClip(x, y, width, height);
    
    if (selected) {
      g.setColor(9807453);
    } else {
      g.setColor(6121784);
    }
    g.fillRoundRect(x, y, width, height, 5, 5);
    if ((amount > 0) || (this.canvas.menuId == 6) || (this.canvas.menuId == 4) || ((this.canvas.mode == 4) && (amount > 0))) {
      itemsAtlas.drawAtTime(g, canvas.items.spriteIndexAt(type, index), 0L, x + width / 2, y + 8 + smallFont.getLineHeight() / 2 - 1, true, 0);
    }
    if (amount > 0)
    {
      String message = new StringBuffer().append("X").append(amount).toString();
      smallFont.drawText(g, message.toCharArray(), x + width / 2, y + height, 33);
    }
  }
  
  /**
   * Draws a label strip with texts[38] and texts[39] centred in the left and right halves (x = 44
   * and x = 132), then a value box under each. The left box shows headerNumber + headerExtra and
   * is sized to fit that number. The right box shows used inventory slots out of 21 and is sized
   * to fit "999/999". Returns the y just below the boxes for the caller's next element.
   */
  private int paintCounterHeader(Graphics g, int y)
  {
    int x = 0;
    int width = 0;
    StringBuffer message = new StringBuffer();
    int height = gameFont.getLineHeight() * 2;
    
    setFullClip(g);
    g.setColor(6121784);
    g.fillRect(0, y, 176, height);
    smallFont.drawText(g, this.canvas.texts[38].toCharArray(), 44, y + height / 2, 3);
    smallFont.drawText(g, this.canvas.texts[39].toCharArray(), 132, y + height / 2, 3);
    
    int boxHeight = 2 + 3 * gameFont.getLineHeight() / 2;
    width = smallFont.getLineHeight() * 3 + 16 + gameFont.textWidth(String.valueOf(canvas.headerNumber + canvas.headerExtra).toCharArray());
    
    setFullClip(g);
    // Centres the left box within the left half of the screen.
    x = (88 - width) / 2;
    y += height + smallFont.getLineHeight() / 2;
    g.setColor(6121784);
    g.fillRoundRect(x, y, width, boxHeight, 5, 5);
    gameFont.drawText(g, String.valueOf(this.canvas.headerNumber + this.canvas.headerExtra).toCharArray(), x + width - gameFont.getLineHeight(), y + boxHeight / 2, 10);
    

    setFullClip(g);
    width = gameFont.getLineHeight() * 2 + gameFont.textWidth("999/999".toCharArray());
    x = 132 - width / 2;
    g.setColor(6121784);
    g.fillRoundRect(x, y, width, boxHeight, 5, 5);
    message.append(this.canvas.inventory.usedSlots());
    message.append("/21");
    gameFont.drawText(g, message.toString().toCharArray(), x + width / 2, y + boxHeight / 2, 3);
    
    y += boxHeight + smallFont.getLineHeight() / 2;
    
    return y;
  }
  
 
  /**
   * Builds the layout bottom-up. The skills panel is anchored to the bottom of the area and
   * returns its top. The stats table ends at that top and returns its own top. The tab labels then
   * fill the space above the table.
   */
  private void paintTabbedPanel(Graphics g, int topHeight, int panelHeight)
  {
    int x = 0;
    int y = 0;
    setFullClip(g);
    g.setColor(7569481);
    g.fillRect(0, topHeight, 176, panelHeight);
    
    y = topHeight;
    y = paintSkillsPanel(g, y, panelHeight);
    y = paintStatsTable(g, y);
    
    paintTabLabels(g, topHeight, y - topHeight);
  }
  
  /**
   * Two small labels in a strip two lines tall. The Furby's name and the footer are centred
   * vertically in the space below the strip, in the left and right halves.
   */
  private void paintTabLabels(Graphics g, int topHeight, int panelHeight)
  {
    int height = gameFont.getLineHeight() * 2;
    setFullClip(g);
    g.setColor(6121784);
    g.fillRect(0, topHeight, 176, height);
    
    smallFont.drawText(g, canvas.texts[15].toCharArray(), 44, topHeight + height / 2, 3);
    smallFont.drawText(g, canvas.texts[16].toCharArray(), 132, topHeight + height / 2, 3);
    gameFont.drawText(g, canvas.furby.name.toCharArray(), 44, topHeight + height + (panelHeight - height) / 2, 3);
    gameFont.drawText(g, canvas.footer.toCharArray(), 132, topHeight + height + (panelHeight - height) / 2, 3);
  }
  
  /**
   * Fits three stat rows above bottomY: seven line heights plus the banner. Each row has an icon,
   * a label, a bar over a full-width track, and "n/100" right-aligned at labelX. Returns the
   * table's top.
   */
  private int paintStatsTable(Graphics g, int bottomY)
  {
    int height = gameFont.getLineHeight() * 2;
    int headerHeight = smallFont.getLineHeight() * 2;
    int topY = bottomY - gameFont.getLineHeight() * 7 - headerHeight;
    paintCenteredBanner(g, canvas.texts[14], topY, headerHeight);
    
    int iconWidth = barIconsImage.getWidth() / 3;
    int y = topY + headerHeight + height / 2;
    int x = gameFont.getLineHeight() * 2 + iconWidth;
    
    int labelWidth = maxTextWidth(35, 3);
    
    int width2 = gameFont.textWidth("100/100".toCharArray());
    // The bar takes whatever width is left after the icon column, the widest label, the "100/100"
    // text and four line heights of gaps.
    int barWidth = 176 - x - labelWidth - gameFont.getLineHeight() * 4 - width2;
    
    int barStartX = x + labelWidth + gameFont.getLineHeight();
    int labelX = barStartX + barWidth + width2 + gameFont.getLineHeight();
    
    drawIconFrame(g, x - gameFont.getLineHeight() - iconWidth, y - 1, 0);
    gameFont.drawText(g, canvas.texts[35].toCharArray(), x, y, 20);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, 100, 14781347, 13248090, 6689582);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, this.canvas.headerValues[0], 16770190, 16764973, 8284182);
    smallFont.drawText(g, new StringBuffer().append(this.canvas.headerValues[0]).append("/100").toString().toCharArray(), labelX, y + gameFont.getLineHeight() / 2, 10);
    y += height;
    
    drawIconFrame(g, x - gameFont.getLineHeight() - iconWidth, y, 1);
    gameFont.drawText(g, canvas.texts[36].toCharArray(), x, y, 20);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, 100, 14781347, 13248090, 6689582);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, this.canvas.headerValues[1], 16561540, 16415503, 8077318);
    smallFont.drawText(g, new StringBuffer().append(this.canvas.headerValues[1]).append("/100").toString().toCharArray(), labelX, y + gameFont.getLineHeight() / 2, 10);
    y += height;
    
    drawIconFrame(g, x - gameFont.getLineHeight() - iconWidth, y, 2);
    gameFont.drawText(g, canvas.texts[37].toCharArray(), x, y, 20);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, 100, 14781347, 13248090, 6689582);
    paintBar(g, barStartX, y + 1, barWidth, gameFont.getLineHeight() - 2, this.canvas.headerValues[2], 14216191, 12311807, 6188414);
    
    smallFont.drawText(g, new StringBuffer().append(this.canvas.headerValues[2]).append("/100").toString().toCharArray(), labelX, y + gameFont.getLineHeight() / 2, 10);
    
    return topY;
  }
  
  private void drawIconFrame(Graphics g, int x, int y, int index)
  {
    int iconWidth = barIconsImage.getWidth() / 3;
    g.setClip(x, y, iconWidth, barIconsImage.getHeight());
    g.drawImage(barIconsImage, x - iconWidth * index, y, 20);
  }
  
  /**
   * Fills width * value / 100 pixels with a three-colour bevel: a top line, the body, a bottom
   * line and a left edge. The right edge is drawn only at 100 or more. Width 24 at value 50 gives
   * 12 pixels. A value of 0 or less draws nothing.
   */
  private void paintBar(Graphics g, int x, int y, int width, int height, int value, int fillColor, int fillColor2, int fillColor3)
  {
    int barWidth = width * value / 100;
    
    if (value > 0)
    {
      setFullClip(g);
      g.setColor(fillColor);
      g.drawLine(x, y, x + barWidth - 1, y);
      
      g.setColor(fillColor2);
      g.fillRect(x, y + 1, barWidth, height - 2);
      
      g.setColor(fillColor3);
      g.drawLine(x, y + height - 1, x + barWidth - 1, y + height - 1);
      g.setColor(fillColor);
      g.drawLine(x, y, x, y + height - 1);
      if (value >= 100)
      {
        g.setColor(fillColor3);
        g.drawLine(x + barWidth - 1, y, x + barWidth - 1, y + height - 1);
      }
    }
  }
  
  /**
   * Widest rendered width among `count` consecutive texts from `index`. A count of 0 returns
   * Integer.MIN_VALUE.
   */
  private int maxTextWidth(int index, int count)
  {
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < count; i++) {
      max = Math.max(max, gameFont.textWidth(this.canvas.texts[(index + i)].toCharArray()));
    }
    return max;
  }
  
  private void paintLabelWithStars(Graphics g, int x, int y, int width, String text, int amount)
  {
    gameFont.drawText(g, text.toCharArray(), x, y, 20);
    paintStars(g, width, y, amount);
  }
  
  /**
   * Always draws five stars from a two-frame sheet, each overlapping the previous by one pixel.
   * The first `amount` stars use the second frame. Amount 3 fills stars 0 to 2.
   */
  private void paintStars(Graphics g, int x, int y, int amount)
  {
    int starWidth = pointsImage.getWidth() / 2;
    int starHeight = pointsImage.getHeight();
    for (int i = 0; i < 5; i++)
    {
      int frame = i <= amount - 1 ? starWidth : 0;
      g.setClip(x, y, starWidth, starHeight);
      g.drawImage(pointsImage, x - frame, y, 20);
      x += starWidth - 1;
    }
  }
  
  /**
   * Anchored so that the panel ends at the bottom of the given area: its top is the area bottom
   * minus nine lines and the banner. Eight labels (texts[27..34]) sit in two columns of four, each
   * with star ratings from sideValues 0-3 and 4-7. Returns the panel's top for paintTabbedPanel.
   */
  private int paintSkillsPanel(Graphics g, int topHeight, int panelHeight)
  {
    int height = gameFont.getLineHeight() * 2;
    int headerHeight = smallFont.getLineHeight() * 2;
    
    int panelTop = topHeight + panelHeight - gameFont.getLineHeight() * 9 - headerHeight;
    paintCenteredBanner(g, this.canvas.texts[13], panelTop, headerHeight);
    
    int y = panelTop + headerHeight + height / 2;
    
    int x = gameFont.getLineHeight();
    int width = x + maxTextWidth(27, 8) + gameFont.getLineHeight() / 2;
    
    boolean showFirstPage = nextTextTime < this.canvas.now;
    for (int i = 0; i < 4; i++)
    {
      paintLabelWithStars(g, x, y, width, this.canvas.texts[(27 + i)], this.canvas.sideValues[i]);
      
      paintLabelWithStars(g, 88 + x, y, 88 + width, this.canvas.texts[(27 + i + 4)], this.canvas.sideValues[(4 + i)]);
      

      y += height;
    }
    return panelTop;
  }
  
  /**
   * A full-width strip with the text centred (anchor 3) in it.
   */
  private void paintCenteredBanner(Graphics g, String text, int y, int height)
  {
    setFullClip(g);
    g.setColor(6121784);
    g.fillRect(0, y, 176, height);
    smallFont.drawText(g, text.toCharArray(), 88, y + height / 2, 3);
  }
  
  /**
   * Draws two strips at the screen bottom. The lower strip has texts[17] right-aligned. The upper
   * strip has arrows and the labels of the neighbouring pages: the left one is hidden on menus 6
   * and 8, the right one on 7 and 8. The upper strip's fill and the arrows' motion depend on phase
   * 0. Returns the combined height so the caller can size the middle panel.
   */
  private int paintBottomNav(Graphics g)
  {
    int height = gameFont.getLineHeight() * 2 + smallFont.getLineHeight() + 4;
    int iconHeight = gameFont.getLineHeight() * 3 + 4;
    
    setFullClip(g);
    if (this.canvas.phase == 0) {
      g.setColor(7569481);
    } else {
      g.setColor(6121784);
    }
    g.fillRect(0, 220 - height - iconHeight, 176, iconHeight);
    
    paintDivider(g, 220 - height - iconHeight);
    
    g.setColor(7304034);
    g.fillRect(0, 220 - height, 176, height);
    paintDivider(g, 220 - height);
    
    smallFont.drawText(g, this.canvas.texts[17].toCharArray(), 171, 220 - height / 2, 10);
    
    int labelY = 220 - height - iconHeight / 2;
    if ((this.canvas.menuId != 6) && (this.canvas.menuId != 8))
    {
      paintArrowButton(g, 5, 220 - height - iconHeight / 2 - 5, 0, this.canvas.phase == 0);
      
      gameFont.drawText(g, this.canvas.stageLabel(this.canvas.menuId - 1, this.canvas.totalPages).toCharArray(), 15, labelY, 6);
    }
    if ((this.canvas.menuId != 7) && (this.canvas.menuId != 8))
    {
      paintArrowButton(g, 164, 220 - height - iconHeight / 2 - 5, 1, this.canvas.phase == 0);
      gameFont.drawText(g, this.canvas.stageLabel(this.canvas.menuId + 1, this.canvas.totalPages).toCharArray(), 161, labelY, 10);
    }
    return height + iconHeight;
  }
  
  /**
   * The page label goes right of the card. Pages below 6 show the Furby, and later pages show the
   * card sprite for the current listIndex pair from specialTable.
   */
  private void paintTopTitle(Graphics g, int topHeight)
  {
    int cardX = canvas.furby.getWidth() / 2;
    int cardY = topHeight - 4;
    gameFont.drawText(g, this.canvas.stageLabel(this.canvas.menuId, this.canvas.totalPages).toCharArray(), cardX + canvas.furby.getWidth() + canvas.furby.getWidth() / 2, cardY / 2, 6);
    if (this.canvas.menuId < 6) {
      this.canvas.furby.paintAt(g, cardX, cardY, 0, System.currentTimeMillis(), true);
    } else {
      this.canvas.cardSprite.paintAt(g, cardX, cardY, this.layout.specialTable[(this.canvas.listIndex << 1)], this.layout.specialTable[((this.canvas.listIndex << 1) + 1)] + 1, true);
    }
  }
  
  /**
   * Returns the bar height, which paintScreenForState uses as the panel's top. For pages below 6,
   * a 1-based "page/total" counter is right-aligned. For example, menuId 2 of 6 shows "3/6".
   */
  private int paintTopStatus(Graphics g)
  {
    int height = gameFont.getLineHeight() * 3 + 4;
    
    setFullClip(g);
    g.setColor(9195119);
    g.fillRect(0, 0, 176, height);
    paintDivider(g, height - 4);
    
    int cardX = this.canvas.furby.getWidth() / 2;
    int cardY = height - 4;
    
    gameFont.drawText(g, this.canvas.stageLabel(this.canvas.menuId, this.canvas.totalPages)
      .toCharArray(), cardX + canvas.furby.getWidth() + canvas.furby.getWidth() / 2, cardY / 2, 6);
    
    if (this.canvas.menuId < 6)
    {
      String title = new StringBuffer().append(canvas.menuId + 1).append("/").append(this.canvas.totalPages).toString();
      gameFont.drawText(g, title.toCharArray(), 176 - gameFont.getLineHeight(), cardY / 2, 10);
    }
    return height;
  }
  
  /**
   * Four one-pixel lines from y to y + 3, which is why callers leave 4 pixels for it.
   */
  private void paintDivider(Graphics g, int y)
  {
    g.setColor(0);
    g.drawLine(0, y, 176, y);
    g.setColor(9807727);
    g.drawLine(0, y + 1, 176, y + 1);
    g.setColor(2965255);
    g.drawLine(0, y + 2, 176, y + 2);
    g.setColor(0);
    g.drawLine(0, y + 3, 176, y + 3);
  }
  
  /**
   * Reads a fixed arrows sheet: left 7x11 at (0,0), right at (7,0), up 11x7 at (0,11), down at
   * (0,18). Any other direction draws the down arrow. When animated, the arrow is nudged 0-3
   * pixels in its own direction, cycling every 600 ms; at 1000 ms the phase is 400 / 150 = 2.
   */
  private void paintArrowButton(Graphics g, int x, int y, int direction, boolean animate)
  {
    int offsetX = 0;int offsetY = 0;
    int sprite = (int)(System.currentTimeMillis() % 600L) / 150;
    int frameX;
    int frameY;
    int width;
    int height;
    switch (direction)
    {
    case 0: 
      frameX = 0;
      frameY = 0;
      width = 7;
      height = 11;
      if (animate) {
        offsetX = -sprite;
      }
      break;
    case 1: 
      frameX = 7;
      frameY = 0;
      width = 7;
      height = 11;
      if (animate) {
        offsetX = sprite;
      }
      break;
    case 2: 
      frameX = 0;
      frameY = 11;
      width = 11;
      height = 7;
      if (animate) {
        offsetY = -sprite;
      }
      break;
    default: 
      frameX = 0;
      frameY = 18;
      width = 11;
      height = 7;
      if (animate) {
        offsetY = sprite;
      }
      break;
    }
    g.setClip(x + offsetX, y + offsetY, width, height);
    g.drawImage(arrowsImage, x - frameX + offsetX, y - frameY + offsetY, 20);
  }
  
  /**
   * Timing bar on a 140-pixel track. Two coloured segments are placed from percentage offsets and
   * lengths, with ticks above their ends and a cursor at cursorPos percent. Offset 25 gives 35
   * pixels.
   */
  public void paintHudBars(Graphics g)
  {
    int progressWidth = 140;
    int progressHeight = 10 + gameFont.getLineHeight() * 3;
    
    int x = (176 - progressWidth) / 2;
    int y = 0 + 4 + (progressHeight - 5) / 2;
    
    int offset1 = this.canvas.barOffset1 * progressWidth / 100;
    int offset2 = this.canvas.barOffset2 * progressWidth / 100;
    
    int length1 = progressWidth * this.canvas.barLength1 / 100;
    int length2 = progressWidth * this.canvas.barLength2 / 100;
    
    setFullClip(g);
    g.setColor(4538932);
    g.fillRect(0, 4, 176, progressHeight);
    
    paintDivider(g, 0);
    paintDivider(g, 4 + progressHeight);
    
    drawProgressBar(g, x, y, progressWidth, 8618883, 6710886);
    g.setColor(16777215);
    g.drawRect(x - 1, y - 1, progressWidth, 6);
    
    drawProgressBar(g, x + offset1, y, length1, 15836707, 12354075);
    drawProgressBar(g, x + offset2, y, length2, 15808034, 12331547);
    
    g.setColor(16777215);
    g.drawLine(x - 1, y - 3 - 1, x - 1, y + 5 + 2 + 1);
    g.drawLine(x + progressWidth - 1, y - 3 - 1, x + progressWidth - 1, y + 5 + 2 + 1);
    
    g.drawLine(x + offset1, y - 3 - 1, x + offset1, y - 1);
    g.drawLine(x + offset1 + length1 - 1, y - 3 - 1, x + offset1 + length1 - 1, y - 1);
    
    g.drawLine(x + offset2, y - 3 - 1, x + offset2, y - 1);
    g.drawLine(x + offset2 + length2 - 1, y - 3 - 1, x + offset2 + length2 - 1, y - 1);
    
    int cursorPos = this.canvas.cursorPos;
    if (this.canvas.mode == 6) {
      // In mode 6 the cursor sweeps 0-99 every 750 ms. 900 ms elapsed gives 120 % 100 = 20.
      cursorPos = (int)((System.currentTimeMillis() - this.canvas.timerStart) * 100L / 750L) % 100;
    }
    int cursorX = x + cursorPos * progressWidth / 100;
    g.setColor(11454006);
    g.fillRect(cursorX - 2, y - 3, 4, 11);
    g.setColor(16777215);
    g.drawRect(cursorX - 2, y - 3, 4, 11);
  }
  
  /**
   * Five pixels tall: three rows in the first colour over two rows in the second.
   */
  private void drawProgressBar(Graphics g, int x, int y, int w, int fillColorA, int fillColorB)
  {
    g.setColor(fillColorA);
    g.fillRect(x, y, w, 3);
    g.setColor(fillColorB);
    g.fillRect(x, y + 3, w, 2);
  }
  
  /**
   * The picture is centred, then moved down a tenth of its height. The text box fills the space
   * above it. With a picture 100 tall, the image top is at 70 and the text box runs from 5 to 65.
   */
  public void paintEnding(Graphics g)
  {
    setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    
    g.drawImage(mainImage, 88, 110 + mainImage.getHeight() / 10, 3);
    
    gameFont.setStyle(0);
    gameFont.drawText(g, canvas.texts[391].toCharArray(), 5, 5, 166, 110 - mainImage.getHeight() / 2 + mainImage.getHeight() / 10 - 10, 3);
  }
  
  /**
   * Black screen with the sprite centred using animation 6, and texts[147] wrapped across the top
   * inside one line-height margins.
   */
  public void paintFurbyGrown(Graphics g, FurbySprite furbySprite)
  {
    setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    furbySprite.paintAt(g, 88, 110, 6, System.currentTimeMillis(), true);
    gameFont.drawText(g, canvas.texts[147].toCharArray(), gameFont.getLineHeight(), gameFont.getLineHeight(), 176 - gameFont.getLineHeight() * 2, 220, 17);
  }
  
  /**
   * Four rectangles, each anchored at one quadrant's top-left corner and scaled by zoomPercent.
   * 100 covers the screen; 50 gives 44x55 blocks.
   */
  public void paintBackgroundQuads(Graphics g)
  {
    setFullClip(g);
    g.setColor(6121784);
    g.fillRect(0, 0, 88 * this.canvas.zoomPercent / 100, 110 * this.canvas.zoomPercent / 100);
    g.fillRect(88, 0, 88 * this.canvas.zoomPercent / 100, 110 * this.canvas.zoomPercent / 100);
    g.fillRect(0, 110, 88 * this.canvas.zoomPercent / 100, 110 * this.canvas.zoomPercent / 100);
    g.fillRect(88, 110, 88 * this.canvas.zoomPercent / 100, 110 * this.canvas.zoomPercent / 100);
  }
  
  /**
   * Same frame as the feed panel, with a texts[157] banner and a labelled list. Mode 3 opens a
   * detail panel for the selection.
   */
  private void paintDictionaryPanel(Graphics g, int topHeight, int panelHeight)
  {
    setFullClip(g);
    g.setColor(7569481);
    g.fillRect(0, topHeight, 176, panelHeight);
    
    int currentY = paintCounterHeader(g, topHeight);
    
    int headerHeight = smallFont.getLineHeight() << 1;
    paintCenteredBanner(g, this.canvas.texts[157], currentY, headerHeight);
    currentY += headerHeight;
    
    paintPanelList(g, currentY, panelHeight + topHeight - currentY);
    
    if (this.canvas.mode == 3) {
      paintDictionaryDetail(g, 176 - (gameFont.getLineHeight() << 2), 110);
    }
  }
  
  /**
   * Rows are fitted as in paintGridItems, with perPage written back. Each row shows texts[266 +
   * i], and a count box only when itemCounts[i] is non-zero.
   */
  private void paintPanelList(Graphics g, int y, int height)
  {
    int cellWidth = 24;
    
    int cellHeight = 16 + smallFont.getLineHeight();
    
    canvas.perPage = (height / (cellHeight + 1));
    
    int spacing = (height - canvas.perPage * cellHeight) / (canvas.perPage + 1);
    
    int innerWidth = 1;
    int rowY = y + spacing;
    
    for (int i = canvas.firstIndex; i < canvas.firstIndex + canvas.perPage; i++)
    {
      boolean isSelected = this.canvas.selected == i;
      int labelX = innerWidth + 1;
      int limit = cellWidth * 2;
      // 176 - 48 - 3 = 125 for the name box, so the count box starts at x = 128 and ends at 176.
      int descriptionWidth = 176 - limit - 3;
      int itemLevel = innerWidth + descriptionWidth + 2;
      setFullClip(g);
      
      if (isSelected) {
        g.setColor(9807453);
      } else {
        g.setColor(6121784);
      }
      g.fillRoundRect(labelX, rowY, descriptionWidth, cellHeight, 5, 5);
      g.fillRoundRect(itemLevel, rowY, limit, cellHeight, 5, 5);
      
      gameFont.drawText(g, canvas.texts[(266 + i)].toCharArray(), labelX + gameFont.getLineHeight(), rowY, descriptionWidth - gameFont.getLineHeight() * 2, cellHeight, 6);
      if (this.canvas.itemCounts[i] != 0) {
        gameFont.drawText(g, String.valueOf(this.canvas.itemCounts[i]).toCharArray(), itemLevel + gameFont.getLineHeight(), rowY, limit - gameFont.getLineHeight() * 2, cellHeight, 3);
      }
      rowY += cellHeight + spacing;
    }
  }
  
  /**
   * Same structure as paintDetailPanel, driven by canvas.selected. The name is texts[266 +
   * selected], the same label as in the list row, and the description is texts[158 + selected].
   * The quantity row is filled only when the count is non-zero.
   */
  private void paintDictionaryDetail(Graphics g, int panelWidth, int panelHeight)
  {
    int panelX = (176 - panelWidth >> 1);
    int panelY = (220 - panelHeight >> 1);
    

    int innerX = panelX + 4;
    int innerY = panelY + smallFont.getLineHeight() * 2;
    
    int cellWidth = 24;
    int cellHeight = 16 + smallFont.getLineHeight();
    int innerWidth = panelWidth - 8;
    
    String detailTitle = "";
    String leftButtonText = "";
    
    int quantity = this.canvas.itemCounts[this.canvas.selected];
    detailTitle = canvas.texts[24];
    leftButtonText = canvas.texts[24];
    
    setFullClip(g);
    g.setColor(7569481);
    g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
    g.setColor(13421772);
    g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 10, 10);
    
    smallFont.drawText(g, detailTitle.toCharArray(), panelX + (panelWidth >> 1), panelY + smallFont.getLineHeight() / 2, 17);
    

    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(innerX, innerY, innerWidth, cellHeight, 5, 5);
    
    gameFont.drawText(g, canvas.texts[(this.canvas.selected + 158 + 108)].toCharArray(), innerX + cellWidth + 2, innerY + cellHeight / 2, 6);
    

    int currentY = innerY + cellHeight + 2;
    int descriptionHeight = panelY + panelHeight - currentY - gameFont.getLineHeight() * 2 - smallFont.getLineHeight() * 2 - cellHeight - 2;
    
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(innerX, currentY, innerWidth, descriptionHeight, 10, 10);
    
    String detailText = this.canvas.texts[(this.canvas.selected + 158)];
    if (quantity != 0) {
      detailText = "?????";
    }
    gameFont.drawText(g, detailText.toCharArray(), innerX + 2, currentY + 2, innerWidth - 4, descriptionHeight - 4, 20);
    
    currentY += 2 + descriptionHeight;
    
    descriptionHeight = 16 + smallFont.getLineHeight();
    
    setFullClip(g);
    g.setColor(6121784);
    g.fillRoundRect(innerX, currentY, innerWidth, descriptionHeight, 10, 10);
    if (quantity != 0)
    {
      gameFont.drawText(g, canvas.texts[129].toCharArray(), innerX + 4, currentY + 2, innerWidth - 8, descriptionHeight - 4, 6);
      gameFont.drawText(g, String.valueOf(quantity).toCharArray(), innerX + 4, currentY + 2, innerWidth - 8, descriptionHeight - 4, 10);
    }
    currentY += 2 + descriptionHeight;
    
    int buttonWidth = (innerWidth - gameFont.getLineHeight() * 2) / 2;
    int buttonHeight = panelY + panelHeight - currentY - 2;
    
    setFullClip(g);
    if (this.canvas.choice == 0) {
      g.setColor(9807453);
    } else {
      g.setColor(6121784);
    }
    g.fillRoundRect(innerX, currentY, buttonWidth, buttonHeight, 10, 10);
    if (this.canvas.choice == 1) {
      g.setColor(9807453);
    } else {
      g.setColor(6121784);
    }
    g.fillRoundRect(innerX + buttonWidth + gameFont.getLineHeight() * 2, currentY, buttonWidth, buttonHeight, 10, 10);
    
    gameFont.drawText(g, leftButtonText.toCharArray(), innerX + buttonWidth / 2, currentY + buttonHeight / 2, 3);
    gameFont.drawText(g, this.canvas.texts[128].toCharArray(), innerX + buttonWidth + gameFont.getLineHeight() * 2 + buttonWidth / 2, currentY + buttonHeight / 2, 3);
    if (!this.canvas.idle) {
      tileFrameImage(g, innerX, currentY, buttonWidth, buttonHeight);
    }
  }
  
  /**
   * One title per tutorial tab, starting at texts[374].
   */
  private String getTitleText()
  {
    return canvas.texts[(374 + this.canvas.tab)];
  }
  
  /**
   * Menu backdrop, a title bar with the tab title between left and right arrows, and a scrolling
   * body. The body rewraps texts[381 + tab] to 140 pixels into canvas.menuLines on every paint.
   * visibleRows is capped at the line count, and the scrollbar thumb is kept at least one pixel.
   */
  public void paintTutorial(Graphics g)
  {
    scrollTick += 1;
    int spacing = 0;
    int rows = 0;
    int currentItem = 0;
    int textWidth = 0;
    int centerY = 0;
    int maxItems = 0;
    int idx = 0;
    

    g.setColor(2699293);
    g.fillRect(0, 0, 176, 220);
    spacing = Math.min(-(scrollTick % menuTreeSmallImage.getWidth()), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeSmallImage, spacing + i * menuTreeSmallImage.getWidth(), 0, 20);
    }
    spacing = Math.min(-(scrollTick % (menuTreeBigImage.getWidth() / 2)), 0);
    for (int i = 0; i <= 176 / menuTreeSmallImage.getWidth() + 1; i++) {
      g.drawImage(menuTreeBigImage, 2 * spacing + i * menuTreeBigImage.getWidth(), 0, 20);
    }
    g.drawImage(menuTitleImage, 88, menuTreeBigImage.getHeight() / 2, 3);
    g.drawImage(menuGrassImage, 0, menuTreeBigImage.getHeight(), 6);
    
    g.setColor(2588703);
    centerY = menuTreeBigImage.getHeight() + menuGrassImage.getHeight() / 2;
    g.fillRoundRect(0, centerY - 1, 176, gameFont.getLineHeight() + 3, 5, 5);
    // textWidth is still 0 here, so x = 88 and anchor 17 centre the title across the screen.
    gameFont.drawText(g, getTitleText().toCharArray(), (176 - textWidth) / 2, centerY, 17);
    
    paintArrowButton(g, 5, centerY - 1, 0, true);
    paintArrowButton(g, 164, centerY - 1, 1, true);
    centerY += gameFont.getLineHeight() + gameFont.getLeading();
    maxItems = 206 - centerY - 5;
    textWidth = 140;
    
    canvas.menuLines = gameFont.wrap(canvas.texts[(381 + this.canvas.tab)].toCharArray(), textWidth);
    canvas.visibleRows = (maxItems / (gameFont.getLineHeight() + gameFont.getLeading()));
    if (canvas.menuLines.length < canvas.visibleRows) {
      canvas.visibleRows = canvas.menuLines.length;
    }
    // When all lines fit, visibleRows equals the line count and the divisor is 2, so the thumb
    // fills half the track.
    int h = maxItems / (canvas.menuLines.length - canvas.visibleRows + 2);
    int y = centerY + maxItems * canvas.scrollOffset / (canvas.menuLines.length - canvas.visibleRows + 2);
    if (h <= 0) {
      h = 1;
    }
    g.setClip(165, centerY, 11, maxItems);
    g.fillRect(167, y, 7, h);
    g.drawRect(165, centerY, 10, maxItems - 1);
    
    gameFont.drawText(g, canvas.texts[(381 + this.canvas.tab)].toCharArray(), (176 - textWidth) / 2, centerY, textWidth, maxItems, 17, canvas.scrollOffset, canvas.visibleRows);
  }
}
