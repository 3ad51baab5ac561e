/*
 * Builds each text table resource from a UTF-8 source file by checking its line count and writing
 * every line with writeUTF, in file order.
 */
package resgen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Text tables: src/res/text/NAME.txt, one entry a line ('¬' stands for a line break), written as the
 *  readUTF tables that SSFunctions.loadLangUnicode reads. */
public class Texts {
    /**
     * Each row gives the source name under text/, the resource name and the exact number of lines
     * required.
     */
    static final String[][] TABLES = {
        {"lang", "lang.dat", "403"},
        {"im", "im.dat", "55"},
        {"imdesc", "imdesc.dat", "46"},
        {"imf", "imf.dat", "101"},
        {"imfdesc", "imfdesc.dat", "91"},
        {"quests", "quests.dat", "196"},
    };

    static void build() throws IOException {
        for (String[] t : TABLES) {
            File f = new File(ResGen.src, "text/" + t[0] + ".txt");
            // A missing source file is skipped, so that table is left out of the archive.
            if (!f.exists()) continue;
            ResGen.put(t[1], table(lines(f), Integer.parseInt(t[2]), f));
        }
    }

    public static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    static byte[] table(List<String> lines, int n, File f) throws IOException {
        if (lines.size() != n) throw new IllegalStateException(f + ": " + lines.size() + " lines, " + n + " wanted");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        // writeUTF prefixes each string with its two-byte encoded length, so a line over 65535
        // encoded bytes throws.
        for (String s : lines) d.writeUTF(s);
        return bos.toByteArray();
    }
}
