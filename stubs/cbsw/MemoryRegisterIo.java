/*
 * Stand-in for the device: the peripheral behind RegisterIo and Io (an
 * FPGA's CSR memory) is not rebuilt here. This class holds the device
 * memory in one byte array so that the library's code can run without it.
 */
package cbsw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the device: RegisterIo and Io over one byte array of
 * device memory.
 */
public class MemoryRegisterIo implements RegisterIo, Io {

  /** The device memory. */
  public final byte[] memory;

  /**
   * Create a device with the given memory size.
   * @param size The memory size in bytes
   */
  public MemoryRegisterIo(int size) {
    memory = new byte[size];
  }

  public void put(int baseAddress, int csrAddress, byte[] b) throws RegisterIoException {
    copy(b, 0, memory, baseAddress + csrAddress, b.length);
  }

  /** Reads the 4-byte little-endian header (data length, byte offset), then writes the data. */
  public void put(int baseAddress, ByteBuffer bb) throws RegisterIoException {
    bb.order(ByteOrder.LITTLE_ENDIAN);
    int n = bb.getShort();
    int o = bb.getShort();
    byte[] b = new byte[n];
    bb.get(b);
    put(baseAddress, o, b);
  }

  public void get(int baseAddress, int csrAddress, byte[] b) throws RegisterIoException {
    copy(memory, baseAddress + csrAddress, b, 0, b.length);
  }

  public void put(int a, byte[] b) {
    System.arraycopy(b, 0, memory, a, b.length);
  }

  /** Reads at address a: serves RegisterIo.get(baseAddress, buf) and Io.get alike. */
  public void get(int a, byte[] b) {
    System.arraycopy(memory, a, b, 0, b.length);
  }

  public void close() {
  }

  void copy(byte[] s, int i, byte[] d, int j, int n) throws RegisterIoException {
    try {
      System.arraycopy(s, i, d, j, n);
    } catch (IndexOutOfBoundsException e) {
      throw new RegisterIoException("MemoryRegisterIo: address out of range");
    }
  }
}
