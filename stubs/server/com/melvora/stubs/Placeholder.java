// Stand-in: part of a small working replacement of the shop's HTTP API server for runs and tests,
// not the real server. Draws the solid-colour placeholder PNGs served under /img/.
package com.melvora.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Placeholder {
    private Placeholder() {}

    /** A size x size RGB PNG of one colour; the hue comes from the name, so images differ. */
    static byte[] png(String name, int size) {
        CRC32 hash = new CRC32();
        hash.update(name.getBytes(UTF_8));
        int rgb = java.awt.Color.HSBtoRGB((hash.getValue() % 360) / 360f, 0.45f, 0.92f);
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter type "none" for this scanline
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb;
            }
        }
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { z.write(raw); }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size); h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit depth, truecolour, default compression/filter, no interlace
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(US_ASCII));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
