package resgen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Quest requirements: src/res/text/q.txt, one quest a line, written as q.qst
 * (read by QuestManager.loadQuests):
 * <pre>
 *   u8 numQuests, then per quest: s16 giver, u8 numReq, numReq x s16 requirement
 *   requirement bits 15-14: 1 talk to furby, 2 material, 3 manufactured item; bits 13-8 amount; bits 7-0 number
 * </pre>
 * Source line: {@code <quest> | <giver> | <req>, <req>, ...} with {@code talk:<friend>},
 * {@code mat:<material> x<n>} or {@code man:<manufactured item> x<n>}. Friends are given by their
 * Map constant (FURBY_BRUJA), English role (WITCH) or index; items by their name in im.txt / imf.txt or number.
 * '#' starts a comment line.
 */
public class Quests {
    static final int NUM_QUESTS = 49;          // QuestManager.MAX_QUESTS, GameCanvas reads quests < 49
    static final int NUM_MATERIALS = 46;       // Items.MAT_NUM_ITEMS + the quest package
    static final int NUM_MANUFACTURES = 91;    // Items.MANUF_NUM_ITEMS + the gift
    static final int MAX_REQUIREMENTS = 4;
    static final int TYPE_TALK = 1, TYPE_MATERIAL = 2, TYPE_MANUFACTURE = 3;

    /** Map.FURBY_* order: constant name, English role. */
    static final String[][] FRIENDS = {
        {"FURBY_BRUJA", "WITCH"},
        {"FURBY_COCINERO", "COOK"},
        {"FURBY_DEPORTISTA", "ATHLETE"},
        {"FURBY_GUARDABOSQUES", "RANGER"},
        {"FURBY_GRANJERO", "FARMER"},
        {"FURBY_PESCADOR", "FISHERMAN"},
        {"FURBY_SABIO", "SAGE"},
        {"FURBY_COMILON", "GLUTTON"},
        {"FURBY_VECINO", "NEIGHBOUR"},
        {"FURBY_TENDERO", "SHOPKEEPER"},
        {"FURBY_CARPINTERO", "CARPENTER"},
        {"FURBY_COLECCIONISTA", "COLLECTOR"},
    };

    static void build() throws IOException {
        File f = new File(ResGen.src, "text/q.txt");
        if (!f.exists()) return;
        // Names start at line index 9 or 10, after the category names. If a file is missing, only
        // numbers work.
        List<String> materials = names(new File(ResGen.src, "text/im.txt"), 9, NUM_MATERIALS);
        List<String> manufactures = names(new File(ResGen.src, "text/imf.txt"), 10, NUM_MANUFACTURES);

        List<short[]> quests = new ArrayList<short[]>();
        List<String> lines = Texts.lines(f);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String where = f.getName() + ":" + (n + 1) + ": ";
            try {
                // The -1 keeps trailing empty fields, so "1 | WITCH |" fails as having no
                // requirements rather than as a wrong field count.
                String[] parts = line.split("\\|", -1);
                if (parts.length != 3) throw new IllegalArgumentException("expected <quest> | <giver> | <requirements>");
                int num = Integer.parseInt(parts[0].trim());
                // Quests must be numbered 0, 1, 2, … in file order, because position in q.qst is
                // the quest number.
                if (num != quests.size()) throw new IllegalArgumentException("quest " + num + " out of order, expected " + quests.size());
                String[] reqs = parts[2].split(",");
                // split drops trailing empty pieces, so an empty list is caught by the trim test
                // instead.
                if (parts[2].trim().length() == 0 || reqs.length > MAX_REQUIREMENTS) {
                    throw new IllegalArgumentException("a quest needs 1.." + MAX_REQUIREMENTS + " requirements");
                }
                short[] q = new short[1 + reqs.length];
                q[0] = (short) friend(parts[1]);        // the giver: plain friend index, type bits 0
                int talks = 0;
                for (int i = 0; i < reqs.length; i++) {
                    q[i + 1] = requirement(reqs[i].trim(), materials, manufactures);
                    if (((q[i + 1] >> 14) & 3) == TYPE_TALK) talks++;
                }
                // A talk requirement must stand alone.
                if (talks > 0 && reqs.length > 1) {
                    throw new IllegalArgumentException("a talk requirement must be the only one (GameCanvas.paintRequirements)");
                }
                quests.add(q);
            } catch (RuntimeException e) {
                throw new IllegalStateException(where + e.getMessage(), e);
            }
        }
        if (quests.size() != NUM_QUESTS) throw new IllegalStateException(f + ": " + quests.size() + " quests, " + NUM_QUESTS + " wanted");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        // The count is written as one byte and the shorts big-endian, matching the header format.
        d.writeByte(quests.size());
        for (short[] q : quests) {
            d.writeShort(q[0]);
            d.writeByte(q.length - 1);
            for (int i = 1; i < q.length; i++) d.writeShort(q[i]);
        }
        ResGen.put("q.qst", bos.toByteArray());
    }

    /** talk:FRIEND, mat:ITEM xN or man:ITEM xN as the s16 of q.qst. */
    static short requirement(String s, List<String> materials, List<String> manufactures) {
        int colon = s.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("bad requirement '" + s + "'");
        String kind = s.substring(0, colon).trim().toLowerCase(Locale.ROOT);
        String arg = s.substring(colon + 1).trim();
        // Talk leaves the amount bits 13..8 at 0; the friend index is in the low bits.
        if (kind.equals("talk")) return (short) ((TYPE_TALK << 14) | friend(arg));
        int type, max;
        List<String> names;
        if (kind.equals("mat")) {
            type = TYPE_MATERIAL; names = materials; max = NUM_MATERIALS;
        } else if (kind.equals("man")) {
            type = TYPE_MANUFACTURE; names = manufactures; max = NUM_MANUFACTURES;
        } else {
            throw new IllegalArgumentException("unknown requirement type '" + kind + "'");
        }
        int amount = 1;
        // An optional trailing "x<n>" sets the amount, e.g. "Logs x3" gives Logs and 3. Any name
        // whose text ends in x plus digits is split there.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)\\s*[xX]\\s*(\\d+)$").matcher(arg);
        if (m.matches()) {
            arg = m.group(1).trim();
            amount = Integer.parseInt(m.group(2));
        }
        // The amount has 6 bits.
        if (amount < 1 || amount > 63) throw new IllegalArgumentException("amount " + amount + " not in 1..63");
        int item = lookup(arg, names, max);
        // e.g. mat:3 x5 gives 0x8503; as a short that is -31485, so bit 15 reads back as the type.
        return (short) ((type << 14) | (amount << 8) | item);
    }

    static int friend(String s) {
        s = s.trim();
        // Digits only, with no sign; the index must be below FRIENDS.length.
        if (s.matches("\\d+")) return range(Integer.parseInt(s), FRIENDS.length, s);
        String u = s.toUpperCase(Locale.ROOT);
        for (int i = 0; i < FRIENDS.length; i++) {
            // Case-insensitive: the constant, the role, or FURBY_ plus the role.
            if (u.equals(FRIENDS[i][0]) || u.equals(FRIENDS[i][1]) || u.equals("FURBY_" + FRIENDS[i][1])) return i;
        }
        throw new IllegalArgumentException("unknown friend '" + s + "'");
    }

    static int lookup(String s, List<String> names, int max) {
        // A number skips the name list and only has to be below max.
        if (s.matches("\\d+")) return range(Integer.parseInt(s), max, s);
        int found = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(s)) {
                // Duplicate names fail only when a quest uses them.
                if (found >= 0) throw new IllegalArgumentException("item name '" + s + "' is ambiguous");
                found = i;
            }
        }
        if (found < 0) throw new IllegalArgumentException("unknown item '" + s + "'");
        return found;
    }

    static int range(int v, int max, String s) {
        if (v < 0 || v >= max) throw new IllegalArgumentException("'" + s + "' not in 0.." + (max - 1));
        return v;
    }

    /** The item names of a text table (im.txt / imf.txt) after its category names; empty if it is missing. */
    static List<String> names(File f, int first, int count) throws IOException {
        List<String> names = new ArrayList<String>();
        if (!f.exists()) return names;
        List<String> lines = Texts.lines(f);
        // Stops at count or at the end of the file, whichever comes first.
        for (int i = 0; i < count && first + i < lines.size(); i++) names.add(lines.get(first + i).trim());
        return names;
    }
}
