package cbsw;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Sequence of Commands. Every Command is a reflection-level wrapper
 * for a method to be executed.
 * <p>
 * Exceptions thrown by a Command are reported in the text area.
 * <p>
 * Command
 * attributes are as follows:
 * <li> <b>label</b> - Label of the button for the command
 * <li> <b>targetMethod</b> - Method to invoke on the target class
 * <li> <b>data</b> - The data, separated by '?' for multiple recurrences
 * <li> <b>targetClass</b> - The class containing the method to invoke
 *
 * An object of this class can be instantiated by XML Unmarshalling.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "sequence")
public class Sequence {

  /**
   * Sequence of commands to be executed in orderly pipeline.
   */
  @XmlElement(name = "command")
  ArrayList<Command> commands;

  /**
   * Shared position in commands for Play, Resume and Step, so Resume and Step go on from where the
   * last run stopped.
   */
  Iterator<Command> it;

  /**
   * Checked only between commands, so a pause takes effect after the current command finishes.
   */
  boolean suspend = false;

  TaskWorker worker;

  /**
   * Static, so setTextArea() on any Sequence redirects the messages of all of them. It must be set
   * before any error is reported.
   */
  static JTextArea ta;

  JButton recording;
  boolean recordingOn = false;

  /**
   * Create a JPanel with a button for each command which, if pressed,
   * executes that command. In addition, a series of 'play', 'pause',
   * 'resume', 'record', 'first step' and 'step' buttons are added as well.
   * @return A JPanel containing all of the buttons.
   */
  public JPanel makePanel() {
    JPanel p0 = new JPanel();

    p0.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.CENTER;
    gc.insets = new Insets(1,1,1,1);
    gc.weightx = 1.0;
    gc.weighty = 1.0;

    for (Command command : commands) {
      JButton b = new JButton(command.label);
      // Command buttons run on the event dispatch thread, apart from the iterator and even while a
      // worker runs.
      b.addActionListener(e -> {try {command.go();} catch (Exception ex) {ta.append("Sequence: "+ex.getMessage()+"\n");}});
      gc.gridwidth = GridBagConstraints.REMAINDER;
      p0.add(b, gc);
      command.setButton(b);
    }
    // Add 'play' and 'pause' buttons
    JPanel p1 = new JPanel();
    JButton b1 = new JButton("Play");
    b1.addActionListener(e -> {prepare(); resume();});
    p1.add(b1);
    JButton b2 = new JButton("Pause");
    b2.addActionListener(e -> {pause();});
    p1.add(b2);
    JButton b6 = new JButton("Resume");
    b6.addActionListener(e -> {resume();});
    p1.add(b6);

    recording = new JButton("Record");
    recording.addActionListener(e -> {recording();});
    p1.add(recording);

    JButton b3 = new JButton("First step");
    b3.addActionListener(e -> {
      prepare(); step();
    });
    p1.add(b3);

    JButton b4 = new JButton("Step");
    b4.addActionListener(e -> {step();});
    p1.add(b4);
    gc.gridwidth = GridBagConstraints.REMAINDER;
    p0.add(p1, gc);
    return p0;
  }


  public void setTextArea(JTextArea textArea) {
    ta = textArea;
  }

  private void prepare() {
    // Ignored while a worker runs, so the worker's iterator is not replaced mid-pass.
    if (running()) return;
    it = commands.iterator();
  }

  private void pause() {
    suspend = true;
  }

  private void resume() {
    suspend = false;
    launch();
  }
  private void recording() {
    // In this class the flag only changes the button colour.
    recordingOn = !recordingOn;
    if (recordingOn) {
      recording.setBackground(Color.RED);
    } else {
      recording.setBackground(new Color(220,220,220));
    }
  }

  private void step() {
    // Step is refused while a worker runs. At the end of the list it does nothing until First step
    // or Play resets the iterator.
    if (running()) return;
    if (it == null) it = commands.iterator();
    try {
      if (it.hasNext()) it.next().go();

    } catch (Exception e) {
      ta.append("Sequence.step(): "+e+"\n");
    }
  }

  /**
   * Run a previously created Command sequence.
   */
  public void go() {
    try {
      // The first failing command stops the rest of the pass.
      for (Command command : commands) {
        command.go();
      }
    } catch (Exception e) {
      ta.append("Sequence.go(): "+e+"\n");
    }
  }


  /**
   * Run a previously created Command sequence concurrently via a SwingWorker instance.
   */
  public void launch() {
    // At most one worker runs at a time. Resume while a worker runs only clears suspend.
    if (!running()) (worker = new TaskWorker()).execute();
  }

  private boolean running() {
    return worker != null && !worker.isDone();
  }

  /**
   * Executable class for working in 'pause'-able mode.
   */
  class TaskWorker extends SwingWorker<Boolean, Integer> {
    @Override
    protected Boolean doInBackground() { // Main worker thread
      if (it == null) it = commands.iterator();
      try {
        // Repeats the whole sequence until paused and clears the text area at the start of each
        // pass. After a full pass the iterator restarts; after a pause it keeps its position for
        // Resume.
        while (!suspend) {
          ta.setText("");
          while (it.hasNext()) {
            it.next().go();
            if (suspend) break;
          }
          if (!suspend) it = commands.iterator();
        }
      } catch (Exception e) {
        // A failing command ends the worker and leaves the iterator just past that command.
        ta.append("Sequence.TaskWorker.doInBackground(): "+e+"\n");
      }
      return true;
    }
    @Override
    protected void process(List<Integer> chunks) {
    }
    @Override
    protected void done() {
    }
  }
}
