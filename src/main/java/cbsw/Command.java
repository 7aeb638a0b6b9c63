package cbsw;

import java.awt.Color;

import javax.swing.JButton;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A Command invokes a static method of a class in this package by reflection.
 * Ideally it should not be used in isolation, but rather
 * in a Sequence of Register access operations.
 * <p>
 * It can be configured with XML attributes (see below). A complicated
 * sequence is defined when the method is repeated several times
 * via the 'data' attribute, with each instance being separated
 * by a '?'. A use case for this is toggling the state of a
 * bit during a sequence.
 * <p>
 * Sample XML.
 * <code><pre>
 *
 * &lt;command targetMethod="write" targetClass="Csr" label="full-write" data="tbtrigger?are_full0?are_full1"/&gt;
 * </pre></code>
 * (Here the method is invoked once for each entry separated by a '?').
 * <p>
 * The method go() is non-static and so can be overridden by a subclass.
 * It is the method go() that is invoked when a button is pressed, or when
 * a Command is executed by a Sequence.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Command {

  /** This string is used as the label of the generated button.*/
  @XmlAttribute
  public String label;

  /** The method to be invoked. */
  @XmlAttribute
  public String targetMethod;

  /** The class containing the method to be invoked. */
  @XmlAttribute
  public String targetClass;

  /** The data (separate repeated entries with '?'). */
  @XmlAttribute
  public String data;

  /**
   * Null until setButton() is called; go() then skips all colour changes.
   */
  JButton button;

  /**
   * Executes the command (this method can be overridden by the subclass).
   * Repetitions of the command, separated by '?' are honoured; the first
   * failing call ends the command. Parameters are separated by '|'.
   * If the data is null, a single empty parameter is passed.
   * @throws Exception under various reflection exceptions. Notice that 'result' must
   * start with "OK" to avoid an exception.
   */
  public void go() throws Exception {
    String[] d = null;
    String result;
    try {
      // Each '?' entry is one call, e.g. "a?b|c" gives one call with {"a"} and one with {"b","c"}.
      if (data == null) d = new String[]{""}; else d = data.split("\\?");
      // Yellow while running, grey once every call has succeeded, orange on the first failure.
      if (button != null) button.setBackground(Color.YELLOW);
      for (String entry : d) {
        String[] e = entry.split("\\|");
        // targetClass must be a simple class name in package cbsw.
        result = (String) exec(Class.forName("cbsw."+targetClass), targetMethod, e);
        // A null result (reflection failed in exec) or a result shorter than two characters also
        // throws here, and the catch below reports it.
        if (!result.substring(0, 2).equals("OK")) throw new RuntimeException(result); // Check result
      }
      if (button != null) button.setBackground(new Color(220,220,220));

    } catch (Exception ex) {
      if (button != null) button.setBackground(Color.ORANGE);
      // Only the text of the original exception is kept; it is not attached as the cause.
      throw new Exception("Command.go(): "+ex+" for "+targetMethod+"["+data+"]");
    }
  }

  /**
   * Generic static command execution method. Invokes the named static method,
   * taking a String array, of the given class. The String returned must start
   * with "OK" to avoid an exception in Command.go().
   * @param cls Class containing method
   * @param mthd Method name
   * @param args Arguments
   * @return String starting with "OK" to avoid exception on return, or null on failure
   */
  public static Object exec(Class<?> cls, String mthd, String[] args) {
    Object r = null;
    try {
      // The cast passes the array as the single String[] argument instead of spreading it over the
      // varargs of invoke.
      r = cls.getMethod(mthd, String[].class).invoke(cls, (Object)args);

    } catch (Exception e) {
      // Failures are logged and null is returned, which go() turns into an exception.
      System.err.println(String.format("Command.exec(): %s for %s.%s()", e, cls, mthd));
    }
    return r;
  }

  /**
   * Set the JButton instance to allow the state of the button
   * to be controlled by the Command object.
   * @param b Button to use
   */
  public void setButton(JButton b) {
    this.button = b;
  }
}
