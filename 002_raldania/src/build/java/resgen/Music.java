/*
 * Writes a single-track type-0 MIDI file, music.mid, from TUNE. The track events are buffered
 * first because the MTrk header needs their byte length. Each nonzero entry becomes a note-on and
 * a note-off 48 ticks apart.
 */
package resgen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The game's music: a short placeholder tune written as a type-0 MIDI file (music.mid). */
public class Music {
    // Notes of the tune (MIDI numbers, 0 = rest), each an eighth note
    private static final int[] TUNE = {
        72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 0,
        71, 74, 77, 74, 72, 76, 79, 76, 69, 72, 76, 72, 71, 67, 72, 0
    };

    static void build() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Tempo: 120 bpm, then an ocarina-like instrument
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        track.write(new byte[] {0, (byte) 0xC0, 79});
        int rest = 0;
        for (int i = 0; i < TUNE.length; i++) {
            // A rest only lengthens the delta before the next note-on, or before end-of-track for
            // the trailing 0.
            if (TUNE[i] == 0) {
                rest += 48;
                continue;
            }
            writeDelta(track, rest);
            track.write(new byte[] {(byte) 0x90, (byte) TUNE[i], 90});
            writeDelta(track, 48);
            track.write(new byte[] {(byte) 0x80, (byte) TUNE[i], 0});
            rest = 0;
        }
        writeDelta(track, rest);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // 96 ticks per quarter note, so the 48-tick step is an eighth.
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        ResGen.put("music.mid", bos.toByteArray());
    }

    /**
     * Writes a MIDI variable-length delta, one byte below 128, two bytes above; 144 becomes 0x81
     * 0x10.
     */
    private static void writeDelta(ByteArrayOutputStream out, int delta) {
        if (delta >= 128) out.write(0x80 | (delta >> 7));
        out.write(delta & 0x7F);
    }
}
