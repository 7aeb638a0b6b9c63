package cbsw;

import java.util.Arrays;
import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * This class is intended to represent a CSR register. Only the most basic operations
 * are supported here - get and set bytes, the latter being intended for use during
 * configuration.
 * <p>
 * Notice that the default constructor is used to create an instance by
 * unmarshalling.
 * <p>
 * <b>NB Work is required to sort out the issue of byte alignment in the getBytes()
 * method!</b>
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterDescriptor {

  /**
   * The element text becomes the description.
   */
  @XmlValue
  protected String description;

  @XmlAttribute
  protected String name;

  /**
   * A comma-separated list of bit offsets. set() writes the same value at each one, while get()
   * and getBytes(BitSet) read only the first.
   */
  @XmlAttribute
  protected String offset;

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public String getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  @XmlAttribute
  protected int length;

  /**
   * Get the value of the CSR register as a byte array. This relies on the bits
   * having been set beforehand.
   * <p>
   * <b> NB! May be longer than you expect to ensure
   * even-byte alignment. Work is required to sort this issue out! </b>
   * @param cb The CSR register bits from which to generate the byte array
   * @return An array of bytes to be accessed in a single I/O operation
   */
  public byte[] getBytes(BitSet cb) {
    int o = Integer.valueOf(offset.split(",")[0]);
    return getBytes(cb, o);
  }

  /**
   * Get the value of the CSR register as a byte array. This relies on the bits
   * having been set beforehand.
   * <p>
   * <b> NB! May be longer than you expect to ensure
   * even-byte alignment. Work is required to sort this issue out! </b>
   * @param cb The CSR register bits from which to generate the byte array
   * @param o The offset to use in the register
   * @return An array of bytes to be accessed in a single I/O operation
   */
  public byte[] getBytes(BitSet cb, int o) {
    // Rounds the start down and the end up to whole bytes, e.g. o=13 and length 6 give bits 8-23,
    // two bytes. cb.get moves bit f to bit 0, and copyOfRange restores the zero bytes that
    // toByteArray drops.
    int f = o & 0xfffffff8;
    int g = (((o+length-1) & 0xfffffff8) + 8);
    return Arrays.copyOfRange(cb.get(f, g).toByteArray(), 0, (g-f)/8);
  }

  /**
   * Get the value of the CSR register as a hexadecimal String.
   * <p>
   * <b> NB! As the value is the output as a hexadecimal string, it is actually
   * rounded up to a whole number of bytes. If you want a more low-level
   * dump of the byte array, then please use getBytes().</b>
   * @param cb The CSR register bits from which to generate the byte array
   * @return A valid hexadecimal string representation of the bits
   */
  public String get(BitSet cb) {
    int f = Integer.valueOf(offset.split(",")[0]);
    // Bits outside the field are excluded, so length 12 gives two bytes with the top four bits
    // zero.
    byte[] b = Arrays.copyOfRange(cb.get(f, f+length).toByteArray(), 0, (length+7)/8);
    String s = "";
    for (byte v : b) {
      // Prepending puts the most significant byte first. %x prints a negative byte as its unsigned
      // value, e.g. "ff".
      s = String.format("%1$02x", v)+s;
    }
    return s;
  }

  /**
   * Set the bits in the CSR image for a boolean value.
   * Not valid in the case of a field that is more than 1-bit long.
   * @param cb The CSR image
   * @param b The boolean
   */
  public void set(BitSet cb, boolean b) {
    // Multi-bit fields are left unchanged without any error.
    if (length != 1) return;
    String[] a = offset.split(",");
    for (String s : a) {
      int f = Integer.valueOf(s);
      if (b) cb.set(f); else cb.clear(f);
    }
  }

  /**
   * Set the bits in the CSR image from a hexadecimal string.
   * Clears all bits to avoid errors.
   * @param cb The CSR image
   * @param s The hexadecimal string
   */
  public void set(BitSet cb, String s) {
    String[] a = offset.split(",");
    for (String t : a) {
      int f = Integer.valueOf(t);
      int g = f + length;
      // The field is cleared first, so a shorter string leaves the upper bits zero. Digits beyond
      // length are dropped, e.g. length 6 with "FF" sets six bits. A non-hex digit throws with the
      // field already partly written.
      cb.clear(f, g);
      // Cycle through hex digits, least significant first
      for (int i=s.length()-1; i>=0 && f<g; i--) {
        int v = Integer.parseInt(s.substring(i, i+1), 16);
        // f is the write cursor and advances here; g stays at the field end.
        for (int j=0; j<4 && f<g; f++, j++) {
          if (((v>>j) & 1) == 1) cb.set(f);
        }
      }
    }
  }
  
  /**
   * Put the CSR image from hexadecimal String to hardware
   * via the Io object. Clears all bits to avoid errors.
   * @param cb The CSR image
   * @param s The hexadecimal string
   * @param io The implementation of the Io interface to
   *           handle writing to the CSR
   */
  public void put(BitSet cb, String s, Io io) {
    System.err.println(name+" "+s);
    set(cb, s);
    String[] a = offset.split(",");
    for (String t : a) {
      int o = Integer.valueOf(t);
      byte[] b = getBytes(cb, o);
      // o/8 is the byte where getBytes starts after rounding down.
      io.put(o/8, b);
    }
  }
}
