// Part of the stand-in for the app's server, which can't be had here (see StubServer.java).
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Plain placeholder pictures: one solid square a name, in a colour taken from the name. */
public class Pictures {

	private static final int SIZE = 64;

	public static byte[] placeholder(String name) {
		float hue = (name.hashCode() & 0xffff) / 65535f;
		int rgb = java.awt.Color.HSBtoRGB(hue, 0.5f, 0.85f);
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < SIZE; y++) {
					z.write(0);
					for (int x = 0; x < SIZE; x++) {
						z.write(rgb >> 16 & 0xff);
						z.write(rgb >> 8 & 0xff);
						z.write(rgb & 0xff);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(SIZE);
			h.writeInt(SIZE);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
