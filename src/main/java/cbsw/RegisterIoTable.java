package cbsw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * This class defines a JTable that is designed to show the contents of a CSR.
 * It is normally used with a PUT/GET JPanel, and supports the RegisterIo
 * interface. Current implementation hard-codes many sizes and
 * initialisations for now!
 * <p>
 * <b>Configuration notes</b>:
 * <li> easy to inadvertently create a misconfigured table. Make sure that
 * the CSR size is an integer multiple of tableDataDisplayWidth, otherwise
 * updating the last row of the table reads past the end of the cache.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RegisterIoTable {

  /**
   * The RegisterIo interface
   */
  RegisterIo io;

  @XmlAttribute
  String title;

  @XmlAttribute
  int baseAddress;

  @XmlAttribute
  int csrAddress;

  /**
   * The size of the CSR in bytes.
   */
  @XmlAttribute
  int csrSize;

  /**
   * Number of bytes shown per table row.
   */
  @XmlAttribute
  int tableDataDisplayWidth;

  /**
   * Column names for the CSR table.
   */
  String tableColumnNames[] = {"Addr", "Data"};

  /**
   * Table data for the CSR table.
   */
  Object tableData[][];

  JScrollPane tableSP;

  JTable table;

  /**
   * Cache of the CSR internal memory
   */
  byte[] csrCache;

  JButton decodeButton;
  
  public String getTitle() {
    return title;
  }
  
  public void init(RegisterIo io) {
    this.io = io;
    // Must be called before makePanel() starts its timer, because cache() and updateTable() use io
    // and csrCache.
    csrCache = new byte[csrSize];
  }
  @Deprecated
  public JTable getStatusTable() {
    return table;
  }
  public JTable getTable() {
    return table;
  }
  /**
   * Initialise the table for the STATUS panel, used to display CSR values.
   * Starts a timer that refreshes the table from the CSR once a second.
   * @return Status Panel
   */
  public JPanel makePanel() {
    // The row count rounds up, e.g. csrSize 10 and width 4 give rows at byte addresses 0, 4 and 8.
    tableData = new Object[(csrSize + tableDataDisplayWidth - 1)/tableDataDisplayWidth][];
    
    for (int j=0; j<csrSize; j+=tableDataDisplayWidth) {
      int i = j/tableDataDisplayWidth;
      tableData[i] = new Object[2];
      tableData[i][0] = j;
      tableData[i][1] = "";
    }
    table = new JTable(tableData, tableColumnNames);
    table.setFont(new Font("Monospaced", Font.PLAIN, 11));
    // About 16 pixels per displayed byte, plus 40 for the address column.
    table.setPreferredScrollableViewportSize(new Dimension(40+tableDataDisplayWidth*16, 200));
    table.getColumnModel().getColumn(0).setPreferredWidth(40);
    table.getColumnModel().getColumn(1).setPreferredWidth(tableDataDisplayWidth*16);

    tableSP = new JScrollPane(table);

    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new BorderLayout());
    statusPanel.add(tableSP, BorderLayout.NORTH);
    statusPanel.setBorder(BorderFactory.createTitledBorder(title));

    decodeButton = new JButton("Decode");
    statusPanel.add(decodeButton, BorderLayout.SOUTH);

    // A Swing Timer fires on the event dispatch thread, so the read in cache() blocks the UI while
    // it runs. Each makePanel() call starts another timer, and none is stopped here.
    Timer timer = new Timer(1000, e->{ // The delay is in milliseconds
      cache();
      updateTable();
    });
    timer.setInitialDelay(1000);
    // With coalescing off, ticks queued during a slow read are all delivered afterwards.
    timer.setCoalesce(false);
    timer.start();

    return statusPanel;
  }
  public void addDecodeAction(ActionListener l) {
    decodeButton.addActionListener(l);
  }
  /**
   * Write the supplied byte array into SKI01FPGA. The cache is not updated and
   * verification is not performed!
   * @param a Byte array of values
   * @throws RegisterIoException for IO errors
   */
  public void writeArray(byte[] a) throws RegisterIoException {
    try {
      io.put(baseAddress, csrAddress, a);
    } catch (RegisterIoException e) {
      throw e;
    } 
  }
  /**
   * Cache the SKI01FPGA CSR
   */
  public void cache() {
    try {
      // Read failures are ignored, and the table keeps showing the last cached bytes.
      io.get(baseAddress, csrAddress, csrCache); // Cache the CSR
    } catch (Exception e) {
    }
  }
  public byte[] getCache() {
    return csrCache;
  }
  /**
   * Updates the status table; same as updateTable().
   */
  @Deprecated
  public void updateStatusTable() {
    updateTable();
  }
  /**
   * This method refreshes the table with the contents of the cache, making
   * sure that the displayed byte order is most significant byte first.
   */
  public void updateTable() {
    for (int j=0; j<csrSize; j+=tableDataDisplayWidth) {
      int i = j/tableDataDisplayWidth;
      String v = "";
      for (int k=0; k<tableDataDisplayWidth; k++) {
        // Prepending prints each row most significant byte first, e.g. bytes 01 02 03 04 show as
        // "04030201".
        v = String.format("%1$02x", csrCache[j+k])+v;
      }
      table.setValueAt(v, i, 1);
    }
  }
  /**
   * Builds one panel per table and places them side by side in a single GridBag row.
   */
  public static JPanel makePanel(ArrayList<RegisterIoTable> l) {
    JPanel p = new JPanel();

    p.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.VERTICAL;
    gc.anchor = GridBagConstraints.CENTER;
    gc.insets = new Insets(1,1,1,1);
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    gc.fill = GridBagConstraints.BOTH;

    for (RegisterIoTable rt : l) {
      JPanel q = rt.makePanel();
      gc.gridwidth = 1;
      p.add(q, gc);
    }
    return p;
  }
}
