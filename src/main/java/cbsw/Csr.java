package cbsw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A non-generic CSR framework.
 * <p>
 * The CSR class is a wrapper for a collection of register descriptors.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "csr")
public class Csr {

  /**
   * Bit n is bit n%8 of CSR byte n/8, which matches BitSet.valueOf and toByteArray.
   */
  BitSet csrBits = new BitSet();

  /**
   * The base address of the CSR.
   */
  @XmlAttribute
  int baseAddress;

  /**
   * The size of the CSR in bytes.
   */
  @XmlAttribute
  int csrSize;

  /**
   * A collection of descriptors for the registers that are accessed via
   * the CSR interface.
   */
  @XmlElement(name = "register")
  ArrayList<RegisterDescriptor> descriptors;

  /**
   * A map from the register name to the RegisterDescriptor to ensure quick access.
   */
  HashMap<String, RegisterDescriptor> map;

  /**
   * Common initialization performed after an XML unmarshalling.
   */
  protected void init() {
    // Create HashMap

    map = new HashMap<String, RegisterDescriptor>();

    // With duplicate names the later descriptor wins in the map, but both stay in descriptors for
    // decode() and stream().
    for (RegisterDescriptor d : descriptors) {
      map.put(d.getName(), d);
    }
  }

  /**
   * Unmarshall a CSR object according to the given XML configuration file (specified by
   * URL). Normally used at start-up.
   * @param url The URL to get the config file from
   * @return A new non-generic CSR instance
   */
  public static Csr unmarshall(String url) {
    Csr csr = (Csr) Cbsw.unmarshal(url, Csr.class);
    // The name map must be built before any get, set or put by name.
    csr.init();
    return csr;
  }

  /**
   * Get the CSR base address
   * @return The CSR base address
   */
  public int getBaseAddress() {
    return baseAddress;
  }

  /**
   * Get the set of CSR bits. Note that this is not protected by synchronized access.
   * @return The CSR bits
   */
  public BitSet getCsrBits() {
    return csrBits;
  }

  /**
   * Get a stream consisting of the list of register descriptors
   * @return Stream of the list of register descriptor
   */
  public Stream<RegisterDescriptor> stream() {
    return descriptors.stream();
  }

  /**
   * Get a register value as a hexadecimal string given the register name.
   * @param name The name (identifier) of the register.
   * @return The value of the register.
   */
  public String get(String name) {
    // An unknown name makes map.get return null, so this throws NullPointerException.
    return map.get(name).get(csrBits);
  }

  /**
   * Get a register value as a hexadecimal string given the register name and the
   * value of the CSR bits to use.
   * @param name The name (identifier) of the register.
   * @param cb The CSR bits to use
   * @return The value of the register.
   */
  public String get(String name, BitSet cb) {
    return map.get(name).get(cb);
  }

  /**
   * Get a register value as a hexadecimal string given the register name and the
   * value of the CSR bytes.
   * @param name The name (identifier) of the register.
   * @param bytes The CSR bytes to use
   * @return The value of the register.
   */
  public String get(String name, byte[] bytes) {
    return map.get(name).get(BitSet.valueOf(bytes));
  }

  /**
   * Set the CSR bits from a (binary) file.
   * @param file The binary file containing CSR bits
   */
  public void set(File file) {
    // A short file leaves the remaining bytes zero, and bytes past csrSize are ignored. A single
    // read() may also return fewer bytes than the file holds.
    byte[] a = new byte[csrSize];
    try {
      FileInputStream f = new FileInputStream(file);
      f.read(a);
      f.close();

    } catch (IOException e) {
      System.out.println("Csr.set(File): IOException");
      System.out.println(e.getMessage());
    }
    // This also runs after an IOException, so the image is replaced by whatever was read, possibly
    // all zero.
    csrBits = BitSet.valueOf(a);
  }

  /**
   * Converts to the string forms set(BitSet, String) expects: true gives "1", 255 gives "FF", -1
   * gives "FFFFFFFF". Any other type throws.
   */
  public static String valueOf(Object value) {
    if (value instanceof Boolean) {
      return ((boolean) value) ? "1" : "0";

    } else if (value instanceof Integer) {
      return String.format("%X", (int) value);

    } else if (value instanceof String) {
      return (String) value;
    }
    throw new RuntimeException("Csr.valueOf: Unexpected type "+value.getClass().getName());
  }

  /*
   * Get the register value from the preferences specified by the register
   * name, preferences and the type of object from which to get the
   * deserialsed value.
   */
  protected String getPrefsValue(String name, Preferences prefs, Object obj) {
    String regValue = null;
    // The type of obj picks the preference getter and is also the default when the key is absent,
    // e.g. Integer 10 gives "A".
    if (obj instanceof Boolean) {
      regValue = prefs.getBoolean(name, (boolean) obj) ? "1" : "0";

    } else if (obj instanceof Integer) {
      regValue = String.format("%X", prefs.getInt(name, (int) obj));

    } else if (obj instanceof String) {
      regValue = prefs.get(name, (String) obj);

    } else {
      throw new RuntimeException("Csr.getPrefsValue: Unexpected type "+obj.getClass().getName());
    }
    return regValue;
  }

  /**
   * Set a register described by a given String to the given value.
   * @param name The name of the register. NB don't confuse this
   * with the field name.
   * @param defaultValue The value to set (Boolean, Integer or hexadecimal String)
   */
  public <T> void set(String name, T defaultValue) {
    map.get(name).set(csrBits, valueOf(defaultValue));
  }

  /**
   * Set a register described by a given String. The value is taken
   * from the given preferences.
   * @param name The name of the register. NB don't confuse this
   * with the field name.
   * @param prefs The preferences from which to release the value
   */
  @Deprecated
  public void set(String name, Preferences prefs) {
    map.get(name).set(csrBits, prefs.get(name, "0"));
  }

  /**
   * Set a register described by a given String. The value is taken
   * from the given preferences using the specified preferences, name
   * and the type of object from which to get the deserialised value.
   * @param name The name of the register. NB don't confuse this
   * with the field name.
   * @param prefs The preferences from which to release the value
   */
  public <T> void set(String name, Preferences prefs, T defaultValue) {
    map.get(name).set(csrBits, getPrefsValue(name, prefs, defaultValue));
  }

  /**
   * Return the CSR value as a byte array at the specified offset.
   * Could still be enhanced to round up/down.
   * @param offset The offset in bytes
   * @return an array of bytes to be accessed in a single I/O operation
   */
  public byte[] toByteArray(int offset) {
    // The first offset bytes stay zero. toByteArray() stops at the highest set bit, so trailing
    // bytes stay zero: offset 2, csrSize 4 and bits 0-9 set give {0,0,FF,03,0,0}. Set bits beyond
    // csrSize*8 make arraycopy throw.
    byte[] a = new byte[offset + csrSize];
    System.arraycopy(csrBits.toByteArray(), 0, a, offset, csrBits.toByteArray().length);
    return a;
  }

  /**
   * Retrieve the RegisterDescriptor of a specified register
   * @param name The name of the register. NB don't confuse this
   * with the field name!
   * @return The register descriptor
   */
  public RegisterDescriptor getRegisterDescriptor(String name) {
    return map.get(name);
  }

  /**
   * Return the register value as a byte array.
   * <p><b>
   * NB! This byte array will in some circumstances be longer than expected to ensure
   * an even byte boundary! Also, note that this method violates the abstraction that
   * a CSR register contains bits!</b>
   * @param name The name of the register. NB don't confuse this
   * with the field name!
   * @return an array of bytes to be accessed in a single I/O operation
   */
  @Deprecated
  public byte[] getBytes(String name, int offset) {
    RegisterDescriptor r = map.get(name);
    return r.getBytes(csrBits, offset);
  }

  /**
   * Block display all registers!
   */
  public void decode() {
    if (csrBits == null) return;

    for (RegisterDescriptor r : descriptors) {
      System.out.println(r.getName()+": "+r.get(csrBits));
    }
  }

  /**
   * Read all registers from the designated peripheral into the CSR bits.
   * @param rio RegisterIo to use
   * @throws RegisterIoException for IO errors
   */
  public void cache(RegisterIo rio) throws RegisterIoException {
    byte[] a = new byte[csrSize];
    try {
      // The whole CSR is read in one transfer from offset 0. csrBits is replaced only if the read
      // succeeds.
      rio.get(baseAddress, 0, a);
      csrBits = BitSet.valueOf(a);

    } catch (RegisterIoException e) {
      throw e;
    }
  }

  /**
   * Write only the given register to the designated peripheral
   * @param name The name of the register
   * @param rio RegisterIo to use
   * @throws RegisterIoException for IO errors
   */
  public void put(String name, RegisterIo rio) throws RegisterIoException {
    try {
      RegisterDescriptor rd = map.get(name);
      // One frame is sent per comma-separated offset. Every frame carries the bytes found at the
      // first offset (getBytes(BitSet)); only the address differs.
      String[] a = rd.offset.split(",");
      for (String s : a) {
        byte[] b = rd.getBytes(csrBits);
        ByteBuffer bb = ByteBuffer.allocate(4+b.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian header holds a 2-byte data length, then a 2-byte byte address. E.g.
        // offset 20 and length 12 send bits 16-31 with the header 02 00 02 00.
        bb.putShort((short) b.length);
        // Short.valueOf rejects offsets above 32767 and entries with spaces, e.g. "3, 35".
        int d = Short.valueOf(s);
        bb.putShort((short) (d>>3));
        bb.put(b);
        // Flip so the receiver reads from position 0 up to the end of the written data.
        bb.flip();
        rio.put(baseAddress, bb);
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Write only the given register to the designated peripheral
   * @param name The name of the register
   * @param <T> The type of the field
   * @param t The value of the field
   * @param rio RegisterIo to use
   * @throws RegisterIoException for IO errors
   */
  public <T> void put(String name, T t, RegisterIo rio) throws RegisterIoException {
    try {
      RegisterDescriptor rd = map.get(name);
      // The value is stored in csrBits first, so the cache matches what is written.
      rd.set(csrBits, valueOf(t));
      String[] a = rd.offset.split(",");
      for (String s : a) {
        byte[] b = rd.getBytes(csrBits);
        ByteBuffer bb = ByteBuffer.allocate(4+b.length);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) b.length);
        int d = Short.valueOf(s);
        bb.putShort((short) (d>>3));
        bb.put(b);
        bb.flip();
        rio.put(baseAddress, bb);
      }
    } catch (RegisterIoException e) {
      throw e;
    }
  }

  /**
   * Write only the given register to the designated peripheral
   * @param name The name of the register
   * @param prefs Preferences to use
   * @param t The value
   * @throws RegisterIoException for IO errors
   * @param rio RegisterIo to use
   */
  public <T> void put(String name, Preferences prefs, T t, RegisterIo rio) throws RegisterIoException {
    try {
      // getPrefsValue already returns a String, which valueOf passes through unchanged.
      put(name, getPrefsValue(name, prefs, t), rio);

    } catch (RegisterIoException e) {
      throw e;
    }
  }


  /**
   * Execution method to test the class. Reads a CSR configuration
   * and prints the register names.
   * @param s Not used
   */
  public static void main(String[] s) {
    Csr csr = (Csr) Cbsw.unmarshal("https://config.example/xml/tbtrigger.xml", Csr.class);
    csr.init();
    for (RegisterDescriptor r : csr.getDescriptors()) {
      System.out.println(r.getName());
    }
  }

  public ArrayList<RegisterDescriptor> getDescriptors() {
    return descriptors;
  }

  /**
   * Interface for converting objects of the template type to a String.
   */
  interface StringAdapter<T> {

    /**
     * Method to convert an object of the template parameter type to a String.
     * @param t The input object
     * @return The String representation.
     */
    public String toString(T t);
    
  }

}
