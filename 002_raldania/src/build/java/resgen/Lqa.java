/*
 * Collects three tables in order (atlas rects, frames that place sprites at offsets, and
 * animations made of frame and duration steps) and serialises them with the atlas PNG appended.
 * Each add method returns the new entry's position, which later calls use as a reference, so a
 * frame can only name a sprite added earlier. Counts, sprite rects, sprite indices and frame
 * indices are written as single bytes, and offsets and durations as 16-bit values.
 */
package resgen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writer of the .lqa animation format that SSAnimation reads. */
public class Lqa {
    /**
     * Each entry is {x, y, w, h}.
     */
    private final List<int[]> sprites = new ArrayList<int[]>();
    private final List<int[]> frames = new ArrayList<int[]>();
    private final List<int[]> animations = new ArrayList<int[]>();

    /** A rect of the atlas; returns its index. */
    public int sprite(int x, int y, int w, int h) {
        sprites.add(new int[] {x, y, w, h});
        return sprites.size() - 1;
    }

    /** A frame from (spriteIndex, dx, dy) triples; returns its index. */
    public int frame(int... parts) {
        // The array is kept as passed; toBytes writes length/3 parts, so any extra trailing values
        // are dropped.
        frames.add(parts);
        return frames.size() - 1;
    }

    /** An animation from (frameIndex, durationMs) pairs; returns its index. */
    public int animation(int... steps) {
        animations.add(steps);
        return animations.size() - 1;
    }

    public byte[] toBytes(byte[] png) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bos);
            // writeByte keeps only the low 8 bits of every count and coordinate.
            d.writeByte(sprites.size());
            for (int[] s : sprites) for (int v : s) d.writeByte(v);
            d.writeByte(frames.size());
            for (int[] f : frames) {
                d.writeByte(f.length / 3);
                for (int i = 0; i < f.length; i += 3) {
                    // Offsets are signed shorts, so a sprite can sit left of or above the anchor
                    // (World passes crop origin minus anchor).
                    d.writeByte(f[i]); d.writeShort(f[i + 1]); d.writeShort(f[i + 2]);
                }
            }
            d.writeByte(animations.size());
            for (int[] a : animations) {
                d.writeByte(a.length / 2);
                for (int i = 0; i < a.length; i += 2) {
                    d.writeByte(a[i]); d.writeShort(a[i + 1]);
                }
            }
            // The PNG follows with no length prefix, running to the end of the data.
            d.write(png);
            return bos.toByteArray();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so this path is only a formality.
            throw new RuntimeException(e);
        }
    }
}
