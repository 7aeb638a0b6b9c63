/*
 * Exercises commands, sequences and dispatch by name through static target methods on this class.
 * Each target appends to the shared calls list, which reset clears before every test, so tests can
 * assert the exact order of calls. A command's data is split into entries on '?' and each entry
 * into arguments on '|'. A target returning "FAIL" is expected to make the command throw. Sequence
 * tests check that a run stops at the first failure, can run in a background worker, and resumes
 * after a pause without repeating or skipping steps.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Commands, sequences and dispatch by reflection. */
class CommandTest {

  /**
   * Record of target calls in call order; static because every target is a static method.
   */
  static List<String> calls = new ArrayList<>();

  /** Command target: records its arguments; fails on "bad". */
  public static String rec(String[] a) {
    calls.add(String.join(",", a));
    // Arguments are joined with commas, so the entry "a|1" records "a,1"; a first argument of
    // "bad" forces a failure partway through a run.
    return a[0].equals("bad") ? "FAIL" : "OK";
  }

  /**
   * Sequence that pause suspends; a test must set it before pause runs, or the assignment throws
   * NullPointerException.
   */
  static Sequence running;

  /** Command target: records its argument and pauses the running sequence. */
  public static String pause(String[] a) {
    running.suspend = true;
    return rec(a);
  }

  /** Command target: records its argument after half a second. */
  public static String slow(String[] a) throws InterruptedException {
    // The half-second delay keeps this command running while the test's later button clicks
    // arrive.
    Thread.sleep(500);
    return rec(a);
  }

  /**
   * Targets for Cbsw.exec taking zero, one and two string arguments; each records its name and
   * arguments.
   */
  public static void zero() { calls.add("zero"); }

  public static void one(String a) { calls.add("one " + a); }

  public static void two(String a, String b) { calls.add("two " + a + " " + b); }

  /**
   * Targets this class by its simple name; data is the raw entry string.
   */
  static Command command(String method, String data) {
    Command c = new Command();
    c.targetClass = "CommandTest";
    c.targetMethod = method;
    c.data = data;
    return c;
  }

  /**
   * Copies the commands into a mutable list and attaches the text area that receives the
   * sequence's output.
   */
  static Sequence sequence(JTextArea ta, Command... c) {
    Sequence s = new Sequence();
    s.commands = new ArrayList<>(List.of(c));
    s.setTextArea(ta);
    return s;
  }

  @BeforeEach
  void reset() {
    calls.clear();
  }

  @Test
  void commandCallsTargetPerEntry() throws Exception {
    // Two entries, "a|1" and "b", so the target runs twice: first with [a, 1], then with [b].
    Command c = command("rec", "a|1?b");
    JButton b = new JButton();
    c.setButton(b);
    c.go();
    assertEquals(List.of("a,1", "b"), calls);
    // After a successful run the button is expected to turn light grey (220, 220, 220).
    assertEquals(new Color(220, 220, 220), b.getBackground());

    calls.clear();
    c.data = "x?bad?y";
    // The second entry fails, so the third entry, y, never runs and the button turns orange.
    assertThrows(Exception.class, c::go);
    assertEquals(List.of("x", "bad"), calls);
    assertEquals(Color.ORANGE, b.getBackground());
    // A method name the class lacks also makes go throw.
    assertThrows(Exception.class, command("none", "x")::go);
  }

  @Test
  void sequenceFromXmlWritesDevice() {
    // Sets the static map and device that Example.write uses, so the sequence's commands write
    // into this 8-byte memory.
    Example.csr = Csr.unmarshall("file:tbtrigger.xml");
    MemoryRegisterIo dev = new MemoryRegisterIo(8);
    Example.rio = dev;
    Sequence s = (Sequence) Cbsw.unmarshal("file:sequence.xml", Sequence.class);
    JTextArea ta = new JTextArea();
    s.setTextArea(ta);
    s.go();
    // An empty text area means no step reported a failure.
    assertEquals("", ta.getText());
    assertArrayEquals(new byte[]{1, (byte) 0xBC, 0x0A, 0, 0x34, 0x12, 0x34, 0x12}, dev.memory);
  }

  @Test
  void sequenceStopsAtFirstFailure() {
    JTextArea ta = new JTextArea();
    // rec fails on "bad", so c is never called and the error text starts with the Sequence.go()
    // prefix.
    sequence(ta, command("rec", "a"), command("rec", "bad"), command("rec", "c")).go();
    assertEquals(List.of("a", "bad"), calls);
    assertTrue(ta.getText().startsWith("Sequence.go(): "), ta.getText());
  }

  @Test
  void launchRunsInBackground() throws Exception {
    JTextArea ta = new JTextArea();
    // launch returns at once; the loop polls for up to five seconds (50 × 100 ms) for the text the
    // failing command produces.
    sequence(ta, command("rec", "a"), command("rec", "bad")).launch();
    for (int i = 0; i < 50 && ta.getText().isEmpty(); i++) Thread.sleep(100);
    assertEquals(List.of("a", "bad"), calls);
    assertTrue(ta.getText().contains("FAIL"), ta.getText());
  }

  @Test
  void resumeContinuesAfterPauseInOneWorker() throws Exception {
    JTextArea ta = new JTextArea();
    running = sequence(ta, command("rec", "a"), command("pause", "b"), command("slow", "c"), command("rec", "bad"));
    Map<String, JButton> b = new HashMap<>();
    // The panel's fifth component holds the buttons; they are indexed by their labels.
    for (Component c : ((JPanel) running.makePanel().getComponent(4)).getComponents())
      b.put(((JButton) c).getText(), (JButton) c);
    b.get("Play").doClick();
    // Waits until a and b have run and the worker has finished after pause suspended the sequence.
    for (int i = 0; i < 50 && !(calls.size() == 2 && running.worker.isDone()); i++) Thread.sleep(100);
    // Two Resume clicks followed by Play must still run each remaining command exactly once: c,
    // then bad. The failure text from bad ends the wait.
    b.get("Resume").doClick();
    b.get("Resume").doClick();
    b.get("Play").doClick();
    for (int i = 0; i < 50 && ta.getText().isEmpty(); i++) Thread.sleep(100);
    assertEquals(List.of("a", "b", "c", "bad"), calls);
  }

  @Test
  void execDispatchesByName() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // exec reports errors on standard output, so the stream is captured here and restored in
    // finally even if a call throws.
    System.setOut(new PrintStream(out));
    try {
      Cbsw.exec(CommandTest.class, "zero");
      Cbsw.exec(CommandTest.class, "one|a");
      Cbsw.exec(CommandTest.class, "two|a|b");
      Cbsw.exec(CommandTest.class, "none|a");
    } finally {
      System.setOut(old);
    }
    // "none" matches no method, so it records no call and prints NoSuchMethodException instead of
    // throwing.
    assertEquals(List.of("zero", "one a", "two a b"), calls);
    assertTrue(out.toString().contains("Cbsw.exec(): java.lang.NoSuchMethodException"), out.toString());
  }
}
