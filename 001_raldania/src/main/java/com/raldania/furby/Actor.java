/*
 * Holds a named sprite's position, facing and per-direction animation choice, and draws it through
 * an SSAnimation. Each of the four direction slots packs an animation id with a horizontal-flip
 * bit; paint and updateMaxClipping decode the slot for the current direction, let
 * numAnimationForced override the id, and pass a frame time of 0 while stopped. updateMaxClipping
 * copies the chosen frame's bounds into minX..maxY, which getWidth and getHeight then read.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;

import javax.microedition.lcdui.Graphics;

public class Actor 
{
	public static final int DIRECTION_UP 		= 0;
	public static final int DIRECTION_LEFT 		= 1;
	public static final int DIRECTION_DOWN 		= 2;
	public static final int DIRECTION_RIGHT 	= 3;
	
	public static final int FURBY_ANIM_DOWN 		= 0;
	/**
	 * Shares id 0 with FURBY_ANIM_DOWN, as FISH2 shares 9 with FISH, so each pair selects the same
	 * animation.
	 */
	public static final int FURBY_ANIM_QUIET_DOWN 		= 0;
	public static final int FURBY_ANIM_RIGHT 		= 1;
	public static final int FURBY_ANIM_UP 			= 2;
	public static final int FURBY_ANIM_LEFT 		= 3;
	public static final int FURBY_ANIM_WHISTLE_DOWN = 4;
	public static final int FURBY_ANIM_WHISTLE_RIGHT= 5;
	public static final int FURBY_ANIM_UP_LEVEL		= 6;
	public static final int FURBY_ANIM_SLEEP_DOWN   = 7;
	public static final int FURBY_ANIM_SLEEP_UP		= 8;
	public static final int FURBY_ANIM_FISH_RIGHT 	= 9;
	public static final int FURBY_ANIM_FISH2_RIGHT 	= 9;
	public static final int FURBY_ANIM_TAKE_DOWN 	= 10;
	public static final int FURBY_ANIM_TAKE_RIGHT 	= 11;
	public static final int FURBY_ANIM_HOP_UP 		= 12;
	
	
	private SSAnimation animation;
	private byte[] numAnimations;
	
	public String name;
	public int x, y;
	public int height;
	public int tileX, tileY;
	public int direction;
	public boolean stopped;
	public boolean depress;
	/**
	 * A value of -1 means no override; any other value replaces the direction's animation id.
	 */
	public int numAnimationForced;
	
	public int minX, minY, maxX, maxY;
	
	public SSAnimation getAnimation()
	{
		return animation;
	}
	
	public Actor(String name, int x, int y, int direction, SSAnimation animation)
    {
    	this.name = name;
    	this.x = x;
    	this.y = y;
    	this.direction = direction;
    	this.animation= animation;
    	this.numAnimationForced = -1;
    	this.numAnimations = new byte[4]; //por cada direccion se almacena el bit de flip (bit 7) y el id de animacion (bits 0-6)
    	this.stopped = true;
    }
	
	public void setAnimationDirection(int direction, int numAnimation, boolean flipHorizontal)
	{
		// Masking keeps the id in bits 0-6, so ids above 127 wrap (for example 130 becomes 2).
		numAnimations[direction] = (byte)(numAnimation & 0x7F);
		if(flipHorizontal)
			numAnimations[direction] |= (1<<7);
			
	}
	
	public void setAnimationDirection(int direction, byte byteAnimation)
	{
		numAnimations[direction] = byteAnimation;			
	}
	
	public void updateMaxClipping()
	{
		int numAnim = (numAnimations[direction] & 0x7F);
		// The byte is sign-extended, so a set bit 7 (e.g. 0x85, which is -123) shifts to -2 and
		// masks to 2; an unset bit gives 0.
		int flip = ((numAnimations[direction] >> 6) & 2);
		if (numAnimationForced != -1) numAnim = numAnimationForced;
		
        // The bounds are read from the animation's public fields right after the width and height
        // calls on this frame.
        int frame= animation.getFramePos(numAnim, stopped?0:System.currentTimeMillis(), true);
        animation.getFrameWidth(frame, flip);
        animation.getFrameHeight(frame, flip);
        
        minX = animation.minX;
        maxX = animation.maxX;
        minY = animation.minY;
        maxY = animation.maxY;		
	}
	
	public int getHeight()
    {
    	// Math.abs keeps the result non-negative whatever the order of the bounds.
    	return Math.abs(maxY - minY);
    }
	
	public int getWidth()
	{
		return Math.abs(maxX - minX);
	}
	
	public void paint(Graphics g, int originX, int originY, int animID, long currentTimeMillis, boolean repeat)
	{
		animation.drawAnimation(g, animID, currentTimeMillis, originX,  originY, repeat, 0);
	}
    
    public void paint(Graphics g, int screenX, int screenY)
    {
        int numAnim = (numAnimations[direction] & 0x7F);
        int flip = ((numAnimations[direction] >> 6) & 2);
        
        if(numAnimationForced!=-1)
        	numAnim = numAnimationForced;
        
        animation.drawAnimation(g, 
        		numAnim, 
        		stopped?0:System.currentTimeMillis(), 
        		x + screenX, 
        		y + screenY, 
        		true,
        		flip);        
    }
    

    public void setAnimation(SSAnimation animation)
    {
    	this.animation = animation;
    }
}
