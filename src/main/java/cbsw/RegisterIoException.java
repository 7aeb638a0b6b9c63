package cbsw;

/**
 * Thrown by a RegisterIo implementation when an I/O operation on the
 * peripheral fails, e.g. on an IO checking error.
 */
public class RegisterIoException extends Exception {

  /**
   * Create an exception with the given message.
   * @param message The reason for the failure
   */
  public RegisterIoException(String message) {
    super(message);
  }
}
