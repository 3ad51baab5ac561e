package resgen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build-time generator of the game's resource archive. It turns the plain sources under
 * src/res (texts, world and quest descriptions) and the generated placeholder art into the
 * entries that SSResourceManager reads: /res0 (index) and /res1.. (data).
 */
public class ResGen {
    public static File src;
    private static final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public static void put(String name, byte[] data) {
        if (entries.containsKey(name)) throw new IllegalStateException("duplicate resource " + name);
        entries.put(name, data);
    }

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Texts.build();
        Art.build();
        World.build();
        Quests.build();
        Music.build();
        pack(out);
    }

    /** Streamed resources are read to the end of their data file, so each gets its own file at offset 0;
     *  resources read whole by length (images, sounds) share one file. */
    static boolean shared(String name) {
        return name.endsWith(".png") || name.endsWith(".mid");
    }

    static void pack(File out) throws IOException {
        List<ByteArrayOutputStream> files = new ArrayList<ByteArrayOutputStream>();
        files.add(new ByteArrayOutputStream()); // res1: the shared file
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(index);
        dos.writeShort(0);
        if (entries.size() > 255) throw new IllegalStateException("too many resources");
        dos.writeByte(entries.size());
        for (Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, byte[]> e = it.next();
            byte[] data = e.getValue();
            ByteArrayOutputStream file;
            if (shared(e.getKey())) {
                if (data.length > 0xFFFF) throw new IllegalStateException(e.getKey() + " is over 65535 bytes");
                file = files.get(0);
            } else {
                file = new ByteArrayOutputStream();
                files.add(file);
            }
            if (files.size() > 127) throw new IllegalStateException("too many data files");
            byte[] name = e.getKey().getBytes("US-ASCII");
            dos.writeByte(name.length);
            dos.write(name);
            dos.writeByte(files.indexOf(file) + 1);
            dos.writeShort(data.length & 0xFFFF);
            dos.writeInt(file.size());
            file.write(data);
        }
        write(new File(out, "res0"), index.toByteArray());
        for (int i = 0; i < files.size(); i++) {
            write(new File(out, "res" + (i + 1)), files.get(i).toByteArray());
        }
    }

    static void write(File f, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(data);
        fos.close();
    }
}
