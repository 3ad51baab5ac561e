/*
 * Paints the build-time art for an isometric world into images. It makes a tile set of 32x16
 * diamond tiles with wall strips below them, object sprites built from space-separated primitive
 * tokens on 128x128 canvases anchored at the tile centre, and furby figures at any scale. Sprites
 * are painted onto canvas() with paint, box and furby, cropped by bounds to their opaque pixels,
 * and gathered by pack into one shelf-packed atlas that records where each crop went. Colours come
 * as hex strings read by col and darkened or lightened by shade, and every image comes from
 * Png.image.
 */
package resgen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Flat-shape painting for the world: tile set, object sprites described in objects.txt, furbies. */
class WorldArt {
    /**
     * TW by TH is one tile cell, CANVAS is the side of a sprite canvas, and (AX, AY) is the tile
     * centre on that canvas.
     */
    static final int TW = 32, TH = 16, CANVAS = 128, AX = 64, AY = 96;

    /**
     * The hex digits become an RGB int, so "102030" gives red 16, green 32, blue 48; any bits
     * above 24 are dropped, and text that is not hex throws NumberFormatException.
     */
    static Color col(String hex) { return new Color(Integer.parseInt(hex, 16)); }

    /**
     * A factor up to 1 scales each channel toward black, so 100 at 0.82 gives 82. Above 1, mix
     * moves it toward white by f - 1, so 100 at 1.45 gives 169; beyond 2 a channel passes 255 and
     * Color throws.
     */
    static Color shade(Color c, double f) {
        return f <= 1 ? new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f))
            : new Color(mix(c.getRed(), f), mix(c.getGreen(), f), mix(c.getBlue(), f));
    }

    /**
     * Adds the fraction f - 1 of the channel's distance to 255 and truncates.
     */
    private static int mix(int v, double f) { return (int) (v + (255 - v) * (f - 1)); }

    /**
     * r is the row's distance from the nearer tip, so row 0 covers only x 15..16 and rows 7 and 8
     * cover 1..30. Columns 0 and 31 and any y outside 0..15 are never inside.
     */
    static boolean inDiamond(int x, int y) {
        int r = y < 8 ? y : 15 - y;
        return y >= 0 && y < TH && x >= 15 - 2 * r && x <= 16 + 2 * r;
    }

    /** Lowest diamond row of column x (1..30). */
    static int bottom(int x) { return Math.min((x + 15) / 2, (46 - x) / 2); }

    /** Tiles 8 a row from (0,0), then the walls 8 a row; every cell is 32x16. Tile line: c name walk wall colour [pattern colours]. */
    static BufferedImage tileSet(List<String[]> tiles, List<String[]> walls) {
        // Ceiling division: 9 tiles need 2 rows, and the walls start on the row after the last
        // tile row.
        int tileRows = (tiles.size() + 7) / 8;
        BufferedImage img = Png.image(8 * TW, (tileRows + (walls.size() + 7) / 8) * TH);
        // The fixed seed repeats the scattered marks and wall dots on every build, but one
        // generator serves all tiles and walls, so adding or reordering entries shifts every
        // random mark after it.
        java.util.Random rnd = new java.util.Random(7);
        for (int i = 0; i < tiles.size(); i++) {
            String[] t = tiles.get(i);
            // Tile i sits at column i % 8, row i / 8; tile 10 lands at (64, 16).
            int ox = i % 8 * TW, oy = i / 8 * TH;
            // Field 5 is the base colour, field 6 the optional pattern, and fields 7 and 8 its
            // colours; the earlier fields are not read here.
            Color base = col(t[5]);
            String pat = t.length > 6 ? t[6] : "";
            // With no pattern colour c1 is 0, an ARGB value with zero alpha, and c2 falls back to
            // c1.
            int c1 = t.length > 7 ? col(t[7]).getRGB() : 0, c2 = t.length > 8 ? col(t[8]).getRGB() : c1;
            for (int y = 0; y < TH; y++) {
                for (int x = 0; x < TW; x++) {
                    if (!inDiamond(x, y)) continue;
                    // a and b are phases 0..7 along the two diagonals; adding 8 keeps the
                    // remainder non-negative, so x 10, y 1 gives 2 - 10 = -8 and a = 0, a line
                    // pixel for planks.
                    int a = ((2 * y - x) % 8 + 8) % 8, b = ((2 * y + x) % 8 + 8) % 8;
                    // Planks draw one diagonal every 8 pixels, grid draws both, stripes draw every
                    // 6 along the other diagonal, and furrows draw 2 of every 6; the +64 keeps 2y
                    // - x positive, since it is never below -31. Any other pattern draws no lines.
                    boolean line = pat.equals("planks") ? a == 0 : pat.equals("grid") ? a == 0 || b == 0
                        : pat.equals("stripes") ? (2 * y + x) % 6 == 0 : pat.equals("furrows") && ((2 * y - x + 64) % 6) < 2;
                    img.setRGB(ox + x, oy + y, line ? c1 : base.getRGB());
                }
            }
            // Dots scatter 22 single pixels, flowers 10 two-pixel marks and waves 4 five-pixel
            // runs; other patterns draw nothing and draw no random numbers.
            int n = pat.equals("dots") ? 22 : pat.equals("flowers") ? 10 : pat.equals("waves") ? 4 : 0;
            for (int k = 0; k < n; k++) {
                int x = rnd.nextInt(TW), y = rnd.nextInt(TH), len = pat.equals("waves") ? 5 : pat.equals("flowers") ? 2 : 1;
                for (int d = 0; d < len; d++) {
                    // A pixel is set only when both it and the run's start lie in the diamond, and
                    // odd marks take c2.
                    if (inDiamond(x + d, y) && inDiamond(x, y)) img.setRGB(ox + x + d, oy + y, k % 2 == 1 ? c2 : c1);
                }
            }
        }
        for (int i = 0; i < walls.size(); i++) {
            String[] w = walls.get(i);
            // Wall cells fill rows below all the tile rows, again 8 a row.
            int ox = i % 8 * TW, oy = (tileRows + i / 8) * TH;
            // Fields 2 and 3 colour the left and right halves, and field 4 is the optional
            // pattern.
            String pat = w.length > 4 ? w[4] : "";
            for (int x = 1; x < 31; x++) {
                Color c = col(w[x < 16 ? 2 : 3]);
                for (int k = 0; k < 8; k++) {
                    // The bottom row is always dark. Bricks add a mortar row at k 3 and joints
                    // every 8 columns, offset by 4 between the upper and lower course. Boards
                    // darken every 4th column, and dots darken about one pixel in five, drawing
                    // from the shared generator.
                    boolean dark = k == 7 || pat.equals("bricks") && (k == 3 || (x + (k < 4 ? 0 : 4)) % 8 == 0)
                        || pat.equals("boards") && x % 4 == 0 || pat.equals("dots") && rnd.nextInt(5) == 0;
                    // Each column is an 8-pixel strip ending at the diamond's lowest row in that
                    // column: x 1 covers rows 1..8 and x 15 covers rows 8..15.
                    img.setRGB(ox + x, oy + bottom(x) - 7 + k, (dark ? shade(c, 0.82) : c).getRGB());
                }
            }
        }
        return img;
    }

    /** A sprite painted with the tile centre at (AX, AY) of a fresh canvas. */
    static BufferedImage canvas() { return Png.image(CANVAS, CANVAS); }

    /** Paints primitives (tokens joined by "+"): rect, ell, oval, poly, box, spark. */
    static void paint(Graphics2D g, List<String> tok, int ax, int ay) {
        // Each group runs up to the next "+" token, and its first token names the primitive.
        for (int i = 0; i < tok.size();) {
            int j = i;
            while (j < tok.size() && !tok.get(j).equals("+")) j++;
            String[] p = tok.subList(i, j).toArray(new String[0]);
            double[] v = new double[p.length];
            for (int k = 1; k < p.length; k++) {
                // Tokens after the name that look numeric become numbers; colour tokens and other
                // words become 0 but are still read as text through p.
                v[k] = p[k].matches("-?[0-9.]+") ? Double.parseDouble(p[k]) : 0;
            }
            int n = p.length;
            // An empty group, as from a leading "+" or two "+" tokens in a row, leaves p empty, so
            // p[0] throws.
            switch (p[0]) {
                // rect, ell and oval take x y w h colour relative to the anchor; ell fills the
                // oval and oval only outlines it.
                case "rect": g.setColor(col(p[5])); g.fillRect(ax + (int) v[1], ay + (int) v[2], (int) v[3], (int) v[4]); break;
                case "ell": g.setColor(col(p[5])); g.fillOval(ax + (int) v[1], ay + (int) v[2], (int) v[3], (int) v[4]); break;
                case "oval": g.setColor(col(p[5])); g.drawOval(ax + (int) v[1], ay + (int) v[2], (int) v[3], (int) v[4]); break;
                // A 5x1 and a 1x5 bar cross at (x, y) with a white centre pixel.
                case "spark":
                    g.setColor(new Color(0xFFF6A0));
                    g.fillRect(ax + (int) v[1] - 2, ay + (int) v[2], 5, 1);
                    g.fillRect(ax + (int) v[1], ay + (int) v[2] - 2, 1, 5);
                    g.setColor(Color.WHITE);
                    g.fillRect(ax + (int) v[1], ay + (int) v[2], 1, 1);
                    break;
                case "poly": {
                    // The layout is poly colour x1 y1 x2 y2 ..., so 8 tokens give 3 points and an
                    // unpaired last value is ignored.
                    int[] xs = new int[(n - 2) / 2], ys = new int[(n - 2) / 2];
                    for (int k = 0; k < xs.length; k++) { xs[k] = ax + (int) v[2 + 2 * k]; ys[k] = ay + (int) v[3 + 2 * k]; }
                    g.setColor(col(p[1]));
                    g.fillPolygon(xs, ys, xs.length);
                    break;
                }
                // The layout is box u0 v0 u1 v1 z0 z1 colour.
                case "box": box(g, ax, ay, v[1], v[2], v[3], v[4], v[5], v[6], col(p[7])); break;
                default: throw new IllegalArgumentException("unknown primitive " + p[0]);
            }
            // Skips the "+" so the next group starts after it.
            i = j + 1;
        }
    }

    /** Iso box over tile coordinates [u0,u1]x[v0,v1] (tile centre = 0), z0..z1 pixels up; shows top, +v and +u faces. */
    static void box(Graphics2D g, int ax, int ay, double u0, double v0, double u1, double v1, double z0, double z1, Color c) {
        // The left face lies on v = v1 and the right face on u = u1; the top is painted last so it
        // covers their shared edges.
        double[][] top = {{u0, v0, z1}, {u1, v0, z1}, {u1, v1, z1}, {u0, v1, z1}};
        double[][] left = {{u0, v1, z1}, {u1, v1, z1}, {u1, v1, z0}, {u0, v1, z0}};
        double[][] right = {{u1, v0, z1}, {u1, v1, z1}, {u1, v1, z0}, {u1, v0, z0}};
        face(g, ax, ay, left, shade(c, 0.82));
        face(g, ax, ay, right, shade(c, 0.66));
        face(g, ax, ay, top, c);
    }

    private static void face(Graphics2D g, int ax, int ay, double[][] pts, Color c) {
        int[] xs = new int[4], ys = new int[4];
        for (int k = 0; k < 4; k++) {
            // One tile spans 1 unit in u and in v about the centre: u 0.5, v -0.5 maps to (16, 0),
            // the right tip, and z lifts the point by that many pixels.
            xs[k] = ax + (int) Math.round((pts[k][0] - pts[k][1]) * 16);
            ys[k] = ay + (int) Math.round((pts[k][0] + pts[k][1]) * 8 - pts[k][2]);
        }
        g.setColor(c);
        g.fillPolygon(xs, ys, 4);
        // Stroking the outline in the same colour also paints the border pixels that a fill alone
        // can skip, so adjacent faces meet without gaps.
        g.drawPolygon(xs, ys, 4);
    }

    /** A furby: feet at (ax, ay), scale s. eyes: 0 open, 1 closed; mouth open when talk. */
    static void furby(Graphics2D g, int ax, int ay, double s, Color body, String hat, Color hc, boolean blink, boolean talk) {
        Color light = shade(body, 1.45), dark = shade(body, 0.7), beak = new Color(0xF39C12);
        // Every offset below is in unscaled pixels from the feet; negative y is upward.
        P p = new P(g, ax, ay, s);
        // A bib replaces the plain body with a dark ring around a body-coloured ellipse, which is
        // why the body at the next body step is skipped for it.
        if (hat.equals("bib")) { p.fill(dark); p.ell(-12, -23, 24, 22); p.fill(body); p.ell(-11, -22, 22, 21); }
        p.fill(dark);
        p.poly(-9, -15, -4, -19, -13, -31);
        p.poly(9, -15, 4, -19, 13, -31);
        p.fill(light);
        p.poly(-8, -17, -6, -19, -11, -27);
        p.poly(8, -17, 6, -19, 11, -27);
        p.fill(body);
        // Light-tinted ear insets are already drawn, so the body ellipse goes over their lower
        // ends.
        if (!hat.equals("bib")) p.ell(-10, -22, 20, 21);
        p.fill(light);
        p.ell(-6, -13, 12, 11);
        // The beard covers the lower face in white and adds two brows in a darkened hat colour.
        if (hat.equals("beard")) { p.fill(Color.WHITE); p.ell(-7, -10, 14, 10); p.fill(shade(hc, 0.8)); p.rect(-8, -20, 6, 1); p.rect(2, -20, 6, 1); }
        if (blink) {
            p.fill(Color.BLACK); p.rect(-7, -15, 6, 1); p.rect(1, -15, 6, 1);
        } else {
            p.fill(Color.WHITE); p.ell(-8, -19, 7, 8); p.ell(1, -19, 7, 8);
            p.fill(new Color(0x2C1A10)); p.ell(-6, -17, 4, 5); p.ell(3, -17, 4, 5);
            p.fill(Color.WHITE); p.rect(-5, -17, 1, 1); p.rect(4, -17, 1, 1);
        }
        p.fill(beak);
        p.poly(-3, -11, 3, -11, 0, -7);
        // The fill goes back to the beak colour so that the feet drawn next keep it.
        if (talk) { p.fill(new Color(0xB0651A)); p.poly(-2, -8, 2, -8, 0, -5); p.fill(beak); }
        p.ell(-9, -3, 8, 4);
        p.ell(1, -3, 8, 4);
        // Hats paint in hc unless they switch colour themselves; unknown names, including "beard",
        // draw no hat.
        p.fill(hc);
        switch (hat) {
            case "witch": p.poly(-12, -22, 12, -22, 2, -40); p.rect(-14, -23, 28, 3); p.fill(new Color(0xE5B53A)); p.rect(-8, -26, 16, 2); break;
            case "chef": p.ell(-9, -37, 18, 13); p.rect(-7, -28, 14, 7); break;
            case "band": p.rect(-10, -24, 20, 3); p.fill(new Color(0xE74C3C)); p.rect(-10, -23, 20, 1); break;
            case "ranger": p.rect(-14, -24, 28, 3); p.rect(-7, -31, 14, 8); p.fill(new Color(0xC0392B)); p.rect(-7, -26, 14, 2); break;
            case "straw": p.ell(-16, -27, 32, 7); p.ell(-8, -34, 16, 11); p.fill(new Color(0xC0392B)); p.rect(-8, -27, 16, 2); break;
            case "cap": p.ell(-10, -29, 20, 12); p.rect(0, -24, 13, 3); break;
            case "flower": p.ell(3, -30, 5, 5); p.ell(8, -30, 5, 5); p.ell(5, -34, 5, 5); p.ell(5, -26, 5, 5); p.fill(new Color(0xE74C3C)); p.ell(6, -30, 4, 4); break;
            // The bow tie goes under the beak in the hat colour, then a cap in a fixed colour goes
            // on top.
            case "bowtie": p.poly(-6, -6, 0, -4, -6, -1); p.poly(6, -6, 0, -4, 6, -1); p.fill(new Color(0x16A085)); p.ell(-9, -29, 18, 9); p.rect(-12, -24, 12, 2); break;
            case "hardhat": p.ell(-10, -31, 20, 14); p.rect(-12, -25, 24, 3); break;
            case "tophat": p.rect(-7, -37, 14, 13); p.rect(-11, -25, 22, 3); p.fill(new Color(0xC0392B)); p.rect(-7, -28, 14, 2); break;
            case "bib": p.fill(Color.WHITE); p.poly(-6, -7, 6, -7, 0, 0); p.fill(new Color(0xE74C3C)); p.rect(-1, -5, 2, 2); break;
            default: break;
        }
    }

    /** Scaled painter relative to an anchor. */
    static class P {
        /**
         * Keeps the graphics, anchor and scale fixed; every call paints with the colour last set
         * by fill.
         */
        final Graphics2D g; final int ax, ay; final double s;
        P(Graphics2D g, int ax, int ay, double s) { this.g = g; this.ax = ax; this.ay = ay; this.s = s; }
        /**
         * The offset is scaled, then rounded: s 1.5 and v -15 give -22.5, which rounds to -22.
         */
        int x(double v) { return ax + (int) Math.round(v * s); }
        int y(double v) { return ay + (int) Math.round(v * s); }
        /**
         * Sizes are at least 1, so s 0.5 and w 0.8 give 0.4, which rounds to 0 and becomes 1; a
         * shape never vanishes at small scale.
         */
        int d(double v) { return Math.max(1, (int) Math.round(v * s)); }
        void fill(Color c) { g.setColor(c); }
        void rect(double x, double y, double w, double h) { g.fillRect(x(x), y(y), d(w), d(h)); }
        void ell(double x, double y, double w, double h) { g.fillOval(x(x), y(y), d(w), d(h)); }
        /**
         * Values pair up as x, y; an odd last value is ignored.
         */
        void poly(double... v) {
            int[] xs = new int[v.length / 2], ys = new int[v.length / 2];
            for (int k = 0; k < xs.length; k++) { xs[k] = x(v[2 * k]); ys[k] = y(v[2 * k + 1]); }
            g.fillPolygon(xs, ys, xs.length);
        }
    }

    /** Bounds {x, y, w, h} of the non-transparent pixels (at least 1x1). */
    static int[] bounds(BufferedImage img) {
        // The starting box is inverted, so the first opaque pixel sets both corners, and x1 stays
        // -1 only if none is found.
        int x0 = img.getWidth(), y0 = img.getHeight(), x1 = -1, y1 = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // A pixel counts when its alpha byte is non-zero.
                if ((img.getRGB(x, y) >>> 24) != 0) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            }
        }
        // A fully transparent canvas yields a 1x1 box at the anchor, so pack never crops a zero
        // size.
        return x1 < 0 ? new int[] {AX, AY, 1, 1} : new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
    }

    /** Shelf-packs the crops {x,y,w,h} of the canvases into one atlas; pos[i] receives the atlas {x, y}. */
    static BufferedImage pack(List<BufferedImage> imgs, List<int[]> crops, int maxW, int[][] pos) {
        // w starts at 1, so an empty list still gives a 1x1 atlas.
        int x = 0, y = 0, rowH = 0, w = 1;
        for (int i = 0; i < crops.size(); i++) {
            int[] c = crops.get(i);
            // A crop that would pass maxW starts a new shelf below the tallest crop of the current
            // one. With maxW 100, widths 60 and 50 go to (0, 0) and (0, rowH). A crop wider than
            // maxW still takes a shelf of its own and widens the atlas.
            if (x + c[2] > maxW) { x = 0; y += rowH; rowH = 0; }
            // pos must hold at least crops.size() entries, and imgs must line up with crops by
            // index.
            pos[i] = new int[] {x, y};
            x += c[2]; rowH = Math.max(rowH, c[3]); w = Math.max(w, x);
        }
        BufferedImage atlas = Png.image(w, Math.max(1, y + rowH));
        Graphics2D g = atlas.createGraphics();
        for (int i = 0; i < crops.size(); i++) {
            int[] c = crops.get(i);
            // Only the cropped region of each canvas is copied to its recorded spot.
            g.drawImage(imgs.get(i).getSubimage(c[0], c[1], c[2], c[3]), pos[i][0], pos[i][1], null);
        }
        g.dispose();
        return atlas;
    }

    /**
     * Trims, then splits on whitespace runs into a list that can be changed; a blank string yields
     * one empty token.
     */
    static List<String> tokens(String s) { return new ArrayList<String>(Arrays.asList(s.trim().split("\\s+"))); }
}
