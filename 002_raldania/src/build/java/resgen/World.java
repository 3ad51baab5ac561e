/*
 * Turns the world sources into resources: tile and wall lines, object lines, and one
 * terrain/height/object file per map. The order inside build() matters, because the statics filled
 * by reading tiles.txt and readObjects (the tile list, tileChars, the object map and the groups)
 * are what imageGroup, animation and readLevel use. imageGroup also fills each image object's
 * atlas rect and offset before the object table is written. Levels pack tile index, height and a
 * walk flag into one short per cell, and writeLevel derives lists of higher cells that must be
 * repainted over a cell from those heights.
 */
package resgen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The world from src/res/world: tiles.txt (tile set 0), objects.txt (object groups)
 * and one text file per map. Writes w.fbw, wmaps, w0.png, wo&lt;g&gt;.png for the image groups and wo&lt;i&gt;.lqa
 * for the animation groups (group IMAGE_GROUPS+i). Map numbers follow Map.MAP_*_INDEX.
 */
public class World {
    /**
     * Tiles are 2*GAP_X by 2*GAP_Y (32x16), as written to the header; groups 0..26 hold images and
     * 27..46 animations.
     */
    static final int GAP_X = 16, GAP_Y = 8, GAP_H = 8, IMAGE_GROUPS = 27, ANIMATIONS = 20;
    /**
     * The position in this array is the map number, and gate targets are looked up here by name.
     */
    static final String[] MAPS = {"forest", "beach", "river", "garden", "lake", "port", "cave", "town", "house"};
    /** Cells behind a tall object: the player standing there is repainted over by the object. */
    static final int[] TALL = {-1, 0, 0, -1, -1, -1};

    /**
     * Token arrays of tiles.txt; character i of tileChars is the terrain symbol of tile i.
     */
    static final List<String[]> tiles = new ArrayList<String[]>(), walls = new ArrayList<String[]>();
    static String tileChars = "";
    /**
     * objects is the name index used by readLevel; groups is indexed by group number.
     */
    static final java.util.Map<String, Obj> objects = new LinkedHashMap<String, Obj>();
    static final List<List<Obj>> groups = new ArrayList<List<Obj>>();

    static class Obj {
        String name; int group, index; boolean walk, tall; List<String> spec;
        /**
         * Animation objects never pass through imageGroup, so they keep the GAP offsets and a zero
         * rect.
         */
        int offX = GAP_X, offY = GAP_Y, imgX, imgY, w, h;
    }

    static class Level {
        /**
         * gates hold {x, y, targetX, targetY, targetMap}; objs hold {group, index, x, y}.
         */
        String name; int w, h; short[] cells; List<int[]> gates = new ArrayList<int[]>(), objs = new ArrayList<int[]>();
        /**
         * Walkable cells have bit 15 set, which makes the short negative; -1 is excluded because
         * it marks an empty cell.
         */
        boolean walk(int x, int y) { return x >= 0 && y >= 0 && x < w && y < h && cells[y * w + x] < 0 && cells[y * w + x] != -1; }
        /**
         * Bits 11-14; the & 15 removes the sign bits that >> copies down from a walkable cell.
         */
        int height(int x, int y) { return cells[y * w + x] >> 11 & 15; }
        boolean empty(int x, int y) { return cells[y * w + x] == -1; }
    }

    static void build() throws IOException {
        File dir = new File(ResGen.src, "world");
        // A tile line gives its terrain character in token 1, "1" in token 3 for walkable, and a
        // wall name or "-" in token 4.
        for (String line : Texts.lines(new File(dir, "tiles.txt"))) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("wall")) walls.add(t);
            if (t[0].equals("tile")) { tiles.add(t); tileChars += t[1]; }
        }
        readObjects(new File(dir, "objects.txt"));
        ResGen.put("w0.png", Png.encode(WorldArt.tileSet(tiles, walls)));
        for (int g = 0; g < IMAGE_GROUPS; g++) {
            // Empty image groups get no PNG.
            if (!groups.get(g).isEmpty()) ResGen.put("wo" + g + ".png", Png.encode(imageGroup(groups.get(g))));
        }
        // Every animation group must have at least one object, or animation() throws.
        for (int i = 0; i < ANIMATIONS; i++) ResGen.put("wo" + i + ".lqa", animation(groups.get(IMAGE_GROUPS + i), i));

        Level[] levels = new Level[MAPS.length];
        for (int m = 0; m < MAPS.length; m++) levels[m] = readLevel(new File(dir, MAPS[m] + ".txt"), m);
        ByteArrayOutputStream fbw = new ByteArrayOutputStream(), wmaps = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(fbw);
        d.writeByte(GAP_X * 2); d.writeByte(GAP_Y * 2); d.writeByte(GAP_X); d.writeByte(GAP_Y); d.writeByte(GAP_H);
        d.writeByte(ANIMATIONS); d.writeByte(MAPS.length);
        for (Level l : levels) {
            int mask = 0;
            // Bit g is set for each image group the level uses.
            for (int[] o : l.objs) if (o[0] < IMAGE_GROUPS) mask |= 1 << o[0];
            // 3 << 8 covers groups 8 and 9, and 3 << 25 adds groups 25 and 26.
            if ((mask & (3 << 8)) != 0) mask |= 3 << 25; // furniture that can replace the house's (Items.ITEM_*_IDGROUP)
            // (1 << 20) - 1 sets all 20 animation bits.
            d.writeInt(1); d.writeInt(mask); d.writeInt((1 << ANIMATIONS) - 1); // every animation: dialogs paint any friend
        }
        // Tiles sit 8 to a row of 32x16 cells, with walls in the rows below; 10 tiles give rows =
        // 2, so wall 0 is at y = 32.
        int rows = (tiles.size() + 7) / 8;
        d.writeByte(1); d.writeByte(tiles.size()); d.writeByte(walls.size());
        // wall -1 makes rect() omit the wall byte for the wall entries themselves.
        for (int i = 0; i < walls.size(); i++) rect(d, -1, 0, GAP_Y, i % 8 * 32, (rows + i / 8) * 16, 32, 16);
        for (int i = 0; i < tiles.size(); i++) {
            String wall = tiles.get(i)[4];
            int wi = -1;
            // The last wall with that name wins; "-" leaves wi at -1, which & 0xFF writes as 0xFF.
            for (int k = 0; k < walls.size(); k++) if (walls.get(k)[1].equals(wall)) wi = k;
            if (wi < 0 && !wall.equals("-")) throw new IllegalStateException("unknown wall " + wall);
            rect(d, wi & 0xFF, 0, 0, i % 8 * 32, i / 8 * 16, 32, 16);
        }
        // All 47 groups are written, empty ones as a zero count, so the group number equals the
        // table position.
        d.writeByte(groups.size());
        for (List<Obj> grp : groups) {
            d.writeByte(grp.size());
            for (Obj o : grp) {
                d.writeShort(o.offX); d.writeShort(o.offY);
                d.writeShort(o.imgX); d.writeShort(o.imgY); d.writeShort(o.w); d.writeShort(o.h);
                // Bit 0 is always set and bit 1 marks a walkable object.
                d.writeByte(1 | (o.walk ? 2 : 0));
                d.writeByte(o.tall ? TALL.length / 2 : 0);
                if (o.tall) for (int v : TALL) d.writeByte(v);
                d.writeByte(0);
            }
        }
        // The same variable now writes the separate wmaps stream.
        d = new DataOutputStream(wmaps);
        d.writeByte(levels.length);
        for (Level l : levels) writeLevel(d, l);
        ResGen.put("w.fbw", fbw.toByteArray());
        ResGen.put("wmaps", wmaps.toByteArray());
    }

    static void rect(DataOutputStream d, int wall, int offX, int offY, int x, int y, int w, int h) throws IOException {
        // Only tile entries carry the wall byte; offsets are bytes and the rect fields shorts.
        if (wall >= 0) d.writeByte(wall);
        d.writeByte(offX); d.writeByte(offY);
        d.writeShort(x); d.writeShort(y); d.writeShort(w); d.writeShort(h);
    }

    static void readObjects(File f) throws IOException {
        // Every group exists up front so any group number read below can be indexed.
        for (int g = 0; g < IMAGE_GROUPS + ANIMATIONS; g++) groups.add(new ArrayList<Obj>());
        for (String line : Texts.lines(f)) {
            List<String> t = WorldArt.tokens(line);
            if (!t.get(0).equals("img") && !t.get(0).equals("anim")) continue;
            Obj o = new Obj();
            // Animation groups are numbered from IMAGE_GROUPS, so "anim 0" becomes group 27.
            o.group = Integer.parseInt(t.get(1)) + (t.get(0).equals("anim") ? IMAGE_GROUPS : 0);
            o.index = Integer.parseInt(t.get(2));
            o.name = t.get(3);
            o.walk = t.get(4).contains("w");
            o.tall = t.get(4).contains("t");
            o.spec = t.subList(5, t.size());
            List<Obj> grp = groups.get(o.group);
            // The list position is the object's number in the atlas and the .lqa, so indexes must
            // follow file order.
            if (o.index != grp.size()) throw new IllegalStateException(o.name + ": indexes of group " + o.group + " must run 0,1,..");
            grp.add(o);
            objects.put(o.name, o);
            // A furby takes index 0 and its portrait index 1, so the group's next object line must
            // use index 2.
            if (o.spec.get(0).equals("furby")) { // animation 1 = the portrait, as object 1 of the group
                Obj face = new Obj();
                face.name = o.name + "-face"; face.group = o.group; face.index = 1; face.tall = true; face.spec = o.spec;
                grp.add(face);
            }
        }
    }

    /** Atlas of an image group; sets every object's rect and its offset from the tile's top-left corner. */
    static BufferedImage imageGroup(List<Obj> grp) {
        List<BufferedImage> imgs = new ArrayList<BufferedImage>();
        List<int[]> crops = new ArrayList<int[]>();
        for (Obj o : grp) {
            BufferedImage c = WorldArt.canvas();
            WorldArt.paint(Art.g(c), o.spec, WorldArt.AX, WorldArt.AY);
            imgs.add(c);
            crops.add(WorldArt.bounds(c));
        }
        int[][] pos = new int[grp.size()][];
        BufferedImage atlas = WorldArt.pack(imgs, crops, 256, pos);
        for (int i = 0; i < grp.size(); i++) {
            Obj o = grp.get(i);
            int[] c = crops.get(i);
            o.imgX = pos[i][0]; o.imgY = pos[i][1]; o.w = c[2]; o.h = c[3];
            o.offX = GAP_X + c[0] - WorldArt.AX;
            o.offY = GAP_Y + c[1] - WorldArt.AY;
        }
        return atlas;
    }

    /** wo<i>.lqa: animation j = object j of the group; the anchor is the tile centre (or a furby's feet). */
    static byte[] animation(List<Obj> grp, int file) {
        // Each furby adds two step arrays while its portrait entry is skipped, so the number of
        // animation j still equals object index j.
        if (grp.isEmpty()) throw new IllegalStateException("wo" + file + ".lqa has no animation");
        List<BufferedImage> imgs = new ArrayList<BufferedImage>();
        List<int[]> steps = new ArrayList<int[]>(); // per animation: frame numbers and durations
        for (Obj o : grp) {
            if (o.spec.get(0).equals("furby")) {
                if (o.index == 1) continue;
                Color body = WorldArt.col(o.spec.get(1)), hat = WorldArt.col(o.spec.get(3));
                int n = imgs.size();
                for (int k = 0; k < 5; k++) { // map, map blinking, portrait, portrait talking, portrait blinking
                    BufferedImage c = WorldArt.canvas();
                    Graphics2D g = Art.g(c);
                    // Portrait frames are clipped to the rows above the anchor, so the feet are
                    // cut off.
                    if (k >= 2) g.setClip(0, 0, WorldArt.CANVAS, WorldArt.AY); // the portrait stands on the anchor, without feet
                    // Frames 0-1 are drawn at scale 1 on the anchor, and frames 2-4 at scale 1.1,
                    // 5 pixels lower; frames 1 and 4 blink and frame 3 talks.
                    WorldArt.furby(g, WorldArt.AX, k < 2 ? WorldArt.AY : WorldArt.AY + 5, k < 2 ? 1 : 1.1, body, o.spec.get(2), hat,
                        k == 1 || k == 4, k == 3);
                    imgs.add(c);
                }
                // Steps pair a frame number with milliseconds: idle 2400, then a 160 ms blink.
                steps.add(new int[] {n, 2400, n + 1, 160});
                steps.add(new int[] {n + 2, 300, n + 3, 250, n + 2, 250, n + 3, 250, n + 2, 1400, n + 4, 160});
                continue;
            }
            String[] ms = o.spec.get(0).split(",");
            // Token 0 lists comma-separated durations, and the remaining tokens are split on '|'
            // into one frame each: "100,200 a b | c" makes frame "a b" for 100 ms and "c" for 200
            // ms.
            String[] frames = String.join(" ", o.spec.subList(1, o.spec.size())).split("\\|");
            if (frames.length != ms.length) throw new IllegalStateException(o.name + ": frames and durations differ");
            int[] st = new int[ms.length * 2];
            for (int k = 0; k < ms.length; k++) {
                BufferedImage c = WorldArt.canvas();
                WorldArt.paint(Art.g(c), WorldArt.tokens(frames[k]), WorldArt.AX, WorldArt.AY);
                st[2 * k] = imgs.size(); st[2 * k + 1] = Integer.parseInt(ms[k]);
                imgs.add(c);
            }
            steps.add(st);
        }
        List<int[]> crops = new ArrayList<int[]>();
        for (BufferedImage c : imgs) crops.add(WorldArt.bounds(c));
        int[][] pos = new int[imgs.size()][];
        BufferedImage atlas = WorldArt.pack(imgs, crops, 250, pos);
        Lqa lqa = new Lqa();
        for (int i = 0; i < imgs.size(); i++) {
            int[] c = crops.get(i);
            // Lqa writes sprite y, w and h as bytes, so each must fit in 0..255.
            if (pos[i][1] > 255 || c[2] > 255 || c[3] > 255) throw new IllegalStateException("wo" + file + ".lqa atlas too big");
            // Frame offsets are measured from the anchor to the crop's top-left corner.
            lqa.frame(lqa.sprite(pos[i][0], pos[i][1], c[2], c[3]), c[0] - WorldArt.AX, c[1] - WorldArt.AY);
        }
        for (int[] st : steps) lqa.animation(st);
        return lqa.toBytes(Png.encode(atlas));
    }

    static Level readLevel(File f, int num) throws IOException {
        Level l = new Level();
        l.name = MAPS[num];
        List<String> terrain = new ArrayList<String>(), heights = new ArrayList<String>();
        List<String> section = null;
        for (String line : Texts.lines(f)) {
            // After a "terrain" or "height" header, single-token lines are rows of that section; a
            // line of several tokens ends it.
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            if (s.equals("terrain")) { section = terrain; continue; }
            if (s.equals("height")) { section = heights; continue; }
            String[] t = s.split("\\s+");
            if (t.length == 1 && section != null) { section.add(s); continue; }
            section = null;
            if (t[0].equals("gate")) {
                // Tokens 1-2 are the gate cell, 3 the target map name and 4-5 the target cell; the
                // map index is stored last.
                l.gates.add(new int[] {num(t[1]), num(t[2]), num(t[4]), num(t[5]), Arrays.asList(MAPS).indexOf(t[3])});
                if (l.gates.get(l.gates.size() - 1)[4] < 0) throw new IllegalStateException(f + ": unknown map " + t[3]);
            } else {
                Obj o = objects.get(t[0]);
                if (o == null) throw new IllegalStateException(f + ": unknown object " + t[0]);
                l.objs.add(new int[] {o.group, o.index, num(t[1]), num(t[2])});
            }
        }
        // objects are painted in list order: back to front
        l.objs.sort((a, b) -> a[2] + a[3] != b[2] + b[3] ? a[2] + a[3] - b[2] - b[3] : a[2] - b[2]);
        l.h = terrain.size();
        l.w = terrain.get(0).length();
        // The height rows must match the terrain rows, and there may be at most 64 objects.
        if (heights.size() != l.h || l.objs.size() > 64) throw new IllegalStateException(f + ": height rows or >64 objects");
        l.cells = new short[l.w * l.h];
        for (int y = 0; y < l.h; y++) {
            if (terrain.get(y).length() != l.w || heights.get(y).length() != l.w) throw new IllegalStateException(f + ": row " + y + " length");
            for (int x = 0; x < l.w; x++) {
                char c = terrain.get(y).charAt(x);
                // The height is one hex digit, 0..15, which fills bits 11-14.
                int t = tileChars.indexOf(c), hgt = Character.digit(heights.get(y).charAt(x), 16);
                // '_' is empty whatever its height character.
                if (c == '_') { l.cells[y * l.w + x] = -1; continue; }
                if (t < 0 || hgt < 0) throw new IllegalStateException(f + ": bad cell " + x + "," + y);
                // Tile 3 at height 'a' (10) and walkable gives 3 | 0x5000 | 0x8000 = 0xD003, a
                // negative short.
                l.cells[y * l.w + x] = (short) (t | hgt << 11 | (tiles.get(t)[3].equals("1") ? 0x8000 : 0));
            }
        }
        return l;
    }

    static int num(String s) { return Integer.parseInt(s); }

    static void writeLevel(DataOutputStream d, Level l) throws IOException {
        d.writeByte(l.w); d.writeByte(l.h);
        d.writeByte(l.gates.size());
        for (int[] g : l.gates) for (int v : g) d.writeByte(v);
        for (short c : l.cells) d.writeShort(c);
        // Repaint lists: higher tiles in front of a cell where the player (or an object) stands are painted over it.
        boolean[] occupied = new boolean[l.w * l.h];
        // Marks the cells that hold objects; objs entries are {group, index, x, y}.
        for (int[] o : l.objs) occupied[o[3] * l.w + o[2]] = true;
        List<int[]> lists = new ArrayList<int[]>();
        for (int i = 0; i < l.cells.length; i++) {
            int x = i % l.w, y = i / l.w;
            // Only non-empty cells that are walkable or hold an object get a list.
            if (l.empty(x, y) || !l.walk(x, y) && !occupied[i]) continue;
            List<Integer> list = new ArrayList<Integer>();
            list.add(i);
            for (int dy = 0; dy <= 3; dy++) {
                for (int dx = 0; dx <= 3; dx++) {
                    int nx = x + dx, ny = y + dy;
                    // The neighbours checked lie down and right within 3 steps, with |dx - dy| <=
                    // 1: (1,0), (0,1), (1,1), (2,1), (1,2), (2,2), (3,2), (2,3), (3,3).
                    if (dx + dy == 0 || Math.abs(dx - dy) > 1 || nx >= l.w || ny >= l.h || l.empty(nx, ny)) continue;
                    // The required rise grows with distance: (1,1) needs 1, (2,1) needs 2 and
                    // (3,3) needs 5.
                    if (l.height(nx, ny) - l.height(x, y) >= Math.max(1, dx + dy - 1)) list.add(ny * l.w + nx);
                }
            }
            // Element 0 is the cell itself, so a list is kept only if at least one higher
            // neighbour was found.
            if (list.size() > 1) {
                int[] a = new int[list.size()];
                for (int k = 0; k < a.length; k++) a[k] = list.get(k);
                lists.add(a);
            }
        }
        if (lists.size() > 255) throw new IllegalStateException(l.name + ": " + lists.size() + " repaint lists");
        d.writeByte(lists.size());
        for (int[] a : lists) {
            d.writeByte(a.length);
            for (int v : a) d.writeShort(v);
        }
        d.writeByte(l.objs.size());
        for (int[] o : l.objs) {
            // Bit 7 marks animation groups, and the group keeps its IMAGE_GROUPS offset: group 27
            // is written as 0x9B.
            d.writeByte(o[0] < IMAGE_GROUPS ? o[0] : 0x80 | o[0]);
            d.writeByte(o[1]); d.writeByte(o[2]); d.writeByte(o[3]);
        }
    }
}
