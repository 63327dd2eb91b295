// Part of the stand-in for the app's backend (see ApiServer): the plain placeholder image served
// for every picture, a solid PNG whose colour follows from its path.
package cn.qualelor.cartoon.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;

	private Png() {
	}

	static byte[] placeholder(String path) throws IOException {
		int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[HEIGHT * (1 + WIDTH * 3)];
		for (int y = 0, i = 0; y < HEIGHT; y++) {
			raw[i++] = 0;
			for (int x = 0; x < WIDTH; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(WIDTH);
		h.writeInt(HEIGHT);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/**
	 * The byte size of the placeholder served for an image path of the data at a quality: 0 as it
	 * is, 1 with "_n", 2 with "_l" before the extension (the app asks for these paths).
	 */
	static long size(String image, int quality) {
		String suffix = quality == 1 ? "_n" : quality == 2 ? "_l" : "";
		int dot = image.lastIndexOf('.');
		if (dot > image.lastIndexOf('/') && suffix.length() > 0) {
			image = image.substring(0, dot) + suffix + image.substring(dot);
		}
		try {
			return placeholder("/img/" + image).length;
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
