/*
 * Loads a packed archive of named entries from an application resource and hands entries out as
 * images, decoded text or byte streams. readHeader reads three big-endian ints (total size,
 * name-table size, entry count). It passes the name table to parseHeader, which fills the parallel
 * nameTable, lengths and offsets arrays, and then reads all entry bytes into data. Every lookup
 * goes through indexOf, which maps a name to an index into those arrays. Entries starting with the
 * four markerBang bytes are expanded by lzssDecompress before being returned. Lookups need a
 * successful load first, since offsets stays null otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PackedResource {
	/**
	 * Four-byte prefix that marks an LZSS-compressed entry; getDecompressed expands an entry only
	 * when all four of its first bytes equal these.
	 */
	public static final byte[] markerBang = new byte[] {
			10, 11, 12, 33 };
	/**
	 * Differs from markerBang only in its last byte; an entry starting with it is returned without
	 * expansion.
	 */
	public static final byte[] markerDot = new byte[] {
			10, 11, 12, 46 };

	private byte[][] nameTable;
	private int[] lengths;
	/**
	 * Start of each entry within data, which is the running sum of the lengths of the entries
	 * before it.
	 */
	public int[] offsets;
	public byte[] data;
	private int nameTableSize;
	private int entryCount;
	private int totalSize;
	public boolean loaded;

	/**
	 * Three four-byte ints precede the name table, and totalSize counts them along with the table
	 * and the entry bytes.
	 */
	private static final int HEADER_SIZE = 12;

	/**
	 * Any failure, including a missing resource, is swallowed and leaves loaded false.
	 */
	public PackedResource(String path, boolean compressed) {
		try {
			// Looked up through the String class, so a path not starting with '/' resolves
			// relative to that class's package.
			InputStream stream = "o".getClass().getResourceAsStream(path);
			readHeader(stream);
			stream.close();
		} catch (Exception e) {
		}
	}

	public void readHeader(InputStream stream) {
		if (stream != null) {
			try {
				// a stream may hand over fewer bytes a read than asked for: read each part whole
				DataInputStream in = new DataInputStream(stream);
				byte[] buffer = new byte[4];

				in.readFully(buffer);
				totalSize = readInt(buffer);

				in.readFully(buffer);
				nameTableSize = readInt(buffer);

				in.readFully(buffer);
				entryCount = readInt(buffer);

				buffer = new byte[nameTableSize];
				in.readFully(buffer);
				parseHeader(buffer);

				// Everything after the header and the name table is entry data; for example,
				// totalSize 1000 with an 88-byte table gives a 900-byte data array.
				data = new byte[totalSize - nameTableSize - HEADER_SIZE];
				in.readFully(data);

				loaded = true;
			} catch (IOException e) {
				// A short stream leaves loaded false, while fields read before the failure keep
				// their values.
				loaded = false;
			}
		}
	}

	public void clear() {
		nameTable = null;
		lengths = null;
		offsets = null;
		data = null;
		System.gc();
	}

	/**
	 * Returns null when the name is absent or the bytes can't be decoded as an image; decoding
	 * errors are printed, not thrown.
	 */
	public Image createImage(String fileName) {
		int i = indexOf(fileName);
		if (i == -1) {
			return null;
		} else {
			Image image = null;
			try {
				image = Image.createImage(data, offsets[i], lengths[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return image;
		}
	}

	public String getString(String key) {
		int i = indexOf(key);
		if (i == -1) {
			return null;
		} else {
			return this.getStringAt(i);
		}
	}

	/**
	 * i must be a valid entry index; the entry's bytes are decoded as UTF-8 and a leading
	 * byte-order mark is dropped.
	 */
	public String getStringAt(int i) {
		return decodeUtf8(data, offsets[i], lengths[i]);
	}

	/**
	 * Any exception while fetching or wrapping the entry leaves the result null.
	 */
	public InputStream openStream(String fileName) {
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(getDecompressed(fileName));
		} catch (Exception e) {

		}
		return stream;
	}

	/**
	 * Returns null for an unknown name. Otherwise it returns a copy of the entry, expanded only
	 * when its first four bytes equal markerBang. In every other case, or when decoding throws,
	 * the copy comes back unexpanded with the marker included.
	 */
	public byte[] getDecompressed(String fileName) {
		int i = indexOf(fileName);
		if (i == -1) {
			return null;
		}
		byte[] bytes = new byte[lengths[i]];
		System.arraycopy(data, offsets[i], bytes, 0, bytes.length);
		boolean error = false;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] header = new byte[4];
			bais.read(header);
			for (int j = 2; j >= 0; j--) {
				if (header[j] != markerBang[j]) {
					error = true;
				}
			}
			if (!error && header[3] != markerBang[3]) {
				if (header[3] == markerDot[3]) {
					error = true;
				} else {
					error = true;
				}
			}
			if (!error) {
				// The stream is already past the four marker bytes, so only the compressed body is
				// decoded.
				lzssDecompress(bais, baos, 0, 1);
				bytes = baos.toByteArray();
			}
			bais.close();
			baos.close();
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * Decodes LZSS from bais into baos until the input ends, returning how many bytes were written
	 * or -1 if none. Each flag byte governs the next eight items, lowest bit first. A set bit
	 * means one literal byte; a clear bit means a two-byte back-reference into a 4096-byte window.
	 */
	public static final int lzssDecompress(ByteArrayInputStream bais,
			ByteArrayOutputStream baos, int decompressedSize,
			int minCompressedSize) {
		int WINDOW_BUFFER_SIZE = 4096;
		int LOOK_AHEAD_BUFFER_SIZE = 18;
		int MIN_COMPRESSED_MATCH_LENGTH = 2;

		int tmpChar;
		int rindex = 0;
		int mask = 0;
		int handle;
		// 0: start, 1: literal byte written, 2: copying a match
		int mode = 0;
		int flag = 0;
		int matchLength = 0;
		int matchOffset = 0;
		byte[] codeBuffer = new byte[WINDOW_BUFFER_SIZE
				+ LOOK_AHEAD_BUFFER_SIZE - 1];
		int compressedSize = 0;

		if (mode == 0) {
			// Output positions in the window start at 4078, which is 4096 minus 18, and wrap
			// through the mask.
			rindex = WINDOW_BUFFER_SIZE - LOOK_AHEAD_BUFFER_SIZE;
			mask = 0;
		}

		while (true) {
			if (mode == 2) {
				// Copy the next byte of the current match from the window.
				if (flag <= matchLength) {
					// Window reads wrap with the same mask, so a match starting near 4095
					// continues at 0.
					tmpChar = codeBuffer[(matchOffset + flag)
							& (WINDOW_BUFFER_SIZE - 1)];
					codeBuffer[rindex++] = (byte) tmpChar;
					baos.write((byte) tmpChar);
					decompressedSize++;
					rindex &= (WINDOW_BUFFER_SIZE - 1);
					flag++;
					compressedSize++;
					continue;
				}
			}

			mask >>>= 1;
			if ((mask & 256) == 0) {
				if ((handle = bais.read()) == -1) {
					break; // Breaks on end of stream
				}
				// The mask is now 0xffxx; once the 8 flag bits have been
				// shifted out, bit 8 is clear and the next flag byte is read.
				mask = 0xff00 | (handle);
			}
			if ((mask & 1) == 1) {
				if ((tmpChar = bais.read()) != -1) {
					// 1, just read a character
					codeBuffer[rindex++] = (byte) tmpChar;
					rindex &= (WINDOW_BUFFER_SIZE - 1);
					baos.write((byte) tmpChar);
					decompressedSize++;
					compressedSize++;
					mode = 1;
					continue;
				}
			} else {
				int first = 0, second = 0;
				if ((first = bais.read()) != -1
						&& (second = bais.read()) != -1) {
					// 0, read matched string from data
					matchOffset = (first | ((second & 0xF0) << 4));
					// The offset is the first byte plus the high nibble of the second, and the
					// copy loop runs flag from 0 to matchLength inclusive. So the pair 0x34 0x15
					// gives offset 0x134 (308) and matchLength 7, and copies 8 bytes.
					matchLength = (second & 0xF)
							+ MIN_COMPRESSED_MATCH_LENGTH;
					flag = 0;
					mode = 2;
					continue;
				}
			}
			break; // Breaks on end of stream
		}
		if (compressedSize == 0) {
			return -1;
		}
		return compressedSize;
	}

	/**
	 * Trims the name and scans in table order, so the first of any duplicate names wins; -1 means
	 * not found.
	 */
	public int indexOf(String name) {
		byte[] utf8 = name.trim().getBytes();

		for (int i = 0; i < offsets.length; i++) {
			if (matches(i, utf8)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first byte of the requested name is skipped, so "/a.png" matches a table entry "a.png";
	 * the lengths must differ by exactly one.
	 */
	private boolean matches(int i, byte[] utf8) {
		if (utf8.length - 1 != nameTable[i].length) {
			return false;
		} else {
			for (int c = 1; c < utf8.length; c++) {
				if (utf8[c] != nameTable[i][c - 1]) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Each entry occupies a region made of a four-byte big-endian length followed by the name. A
	 * region ends at a carriage return or at the table's last byte. Regions whose name would be
	 * empty do not advance n. Offsets accumulate, so lengths 100 and 50 give offsets 0 and 100.
	 */
	private void parseHeader(byte[] header) {
		nameTable = new byte[entryCount][];
		offsets = new int[entryCount];
		lengths = new int[entryCount];

		int n = 0;
		int regionPos = 0;
		int stringOffset = 0;

		int offset = 0;

		for (offset = 0; offset < header.length; offset++) {
			if (header[offset] == '\r' || offset == header.length - 1) {
				int nameLength = offset - regionPos - 4;
				if (nameLength > 0) {
					lengths[n] = ((header[regionPos] & 0xFF) << 24)
							| ((header[regionPos + 1] & 0xFF) << 16)
							| ((header[regionPos + 2] & 0xFF) << 8)
							| (header[regionPos + 3] & 0xFF);
					offsets[n] = stringOffset;
					stringOffset += lengths[n];
					nameLength = offset - regionPos - 4;
					nameTable[n] = new byte[nameLength];
					for (int c = 0; c < nameLength; c++) {
						nameTable[n][c] = header[regionPos + 4 + c];
					}
					regionPos = offset + 1;
					n++;
				}
			}
		}
	}

	/**
	 * Drops every '/' and '.', so "/img/a.png" becomes "imgapng".
	 */
	public static String stripSeparators(String s) {
		String t = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '/' && s.charAt(i) != '.') {
				t += s.charAt(i);
			}
		}
		return t;
	}

	/**
	 * Big-endian: bytes 0, 0, 1, 2 give 258.
	 */
	public static int readInt(byte[] d) {
		return ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16)
				| ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 forms, treating a lead byte with bit 5 set as three
	 * bytes. For 0xC3 0xA9, (3 << 6) + 41 gives 233, which is 'é'.
	 */
	public static String decodeUtf8(byte[] data, int startindex, int byteCount) {
		char[] result = new char[byteCount * 2];
		int c = 0;
		int p = 0;

		while (c < byteCount) {
			try {
				int a = data[c + startindex];
				if ((a & 0x80) != 0) {
					if ((a & 0x20) != 0) {
						a = ((a & 0xF) << 12)
								+ ((data[c + 1 + startindex] & 0x3F) << 6)
								+ (data[c + 2 + startindex] & 0x3F);
						c += 3;
					} else {
						a = ((a & 31) << 6)
								+ (data[c + 1 + startindex] & 0x3f);
						c += 2;
					}
				} else {
					c++;
				}
				result[p++] = (char) a;
			} catch (Exception e) {

			}
		}

		// The packs' texts and the forum's pages start with a byte-order mark, which is dropped.
		int first = p > 0 && result[0] == '\uFEFF' ? 1 : 0;
		return new String(result, first, p - first);

	}

	/**
	 * Decodes exactly as lzssDecompress does, returning the number of bytes written or -1 when
	 * none.
	 */
	public static int lzssDecompressRaw(ByteArrayInputStream bais,
			ByteArrayOutputStream baos, int decompressedSize,
			int minCompressedSize) {

		final int WINDOW_BUFFER_SIZE = 4096;
		final int LOOK_AHEAD_BUFFER_SIZE = 18;
		final int MIN_COMPRESSED_MATCH_LENGTH = 2;

		int tmpChar;
		int rindex = 0;
		int mask = 0;
		int handle;
		// 0: start, 1: literal byte written, 2: copying a match
		int mode = 0;
		int flag = 0;
		int matchLength = 0;
		int matchOffset = 0;
		byte[] codeBuffer = new byte[WINDOW_BUFFER_SIZE
				+ LOOK_AHEAD_BUFFER_SIZE - 1];
		int compressedSize = 0;

		if (mode == 0) {
			rindex = WINDOW_BUFFER_SIZE - LOOK_AHEAD_BUFFER_SIZE;
			mask = 0;
		}

		while (true) {
			if (mode == 2) {
				// Copy the next byte of the current match from the window.
				if (flag <= matchLength) {
					tmpChar = codeBuffer[(matchOffset + flag)
							& (WINDOW_BUFFER_SIZE - 1)];
					codeBuffer[rindex++] = (byte) tmpChar;
					baos.write((byte) tmpChar);
					decompressedSize++;
					rindex &= (WINDOW_BUFFER_SIZE - 1);
					flag++;
					compressedSize++;
					continue;
				}
			}

			mask >>>= 1;
			if ((mask & 256) == 0) {
				if ((handle = bais.read()) == -1) {
					break; // Breaks on end of stream
				}
				// The mask is now 0xffxx; once the 8 flag bits have been
				// shifted out, bit 8 is clear and the next flag byte is read.
				mask = 0xff00 | (handle);
			}
			if ((mask & 1) == 1) {
				if ((tmpChar = bais.read()) != -1) {
					// 1, just read a character
					codeBuffer[rindex++] = (byte) tmpChar;
					rindex &= (WINDOW_BUFFER_SIZE - 1);
					baos.write((byte) tmpChar);
					decompressedSize++;
					compressedSize++;
					mode = 1;
					continue;
				}
			} else {
				int first = 0, second = 0;
				if ((first = bais.read()) != -1
						&& (second = bais.read()) != -1) {
					// 0, read matched string from data
					matchOffset = (first | ((second & 0xF0) << 4));
					matchLength = (second & 0xF)
							+ MIN_COMPRESSED_MATCH_LENGTH;
					flag = 0;
					mode = 2;
					continue;
				}
			}
			break; // Breaks on end of stream
		}
		if (compressedSize == 0) {
			return -1;
		}
		return compressedSize;
	}
}
