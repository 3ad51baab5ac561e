/*
 * Holds a sprite's position, facing and animation state and draws it through an SSAnimation. Each
 * of the four directions maps to one packed byte holding an animation number and a horizontal-flip
 * bit. paint and updateMaxClipping decode the byte for the current direction and let
 * numAnimationForced override the number. They use a frame time of 0 while stopped and the current
 * clock otherwise. updateMaxClipping copies the current frame's bounds into minX to maxY, which
 * getWidth and getHeight read, so it must run before those are used.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_RIGHT = 3;

    public static final int FURBY_ANIM_DOWN =           0;
    /**
     * Shares the value 0 with FURBY_ANIM_DOWN, just as FURBY_ANIM_FISH2_RIGHT shares 9 with
     * FURBY_ANIM_FISH_RIGHT.
     */
    public static final int FURBY_ANIM_QUIET_DOWN =     0;

    public static final int FURBY_ANIM_RIGHT =          1;
    public static final int FURBY_ANIM_UP =             2;
    public static final int FURBY_ANIM_LEFT =           3;

    public static final int FURBY_ANIM_WHISTLE_DOWN =   4;
    public static final int FURBY_ANIM_WHISTLE_RIGHT =  5;

    public static final int FURBY_ANIM_UP_LEVEL =       6;

    public static final int FURBY_ANIM_SLEEP_DOWN =     7;
    public static final int FURBY_ANIM_SLEEP_UP =       8;

    public static final int FURBY_ANIM_FISH_RIGHT =     9;
    public static final int FURBY_ANIM_FISH2_RIGHT =    9;

    public static final int FURBY_ANIM_TAKE_DOWN =      10;
    public static final int FURBY_ANIM_TAKE_RIGHT =     11;

    public static final int FURBY_ANIM_HOP_UP =         12;


    /**
     * Indexed by the DIRECTION_ constants 0 to 3: the low 7 bits hold the animation number and bit
     * 7 the flip flag.
     */
    private byte numAnimations[];
    public String name;
    public int x,y;
    public int height;
    public int tileX, tileY;
    public int direction;
    public boolean stopped;
    public boolean depress;
    public int numAnimationForced;
    public int minX, minY, maxX, maxY;
    private SSAnimation animation;


    public Actor(String name, int initx, int inity, int initDirection, SSAnimation initAnimation) {
        this.name=name;
        x=initx; y=inity; direction=initDirection;
        animation=initAnimation;
        // -1 means no animation is forced, and any other value replaces the per-direction number.
        numAnimationForced=-1;
        numAnimations=new byte[4];
        stopped=true;
    }


    public void setAnimationDirection(int direction, int numAnimation, boolean flipHorizontal) {
        // Numbers above 127 lose their high bits, so 130 becomes 2.
        numAnimations[direction]=(byte)(numAnimation&0x7F);
        if (flipHorizontal) numAnimations[direction] |= 0x80;
    }

    public void setAnimationDirection(int direction, byte byteAnimation) {
        numAnimations[direction]=byteAnimation;
    }

    public void updateMaxClipping() {
        //Inicializo sprites con la imagen mas max
        int numAnim=numAnimations[direction]&0x7F;
        // The byte is sign-extended, so a set bit 7 gives 2 and a clear one 0: 0x85 is -123,
        // shifted right by 6 it is -2, and -2 & 2 is 2.
        int flip=(numAnimations[direction]>>6)&0x02;
        if (numAnimationForced!=-1) numAnim=numAnimationForced;
        
        long initTime;
        if (stopped) initTime=0;
        else initTime=System.currentTimeMillis();
        
        int currFrame= animation.getFramePos(numAnim, initTime, true);
        // The width and height results are discarded, and the bounds are read afterwards from the
        // animation's min and max fields.
        animation.getFrameWidth(currFrame, flip);
        animation.getFrameHeight(currFrame, flip);
        minX = animation.minX;
        maxX = animation.maxX;
        minY = animation.minY;
        maxY = animation.maxY;
    }

    public int getHeight() {
        return Math.abs(maxY - minY);
    }
    
    public int getWidth() {
        return Math.abs(maxX - minX);
    }
    
    public void paint(Graphics g, int pleft, int ptop, int panim, long initTime, boolean cyclical) {
        // Draws the given animation unflipped at the given coordinates, ignoring the actor's own
        // position, direction and forced animation.
        animation.drawAnimation(g, panim, initTime, pleft, ptop, cyclical, 0);
    }

    public void paint(Graphics g, int left, int top) {
        int numAnim=numAnimations[direction]&0x7F;
        int flip=(numAnimations[direction]>>6)&0x02;

        if (numAnimationForced!=-1) numAnim=numAnimationForced;

        long initTime;
        if (stopped) initTime=0;
        else initTime=System.currentTimeMillis();

        // The actor's x and y are shifted by left and top, and the flip value 2 or 0 from the
        // packed byte is passed through.
        animation.drawAnimation(g, numAnim, initTime, x + left, y + top, true, flip);
    }

    public void setAnimation(SSAnimation initA) {
        animation=initA;
    }


}
