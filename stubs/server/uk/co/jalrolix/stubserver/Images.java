// Stand-in server (test code): the pictures of upload.wikimedia.org for StubServer. Each article image
// named in the data is drawn in code as a small PNG (a sky gradient and a disc, colours from the file
// name) at the size the URL asks for; thumbnail URLs follow Wikimedia's /thumb/h/hh/Name/NNNpx-Name form.
package uk.co.jalrolix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Images {
	static final String HOST = "upload.wikimedia.org";
	private static final Pattern THUMB = Pattern.compile("^(\\d+)px-(.+)$");

	private Images() {
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hashDirs(String name) {
		byte[] d = md5(name);
		String hex = String.format("%02x", d[0] & 0xff);
		return hex.charAt(0) + "/" + hex;
	}

	/** Width and height of the "original" picture, fixed by the name. */
	static int[] originalSize(String name) {
		int h = md5(name)[1] & 0xff;
		int w = 640 + (h % 4) * 80;
		return (h & 0x10) != 0 ? new int[] {w, w * 3 / 4} : new int[] {w * 3 / 4, w};
	}

	static int thumbHeight(String name, int width) {
		int[] o = originalSize(name);
		return Math.max(1, Math.round((float) o[1] * width / o[0]));
	}

	static String originalUrl(String name) {
		return "http://" + HOST + "/wikipedia/commons/" + hashDirs(name) + "/" + MiniHttp.encode(name);
	}

	static String thumbUrl(String name, int width) {
		String n = MiniHttp.encode(name);
		return "http://" + HOST + "/wikipedia/commons/thumb/" + hashDirs(name) + "/" + n + "/" + width + "px-" + n;
	}

	/** PNG for a path under upload.wikimedia.org, or null when the name is not a known image. */
	static byte[] render(String path, Set<String> known) {
		String last = path.substring(path.lastIndexOf('/') + 1);
		String name = last;
		int[] size = null;
		Matcher m = THUMB.matcher(last);
		if (m.matches()) {
			name = m.group(2);
			int w = Math.min(Integer.parseInt(m.group(1)), 1024);
			size = new int[] {w, thumbHeight(name, w)};
		}
		if (!known.contains(name)) return null;
		if (size == null) size = originalSize(name);
		// Every name gets PNG bytes, a .jpg or .svg name too, unlike upload.wikimedia.org, which
		// serves each file in its stored format.
		return png(name, Math.max(1, size[0]), Math.max(1, size[1]));
	}

	static byte[] png(String seed, int w, int h) {
		byte[] d = md5(seed);
		int[] top = {d[2] & 0xff, d[3] & 0xff, d[4] & 0xff};
		int[] bottom = {d[5] & 0x7f, d[6] & 0x7f, d[7] & 0x7f};
		int[] disc = {d[8] & 0xff | 0x80, d[9] & 0xff | 0x40, d[10] & 0xff};
		double cx = w * (0.3 + (d[11] & 0x3f) / 160.0), cy = h * 0.4, r = Math.min(w, h) * 0.22;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter: none
			double t = h == 1 ? 0 : (double) y / (h - 1);
			for (int x = 0; x < w; x++) {
				boolean in = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
				for (int c = 0; c < 3; c++)
					raw.write(in ? disc[c] : (int) Math.round(top[c] * (1 - t) + bottom[c] * t));
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, w);
			int32(ihdr, h);
			ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB
			chunk(out, "IHDR", ihdr.toByteArray());
			Deflater def = new Deflater(9);
			def.setInput(raw.toByteArray());
			def.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!def.finished()) z.write(buf, 0, def.deflate(buf));
			def.end();
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16);
		o.write(v >>> 8);
		o.write(v);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}
}
