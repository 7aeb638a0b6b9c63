package cbsw;

import java.nio.ByteBuffer;

/**
 * An interface that defines an input/output object to work with a CSR.
 * <p>
 * Application logic is expected to be either implemented around commands
 * that are to perform register-based I/O (a Command object), or to handle
 * this at a higher level via a Sequence.
 */
public interface RegisterIo {

  /**
   * Write a sequence of bytes into a given peripheral
   * @param baseAddress The CSR base address of the target
   * @param csrAddress The CSR address offset
   * @param b The byte array to write
   * @throws RegisterIoException for exceptions, e.g. IO checking errors
   */
  public void put(int baseAddress, int csrAddress, byte[] b) throws RegisterIoException;

  /**
   * Write a sequence of bytes into a given peripheral. Uses the first
   * four bytes as a header.
   * @param baseAddress The CSR base address of the target
   * @param bb The ByteBuffer array to write
   * @throws RegisterIoException for exceptions, e.g. IO checking errors
   */
  public void put(int baseAddress, ByteBuffer bb) throws RegisterIoException;

  /**
   * Read a sequence of bytes from a given peripheral.
   * @param baseAddress The CSR base address of the target
   * @param csrAddress The CSR address offset
   * @param b The array into which to write the read data
   * @throws RegisterIoException for exceptions, e.g. IO checking errors
   */
  public void get(int baseAddress, int csrAddress, byte[] b) throws RegisterIoException;

  /**
   * Read a sequence of bytes from a given peripheral.
   * @param baseAddress The CSR base address of the target
   * @param buf The array into which to write the read data
   * @throws RegisterIoException for exceptions, e.g. IO checking errors
   */
  public void get(int baseAddress, byte[] buf) throws RegisterIoException;

  /**
   * Close the PUT/GET interface
   */
  public void close();

}
