/*
 * Draws the game's generated images with Java2D shapes on BufferedImages and stores each through
 * ResGen.put, either as PNG bytes via put or as an Lqa file built from a sheet plus its sprite,
 * frame and animation tables. build runs Fonts.build before the generators, which draw their words
 * with Fonts.text. The small helpers set a colour and fill in one call, so no colour choice
 * carries from one call to the next. at() hands out transformed copies so callers can draw in
 * local coordinates. The creature drawer furby and the 16x16 icon routine are shared: the cover,
 * the ending, the HUD buttons and the furby and item sheets reuse them.
 */
package resgen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** Generates the PLACEHOLDER art: every image and animation is built from flat shapes in plain colours
 *  (no antialiasing, no system fonts; words use the pixel font of Fonts). Nothing here is real artwork. */
public class Art {
    /**
     * Plain 0xRRGGBB values; the fill helpers wrap them in new Color(int), which ignores any top
     * byte and gives an opaque colour.
     */
    static final int DARK = 0x2D3F07, OLIVE = 0x5D6938, OLIVE_LIGHT = 0x95A76F, BEAK = 0xF5A623, PINK = 0xF4A7B9;
    /**
     * These carry an 0xFF top byte because they also go to BufferedImage.setRGB, where the top
     * byte of an ARGB int is alpha, and to Fonts.text; new Color(int) drops that byte, so they
     * work in the fill helpers as well.
     */
    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, YELLOW = 0xFFFFE040;
    /** Fur colours {body, dark, light}: adult, baby, then party guests. */
    static final int[][] FUR = {{0xA77BCA, 0x6E4A8E, 0xEAD9F3}, {0xF6D55C, 0xC08F22, 0xFFF4C8},
        {0xF28DB2, 0xB04F76, 0xFBD9E6}, {0x6FB4E8, 0x3A74A8, 0xD6ECFA}, {0x7CC46A, 0x468A38, 0xDDF2D5}};
    /**
     * FRONT to LEFT are view values compared with ==, while STEP, CLOSED, WHISTLE and CROUCH are
     * separate bits tested with &, so they can be combined, e.g. CLOSED | CROUCH = 10; LEFT is not
     * drawn directly but mirrored from RIGHT in furby.
     */
    static final int FRONT = 0, RIGHT = 1, BACK = 2, LEFT = 3, STEP = 1, CLOSED = 2, WHISTLE = 4, CROUCH = 8;

    /**
     * The two .lqa sheets differ only in cell size and fur: the adult is drawn at its 24x28 design
     * size (scale 1), the baby shrunk to 16x20, i.e. scale 16/24 by 20/28.
     */
    static void build() throws IOException {
        Fonts.build();
        logos();
        menu();
        hud();
        island();
        panoramics();
        ResGen.put("furby.lqa", furbyLqa(24, 28, FUR[0]));
        ResGen.put("bebe.lqa", furbyLqa(16, 20, FUR[1]));
        items();
        dust();
    }

    // ---- drawing helpers ----------------------------------------------------------------------------
    static Graphics2D g(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing off keeps shape edges in the flat palette colours instead of blending them
        // into in-between pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        return g;
    }

    /** A copy of g moved to (x,y) and scaled. */
    static Graphics2D at(Graphics2D g, double x, double y, double sx, double sy) {
        // The copy starts with g's current transform and clip; translating before scaling means x
        // and y are in g's units while sx and sy affect only what is drawn through the copy, and g
        // itself is left unchanged.
        Graphics2D t = (Graphics2D) g.create();
        t.translate(x, y);
        t.scale(sx, sy);
        return t;
    }

    static void put(String name, BufferedImage img) {
        ResGen.put(name, Png.encode(img));
    }

    static Polygon poly(int... xy) {
        Polygon p = new Polygon();
        // Reads the varargs as x,y pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last x.
        for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
        return p;
    }

    static void fill(Graphics2D g, int rgb, Shape s) {
        g.setColor(new Color(rgb));
        g.fill(s);
    }

    static void poly(Graphics2D g, int rgb, int... xy) {
        fill(g, rgb, poly(xy));
    }

    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillOval(x, y, w, h);
    }

    static void line(Graphics2D g, int rgb, int x1, int y1, int x2, int y2) {
        g.setColor(new Color(rgb));
        g.drawLine(x1, y1, x2, y2);
    }

    static RoundRectangle2D round(int x, int y, int w, int h, int arc) {
        return new RoundRectangle2D.Float(x, y, w, h, arc, arc);
    }

    /** s filled with rgb inside a 1 px edge. */
    static void outlined(Graphics2D g, Shape s, int rgb, int edge) {
        // d runs over the nine offsets (d % 3 - 1, d / 3 - 1), from (-1,-1) at d = 0 to (1,1) at d
        // = 8, so the edge colour covers the shape grown by one pixel each way; the final fill in
        // rgb then leaves only a 1 px ring of edge.
        for (int d = 0; d < 9; d++) fill(at(g, d % 3 - 1, d / 3 - 1, 1, 1), edge, s);
        fill(g, rgb, s);
    }

    static Shape moon(int x, int y, int d) {
        Area a = new Area(new Ellipse2D.Float(x, y, d, d));
        // A crescent: the disc minus an equal disc shifted right by 0.35 d and up by 0.2 d; for d
        // = 10 at (1,1) the cut-out disc sits at (4.5, -1).
        a.subtract(new Area(new Ellipse2D.Float(x + d * 0.35f, y - d * 0.2f, d, d)));
        return a;
    }

    static Shape cross(int cx, int cy, int r, int t) {
        // Two bars whose thickness is set by t, this one from top-left to bottom-right and the
        // next its mirror, joined with add into an X inside the 2r square; cross(30, 10, 6, 3)
        // spans x 24..36 and y 4..16.
        Area a = new Area(poly(cx - r, cy - r + t, cx - r + t, cy - r, cx + r, cy + r - t, cx + r - t, cy + r));
        a.add(new Area(poly(cx + r - t, cy - r, cx + r, cy - r + t, cx - r + t, cy + r, cx - r, cy + r - t)));
        return a;
    }

    // ---- splash, cover, ending -------------------------------------------------------------------------
    static void logos() {
        // The same img and g variables serve four images in turn; each image gets a fresh Graphics
        // from g(img).
        BufferedImage img = Png.image(80, 48);
        Graphics2D g = g(img);
        rect(g, 0xFFFFFF, 0, 0, 80, 48);
        fill(g, 0x1E5AA8, round(4, 4, 72, 40, 16));
        // The x argument of each Fonts.text call in this method is the horizontal middle of its
        // image (40 of 80, 64 of 128, 120 of 240).
        Fonts.text(img, "LQ", 40, 10, 4, WHITE, 0xFF0A2A5A);
        put("lq.png", img);

        img = Png.image(128, 40);
        g = g(img);
        rect(g, 0x000000, 0, 0, 128, 40);
        oval(g, 0xD0202A, 2, 2, 124, 36);
        Fonts.text(img, "HASBRO", 64, 13, 2, WHITE, BLACK);
        put("logohasbro.png", img);

        img = Png.image(240, 320);
        g = g(img);
        int[] sky = {0x6EBFEE, 0x85CBF1, 0x9DD6F4, 0xB6E1F7};
        // Four 40 px sky bands fill y 0..159, so the sea rectangle starts exactly where they end.
        for (int i = 0; i < 4; i++) rect(g, sky[i], 0, i * 40, 240, 40);
        oval(g, 0xFFE066, 186, 112, 36, 36);
        rect(g, 0x2F7FC8, 0, 160, 240, 160);
        // Deterministic scatter: x = (i * 53) % 220 keeps each 18 px streak inside 240 (i = 5
        // gives 45), and y steps by 12 from 168 to 300.
        for (int i = 0; i < 12; i++) rect(g, 0x5A9CDA, (i * 53) % 220, 168 + i * 12, 18, 2);
        // The sand and grass ovals are wider than the image (x from -40 to 280), so only their top
        // arcs show, as the shoreline.
        oval(g, 0xEED9A0, -40, 206, 320, 160);
        oval(g, 0x5BAE4A, -10, 222, 260, 130);
        palm(g, 20, 262);
        palm(g, 196, 270);
        // At scale 4 the 24x28 design becomes 96x112, spanning x 72..168 and y 166..278.
        furby(g, 72, 166, 4, 4, FRONT, 0, FUR[0]);
        Fonts.text(img, "FURBY", 120, 22, 5, YELLOW, 0xFF3A1A00);
        Fonts.text(img, "ISLAND", 120, 70, 3, WHITE, 0xFF0A2A5A);
        put("cover.png", img);

        img = Png.image(240, 200);
        g = g(img);
        rect(g, 0x2B1A4A, 0, 0, 240, 200);
        // Stars scattered by modulo: x stays below 236 so a 2 px star fits, and y = 30 + (i * 37)
        // % 90 keeps them between 30 and 119.
        for (int i = 0; i < 20; i++) rect(g, 0xFFF4C8, (i * 71) % 236, 30 + (i * 37) % 90, 2, 2);
        rect(g, 0xC9A36B, 0, 7, 240, 2);
        int[] flags = {0xE53935, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA};
        // Twelve 20 px triangles cover the full 240 px width, cycling through the five flag
        // colours.
        for (int i = 0; i < 12; i++) poly(g, flags[i % 5], i * 20, 9, i * 20 + 20, 9, i * 20 + 10, 24);
        for (int i = 0; i < 4; i++) {
            line(g, 0xDDDDDD, 30 + i * 60, 60, 26 + i * 60, 120);
            // Balloon colours start two places into the flag list, and odd balloons hang 10 px
            // lower.
            oval(g, flags[(i + 2) % 5], 20 + i * 60, 36 + (i % 2) * 10, 20, 26);
        }
        rect(g, 0x3D7A35, 0, 160, 240, 40);
        // Table top, two legs, then the cake with icing and a candle, drawn back to front.
        rect(g, 0x8B5A2B, 92, 132, 56, 6);
        rect(g, 0x6D3B12, 96, 138, 4, 24);
        rect(g, 0x6D3B12, 140, 138, 4, 24);
        rect(g, 0xF48FB1, 108, 116, 24, 16);
        rect(g, 0xFFFFFF, 108, 116, 24, 4);
        rect(g, 0xFFE066, 119, 108, 2, 8);
        for (int i = 0; i < 5; i++) {
            // Guests are 48 px apart at scale 1.5 (36x42 each), odd ones 4 px lower; i picks
            // FUR[i], so the five fur rows are used in order, with guest 1 facing right and guest
            // 3 left.
            furby(g, 2 + i * 48, 136 + (i % 2) * 4, 1.5, 1.5, i == 1 ? RIGHT : i == 3 ? LEFT : FRONT, 0, FUR[i]);
        }
        put("ending.png", img);
    }

    static void palm(Graphics2D g, int x, int y) {
        // Trunk: a quadrilateral 6 px wide at the base, leaning right to x+8..x+12 at its top 48
        // px up.
        poly(g, 0x8B5A2B, x, y, x + 6, y, x + 12, y - 48, x + 8, y - 48);
        // Leaf tips as (dx, dy) pairs; each leaf is a triangle from the crown point (x+10, y-52)
        // to its tip and back to a point halfway across at y-56.
        int[] d = {-22, 4, 22, 4, -14, -10, 14, -10};
        for (int i = 0; i < d.length; i += 2) poly(g, 0x2E7D32, x + 10, y - 52, x + 10 + d[i], y - 44 + d[i + 1], x + 10 + d[i] / 2, y - 56);
    }

    // ---- main menu -----------------------------------------------------------------------------------
    static void menu() {
        BufferedImage img = Png.image(80, 90); // distant trees over sky, tiles horizontally
        Graphics2D g = g(img);
        rect(g, 0x8FD0F2, 0, 0, 80, 40);
        rect(g, 0xB7E2F7, 0, 40, 80, 50);
        // Trees are drawn at k = -80, 0 and 80, so an oval spilling past one edge is repeated past
        // the other; that makes the 80 px tile join seamlessly when laid side by side.
        for (int k = -80; k <= 80; k += 80) {
            oval(g, 0x5E9C4C, k - 10, 44, 40, 40);
            oval(g, 0x6FAE5A, k + 22, 34, 36, 40);
            oval(g, 0x5E9C4C, k + 50, 46, 40, 40);
        }
        rect(g, 0x5E9C4C, 0, 70, 80, 20);
        put("menuTreeSmall.png", img);

        img = Png.image(80, 110); // near trees (same width as the small layer), transparent sky
        g = g(img);
        rect(g, 0x6D3B12, 10, 60, 10, 50);
        rect(g, 0x6D3B12, 52, 56, 12, 54);
        for (int k = -80; k <= 80; k += 80) {
            oval(g, 0x2F6B2A, k - 20, 26, 56, 50);
            oval(g, 0x3F8A37, k + 26, 14, 62, 56);
            oval(g, 0x2F6B2A, k + 58, 36, 56, 44);
        }
        rect(g, 0x24521F, 0, 92, 80, 18);
        put("menuTreeBig.png", img);

        img = Png.image(200, 60);
        g = g(img);
        // A dark rounded rect with a lighter one inset by 3 px forms the frame behind the title
        // words.
        fill(g, 0x3A1A00, round(0, 0, 200, 60, 18));
        fill(g, 0x8B5A2B, round(3, 3, 194, 54, 14));
        Fonts.text(img, "FURBY", 100, 6, 4, YELLOW, 0xFF3A1A00);
        Fonts.text(img, "ISLAND", 100, 38, 2, WHITE, 0xFF3A1A00);
        put("menuTitle.png", img);

        img = Png.image(240, 16);
        g = g(img);
        rect(g, 0x3C8C2E, 0, 5, 240, 11);
        // Blades every 6 px, 40 in all; the tip is at y 0 when x is a multiple of 12 and at y 2
        // otherwise, so tall and short blades alternate.
        for (int x = 0; x < 240; x += 6) poly(g, 0x4FA83D, x, 7, x + 3, x % 12 == 0 ? 0 : 2, x + 6, 7);
        rect(g, 0x24521F, 0, 14, 240, 2);
        put("menuGrass.png", img);

        img = Png.image(60, 20); // OK, NO, BACK
        g = g(img);
        int[] col = {0x2E9E3A, 0xD0302A, 0x3070C8};
        for (int i = 0; i < 3; i++) {
            // Each button is a dark 20 px disc with an 18 px coloured disc inset by 1, leaving a 1
            // px ring.
            oval(g, 0x1A1F10, i * 20, 0, 20, 20);
            oval(g, col[i], i * 20 + 1, 1, 18, 18);
        }
        // A check mark in the first cell, the X from cross centred in the second, then a
        // left-pointing arrow in the third.
        poly(g, 0xFFFFFF, 4, 10, 7, 7, 9, 10, 14, 4, 17, 7, 9, 15);
        fill(g, 0xFFFFFF, cross(30, 10, 6, 3));
        poly(g, 0xFFFFFF, 43, 10, 50, 3, 50, 7, 57, 7, 57, 13, 50, 13, 50, 17);
        put("iconsMenu.png", img);
    }

    // ---- in-game interface ---------------------------------------------------------------------------
    static void hud() {
        BufferedImage img = Png.image(240, 48); // action buttons: 10 columns, row 0 normal, row 1 selected
        Graphics2D g = g(img);
        for (int b = 0; b < 10; b++) {
            for (int row = 0; row < 2; row++) {
                // Button b's cell starts at x = b * 24; the 16x16 symbol is drawn at offset 4,
                // centring it in the 24 px cell, and row 1 differs only in its inner colour.
                int x = b * 24, y = row * 24;
                oval(g, DARK, x + 1, y + 1, 22, 22);
                oval(g, row == 0 ? 0xF3E9C6 : 0xDEFB13, x + 3, y + 3, 18, 18);
                button(at(g, x + 4, y + 4, 1, 1), b);
            }
        }
        put("ibuttons.png", img);

        img = Png.image(240, 44); // bottom bar: money tab at the left, skill bars at x=83, y=20/30/40
        g = g(img);
        // The tab is 60 px high on a 44 px image, so its lower rounded corners fall outside and
        // only the top corners show.
        fill(g, DARK, round(0, 0, 52, 60, 14));
        fill(g, OLIVE, round(2, 2, 48, 60, 12));
        // Dark strip from y 14 with a 1 px light line at 15 and olive below; the olive rect at x 2
        // then joins the tab into the bar without a seam.
        rect(g, DARK, 50, 14, 190, 30);
        rect(g, OLIVE_LIGHT, 50, 15, 190, 1);
        rect(g, OLIVE, 50, 16, 190, 28);
        rect(g, OLIVE, 2, 16, 50, 28);
        feather(at(g, 19, 4, 1, 1));
        int[] bar = {0xFFD02D, 0xFA7B0F, 0xBBDCFF};
        // Three skill rows at y 19, 29 and 39: a dark 26 px track at x 82 and, to its left, a
        // small dot in that bar's colour.
        for (int i = 0; i < 3; i++) {
            rect(g, DARK, 82, 19 + i * 10, 26, 5);
            oval(g, DARK, 72, 18 + i * 10, 7, 7);
            oval(g, bar[i], 73, 19 + i * 10, 5, 5);
        }
        put("idown.png", img);

        img = Png.image(18, 9); // skill points: empty, full
        g = g(img);
        oval(g, DARK, 0, 0, 9, 9);
        oval(g, OLIVE_LIGHT, 2, 2, 5, 5);
        oval(g, DARK, 9, 0, 9, 9);
        oval(g, 0xDEFB13, 10, 1, 7, 7);
        put("points.png", img);

        img = Png.image(36, 12); // sleep, hunger, fun
        g = g(img);
        // Sleep moon, hunger orange with a stem at x 17, and fun ball with a band, each with a 1
        // px darker outline.
        outlined(g, moon(1, 1, 10), 0xFFD02D, 0x7E6816);
        outlined(g, new Ellipse2D.Float(13, 2, 9, 9), 0xFA7B0F, 0x7B4006);
        rect(g, 0x7B4006, 17, 0, 1, 3);
        outlined(g, new Ellipse2D.Float(25, 1, 10, 10), 0xBBDCFF, 0x5E6D7E);
        rect(g, 0x5E6D7E, 26, 5, 8, 2);
        put("iconBars.png", img);

        img = Png.image(12, 16);
        feather(g(img));
        put("feather.png", img);

        img = Png.image(14, 25); // left (0,0,7,11) right (7,0,7,11) up (0,11,11,7) down (0,18,11,7)
        // Each of the seven columns i holds a vertical run of half-height e = i * 5 / 6, which
        // integer division makes 0, 0, 1, 2, 3, 4, 5, so each triangle grows from a 1 px tip to 11
        // px tall.
        for (int i = 0; i < 7; i++) {
            int e = i * 5 / 6;
            for (int j = -e; j <= e; j++) {
                // Border pixels (the run's two ends and the base column i = 6) are black, the rest
                // yellow.
                int c = (i == 6 || j == -e || j == e) ? BLACK : YELLOW;
                // One pixel is written four times: at x = i for the left arrow, mirrored at 13 - i
                // for the right, and transposed to rows 11 + i and 24 - i for up and down,
                // matching the regions in the comment above.
                img.setRGB(i, 5 + j, c);
                img.setRGB(13 - i, 5 + j, c);
                img.setRGB(5 + j, 11 + i, c);
                img.setRGB(5 + j, 24 - i, c);
            }
        }
        put("arrows.png", img);

        img = Png.image(42, 42); // 9-slice with a 14 px border
        g = g(img);
        // Three nested rounded rects: a 2 px dark rim, a 2 px light line, then the olive fill.
        fill(g, DARK, round(0, 0, 42, 42, 20));
        fill(g, OLIVE_LIGHT, round(2, 2, 38, 38, 16));
        fill(g, OLIVE, round(4, 4, 34, 34, 12));
        put("popup.png", img);

        img = Png.image(8, 16);
        g = g(img);
        // An exclamation mark: a tapered bar and a 2x2 dot, both outlined in black.
        outlined(g, poly(2, 1, 6, 1, 5, 10, 3, 10), 0xFFD400, 0x000000);
        outlined(g, new java.awt.Rectangle(3, 12, 2, 2), 0xFFD400, 0x000000);
        put("sign.png", img);

        img = Png.image(4, 4); // hatch over disabled buttons
        // Marks (0,3), (1,2), (2,1) and (3,0); tiled 4x4 these join into continuous diagonal
        // lines.
        for (int i = 0; i < 4; i++) img.setRGB(i, 3 - i, 0xFF222222);
        put("trame.png", img);
    }

    static void feather(Graphics2D g) {
        // The outline grows the polygon to x 1..11 and y -1..16, filling the 12x16 feather image,
        // and the white shaft runs down the middle at x 6.
        outlined(g, poly(6, 0, 10, 4, 10, 9, 7, 15, 5, 15, 2, 9, 2, 4), 0xF7A8C8, 0x6A2A4A);
        rect(g, 0xFFFFFF, 6, 3, 1, 12);
    }

    /** Symbol of action button b in a 16x16 box. */
    static void button(Graphics2D g, int b) {
        // Cases 0 to 8 are drawn here or taken from icon; any other b, including 9 from hud's
        // loop, draws apple icon 16.
        switch (b) {
            case 0: // EYE
                oval(g, 0x333333, 0, 3, 16, 10); oval(g, 0xFFFFFF, 1, 4, 14, 8);
                oval(g, 0x3070C8, 5, 4, 6, 8); oval(g, 0x000000, 7, 6, 3, 4); break;
            case 1: // TALK
                oval(g, 0x333333, 0, 1, 16, 12); poly(g, 0x333333, 2, 9, 1, 16, 9, 11);
                oval(g, 0xFFFFFF, 1, 2, 14, 10); poly(g, 0xFFFFFF, 4, 9, 3, 14, 8, 10);
                for (int i = 0; i < 3; i++) rect(g, 0x333333, 4 + i * 3, 6, 2, 2);
                break;
            case 2: // TRADE: a coin
                oval(g, 0x8A6A00, 1, 1, 14, 14); oval(g, 0xF5C518, 2, 2, 12, 12); rect(g, 0x8A6A00, 7, 4, 2, 8); break;
            case 3: // PLAY: a ball
                oval(g, 0x333333, 1, 1, 14, 14);
                // Three 120 degree sectors starting at 0, 120 and 240 degrees split the ball into
                // red, yellow and blue thirds.
                for (int k = 0; k < 3; k++) { g.setColor(new Color(new int[] {0xE53935, 0xFDD835, 0x1E88E5}[k])); g.fillArc(2, 2, 12, 12, k * 120, 120); }
                oval(g, 0xFFFFFF, 6, 6, 4, 4); break;
            case 4: icon(g, 22); break; // USE: a hammer
            case 5: outlined(g, moon(2, 1, 13), 0xF0B800, 0x5A4500); break; // SLEEP
            case 6: icon(g, 38); break; // GIVE: a gift
            case 7: // INVENTORY: a bag
                oval(g, 0x4A2A0E, 5, 0, 6, 6); oval(g, 0xF3E9C6, 6, 1, 4, 4);
                fill(g, 0x4A2A0E, round(1, 3, 14, 13, 5)); fill(g, 0xA0692E, round(2, 4, 12, 11, 4)); rect(g, 0x7A4A1E, 2, 7, 12, 3); break;
            case 8: outlined(g, cross(8, 8, 6, 3), 0xD0302A, 0x4A0A0A); break; // CANCEL
            default: icon(g, 16); // EAT: an apple
        }
    }

    // ---- island map and loading panoramics ---------------------------------------------------------------
    static void island() {
        BufferedImage img = Png.image(240, 260); // the map sheet area is 320 - 60 = 260 px high
        Graphics2D g = g(img);
        rect(g, 0x4A80D5, 0, 0, 240, 260);
        // Wave streaks scattered by modulo so each 10x2 streak stays inside the 240x260 sheet (x
        // below 228 + 10, y below 252 + 2).
        for (int i = 0; i < 16; i++) rect(g, 0x6A9BE0, (i * 67) % 228, (i * 41) % 252, 10, 2);
        Polygon isle = poly(140, 22, 200, 24, 226, 55, 214, 100, 232, 150, 228, 200, 192, 222, 142, 236, 134, 256,
                            88, 256, 78, 232, 32, 214, 22, 170, 28, 120, 40, 92, 84, 66, 104, 42);
        fill(g, 0xEED9A0, isle);
        // The same outline again at 0.88 scale after a translate of 0.12 * (128, 140), which
        // shrinks it toward (128, 140), the one point that maps to itself (0.88 * 128 + 15.36 =
        // 128), leaving a rim of sand.
        fill(at(g, 128 * 0.12, 140 * 0.12, 0.88, 0.88), 0x5BAE4A, isle);
        // Each landmark lies under the point of its place (Map.MAP_POINTS); port, beach and garden have none
        poly(g, 0x7A7A7A, 156, 72, 180, 28, 204, 72); // cave: a mountain with a snow cap and rocks
        poly(g, 0xFFFFFF, 172, 43, 180, 28, 188, 43);
        for (int i = 0; i < 3; i++) oval(g, 0x7A7A7A, 160 + i * 14, 64 + (i % 2) * 5, 12, 9);
        oval(g, 0x4A80D5, 150, 120, 40, 22); // lake
        rect(g, 0x9FD8F8, 117, 56, 6, 36); // river: the waterfall
        for (int i = 0; i < 5; i++) oval(g, 0x2E6B2A, 40 + (i * 13) % 36, 100 + i * 10, 14, 14); // forest
        for (int i = 0; i < 3; i++) { // town: village houses
            // Houses 12 px apart; the middle one sits 8 px higher, and each roof overhangs 2 px on
            // both sides.
            int x = 87 + i * 12, y = i == 1 ? 196 : 204;
            rect(g, 0xF3E9C6, x, y, 12, 9);
            poly(g, 0xC0392B, x - 2, y, x + 6, y - 7, x + 14, y);
        }
        put("island.png", img);
    }

    static void panoramics() {
        // Writes p1.png to p5.png; p selects the scene, and p == 4 (cave) alone gets the dark
        // background and no sun.
        for (int p = 1; p <= 5; p++) {
            BufferedImage img = Png.image(200, 100);
            Graphics2D g = g(img);
            boolean cave = p == 4;
            rect(g, cave ? 0x2A2430 : 0x8ED3F5, 0, 0, 200, 100);
            if (!cave) oval(g, 0xFFE066, 160, 10, 22, 22);
            switch (p) {
                case 1: // beach
                    rect(g, 0x2F7FC8, 0, 50, 200, 22); rect(g, 0xEED9A0, 0, 72, 200, 28);
                    palm(g, 30, 92); break;
                case 2: // forest
                    rect(g, 0x3C7A30, 0, 70, 200, 30);
                    for (int i = 0; i < 9; i++) {
                        rect(g, 0x6D3B12, 10 + i * 22, 56, 6, 30);
                        oval(g, i % 2 == 0 ? 0x2E6B2A : 0x3F8A37, i * 22, 20 + (i % 3) * 8, 26, 44);
                    }
                    break;
                case 3: // meadow village
                    oval(g, 0x7CC46A, -40, 50, 160, 90); oval(g, 0x6DBB4E, 80, 56, 180, 90); rect(g, 0x6DBB4E, 0, 84, 200, 16);
                    for (int i = 0; i < 3; i++) {
                        rect(g, 0xF3E9C6, 30 + i * 55, 66 + i * 4, 24, 18);
                        poly(g, 0xC0392B, 26 + i * 55, 66 + i * 4, 42 + i * 55, 52 + i * 4, 58 + i * 55, 66 + i * 4);
                    }
                    break;
                case 4: // cave
                    rect(g, 0x4A4050, 0, 80, 200, 20);
                    // Ten stalactites 20 px wide whose tips reach 14, 24 or 34 px down as i % 3
                    // cycles.
                    for (int i = 0; i < 10; i++) poly(g, 0x5A5060, i * 20, 0, i * 20 + 20, 0, i * 20 + 10, 14 + (i % 3) * 10);
                    for (int i = 0; i < 4; i++) poly(g, 0x7FE3F0, 30 + i * 45, 84, 36 + i * 45, 68, 42 + i * 45, 84);
                    break;
                default: // waterfall
                    // default handles p = 5, the waterfall: rock walls on either side of a 40 px
                    // fall with white streaks and a pool below.
                    rect(g, 0x8A8A8A, 0, 20, 80, 80); rect(g, 0x8A8A8A, 120, 30, 80, 70);
                    rect(g, 0x9FD8F8, 80, 24, 40, 64);
                    for (int i = 0; i < 5; i++) rect(g, 0xFFFFFF, 84 + i * 8, 28 + (i % 2) * 20, 2, 30);
                    rect(g, 0x4A80D5, 0, 84, 200, 16);
            }
            put("p" + p + ".png", img);
        }
    }

    // ---- furby and baby furby ------------------------------------------------------------------------
    /** A furby designed in a 24x28 box (feet at the bottom), placed at (x,y) and scaled by (sx,sy). */
    static void furby(Graphics2D g0, double x, double y, double sx, double sy, int view, int flags, int[] fur) {
        // All drawing below goes through this transformed copy, so its coordinates are in the
        // 24x28 design box.
        Graphics2D g = at(g0, x, y, sx, sy);
        // LEFT is RIGHT mirrored: translate(24, 0) then scale(-1, 1) maps design x to 24 - x, and
        // view is switched so the side branches below are taken.
        if (view == LEFT) { g.translate(24, 0); g.scale(-1, 1); view = RIGHT; }
        // Crouch squashes the box to 22/28 of its height and shifts it down 6, so the bottom still
        // lands at 6 + 28 * 22 / 28 = 28 and the feet stay on the ground.
        if ((flags & CROUCH) != 0) { g.translate(0, 6); g.scale(1, 22 / 28.0); }
        boolean side = view == RIGHT;
        // STEP raises the first foot by 2 px; the walk animations alternate this pose with the
        // flat one.
        int st = (flags & STEP) != 0 ? 2 : 0;
        oval(g, BEAK, side ? 6 : 4, 23 - st, 7, 5); // feet
        oval(g, BEAK, side ? 12 : 13, 23, 7, 5);
        // Ears are drawn before the body oval so it covers their bases; the front view adds pink
        // inner ears, the back view does not.
        if (side) {
            poly(g, fur[1], 5, 10, 4, 0, 12, 7);
            poly(g, fur[1], 11, 8, 16, 0, 17, 9);
        } else {
            poly(g, fur[1], 3, 11, 2, 0, 10, 7);
            poly(g, fur[1], 21, 11, 22, 0, 14, 7);
            if (view == FRONT) { poly(g, PINK, 4, 8, 3, 3, 8, 7); poly(g, PINK, 20, 8, 21, 3, 16, 7); }
        }
        oval(g, fur[0], 1, 5, 22, 21);
        // The back view ends here with a tail spot: no belly, eyes or beak.
        if (view == BACK) { oval(g, fur[1], 9, 17, 6, 6); return; }
        oval(g, fur[2], side ? 11 : 6, 13, side ? 10 : 12, 11); // belly
        // One eye at x 13 in side view, two at x 5 and 13 in front view; CLOSED replaces each eye
        // with a 6x2 black bar.
        for (int e = 0; e < (side ? 1 : 2); e++) {
            int ex = (side ? 13 : 5) + e * 8;
            if ((flags & CLOSED) != 0) rect(g, 0x000000, ex, 11, 6, 2);
            else { oval(g, 0xFFFFFF, ex, 8, 6, 7); oval(g, 0x000000, ex + (side ? 3 : 2), 10, 3, 4); }
        }
        // WHISTLE replaces the beak with a round open mouth; otherwise the beak points right in
        // side view and down in front view.
        if ((flags & WHISTLE) != 0) { oval(g, BEAK, side ? 19 : 10, 15, 5, 5); oval(g, 0x000000, side ? 20 : 11, 16, 3, 3); }
        else if (side) poly(g, BEAK, 19, 14, 24, 16, 19, 19);
        else poly(g, BEAK, 9, 15, 15, 15, 12, 20);
    }

    /** The 16 FURBY_ANIM_* animations of Actor, anchored at the feet. */
    static byte[] furbyLqa(int w, int h, int[] fur) {
        // Fourteen poses; the first eight are the four views, each still then with STEP, in FRONT,
        // RIGHT, BACK, LEFT order, which the walk loop below relies on through sp[2 * v] and sp[2
        // * v + 1].
        int[][] poses = {{FRONT, 0}, {FRONT, STEP}, {RIGHT, 0}, {RIGHT, STEP}, {BACK, 0}, {BACK, STEP}, {LEFT, 0},
            {LEFT, STEP}, {FRONT, CLOSED}, {RIGHT, CLOSED}, {FRONT, WHISTLE}, {RIGHT, WHISTLE}, {FRONT, CROUCH}, {RIGHT, CROUCH}};
        // Seven cells per row for two rows of poses, plus a 24 px strip below for the extra
        // sprites; the adult sheet is 168x80.
        BufferedImage img = Png.image(7 * w, 2 * h + 24);
        Graphics2D g = g(img);
        Lqa l = new Lqa();
        int[] sp = new int[poses.length];
        for (int i = 0; i < poses.length; i++) {
            // Cell of pose i: column i % 7 and row i / 7, e.g. i = 9 lands at (2w, h).
            int x = i % 7 * w, y = i / 7 * h;
            furby(g, x, y, w / 24.0, h / 28.0, poses[i][0], poses[i][1], fur);
            sp[i] = l.sprite(x, y, w, h);
        }
        int ey = 2 * h; // extras: fishing rods, a note, a star, a Z
        // The rod, pulled rod, note, star and Z sit side by side in the strip at x 0, 16, 32, 38
        // and 48.
        Graphics2D t = at(g, 0, ey, 1, 1);
        line(t, 0x8B5A2B, 0, 12, 14, 0); line(t, 0x8B5A2B, 0, 13, 14, 1);
        line(t, 0xDDDDDD, 14, 1, 14, 20); oval(t, 0xE53935, 12, 19, 5, 5);
        int rod = l.sprite(0, ey, 16, 24);
        t = at(g, 16, ey, 1, 1);
        line(t, 0x8B5A2B, 0, 12, 9, 3); line(t, 0x8B5A2B, 0, 13, 9, 4); line(t, 0x8B5A2B, 9, 3, 13, 2);
        line(t, 0xDDDDDD, 13, 2, 15, 23);
        int rodPull = l.sprite(16, ey, 16, 24);
        oval(g, 0x000000, 32, ey + 5, 4, 3); rect(g, 0x000000, 35, ey, 1, 7); rect(g, 0x000000, 35, ey, 3, 2);
        int note = l.sprite(32, ey, 6, 8);
        poly(g, 0xFFE040, 41, ey, 42, ey + 2, 45, ey + 3, 42, ey + 4, 41, ey + 7, 40, ey + 4, 38, ey + 3, 40, ey + 2);
        int star = l.sprite(38, ey, 7, 7);
        Fonts.text(img, "Z", 51, ey + 1, 1, WHITE, 0xFF1E3A8A);
        int z = l.sprite(48, ey, 7, 9);

        // Frame offsets put each sprite's top-left at (-w/2, -h), so its bottom centre, the feet,
        // lands on the anchor; R is the right half-width. For the adult W = -12, H = -28, R = 12.
        int W = -w / 2, H = -h, R = w / 2;
        // Animations 0 to 3: walk down, right, up and left, alternating the still pose with the
        // step pose lifted 1 px, 200 each.
        for (int v = 0; v < 4; v++) l.animation(l.frame(sp[2 * v], W, H), 200, l.frame(sp[2 * v + 1], W, H - 1), 200);
        // These three frames are built once and shared by several animations below, whose numbered
        // comments follow creation order.
        int stand = l.frame(sp[0], W, H), side = l.frame(sp[2], W, H), back = l.frame(sp[4], W, H);
        l.animation(stand, 2500, l.frame(sp[8], W, H), 150); // 4 quiet down (blinks)
        l.animation(side, 2500, l.frame(sp[9], W, H), 150); // 5 quiet right
        // Extra (sprite, dx, dy) triples after the first three arguments add overlays; here the
        // note rises from H - 6 to H - 11 beside the whistling face.
        l.animation(l.frame(sp[10], W, H, note, 3, H - 6), 300, l.frame(sp[10], W, H, note, 5, H - 11), 300); // 6 whistle
        l.animation(l.frame(sp[11], W, H, note, R, H - 4), 300, l.frame(sp[11], W, H, note, R + 2, H - 9), 300); // 7
        // The body rises 4 then 8 px and back to 4 while two stars scatter around it.
        l.animation(stand, 150, l.frame(sp[0], W, H - 4, star, W - 6, H, star, R, H + 6), 150, // 8 level up
            l.frame(sp[0], W, H - 8, star, W - 5, H + 6, star, R - 1, H - 2), 150, l.frame(sp[0], W, H - 4), 150);
        l.animation(l.frame(sp[8], W, H, z, 2, H - 6), 700, l.frame(sp[8], W, H - 1, z, 5, H - 12), 700); // 9 sleep
        l.animation(l.frame(sp[4], W, H, z, 2, H - 6), 700, l.frame(sp[4], W, H - 1, z, 5, H - 12), 700); // 10
        // Fishing while facing right: the rod bobs 1 px; the next animation swaps in the pulled
        // rod and the step pose, both shifted 1 px left.
        l.animation(l.frame(sp[2], W, H, rod, R - 4, H / 2 - 12), 400, l.frame(sp[2], W, H, rod, R - 4, H / 2 - 11), 400); // 11
        l.animation(l.frame(sp[2], W, H, rodPull, R - 4, H / 2 - 12), 150, l.frame(sp[3], W - 1, H, rodPull, R - 5, H / 2 - 12), 150);
        l.animation(stand, 250, l.frame(sp[12], W, H), 250); // 13 take down
        l.animation(side, 250, l.frame(sp[13], W, H), 250); // 14 take right
        // The last, number 15, lifts the back view 4, then 7, then 4 px.
        l.animation(back, 100, l.frame(sp[4], W, H - 4), 100, l.frame(sp[4], W, H - 7), 100, l.frame(sp[4], W, H - 4), 100);
        // The sheet's PNG bytes go to toBytes together with the sprite, frame and animation tables
        // built above.
        return l.toBytes(Png.encode(img));
    }

    // ---- items and dust ------------------------------------------------------------------------------
    /** Item icon i (Items.itemsMaterialsAnim / itemsManufacturesAnim values) in a 16x16 box. */
    static void icon(Graphics2D g, int i) {
        // Cases share bodies where items differ only in colour (4/5 fish, 21-23 hammers, 27/28
        // hoes); default draws the gift, which items reaches as i = 38.
        switch (i) {
            case 0: oval(g, 0xB0607A, 1, 2, 14, 11); oval(g, PINK, 2, 3, 12, 9); rect(g, 0xB0607A, 5, 12, 6, 3); // clam
                for (int k = 0; k < 3; k++) line(g, 0xB0607A, 8, 12, 4 + k * 4, 4); break;
            case 1: poly(g, 0xC89B5A, 9, 4, 15, 0, 13, 9); oval(g, 0xC89B5A, 1, 4, 12, 11); oval(g, 0xF1D7A6, 2, 5, 10, 9); // conch
                oval(g, 0xC89B5A, 5, 8, 4, 4); break;
            case 2: poly(g, 0x5A5A5A, 1, 14, 3, 5, 9, 1, 15, 6, 15, 14); poly(g, 0x9A9A9A, 3, 13, 4, 6, 9, 3, 13, 7, 13, 13); break; // rock
            case 3: poly(g, 0x1A7F9A, 8, 0, 14, 6, 8, 16, 2, 6); poly(g, 0x7FE3F0, 8, 2, 12, 6, 8, 13, 4, 6); break; // crystal
            case 4: case 5: { // fish (small grey-blue, big salmon)
                int c = i == 4 ? 0x6F95B8 : 0xF08A6A;
                poly(g, c, 10, 8, 15, 3, 15, 13); oval(g, c, 0, i == 4 ? 5 : 3, 12, i == 4 ? 7 : 10);
                rect(g, 0x000000, 3, 7, 2, 2); break; }
            case 6: oval(g, 0x2E7D32, 2, 1, 6, 10); oval(g, 0x4CAF50, 8, 2, 6, 10); rect(g, 0x2E7D32, 7, 9, 2, 7); break; // herb
            case 7: rect(g, 0x6D3B12, 3, 2, 10, 3); rect(g, 0xB5651D, 4, 5, 8, 10); rect(g, 0xF3E9C6, 5, 8, 6, 4); break; // jar
            case 8: rect(g, 0x8B5A2B, 1, 5, 12, 7); oval(g, 0xD9A066, 11, 5, 4, 7); oval(g, 0x8B5A2B, 12, 7, 2, 3); break; // log
            case 9: oval(g, 0x8C6A3A, 1, 3, 14, 11); oval(g, 0xC8A165, 2, 4, 12, 9); rect(g, 0x8C6A3A, 5, 7, 1, 1); // potato
                rect(g, 0x8C6A3A, 10, 9, 1, 1); break;
            // fillArc from 180 degrees sweeping 180 counterclockwise fills the lower half-disc;
            // the smaller red arc inside leaves a green rind.
            case 10: g.setColor(new Color(0x2E8B3A)); g.fillArc(0, -2, 16, 16, 180, 180); // watermelon
                g.setColor(new Color(0xE84545)); g.fillArc(2, 0, 12, 12, 180, 180);
                for (int k = 0; k < 3; k++) rect(g, 0x000000, 4 + k * 3, 8 + k % 2, 1, 2);
                break;
            case 11: poly(g, 0xF28C28, 4, 5, 12, 5, 8, 16); oval(g, 0x4CAF50, 4, 0, 4, 6); oval(g, 0x4CAF50, 8, 0, 4, 6); break; // carrot
            case 12: poly(g, 0xE0303A, 2, 6, 14, 6, 8, 15); oval(g, 0xE0303A, 2, 3, 12, 8); poly(g, 0x2E7D32, 4, 2, 12, 2, 8, 6); // strawberry
                for (int k = 0; k < 4; k++) rect(g, 0xFFE066, 5 + k % 2 * 4, 7 + k / 2 * 3, 1, 1); break;
            case 13: oval(g, 0x5A9A2A, 1, 1, 14, 14); oval(g, 0x9BD65A, 3, 3, 10, 10); oval(g, 0xC8EE90, 6, 6, 4, 4); break; // lettuce
            case 14: oval(g, 0xF7931E, 1, 2, 14, 13); oval(g, 0x4CAF50, 8, 0, 5, 4); break; // orange
            case 15: oval(g, 0xD7261E, 4, 3, 9, 13); rect(g, 0x2E7D32, 7, 0, 3, 4); break; // pepper
            case 16: oval(g, 0xD92B2B, 1, 3, 14, 12); rect(g, 0x6D3B12, 7, 0, 2, 4); oval(g, 0x4CAF50, 9, 0, 5, 3); // apple
                oval(g, 0xF28080, 4, 6, 3, 3); break;
            case 17: oval(g, 0xF04A3A, 1, 3, 14, 12); poly(g, 0x2E7D32, 4, 3, 8, 1, 12, 3, 8, 6); break; // tomato
            case 18: oval(g, 0x8D6E3F, 1, 1, 14, 14); oval(g, 0x8BC34A, 3, 3, 10, 10); oval(g, 0xF1F8E0, 6, 6, 4, 4); break; // kiwi
            case 19: rect(g, 0x7A5A2A, 1, 3, 14, 12); rect(g, 0xC9A36B, 2, 4, 12, 10); // crate of materials
                rect(g, 0x7A5A2A, 2, 8, 12, 1); line(g, 0x7A5A2A, 2, 4, 13, 13); break;
            case 20: rect(g, 0x8B5A2B, 6, 2, 3, 14); poly(g, 0x606060, 9, 1, 15, 0, 15, 9, 9, 7); break; // axe
            case 21: case 22: case 23: { // hammers: wood, iron, steel
                int c = i == 21 ? 0xC08A4A : i == 22 ? 0x6C6C6C : 0xB8C8D8;
                rect(g, 0x8B5A2B, 7, 5, 3, 11); rect(g, 0x222222, 2, 1, 13, 6); rect(g, c, 3, 2, 11, 4); break; }
            case 24: rect(g, 0x333333, 1, 4, 14, 7); for (int k = 0; k < 4; k++) rect(g, 0xF28C28, 3 + k * 3, 5, 1, 5); // grill
                rect(g, 0x333333, 3, 11, 2, 5); rect(g, 0x333333, 11, 11, 2, 5); break;
            case 25: rect(g, 0x6D3B12, 10, 7, 6, 3); oval(g, 0x222222, 0, 3, 12, 11); oval(g, 0x555555, 2, 5, 8, 7); break; // pan
            case 26: rect(g, 0x555555, 0, 6, 16, 2); rect(g, 0x8C8C8C, 2, 4, 12, 11); rect(g, 0x555555, 6, 2, 4, 2); break; // pot
            case 27: case 28: // hoes: wood, metal
                line(g, 0x8B5A2B, 12, 0, 4, 13); line(g, 0x8B5A2B, 13, 1, 5, 14); rect(g, i == 27 ? 0x6D3B12 : 0x8C8C8C, 1, 12, 8, 4); break;
            case 29: poly(g, 0x3070C8, 5, 6, 11, 6, 13, 15, 3, 15); oval(g, 0xE53935, 3, 0, 5, 5); oval(g, 0xFDD835, 8, 1, 5, 5); break; // vase
            case 30: rect(g, 0x8B5A2B, 1, 2, 14, 12); rect(g, 0x8ED3F5, 3, 4, 10, 8); poly(g, 0x4CAF50, 3, 12, 7, 6, 13, 12); break; // picture
            case 31: oval(g, 0x999999, 0, 6, 16, 9); oval(g, 0xFFFFFF, 1, 7, 14, 7); oval(g, 0xF28C28, 4, 5, 8, 6); break; // meal
            case 32: g.setColor(new Color(0x8B5A2B)); g.fillArc(1, 0, 14, 14, 180, 180); // soup bowl
                oval(g, 0xF7931E, 2, 5, 12, 4); break;
            case 33: poly(g, 0xFDD835, 8, 0, 10, 6, 16, 6, 11, 10, 13, 16, 8, 12, 3, 16, 5, 10, 0, 6, 6, 6); break; // star
            case 34: rect(g, 0x8B5A2B, 3, 1, 3, 15); rect(g, 0xA0692E, 3, 8, 11, 3); rect(g, 0x8B5A2B, 11, 10, 3, 6); break; // chair
            case 35: rect(g, 0xA0692E, 0, 5, 16, 3); rect(g, 0x8B5A2B, 1, 8, 3, 8); rect(g, 0x8B5A2B, 12, 8, 3, 8); break; // table
            case 36: rect(g, 0x8B5A2B, 0, 4, 3, 11); rect(g, 0x8B5A2B, 1, 10, 15, 3); rect(g, 0xE53935, 6, 7, 10, 4); // bed
                rect(g, 0xFFFFFF, 3, 7, 4, 3); break;
            case 37: poly(g, 0x8E24AA, 8, 1, 15, 8, 8, 15, 1, 8); poly(g, 0xCE93D8, 8, 4, 12, 8, 8, 12, 4, 8); break; // gem
            default: rect(g, 0x5A1070, 1, 5, 14, 11); rect(g, 0x9C27B0, 2, 6, 12, 9); rect(g, 0xFDD835, 7, 5, 2, 11); // gift
                oval(g, 0xFDD835, 3, 1, 5, 5); oval(g, 0xFDD835, 8, 1, 5, 5);
        }
    }

    static void items() {
        BufferedImage img = Png.image(128, 80);
        Graphics2D g = g(img);
        Lqa l = new Lqa();
        // 39 icons in eight 16 px columns need five rows (icon 38 sits at column 6, row 4), which
        // is why the sheet is 128x80.
        for (int i = 0; i < 39; i++) {
            Graphics2D t = at(g, i % 8 * 16, i / 8 * 16, 1, 1);
            // Clipping the copy to its cell keeps an icon that overruns its 16x16 box out of its
            // neighbours, and the clip does not carry over to the next icon.
            t.clipRect(0, 0, 16, 16);
            icon(t, i);
            // Each icon becomes a one-frame animation centred on its position by the (-8, -8)
            // offset.
            l.animation(l.frame(l.sprite(i % 8 * 16, i / 8 * 16, 16, 16), -8, -8), 1000);
        }
        ResGen.put("items.lqa", l.toBytes(Png.encode(img)));
    }

    static void dust() {
        BufferedImage img = Png.image(32, 14);
        Graphics2D g = g(img);
        Lqa l = new Lqa();
        // Three puffs of 6, 10 and 14 px side by side, 30 px in all within the 32 px sheet.
        int[] size = {6, 10, 14}, sp = new int[3];
        // x advances by the current puff's size after each pass, since size[i++] reads i before
        // incrementing: x is 0, 6, then 16.
        for (int i = 0, x = 0; i < 3; x += size[i++]) {
            oval(g, 0x8C7A5A, x, 0, size[i], size[i]);
            // The lighter disc is 3 px smaller and offset by 1, leaving a thicker dark edge at the
            // bottom right.
            oval(g, 0xD8CBB0, x + 1, 1, size[i] - 3, size[i] - 3);
            sp[i] = l.sprite(x, 0, size[i], size[i]);
        }
        // Four frames of 120 each: the puffs grow to the largest sprite and shrink back while
        // drifting up, the first sprite's y going -7, -12, -17, -20.
        l.animation(l.frame(sp[0], -11, -7, sp[0], 5, -5), 120,
            l.frame(sp[1], -14, -12, sp[0], 6, -9, sp[0], -3, -5), 120,
            l.frame(sp[2], -16, -17, sp[1], 3, -15, sp[0], -4, -7), 120,
            l.frame(sp[1], -12, -20, sp[2], 1, -19), 120);
        ResGen.put("polvo.lqa", l.toBytes(Png.encode(img)));
    }
}
