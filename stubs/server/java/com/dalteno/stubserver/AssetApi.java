// Image files of the stub server (part of the app's REST API stand-in): uploads as sent, seed images as one-colour PNGs.
package com.dalteno.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** /api/asset/imagefile/{id}[?preset=S|M|L]: open to all, like the app's image loader. */
public class AssetApi implements StubServer.Area {

    @Override
    public void register(StubServer server) {
        server.open("/api/asset/imagefile/*", this::imageFile);
    }

    private Object imageFile(Call c) throws IOException {
        String id = c.rest();
        byte[] uploaded = c.data.images.get(id);
        if (uploaded != null) {
            boolean png = uploaded.length > 3 && uploaded[1] == 'P' && uploaded[2] == 'N' && uploaded[3] == 'G';
            return new StubServer.Reply(200, png ? "image/png" : "image/jpeg", uploaded);
        }
        if (!c.data.knowsImage(id)) {
            throw new StubServer.Fail(404, "No image " + id);
        }
        String preset = c.str("preset");
        int size = "S".equalsIgnoreCase(preset) ? 100 : "L".equalsIgnoreCase(preset) ? 600 : 300;
        return new StubServer.Reply(200, "image/png", png(size, colour(id)));
    }

    /** A colour per image id, mid-bright so placeholders tell apart. */
    static int colour(String id) {
        int h = id.hashCode() * 0x9E3779B1;
        return (60 + (h >>> 24) % 160) << 16 | (60 + (h >>> 16 & 0xff) % 160) << 8 | (60 + (h >>> 8 & 0xff) % 160);
    }

    /** A square PNG of one RGB colour. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + size * 3];
            for (int x = 0; x < size; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
