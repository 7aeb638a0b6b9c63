/*
 * Checks the register map loaded from tbtrigger.xml. It covers the register names and their order,
 * and setting values from numbers, booleans, hex strings, preferences and an image file. It also
 * covers writing to and caching from an in-memory device. Values read back as zero-padded
 * lowercase hex; for example, threshold set to 0xABC reads "0abc".
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Register map, register values, image file and register I/O. */
class CsrTest {

  /**
   * Register names in map order, as names() joins them.
   */
  static final String NAMES = "tbtrigger,are_full0,are_full1,threshold,mask";

  static String names(Csr csr) {
    return csr.stream().map(RegisterDescriptor::getName).collect(Collectors.joining(","));
  }

  @Test
  void loadsLocalFileOrCopiesUrl(@TempDir Path dir) throws Exception {
    assertEquals(NAMES, names(Csr.unmarshall("https://config.example/xml/tbtrigger.xml")));
    Path p = dir.resolve("remote-map.xml");
    Files.copy(Path.of("tbtrigger.xml"), p);
    // Loading from this URI is expected to leave a copy named www-remote-map.xml in the working
    // directory; finally deletes it so reruns start clean.
    File copy = new File("www-remote-map.xml");
    try {
      assertEquals(NAMES, names(Csr.unmarshall(p.toUri().toString())));
      assertTrue(copy.isFile());
    } finally {
      copy.delete();
    }
  }

  @Test
  void setsAndReadsValues() throws Exception {
    Csr csr = Csr.unmarshall("file:tbtrigger.xml");
    csr.set("threshold", 0xABC);
    csr.set("tbtrigger", true);
    csr.set("mask", "1234");
    assertEquals("0abc", csr.get("threshold"));
    assertEquals("01", csr.get("tbtrigger"));
    assertEquals("00", csr.get("are_full0"));
    // The argument 1 yields one leading zero byte before the image bytes.
    assertArrayEquals(new byte[]{0, 1, (byte) 0xBC, 0x0A, 0, 0x34, 0x12, 0x34, 0x12}, csr.toByteArray(1));
    // Reads threshold from the given array instead of the held values: bytes 0x21 and 0x03 at
    // offsets 1 and 2 give "0321".
    assertEquals("0321", csr.get("threshold", new byte[]{0, 0x21, 0x03}));

    Preferences prefs = Preferences.userRoot().node("cbsw-test");
    try {
      prefs.putInt("threshold", 0x123);
      // While the key exists, its value 0x123 is used; after removal the default 7 applies.
      csr.set("threshold", prefs, 7);
      assertEquals("0123", csr.get("threshold"));
      prefs.remove("threshold");
      csr.set("threshold", prefs, 7);
      assertEquals("0007", csr.get("threshold"));
    } finally {
      // Removes the test node so no preference outlives the test.
      prefs.removeNode();
    }
  }

  @Test
  void decodesImageFile(@TempDir Path dir) throws Exception {
    Csr csr = Csr.unmarshall("file:tbtrigger.xml");
    Path f = dir.resolve("image.bin");
    // First byte 5 is binary 101, so tbtrigger (bit 0) and are_full1 (bit 2) decode as 01 and
    // are_full0 (bit 1) as 00.
    Files.write(f, new byte[]{5, (byte) 0xBC, 0x0A, 0, 0x34, 0x12, 0x34, 0x12});
    csr.set(f.toFile());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out));
    try {
      csr.decode();
    } finally {
      System.setOut(old);
    }
    assertEquals("tbtrigger: 01\nare_full0: 00\nare_full1: 01\nthreshold: 0abc\nmask: 1234\n", out.toString());
  }

  @Test
  void writesAndCachesThroughDevice() throws Exception {
    Csr csr = Csr.unmarshall("file:tbtrigger.xml");
    MemoryRegisterIo dev = new MemoryRegisterIo(8);
    // put with a value sets and writes in one call; put without one writes the value already set.
    csr.put("threshold", 0xABC, dev);
    csr.set("mask", "1234");
    csr.put("mask", dev);
    assertArrayEquals(new byte[]{0, (byte) 0xBC, 0x0A, 0, 0x34, 0x12, 0x34, 0x12}, dev.memory);

    Csr back = Csr.unmarshall("file:tbtrigger.xml");
    // A fresh map read back from the device must show the same values.
    back.cache(dev);
    assertEquals("0abc", back.get("threshold"));
    assertEquals("1234", back.get("mask"));

    // Writing "beef" through the mask descriptor with an empty BitSet fills both halves of mask's
    // bytes 4 to 7.
    back.getRegisterDescriptor("mask").put(new BitSet(), "beef", dev);
    assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBE, (byte) 0xEF, (byte) 0xBE},
        new byte[]{dev.memory[4], dev.memory[5], dev.memory[6], dev.memory[7]});
  }
}
