/*
 * Encodes a BufferedImage as PNG bytes. The output is 8-bit indexed when the pixels and any
 * caller-forced palette colours fit in 256 entries, and 8-bit RGBA otherwise. encode first gathers
 * the distinct colours, then builds the raw scanlines, then writes each chunk through chunk, which
 * frames it with its length and CRC.
 */
package resgen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Minimal PNG encoder: an indexed PNG (IHDR, PLTE, tRNS, IDAT, IEND) as SSFont's palette patching needs,
 *  or RGBA when the picture has more than 256 colours. */
public class Png {
    public static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    public static byte[] encode(BufferedImage img) {
        return encode(img, null);
    }

    /** @param palette colours forced to the first palette entries (in this order), or null */
    public static byte[] encode(BufferedImage img, int[] palette) {
        try {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            // Every fully transparent pixel becomes 0, so transparent areas share one palette
            // entry whatever RGB they carried.
            for (int i = 0; i < px.length; i++) if ((px[i] >>> 24) == 0) px[i] = 0;
            List<Integer> colours = new ArrayList<Integer>();
            if (palette != null) for (int i = 0; i < palette.length; i++) colours.add(palette[i]);
            // Scanning stops once the list reaches 257 colours, which is enough to know the image
            // cannot be indexed.
            for (int i = 0; i < px.length && colours.size() <= 256; i++) {
                if (!colours.contains(px[i])) colours.add(px[i]);
            }
            boolean indexed = colours.size() <= 256;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Each scanline starts with filter type 0, so its bytes are stored unfiltered.
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    if (indexed) {
                        // indexOf returns the first match, so a forced palette colour keeps its
                        // given slot even if it appears again later.
                        raw.write(colours.indexOf(c));
                    } else {
                        raw.write(c >> 16); raw.write(c >> 8); raw.write(c); raw.write(c >>> 24);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            // Bit depth is 8, colour type 3 is indexed and 6 is RGBA; the three zeros select
            // deflate compression, adaptive filtering and no interlace.
            d.writeInt(w); d.writeInt(h); d.writeByte(8); d.writeByte(indexed ? 3 : 6);
            d.writeByte(0); d.writeByte(0); d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            if (indexed) {
                // The palette is padded to at least two entries, so an image of one colour gets
                // that colour plus transparent black at index 1.
                byte[] plte = new byte[Math.max(2, colours.size()) * 3];
                byte[] trns = new byte[Math.max(2, colours.size())];
                for (int i = 0; i < trns.length; i++) {
                    int c = i < colours.size() ? colours.get(i) : 0;
                    plte[i * 3] = (byte) (c >> 16); plte[i * 3 + 1] = (byte) (c >> 8); plte[i * 3 + 2] = (byte) c;
                    trns[i] = (byte) (c >>> 24);
                }
                chunk(out, "PLTE", plte);
                chunk(out, "tRNS", trns);
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream dz = new DeflaterOutputStream(z);
            dz.write(raw.toByteArray());
            // Closing finishes the zlib stream, so the buffer is complete before it is read.
            dz.close();
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the length, the four-byte type and the data, then a CRC-32 taken over the type and
     * data together.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
