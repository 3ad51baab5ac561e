/*
 * Holds a game character's position, facing and per-direction animation choice, and draws it
 * through an SSAnimation. Each of the four directions maps to one packed byte in numAnimations.
 * Both paint and updateMaxClipping unpack the byte for the current direction, let
 * numAnimationForced replace the animation number, and use time 0 while stopped. updateMaxClipping
 * copies the current frame's bounds into minX to maxY, which getWidth and getHeight then read, so
 * it must run after any change of direction, animation or state that should affect those sizes.
 */
package com.raldania.furby;

import com.raldania.utils.SSAnimation;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public static final int DIRECTION_UP = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int FURBY_ANIM_DOWN = 0;
    public static final int FURBY_ANIM_RIGHT = 1;
    public static final int FURBY_ANIM_UP = 2;
    public static final int FURBY_ANIM_LEFT = 3;
    public static final int FURBY_ANIM_QUIET_DOWN = 4;
    public static final int FURBY_ANIM_QUIET_RIGHT = 5;
    public static final int FURBY_ANIM_WHISTLE_DOWN = 6;
    public static final int FURBY_ANIM_WHISTLE_RIGHT = 7;
    public static final int FURBY_ANIM_UP_LEVEL = 8;
    public static final int FURBY_ANIM_SLEEP_DOWN = 9;
    public static final int FURBY_ANIM_SLEEP_UP = 10;
    public static final int FURBY_ANIM_FISH_RIGHT = 11;
    public static final int FURBY_ANIM_FISH2_RIGHT = 12;
    public static final int FURBY_ANIM_TAKE_DOWN = 13;
    public static final int FURBY_ANIM_TAKE_RIGHT = 14;
    public static final int FURBY_ANIM_HOP_UP = 15;
    // Per direction: low 7 bits are the animation number, the high bit flags a horizontal flip
    private byte[] numAnimations;
    public String name;
    public int x;
    public int y;
    public int height;
    public int tileX;
    public int tileY;
    public int direction;
    public boolean stopped;
    public boolean depress;
    public int numAnimationForced;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    private SSAnimation animation;

    public Actor(String name, int x, int y, int direction, SSAnimation animation) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.animation = animation;
        // -1 means no forced animation. Any other value replaces the direction's animation number
        // in paint and updateMaxClipping, while the flip still comes from the direction byte.
        this.numAnimationForced = -1;
        this.numAnimations = new byte[4];
        this.stopped = true;
    }

    public void setAnimationDirection(int direction, int numAnimation, boolean flipHorizontal) {
        // Masking to 7 bits keeps the animation number off the flip bit; e.g. numAnimation 3 with
        // a flip stores 0x83.
        this.numAnimations[direction] = (byte) (numAnimation & 0x7f);
        if (flipHorizontal) {
            this.numAnimations[direction] = (byte) (this.numAnimations[direction] | 128);
        }
    }

    public void setAnimationDirection(int direction, byte byteAnimation) {
        this.numAnimations[direction] = byteAnimation;
    }

    public void updateMaxClipping() {
        int numAnim = this.numAnimations[this.direction] & 0x7f;
        // The byte is signed, so a set high bit makes the shift negative and & 2 gives 2; without
        // it the shift gives 0 or 1 and & 2 gives 0. Example: 0x83 yields numAnim 3 and flip 2.
        int flip = (this.numAnimations[this.direction] >> 6) & 2;
        if (this.numAnimationForced != -1) numAnim = this.numAnimationForced;
        // While stopped the frame is looked up at time 0 instead of the current clock.
        long time = this.stopped ? 0 : System.currentTimeMillis();
        int frame = this.animation.getFramePos(numAnim, time, true);
        // The width and height results are unused; the bounds are read from the animation's min
        // and max fields after these two calls.
        this.animation.getFrameWidth(frame, flip);
        this.animation.getFrameHeight(frame, flip);
        this.minX = this.animation.minX;
        this.maxX = this.animation.maxX;
        this.minY = this.animation.minY;
        this.maxY = this.animation.maxY;
    }

    public int getHeight() {
        // Only meaningful after updateMaxClipping has filled minY and maxY; before that both are
        // 0.
        return Math.abs(this.maxY - this.minY);
    }

    public int getWidth() {
        return Math.abs(this.maxX - this.minX);
    }

    /**
     * Draws a caller-chosen animation and time with no flip, ignoring direction, forced animation
     * and the stopped flag.
     */
    public void paint(Graphics g, int screenX, int screenY, int numAnim, long time, boolean cyclical) {
        this.animation.drawAnimation(g, numAnim, time, screenX, screenY, cyclical, 0);
    }

    public void paint(Graphics g, int rootX, int rootY) {
        int numAnim = this.numAnimations[this.direction] & 0x7f;
        int flip = (this.numAnimations[this.direction] >> 6) & 2;
        if (this.numAnimationForced != -1) {
            numAnim = this.numAnimationForced;
        }
        long time = this.stopped ? 0 : System.currentTimeMillis();
        // Actor coordinates are offset by the root position, e.g. x 10 with rootX -4 draws at 6.
        this.animation.drawAnimation(g, numAnim, time, this.x + rootX, this.y + rootY, true, flip);
    }

    public void setAnimation(SSAnimation animation) {
        this.animation = animation;
    }
}
