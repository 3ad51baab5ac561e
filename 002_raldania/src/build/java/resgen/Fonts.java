/*
 * Builds outlined bitmap fonts from two pixel fonts stored as digit strings, and draws outlined
 * words onto images. Glyphs become G objects, which hold bit-mask rows and a top offset. big()
 * builds and caches the 5x7 set, adding composed accented letters and upside-down punctuation;
 * small() builds the 3x5 set, where several characters share one G object. mask() scales, crops
 * and outlines one glyph. ssf() packs each distinct glyph object once into a 256-wide atlas and
 * writes the symbol table, the metrics, the character table and the PNG; build() registers three
 * such fonts with ResGen.
 */
package resgen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Generates the placeholder bitmap fonts (.ssf) from two embedded pixel fonts
 *  (5x7 and 3x5), each glyph with a 1 px outline; also draws short words on the placeholder art. */
public class Fonts {
    /** 5x7 font, ASCII 33..126: 5 column bytes per glyph, bit 0 = top row. */
    static final String F5X7 = ""
        + "00005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C224100" // !"#$%&'(
        + "0041221C00082A1C2A0808083E080800503000000808080808006060000020100804023E5149453E" // )*+,-./0
        + "00427F400042615149462141454B311814127F1027454545393C4A49493001710905033649494936" // 12345678
        + "064949291E003636000000563600000814224100141414141400412214080201510906324979413E" // 9:;<=>?@
        + "7E1111117E7F494949363E414141227F4141221C7F494949417F090909013E4149497A7F0808087F" // ABCDEFGH
        + "00417F41002040413F017F081422417F404040407F020C027F7F0408107F3E4141413E7F09090906" // IJKLMNOP
        + "3E4151215E7F09192946464949493101017F01013F4040403F1F2040201F3F4038403F6314081463" // QRSTUVWX
        + "07087008076151494543007F41410002040810200041417F00040201020440404040400001020400" // YZ[\]^_`
        + "20545454787F484444383844444420384444487F3854545418087E090102081454543C7F08040478" // abcdefgh
        + "00447D40002040443D00007F10284400417F40007C041804787C0804047838444444387C14141408" // ijklmnop
        + "081414187C7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C4428102844" // qrstuvwx
        + "0C5050503C4464544C44000836410000007F000000413608000804081008"; // yz{|}~
    /** 3x5 capitals, ASCII 33..96 then {|}~: 5 octal digits (rows) per glyph, bit 2 = left column. */
    static final String F3X5 = ""
        + "22202550005757536736512452525322000122214222405250027200002400700000021124475557"
        + "26227717477131755711747177475771122757577571702020020241242107070421247130275747"
        + "25755656563444365556746477464434553557557222711152556554444757755655552555265644"
        + "25563656553421672222555575555255575552555522271247644464421131113250000000742000"
        + "32623222226232603600";
    /**
     * Two-row accent masks that G.with overlays onto a base glyph; lower-case bases get them at
     * rows 0 and 1, and capitals get them two rows above the cap top.
     */
    static final int[] ACUTE = {2, 4}, TILDE = {13, 22}, DIAERESIS = {10, 0};

    /** A glyph: rows of w-bit masks (bit w-1 = left column); row index 0 is the cap top, top may be < 0. */
    static final class G {
        /**
         * rows[0] sits at row top relative to the cap top, and w is how many bits of each row are
         * used.
         */
        final int top, w; final int[] rows;
        G(int top, int w, int[] rows) { this.top = top; this.w = w; this.rows = rows; }
        boolean on(int x, int y) {
            // Any coordinate may be probed: cells outside the rows or the width read as off; with
            // w = 5, x = 0 tests bit 4.
            int r = y - top;
            return r >= 0 && r < rows.length && x >= 0 && x < w && ((rows[r] >> (w - 1 - x)) & 1) != 0;
        }
        G with(int[] acc, int accTop) {
            // The merged glyph spans the union of both vertical ranges; a capital (top 0, 7 rows)
            // with an accent at -2 gives t = -2 and b = 7, so 9 rows, with the accent in rows 0-1
            // and the letter in rows 2-8.
            int t = Math.min(top, accTop), b = Math.max(top + rows.length, accTop + acc.length);
            int[] r = new int[b - t];
            for (int i = 0; i < r.length; i++) {
                int y = t + i;
                if (y >= top && y < top + rows.length) r[i] |= rows[y - top];
                if (y >= accTop && y < accTop + acc.length) r[i] |= acc[y - accTop];
            }
            return new G(t, w, r);
        }
        G rotated() {
            int[] r = new int[rows.length];
            // Turns the glyph by 180 degrees: the row order is reversed, and Integer.reverse moves
            // bit 0 to bit 31, so shifting right by 32 - w mirrors the w used bits back into place
            // (w = 5: 16 becomes 1); top stays unchanged.
            for (int i = 0; i < r.length; i++) r[i] = Integer.reverse(rows[rows.length - 1 - i]) >>> (32 - w);
            return new G(top, w, r);
        }
    }

    /**
     * Lazily filled cache of big(); text() calls big() for every character.
     */
    static TreeMap<Character, G> big;

    /** The 5x7 set plus a few Latin-1 letters (accents composed on the base glyphs). */
    static TreeMap<Character, G> big() {
        if (big != null) return big;
        TreeMap<Character, G> m = new TreeMap<Character, G>();
        for (int c = 33; c < 127; c++) {
            int[] rows = new int[7];
            for (int x = 0; x < 5; x++) {
                // Each character owns 10 hex digits, two per column, so column x of character c
                // starts at (c-33)*10 + 2x; bit y of the column sets row y, and column x becomes
                // bit 4-x so the left column is the highest bit.
                int col = Integer.parseInt(F5X7.substring((c - 33) * 10 + x * 2, (c - 33) * 10 + x * 2 + 2), 16);
                for (int y = 0; y < 7; y++) if (((col >> y) & 1) != 0) rows[y] |= 1 << (4 - x);
            }
            m.put((char) c, new G(0, 5, rows));
        }
        // These replacements keep their rows but start at row 2 (or, for 'j', run 9 rows from row
        // 0), so they reach two rows below the 7-row cap height.
        m.put('g', new G(2, 5, new int[] {15, 17, 17, 17, 15, 1, 14})); // descenders below the baseline
        m.put('j', new G(0, 5, new int[] {2, 0, 6, 2, 2, 2, 2, 18, 12}));
        m.put('p', new G(2, 5, new int[] {30, 17, 17, 17, 30, 16, 16}));
        m.put('q', new G(2, 5, new int[] {15, 17, 17, 17, 15, 1, 1}));
        m.put('y', new G(2, 5, new int[] {17, 17, 17, 17, 15, 1, 14}));
        m.put('\u0131', new G(0, 5, new int[] {0, 0, 12, 4, 4, 4, 14})); // dotless i, only a base for í
        // base and latin are parallel: latin character i is composed from base character i.
        String base = "aeouAEIOUn\u0131NuU", latin = "\u00e1\u00e9\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00f1\u00ed\u00d1\u00fc\u00dc";
        for (int i = 0; i < latin.length(); i++) {
            char b = base.charAt(i);
            // Indices 0-8 and 10 (á é ó ú Á É Í Ó Ú í) take ACUTE, 9 and 11 (ñ Ñ) take TILDE, and
            // 12-13 (ü Ü) take DIAERESIS.
            int[] acc = i < 9 || i == 10 ? ACUTE : i < 12 ? TILDE : DIAERESIS;
            // Capitals get the accent above the cap (accTop -2, so the new glyph's top is -2);
            // lower case, including the dotless i, gets it inside rows 0-1.
            m.put(latin.charAt(i), m.get(b).with(acc, Character.isUpperCase(b) ? -2 : 0));
        }
        // The dotless i is dropped after composing so that it never reaches a font's character
        // table.
        m.remove('\u0131');
        m.put('\u00bf', m.get('?').rotated());
        m.put('\u00a1', m.get('!').rotated());
        return big = m;
    }

    /** The 3x5 capitals; lower case and accented letters share the capital glyphs. */
    static TreeMap<Character, G> small() {
        // Unlike big(), nothing is cached: each call builds new glyph objects.
        TreeMap<Character, G> m = new TreeMap<Character, G>();
        String chars = "";
        // 64 characters 33..96 plus {|}~ make 68 glyphs, in the same order as F3X5, five digits
        // each.
        for (int c = 33; c < 97; c++) chars += (char) c;
        chars += "{|}~";
        for (int i = 0; i < chars.length(); i++) {
            int[] rows = new int[5];
            // Each octal digit is one 3-bit row, valued 0..7.
            for (int y = 0; y < 5; y++) rows[y] = F3X5.charAt(i * 5 + y) - '0';
            m.put(chars.charAt(i), new G(0, 3, rows));
        }
        // Lower case maps to the very same G object as its capital, so the identity map in ssf()
        // stores one atlas symbol for both.
        for (char c = 'a'; c <= 'z'; c++) m.put(c, m.get(Character.toUpperCase(c)));
        String latin = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00f1\u00fc\u00c1\u00c9\u00cd\u00d3\u00da\u00d1\u00dc", base = "AEIOUNUAEIOUNU";
        for (int i = 0; i < latin.length(); i++) m.put(latin.charAt(i), m.get(base.charAt(i)));
        // rotated() returns new objects, so ¿ and ¡ get symbols of their own.
        m.put('\u00bf', m.get('?').rotated());
        m.put('\u00a1', m.get('!').rotated());
        return m;
    }

    /** Glyph scaled and cropped to its inked columns, with a 1 px outline: 0 empty, 1 body, 2 outline. */
    static int[][] mask(G g, int scale) {
        int x0 = g.w, x1 = -1;
        // Columns are scanned left to right, so x0 ends as the first inked column and x1 as the
        // last.
        for (int x = 0; x < g.w; x++) for (int y = g.top; y < g.top + g.rows.length; y++) if (g.on(x, y)) { x0 = Math.min(x0, x); x1 = x; }
        // A blank glyph is cropped to column 0, so its mask is still scale + 2 wide.
        if (x1 < 0) { x0 = 0; x1 = 0; }
        // The + 2 leaves a one-pixel outline border on every side; inked columns 1..3 at scale 2
        // give w = 3*2 + 2 = 8, and 7 rows give h = 16.
        int w = (x1 - x0 + 1) * scale + 2, h = g.rows.length * scale + 2;
        int[][] m = new int[h][w];
        for (int y = 1; y < h - 1; y++) for (int x = 1; x < w - 1; x++) {
            // Nearest-neighbour scaling: interior pixel (x, y) reads glyph cell (x0 + (x-1)/scale,
            // top + (y-1)/scale).
            if (g.on(x0 + (x - 1) / scale, g.top + (y - 1) / scale)) m[y][x] = 1;
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // An empty cell becomes outline if any of its 8 neighbours is body; only value 1 is
            // tested, so outline cells set earlier never spread further and the scan order does
            // not matter.
            for (int d = 0; d < 9 && m[y][x] == 0; d++) {
                int yy = y + d / 3 - 1, xx = x + d % 3 - 1;
                if (yy >= 0 && yy < h && xx >= 0 && xx < w && m[yy][xx] == 1) m[y][x] = 2;
            }
        }
        return m;
    }

    static void paint(BufferedImage img, int[][] m, int x, int y, int body, int outline) {
        for (int j = 0; j < m.length; j++) for (int i = 0; i < m[j].length; i++) {
            // Zero cells are skipped so existing pixels show through, and any pixel outside the
            // image is clipped.
            if (m[j][i] != 0 && x + i >= 0 && y + j >= 0 && x + i < img.getWidth() && y + j < img.getHeight()) {
                img.setRGB(x + i, y + j, m[j][i] == 1 ? body : outline);
            }
        }
    }

    /** Draws an outlined word from the 5x7 font centred on cx, its cap top at y (colours are ARGB). */
    static void text(BufferedImage img, String s, int cx, int y, int scale, int body, int outline) {
        List<int[][]> ms = new ArrayList<int[][]>();
        int w = 0;
        for (char c : s.toCharArray()) {
            // A space has a zero-row mask, which paints nothing but still advances 3*scale.
            int[][] m = c == ' ' ? new int[0][3 * scale] : mask(big().get(c), scale);
            ms.add(m);
            // The advance is the body width (mask width minus its two outline columns) plus a
            // scale-pixel gap.
            w += (c == ' ' ? 3 * scale : m[0].length - 2) + scale;
        }
        // w ends with one extra gap, so w - scale is the inked width; the -1 accounts for the
        // outline column left of the body. An "A" at scale 1 whose body is 5 columns wide gives w
        // = 6 and x = cx - 3, so the body spans cx-2..cx+2.
        int x = cx - (w - scale) / 2 - 1;
        for (int i = 0; i < ms.size(); i++) {
            int[][] m = ms.get(i);
            G g = big().get(s.charAt(i));
            // Descenders (top 2) move down and accented capitals (top -2) move up by top*scale; a
            // space finds no glyph and uses 0. The -1 puts the outline row above y so that the
            // body's cap top lands on y.
            paint(img, m, x, y + (g == null ? 0 : g.top * scale) - 1, body, outline);
            x += (s.charAt(i) == ' ' ? 3 * scale : m[0].length - 2) + scale;
        }
    }

    /** An .ssf font: fontHeight = capHeight*scale + 2 (outlines included), the baseline under the bottom outline. */
    static byte[] ssf(TreeMap<Character, G> glyphs, int capHeight, int scale, int charSpacing, int lineSpacing,
                      int spaceSize, int body, int outline) throws IOException {
        List<G> syms = new ArrayList<G>();
        Map<G, Integer> index = new IdentityHashMap<G, Integer>();
        // Symbols are the distinct G objects in character order; index maps each object to its
        // symbol number so that shared glyphs are stored once.
        for (G g : glyphs.values()) if (!index.containsKey(g)) { index.put(g, syms.size()); syms.add(g); }
        // The symbol count is written as a single byte.
        if (syms.size() > 128) throw new IllegalStateException("too many symbols");
        int[][][] masks = new int[syms.size()][][];
        int[][] rects = new int[syms.size()][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < syms.size(); i++) {
            int[][] m = masks[i] = mask(syms.get(i), scale);
            // Shelf packing: a mask that would pass the 256-pixel width starts a new shelf below
            // the tallest mask of the current one.
            if (x + m[0].length > 256) { x = 0; y += rowH; rowH = 0; }
            rects[i] = new int[] {x, y, m[0].length, m.length};
            x += m[0].length;
            rowH = Math.max(rowH, m.length);
        }
        // The atlas is 256 wide and exactly as tall as the packed shelves.
        BufferedImage img = Png.image(256, y + rowH);
        for (int i = 0; i < syms.size(); i++) paint(img, masks[i], rects[i][0], rects[i][1], body, outline);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        d.writeByte(0);
        d.writeByte(syms.size());
        for (int i = 0; i < syms.size(); i++) {
            for (int v : rects[i]) d.writeByte(v);
            d.writeByte(0);
            // For a glyph ending at the cap bottom this equals its mask height: capital, capHeight
            // 7, scale 2 gives 2 + 14 = 16; 'g' (top 2) gives 12 of its 16 rows, leaving 4 pixels
            // below; an accented capital (top -2) gives 20 of 20.
            d.writeByte(2 + (capHeight - syms.get(i).top) * scale);
        }
        // The font height counts the outline rows; a negative spacing such as -1 is stored as its
        // low byte, 0xFF.
        d.writeByte(capHeight * scale + 2);
        d.writeByte(charSpacing);
        d.writeByte(lineSpacing);
        d.writeByte(spaceSize);
        // Every character is listed, aliases included, as a UTF-16 char, a 1 and its symbol index.
        d.writeByte(glyphs.size());
        for (Map.Entry<Character, G> e : glyphs.entrySet()) {
            d.writeChar(e.getKey());
            d.writeByte(1);
            d.writeByte(index.get(e.getValue()));
        }
        d.write(Png.encode(img, new int[] {outline, body})); // palette entry 0 = outline, 1 = body
        return bos.toByteArray();
    }

    static void build() throws IOException {
        // menus: cream on dark green; game: white body (palette 1 recolours it yellow) with a dark outline
        ResGen.put("fontMenu.ssf", ssf(big(), 7, 2, 0, 4, 8, 0xFFFFF4C8, 0xFF1A1F10));
        ResGen.put("fontGame.ssf", ssf(big(), 7, 1, -1, 2, 4, 0xFFFFFFFF, 0xFF000000));
        // A cap height of 5 matches the 5 rows of the 3x5 glyphs.
        ResGen.put("fontGameSmall.ssf", ssf(small(), 5, 1, -1, 1, 3, 0xFFFFFFFF, 0xFF000000));
    }
}
