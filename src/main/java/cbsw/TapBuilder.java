package cbsw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
  <p>Build a JTAG command buffer made up of TMS and TDO/MSK alternating bits.

  <p>User provides IR tap position and length to accomplish DR instructions
*/

public class TapBuilder {
  /** Create a builder for the given chain length and TAP position. */
  public TapBuilder(int tapLength, int tapPosition) {
    this.tapLength = tapLength;
    this.tapPosition = tapPosition;
    debug = false;
    // clear() creates the builders, so later methods can assume they are non-null.
    clear();
  }

  /** Set the tap length, the number of TAPs in the device chain. */
  public void setTapLength(int tapLength) {
    this.tapLength = tapLength;
  }

  /** Set the tap position, the TAP of interest in the device chain. */
  public void setTapPosition(int tapPosition) {
    this.tapPosition = tapPosition;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /** Length of built TMS and TDO buffers, or -1 if they differ. */
  public int length() {
    int lengthTMS = tms.length();
    int lengthTDO = tdo.length();
    // Only TMS and TDO are compared. An IR instruction that is not six characters long makes them
    // differ.
    return (lengthTMS == lengthTDO) ? lengthTMS : -1;
  }

  /** Convert a given StringBuilder to a ByteBuffer*/
  public ByteBuffer toByteBuffer(StringBuilder bits) {
    // Size is the bit count rounded up to 32-bit words, with a minimum of 32 bytes. 100 bits give
    // 16 bytes, raised to 32. 300 bits give 40.
    ByteBuffer buffer = ByteBuffer.allocate(Math.max(32, (bits.length() + 31) / 32 * 4));
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    // Builders grow by inserting at index 0, so the earliest bits sit at the right end. Reading
    // from the end puts them in byte 0, with the rightmost character as bit 0. For "101100000001",
    // byte 0 is 0x01 and byte 1 is 0x0B.
    int i = bits.length() - 8;
    while (i >= 0) {
      byte b = (byte) (Short.parseShort(bits.substring(i, i + 8), 2) & 0xff);
      buffer.put(b);
      i = i - 8;
    }
    // remainder, if present
    if (i > -8) {
      byte b = (byte) (Short.parseShort(bits.substring(0, i + 8), 2) & 0xff);
      buffer.put(b);
    }
    // pad to multiple of four bytes
    while ((buffer.position() % 4) != 0) {
      buffer.put((byte) 0x00);
    }
    // Position is reset but the limit stays at capacity, so readers see every byte, including
    // zeros up to the 32-byte minimum.
    buffer.position(0);
    return buffer;
  }

  /** Build ByteBuffer of TDO mask data */
  public ByteBuffer tdoMaskToByteBuffer() {
    return toByteBuffer(tdoMask);
  }

  /** Build ByteBuffer of TDO data */
  public ByteBuffer tdoToByteBuffer() {
    return toByteBuffer(tdo);
  }

  /** Build ByteBuffer of TMS data */
  public ByteBuffer tmsToByteBuffer() {
    return toByteBuffer(tms);
  }

  /** Build ByteBuffer of alternating TMS/TDO */
  public ByteBuffer tmsTdoToByteBuffer() {
    // TMS sits left of TDO in each pair, so after conversion the earliest step is TDO in bit 0 and
    // TMS in bit 1 of byte 0. TMS must be at least as long as TDO.
    StringBuilder tmsTdo = new StringBuilder();
    int length = tdo.length();
    for (int i = 0; i < length; ++i) {
      tmsTdo.append(tms.charAt(i));
      tmsTdo.append(tdo.charAt(i));
    }
    if (debug) System.err.println("TMSTDO>" + tmsTdo.toString() + ">");
    return toByteBuffer(tmsTdo);
  }

  /** Clear the built TMS, TDO and mask buffers. */
  public void clear() {
    tms = new StringBuilder();
    tdo = new StringBuilder();
    tdoMask = new StringBuilder();
  }

  public void show() {
    if (!debug) return;
    System.err.println("TMS>" + tms.toString() + ">");
    System.err.println("TDO>" + tdo.toString() + ">");
    System.err.println("MSK>" + tdoMask.toString() + ">");
  }

  /** Instruction Register scan based on given TAP position and length.

  @param instruction TDO request.
  */
  public void ir(String instruction, boolean maintainChainNotTAP) {
    // 4-bits
    tms.insert(0, "0011");
    // Read right to left, TMS runs 1,1,0,0, which leads from Run-Test/Idle to Shift-IR.
    tdo.insert(0, "0000");
    tdoMask.insert(0, "0000");
    // for the selected TAP out of the length, insert PRE/POST data
    for (int i = 0; i < tapLength; ++i) {
      // 6-bits
      tms.insert(0, "000000");
      tdoMask.insert(0, "000000");
      // Other TAPs get six ones, the BYPASS pattern. A tapPosition outside 0..tapLength-1 inserts
      // no instruction.
      if (i == tapPosition)
        tdo.insert(0, instruction);
      else
        tdo.insert(0, "111111"); // PRE/POST
    }
    // 2-bits
    tms.replace(0, 1, "11");
    // The replace above turns the newest TMS 0 into "11". The last shift clock then carries TMS 1
    // and one extra clock follows. This single TDO and mask bit keeps all three lengths equal.
    tdo.insert(0, "0");
    tdoMask.insert(0, "0");
    if (maintainChainNotTAP) {
      // Adds one more clock with TMS 0 after the exit.
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }

  /** Data Register scan based on given position and length.

  @param data TDO request. If null, only the scan header is inserted.
  */
  public void dr(String data, boolean maintainChainNotTAP) {
    // 3-bits
    tms.insert(0, "001");
    // Right to left, TMS 1,0,0 leads from Run-Test/Idle to Shift-DR. With null data no shift or
    // exit bits follow.
    tdo.insert(0, "000");
    tdoMask.insert(0, "000");
    if (data == null)
      return;
    // for the selected TAP out of the length, insert PRE/POST data and use the data
    for (int i = 0; i < tapLength; ++i) {
      if (i == tapPosition) {
        // Data bits are masked 1 and take TMS 0. The string is inserted whole, so its rightmost
        // character is shifted first.
        for (int index = 0; index < data.length(); ++index) {
          // shift in TDO
          tdoMask.insert(0, "1");
          tms.insert(0, "0");
        }
        // writes in the provided data
        tdo.insert(0, data);
      } else {
        // not the position
        tms.insert(0, "0");
        // Each other TAP adds a single unmasked bit.
        tdo.insert(0, "0"); // PRE/POST
        tdoMask.insert(0, "0");
      }
    }
    // 2-bits (exit)
    tms.replace(0, 1, "11");
    // Pairs with the replace above, as in ir().
    tdo.insert(0, "0");
    tdoMask.insert(0, "0");
    if (maintainChainNotTAP) {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }

  /** RTI (Run Test/Idle).

  @param clockCount number of idle clocks after the RTI sequence */
  public void rti(int clockCount) {
    // 6-bits, look like DR
    tms.insert(0, "011111");
    // Right to left, TMS is five 1s, which reach Test-Logic-Reset from any state, then 0 into
    // Run-Test/Idle.
    tdo.insert(0, "000000");
    tdoMask.insert(0, "000000");
    // for as many RTI clocks
    for (int i = 0; i < clockCount; ++i) {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }

  /** TMS/TDO clock (Run Test/Idle).

  @param clockCount number of data-free TMS/TDO combinations
  */
  public void clock(int clockCount) {
    // for as many general clocks
    for (int i = 0; i < clockCount; ++i) {
      tms.insert(0, "0");
      tdo.insert(0, "0");
      tdoMask.insert(0, "0");
    }
  }

  int tapLength, tapPosition;
  StringBuilder tms, tdo, tdoMask;
  boolean debug;

} // class TapBuilder
