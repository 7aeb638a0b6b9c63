/*
 * Checks the JTAG bit strings that a TapBuilder builds up for TMS, expected TDO and the TDO mask,
 * and how they are packed into byte buffers. The strings are compared whole after ir, dr, rti and
 * clock calls. Packing is little-endian, with the rightmost character as bit 0, padded to four
 * bytes. For example, "1000000001" packs to 1, 2: the rightmost 1 sets bit 0 of byte 0 and the
 * leftmost, bit 9, sets bit 1 of byte 1.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** JTAG buffers. */
class TapBuilderTest {

  /**
   * Reads n bytes from the buffer's current position.
   */
  static byte[] bytes(ByteBuffer b, int n) {
    byte[] a = new byte[n];
    b.get(a);
    return a;
  }

  @Test
  void buildsIrScan() {
    TapBuilder t = new TapBuilder(2, 1);
    t.ir("101010", false);
    assertEquals("11000000000000011", t.tms.toString());
    assertEquals("01010101111110000", t.tdo.toString());
    assertEquals("00000000000000000", t.tdoMask.toString());
    // length matches the 17 characters of each bit string.
    assertEquals(17, t.length());
  }

  @Test
  void buildsDrScanRtiAndClocks() {
    TapBuilder t = new TapBuilder(2, 0);
    t.dr("1100", true);
    assertEquals("0110000001", t.tms.toString());
    assertEquals("0001100000", t.tdo.toString());
    assertEquals("0001111000", t.tdoMask.toString());
    t.clear();
    t.rti(2);
    t.clock(1);
    assertEquals("000011111", t.tms.toString());
    assertEquals("000000000", t.tdo.toString());
  }

  @Test
  void packsLittleEndianPaddedToFourBytes() {
    TapBuilder t = new TapBuilder(1, 0);
    assertArrayEquals(new byte[]{1, 2, 0, 0}, bytes(t.toByteBuffer(new StringBuilder("1000000001")), 4));
    t.rti(0);
    assertArrayEquals(new byte[]{(byte) 0xAA, 2, 0, 0}, bytes(t.tmsTdoToByteBuffer(), 4));
    // 264 bits fill 33 bytes, so the leftmost bit lands in the top bit of the last byte, index 32.
    assertEquals((byte) 0x80, t.toByteBuffer(new StringBuilder("1" + "0".repeat(263))).get(32));
  }
}
