import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build tool, run by Maven with `java src/build/Pack.java`.
 *   paks SRC OUT      each folder SRC/name becomes OUT/name.pak (the format PackedResource reads);
 *                     files under its lzss/ subfolder are stored LZSS-compressed under their names
 *   jad TEMPLATE JAR OUT   writes the .jad: the template's attributes, the jar's URL and size
 */
public class Pack {
  static final byte[] MARKER = {10, 11, 12, 33};

  public static void main(String[] args) throws IOException {
    if (args[0].equals("paks")) {
      // SRC must be an existing folder, since listFiles gives null otherwise.
      File[] dirs = new File(args[1]).listFiles(File::isDirectory);
      for (File dir : dirs) {
        Files.write(new File(args[2], dir.getName() + ".pak").toPath(), pack(dir));
      }
    } else {
      String jad = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
      File jar = new File(args[2]);
      // trim drops the template's trailing newlines so each added attribute starts its own line.
      // The JAR must exist first, as File.length gives 0 otherwise.
      jad = jad.trim() + "\nMIDlet-Jar-URL: " + jar.getName() + "\nMIDlet-Jar-Size: " + jar.length() + "\n";
      Files.write(new File(args[3]).toPath(), jad.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Header: total size, name table size, entry count; a record is a 4-byte length, the name, '\r'. */
  static byte[] pack(File dir) throws IOException {
    ByteArrayOutputStream names = new ByteArrayOutputStream();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int count = 0;
    // Top-level files come first, then those under lzss/, each set sorted by name. The data
    // follows in the same order as the name table.
    for (String sub : new String[] {"", "lzss"}) {
      File[] files = new File(dir, sub).listFiles(File::isFile);
      if (files == null) {
        continue;
      }
      Arrays.sort(files);
      for (File f : files) {
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (sub.length() > 0) {
          bytes = compress(bytes);
        }
        // a length byte equal to '\r' would end the record early: pad with a harmless '\n'
        while (hasCarriageReturn(bytes.length)) {
          bytes = Arrays.copyOf(bytes, bytes.length + 1);
          bytes[bytes.length - 1] = '\n';
        }
        writeInt(names, bytes.length);
        names.write(f.getName().getBytes(StandardCharsets.UTF_8));
        names.write('\r');
        data.write(bytes);
        count++;
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The total counts the 12 header bytes themselves.
    writeInt(out, 12 + names.size() + data.size());
    writeInt(out, names.size());
    writeInt(out, count);
    names.writeTo(out);
    data.writeTo(out);
    return out.toByteArray();
  }

  static boolean hasCarriageReturn(int n) {
    for (int i = 0; i < 4; i++) {
      if (((n >> (8 * i)) & 0xFF) == '\r') {
        return true;
      }
    }
    return false;
  }

  static void writeInt(ByteArrayOutputStream out, int v) {
    // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each value.
    out.write(v >>> 24);
    out.write(v >>> 16);
    out.write(v >>> 8);
    out.write(v);
  }

  /**
   * LZSS as PackedResource.lzssDecompress reads it: a 4096-byte window written from 4078, a flag
   * byte per eight items (bit set: a literal), a match as 12 bits of window position and 4 bits
   * of length - 3 (3 to 18 bytes), after the 4-byte marker.
   */
  static byte[] compress(byte[] in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(MARKER, 0, 4);
    ByteArrayOutputStream group = new ByteArrayOutputStream();
    int flags = 0;
    int items = 0;
    int pos = 0;
    while (pos < in.length) {
      int bestLen = 0;
      int bestFrom = 0;
      // Sources reach at most 4000 bytes back, so every source is still inside the 4096-byte
      // window.
      for (int from = Math.max(0, pos - 4000); from < pos; from++) {
        int len = 0;
        while (len < 18 && pos + len < in.length && in[from + len] == in[pos + len]) {
          len++;
        }
        if (len > bestLen) {
          bestLen = len;
          bestFrom = from;
        }
      }
      if (bestLen >= 3) {
        // The reader places the byte at input position p at window index (4078 + p) & 4095. For
        // example, bestFrom 0 is 4078 (0xFEE) and is written as 0xEE, then 0xF0 | (length - 3).
        int window = (4078 + bestFrom) & 4095;
        group.write(window & 0xFF);
        group.write(((window >> 4) & 0xF0) | (bestLen - 3));
        pos += bestLen;
      } else {
        // Bit i of flags marks item i of the group as a literal.
        flags |= 1 << items;
        group.write(in[pos++]);
      }
      // A group is flushed after eight items or at the end of input. Empty input gives just the
      // marker.
      if (++items == 8 || pos >= in.length) {
        out.write(flags);
        group.writeTo(out);
        group.reset();
        flags = 0;
        items = 0;
      }
    }
    return out.toByteArray();
  }
}
