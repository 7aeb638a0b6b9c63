package cbsw;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The library's example: a window with the status table of tbtrigger.xml and
 * the sequence of sequence.xml, run against the device stand-in. It also is
 * the list of status tables read from tables.xml, and the sequence's command
 * target (write).
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "tables")
public class Example {

  @XmlElement(name = "table")
  ArrayList<RegisterIoTable> tables;

  static Csr csr;

  static RegisterIo rio = new MemoryRegisterIo(64);

  /**
   * Command target: write the named register to the device, with the value
   * that follows after '|' when there is one.
   * @param a The register name and, optionally, its value (hexadecimal)
   * @return "OK"
   * @throws RegisterIoException for IO errors
   */
  public static String write(String[] a) throws RegisterIoException {
    if (a.length > 1) csr.put(a[0], a[1], rio); else csr.put(a[0], rio);
    return "OK";
  }

  /**
   * Open the example window.
   * @param s Not used
   */
  public static void main(String[] s) {
    csr = Csr.unmarshall("file:tbtrigger.xml");
    Sequence seq = (Sequence) Cbsw.unmarshal("file:sequence.xml", Sequence.class);
    ArrayList<RegisterIoTable> l = ((Example) Cbsw.unmarshal("file:tables.xml", Example.class)).tables;
    SwingUtilities.invokeLater(() -> {
      JTextArea ta = new JTextArea(12, 40);
      seq.setTextArea(ta);
      JFrame f = new JFrame("cbsw example");
      f.add(RegisterIoTable.makePanel(l), BorderLayout.NORTH);
      f.add(seq.makePanel(), BorderLayout.CENTER);
      f.add(new JScrollPane(ta), BorderLayout.SOUTH);
      for (RegisterIoTable t : l) {
        t.init(rio);
        t.addDecodeAction(e -> csr.stream().forEach(r ->
            ta.append(r.getName()+": "+csr.get(r.getName(), t.getCache())+"\n")));
      }
      f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      f.pack();
      f.setVisible(true);
    });
  }
}
