/*
 * Loads an animation set from a binary stream and draws its frames by cutting rectangles out of
 * one shared image. The stream holds sprite rectangles, then frames that place sprites at x/y
 * offsets, then animations that list frame indices with durations, and every remaining byte is
 * decoded as the image. drawAnimation asks getFramePos which frame is active at a given time and
 * hands it to drawFrame, which offsets each sprite and calls drawSprite to clip and paint it.
 * Horizontal flipping mirrors offsets around the anchor x, and frame sizes are cached once after
 * loading.
 */
package com.raldania.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SSAnimation
{
	public static final int FLIP_NONE = 0;
	public static final int FLIP_HORIZONTAL = 2;
	private int numSprites;
	private int numFrames;
	private int numAnimations;
	private Image imageAnimation;
	/**
	 * Bounds written by the last getFrameWidth or getFrameHeight call that takes a transformation;
	 * after construction initSizes leaves them holding the last frame's extents.
	 */
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	/**
	 * Four bytes per sprite: atlas x, y, width and height, each read as 0..255 and stored as a
	 * byte, so readers mask with 0xFF to get the value back.
	 */
	private byte[] sprites;
	/**
	 * Per frame, triples of sprite index, x offset and y offset relative to the draw anchor.
	 */
	private short[][] frames;
	/**
	 * Per animation, element 0 is the summed duration, followed by (frame index, duration) pairs;
	 * e.g. frame 3 for 100 then frame 5 for 50 gives {150, 3, 100, 5, 50}.
	 */
	private short[][] animations;
	private short[] framesWidth;
	private short[] framesHeight;

	public SSAnimation(DataInputStream dis)
	{
		try
		{
			numSprites = dis.readUnsignedByte();
			sprites = new byte[numSprites << 2];
			for (int i=0;i<numSprites;i++)
			{
				byte x = (byte)dis.readUnsignedByte();
				byte y = (byte)dis.readUnsignedByte();
				byte width = (byte)dis.readUnsignedByte();
				byte height = (byte)dis.readUnsignedByte();
				sprites[(i<<2)+0] = x;
				sprites[(i<<2)+1] = y;
				sprites[(i<<2)+2] = width;
				sprites[(i<<2)+3] = height;
			}

			numFrames = dis.readUnsignedByte();
			frames = new short[numFrames][];
			for (int i=0;i<numFrames;i++)
			{
				int numSpritesFrame = dis.readUnsignedByte();
				frames[i] = new short[(numSpritesFrame) * 3];
				for (int j=0;j<numSpritesFrame;j++)
				{
					short index = (short)dis.readUnsignedByte();
					short x = dis.readShort();
					short y = dis.readShort();
					frames[i][(j * 3) + 0] = index;
					frames[i][(j * 3) + 1] = x;
					frames[i][(j * 3) + 2] = y;
				}
			}

			numAnimations = dis.readUnsignedByte();
			animations = new short[numAnimations][];
			for (int i=0;i<numAnimations;i++)
			{
				short lengthAnimation = 0;
				int numFramesAnimation = dis.readUnsignedByte();
				animations[i] = new short[(numFramesAnimation << 1) + 1];
				for (int j=0;j<numFramesAnimation;j++)
				{
					short index = (short)dis.readUnsignedByte();
					short time = dis.readShort();
					animations[i][(1 + (j<<1)) + 0] = index;
					animations[i][(1 + (j<<1)) + 1] = time;
					lengthAnimation += time;
				}	
				animations[i][0] = lengthAnimation;	
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[128];
			// Everything after the animation tables is image data, read to the end of the stream.
			for (int readed=dis.read(buffer);readed!=-1;readed=dis.read(buffer))
			{
				baos.write(buffer,0,readed);
			}
			buffer = baos.toByteArray();
			imageAnimation = Image.createImage(buffer,0,buffer.length);
			baos.close();
			dis.close();
			baos = null;
			dis = null;
			// Runs only after frames and sprites are loaded, because the cached sizes read both
			// tables.
			initSizes();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Caches unflipped frame sizes; mirroring keeps a frame's span, so the same values serve
	 * flipped frames.
	 */
	private void initSizes()
	{
		framesWidth = new short[numFrames];
		framesHeight = new short[numFrames];
		for (int i=0;i<numFrames;i++)
		{
			framesWidth[i] = (short)getFrameWidth(i,FLIP_NONE);
			framesHeight[i] = (short)getFrameHeight(i,FLIP_NONE);
		}
	}

	public void drawAnimation(Graphics g, int animation, long timeAnimation, int x, int y, boolean cyclical,
			int globalTransformation)
	{
		try
		{
			// Negative times are treated as positive.
			int numFrame = getFramePos(animation,Math.abs(timeAnimation),cyclical);
			drawFrame(g,numFrame,x,y,globalTransformation);
		}
		catch (Exception e)
		{
			// Any failure, such as a bad animation index or a cyclical animation whose total
			// duration is zero (modulo by zero), skips drawing and only prints the time.
			System.out.println("Time = "+timeAnimation);
		}
	}
	
	public void drawAnimation(Graphics g, int animation, long timeAnimation, int x, int y, int minY,
			boolean cyclical, int globalTransformation)
	{
		try
		{
			int numFrame = getFramePos(animation,Math.abs(timeAnimation),cyclical);
			drawFrame(g,numFrame,x,y,minY,globalTransformation);
		}
		catch (Exception e)
		{
			System.out.println("Time = "+timeAnimation);
		}
	}

	public void drawFrame(Graphics g, int numFrame, int x, int y, int globalTransformation)
	{
		short[] spritesFrame = frames[numFrame];
		for (int i=0;i<spritesFrame.length/3;i++)
		{
			int numSprite = spritesFrame[(i*3)+0];
			int spriteX = spritesFrame[(i*3)+1];
			int spriteY = spritesFrame[(i*3)+2];
			if (globalTransformation == FLIP_HORIZONTAL)
			{
				// Mirrors the offset around x: a sprite starting 6 px right of the anchor ends 6
				// px left of it once drawSprite subtracts the width.
				spriteX = x - spriteX;
				drawSprite(g,numSprite,spriteX,y + spriteY,globalTransformation);
			}
			else
			{
				spriteX += x;
				drawSprite(g,numSprite,spriteX,y + spriteY,globalTransformation);
			}
		}
	}
	
	public void drawFrame(Graphics g, int numFrame, int x, int y, int minY, int globalTransformation)
	{
		short[] spritesFrame = frames[numFrame];
		for (int i=0;i<spritesFrame.length/3;i++)
		{
			int numSprite = spritesFrame[(i*3)+0];
			int spriteX = spritesFrame[(i*3)+1];
			int spriteY = spritesFrame[(i*3)+2];
			if (globalTransformation == FLIP_HORIZONTAL)
				spriteX = x - spriteX;
			else
				spriteX += x;
			drawSprite(g,numSprite,spriteX,y + spriteY,minY,globalTransformation);
		}
	}
	
	public void drawSprite(Graphics g, int numSprite, int x, int y, int globalTransformation)
	{
		int spriteX = sprites[(numSprite<<2)+0] & 0xFF;
		int spriteY = sprites[(numSprite<<2)+1] & 0xFF;
		int width = sprites[(numSprite<<2)+2] & 0xFF;
		int height = sprites[(numSprite<<2)+3] & 0xFF;
		// In flipped mode x is the sprite's right edge, so the sprite extends leftwards.
		if (globalTransformation == FLIP_HORIZONTAL)
			x -= width;
		// The clip limits painting to the sprite's screen rectangle; the unflipped path draws the
		// whole image shifted so atlas point (spriteX, spriteY) lands on (x, y).
		g.setClip(x,y,width,height);
		if (globalTransformation == FLIP_HORIZONTAL)
			g.drawRegion(imageAnimation,spriteX,spriteY,width,height,Sprite.TRANS_MIRROR,x,y,Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(imageAnimation,x - spriteX,y - spriteY,Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawSprite(Graphics g, int numSprite, int x, int y, int minY, int globalTransformation)
	{
		int spriteX = sprites[(numSprite<<2)+0] & 0xFF;
		int spriteY = sprites[(numSprite<<2)+1] & 0xFF;
		int width = sprites[(numSprite<<2)+2] & 0xFF;
		int height = sprites[(numSprite<<2)+3] & 0xFF;
		if (globalTransformation == FLIP_HORIZONTAL)
			x -= width;
		// Rows above minY are cut off: with y 10, minY 15 and height 8 only 3 rows from y 15 are
		// drawn; a sprite wholly above minY is skipped.
		if (y < minY)
		{
			int h = height - (minY - y);
			if (h <= 0)
				return;
			g.setClip(x,minY,width,h);
		}
		else
		{
			g.setClip(x,y,width,height);
		}
		
		if (globalTransformation == FLIP_HORIZONTAL)
			g.drawRegion(imageAnimation,spriteX,spriteY,width,height,Sprite.TRANS_MIRROR,x,y,Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(imageAnimation,x - spriteX,y - spriteY,Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Adds durations until the running sum exceeds time and returns the frame of the last pair
	 * added. With durations 100 and 50, times 0 to 99 give the first frame and 100 to 149 the
	 * second; cyclical wraps time by the total, so 150 gives the first again, while a non-cyclical
	 * time past the end stays on the last frame.
	 */
	public int getFramePos(int animation, long time, boolean cyclical)
	{
		long timeActual = 0;
		if (cyclical)
			time = time % animations[animation][0];
		int posFrame = 0;
		int maxFrames = ((animations[animation].length - 1) >> 1);
		while (timeActual <= time && posFrame < maxFrames)
		{
			timeActual += animations[animation][1 + (posFrame<<1) + 1];
			posFrame++;
		}
		return animations[animation][1 + ((posFrame-1)<<1)];
	}
	
	/**
	 * Uses cyclical timing and the cached sizes.
	 */
	public int getFrameWidth(int animation, long time)
	{
		return getFrameWidth(getFramePos(animation,time,true));
	}
	
	public int getFrameHeight(int animation, long time)
	{
		return getFrameHeight(getFramePos(animation,time,true));
	}
	
	public int getFrameWidth(int numFrame)
	{
		return framesWidth[numFrame];
	}
	
	/**
	 * Measures the horizontal span of a frame's sprites and stores its ends in minX and maxX;
	 * flipped spans are negated, e.g. sprites at 0 width 10 and 20 width 5 span 0..25, or -25..0
	 * flipped, width 25 either way.
	 */
	public int getFrameWidth(int numFrame, int globalTransformation)
	{
		short[] spritesFrame = frames[numFrame];
		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		for (int i=0;i<spritesFrame.length/3;i++)
		{
			int numSprite = spritesFrame[(i*3)+0];
			int spriteX = spritesFrame[(i*3)+1];
			int width = sprites[(numSprite<<2)+2] & 0xFF;
			if (globalTransformation == FLIP_HORIZONTAL)
			{
				minX = Math.min(minX,-spriteX-width);
				maxX = Math.max(maxX,-spriteX);
			}
			else
			{
				minX = Math.min(minX,spriteX);
				maxX = Math.max(maxX,spriteX+width);
			}
		}
		return Math.abs(maxX-minX);

	}
	
	public int getFrameHeight(int numFrame)
	{
		return framesHeight[numFrame];
	}
	
	/**
	 * Vertical counterpart of the width measure, writing minY and maxY; the transformation is not
	 * read since flipping is only horizontal.
	 */
	public int getFrameHeight(int numFrame, int globalTransformation)
	{
		short[] spritesFrame = frames[numFrame];
		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		for (int i=0;i<spritesFrame.length/3;i++)
		{
			int numSprite = spritesFrame[(i*3)+0];
			int spriteY = spritesFrame[(i*3)+2];
			int height = sprites[(numSprite<<2)+3] & 0xFF;
			minY = Math.min(minY,spriteY);
			maxY = Math.max(maxY,spriteY+height);
		}
		return Math.abs(maxY-minY);
	}
}
