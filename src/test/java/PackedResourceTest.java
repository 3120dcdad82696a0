/*
 * Checks the packs that the build wrote to target/classes against the source files they came from.
 * Each test loads a pack by handing a file stream to readHeader, then reads its offset table, raw
 * data and lookups. The cases are stored entries, entries kept behind the LZSS marker that must
 * decompress, a stream that gives few bytes per read, and UTF-8 text that starts with a byte order
 * mark.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Reads the packs that the build made, as the game does once MicroEmulator hands it the stream. */
public class PackedResourceTest {
  /**
   * The pack's bytes come from the stream passed to readHeader, and loaded must be true
   * afterwards.
   */
  static PackedResource open(String pak) throws Exception {
    PackedResource p = new PackedResource("/absent", true);
    try (FileInputStream in = new FileInputStream("target/classes/" + pak)) {
      p.readHeader(in);
    }
    assertTrue(p.loaded);
    return p;
  }

  @Test
  public void namesOffsetsAndStoredEntries() throws Exception {
    PackedResource core = open("core.pak");
    byte[] border = Files.readAllBytes(Paths.get("src/main/pak/core/border.png"));
    byte[] frame = Files.readAllBytes(Paths.get("src/main/pak/core/frame.png"));
    int b = core.indexOf("/border.png");
    int f = core.indexOf("/frame.png");
    // offsets are the running sum of the lengths, in the order of the name table
    assertEquals(0, core.offsets[0]);
    // An entry's stored length is the next offset minus its own, so for a stored file it equals
    // the file's size.
    assertEquals(border.length, core.offsets[b + 1] - core.offsets[b]);
    assertEquals(frame.length, core.offsets[f + 1] - core.offsets[f]);
    assertArrayEquals(border, core.getDecompressed("/border.png"));
    assertArrayEquals(frame, core.getDecompressed("/frame.png"));
    // the first byte of a looked-up name is not compared; the lengths must still match
    assertEquals(b, core.indexOf("xborder.png"));
    // Names one character short, with the slash or without it, are not found.
    assertEquals(-1, core.indexOf("border.png"));
    assertEquals(-1, core.indexOf("/border.pn"));
    assertEquals(-1, core.indexOf("/missing.png"));
  }

  @Test
  public void lzssEntriesDecompressToTheirFiles() throws Exception {
    PackedResource core = open("core.pak");
    for (String name : new String[] {"units.dat", "names.txt", "hero.crd"}) {
      byte[] file = Files.readAllBytes(Paths.get("src/main/pak/core/lzss/" + name));
      int i = core.indexOf("/" + name);
      // stored behind the marker, and shorter than the file where it repeats itself
      for (int m = 0; m < 4; m++) {
        assertEquals(PackedResource.markerBang[m], core.data[core.offsets[i] + m]);
      }
      assertArrayEquals(name, file, core.getDecompressed("/" + name));
    }
    // The gap from hero.crd's offset to units.dat's offset is taken as hero.crd's stored size,
    // which must be under half of its file's size.
    assertTrue(core.offsets[core.indexOf("/units.dat")] - core.offsets[core.indexOf("/hero.crd")]
        < Files.size(Paths.get("src/main/pak/core/lzss/hero.crd")) / 2);
  }

  @Test
  public void aStreamThatHandsOverLittleAReadStillFillsThePack() throws Exception {
    PackedResource p = new PackedResource("/absent", true);
    FileInputStream file = new FileInputStream("target/classes/core.pak");
    try (FilterInputStream in = new FilterInputStream(file) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // Each read hands over at most 100 bytes, so readHeader has to keep reading until the pack
        // is full for its data to match a pack read normally.
        return super.read(b, off, Math.min(len, 100));
      }
    }) {
      p.readHeader(in);
    }
    assertTrue(p.loaded);
    assertArrayEquals(open("core.pak").data, p.data);
  }

  @Test
  public void textsLoseTheirByteOrderMarkAndNothingElse() throws Exception {
    byte[] help = Files.readAllBytes(Paths.get("src/main/pak/co_DDZ/help.txt"));
    // Decoding the file as UTF-8 turns the byte order mark into one leading char, which
    // substring(1) drops; getString must return the rest unchanged.
    assertEquals(new String(help, StandardCharsets.UTF_8).substring(1),
        open("co_DDZ.pak").getString("/help.txt"));
    assertEquals("abc", PackedResource.decodeUtf8("abc".getBytes(StandardCharsets.UTF_8), 0, 3));
    assertEquals("", PackedResource.decodeUtf8(new byte[0], 0, 0));
  }
}
