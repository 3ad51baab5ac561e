/*
 * Draws a sprite through a SpriteAnimation. The frame and flip come from a packed byte for the
 * active slot, unless frameOverride replaces the frame. updateFrame asks the animation to measure
 * the current frame and copies the extents into left, top, right and bottom, so it must run before
 * getWidth or getHeight. While timeFrozen is set, the animation gets time 0 instead of the clock.
 */
package com.raldania.furby;

import com.raldania.animation.SpriteAnimation;
import javax.microedition.lcdui.Graphics;

public class FurbySprite {
    public String name;
    public int originX;
    public int originY;
    public int slot;
    // Per slot: low 7 bits hold the frame, the high bit marks a flipped frame
    private byte[] frameData;
    private SpriteAnimation sequencer;
    public boolean timeFrozen;
    public int frameOverride;
    public int tileX;
    public int tileY;
    public int height;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public FurbySprite(String name, int originX, int originY, int slot, SpriteAnimation sequencer) {
        this.name = name;
        this.originX = originX;
        this.originY = originY;
        this.slot = slot;
        this.sequencer = sequencer;
        // -1 means no override, so the slot's stored frame is used.
        this.frameOverride = -1;
        // Four slots, so slot must be 0 to 3 here and in setFrame, or indexing throws.
        this.frameData = new byte[4];
        this.timeFrozen = true;
    }

    public void setFrame(int slot, int frame, boolean flipped) {
        // Frames above 127 lose their high bits, e.g. 130 is stored as 2.
        this.frameData[slot] = (byte) (frame & 0x7f);
        if (flipped) {
            this.frameData[slot] = (byte) (this.frameData[slot] | 0x80);
        }
    }

    public void updateFrame() {
        int frameIndex = this.frameData[this.slot] & 0x7f;
        // A flipped byte is negative, so the sign-extending shift then mask by 2 gives flip value
        // 2 (0x85 becomes -2, then 2); unflipped gives 0.
        int flipBit = (this.frameData[this.slot] >> 6) & 2;
        if (this.frameOverride != -1) frameIndex = this.frameOverride;
        long time = this.timeFrozen ? 0 : System.currentTimeMillis();
        int currentFrame = this.sequencer.frameAt(frameIndex, time, true);
        this.sequencer.measureWidth(currentFrame, flipBit);
        this.sequencer.measureHeight(currentFrame, flipBit);
        // The measure calls above fill these sequencer bounds.
        this.left = this.sequencer.minX;
        this.right = this.sequencer.maxX;
        this.top = this.sequencer.minY;
        this.bottom = this.sequencer.maxY;
    }

    public int getHeight() {
        return Math.abs(this.bottom - this.top);
    }

    public int getWidth() {
        return Math.abs(this.right - this.left);
    }

    public void paintAt(Graphics g, int x, int y, int frameIndex, long time, boolean cyclical) {
        // Ignores slot, origin and stored flip, drawing unflipped at x, y.
        this.sequencer.drawAtTime(g, frameIndex, time, x, y, cyclical, 0);
    }

    public void paint(Graphics g, int x, int y) {
        int frameIndex = this.frameData[this.slot] & 0x7f;
        int flipBit = (this.frameData[this.slot] >> 6) & 2;
        if (this.frameOverride != -1) {
            frameIndex = this.frameOverride;
        }

        long time = this.timeFrozen ? 0 : System.currentTimeMillis();
        this.sequencer.drawAtTime(g, frameIndex, time, this.originX + x, this.originY + y, true, flipBit);
    }

    public void setSequencer(SpriteAnimation sequencer) {
        this.sequencer = sequencer;
    }
}
