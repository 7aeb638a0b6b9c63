/*
 * Checks the first status table from tables.xml against an 8-byte device holding 0xf1 to 0xf8.
 * Each row shows four device bytes as hex with the highest address first. writeArray writes from
 * offset 0 and rejects a 9-byte array on the 8-byte device.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The CSR status table. */
class RegisterIoTableTest {

  @Test
  void showsDeviceMostSignificantByteFirst() throws Exception {
    ArrayList<RegisterIoTable> l = ((Example) Cbsw.unmarshal("file:tables.xml", Example.class)).tables;
    RegisterIoTable t = l.get(0);
    MemoryRegisterIo dev = new MemoryRegisterIo(8);
    // Distinct bytes make the order visible: bytes 0 to 3 show as "f4f3f2f1".
    for (int i = 0; i < 8; i++) dev.memory[i] = (byte) (i + 0xf1);
    t.init(dev);
    RegisterIoTable.makePanel(l);
    t.cache();
    t.updateTable();
    assertEquals("f4f3f2f1", t.getTable().getValueAt(0, 1));
    assertEquals("f8f7f6f5", t.getTable().getValueAt(1, 1));
    assertEquals(4, t.getTable().getValueAt(1, 0));

    t.writeArray(new byte[]{9, 8});
    assertEquals(9, dev.memory[0]);
    assertEquals(8, dev.memory[1]);
    assertThrows(RegisterIoException.class, () -> t.writeArray(new byte[9]));
  }
}
