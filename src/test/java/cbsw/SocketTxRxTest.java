/*
 * Runs a server and a client SocketTxRx over loopback. Text sent with tx arrives unchanged through
 * rx within its timeout, and rx returns null when nothing arrives. rxFlush must finish once the
 * client has closed with a message still unread.
 */
package cbsw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The TCP text link on loopback. */
class SocketTxRxTest {

  @Test
  void sendsAndReceivesOverLoopback() throws Exception {
    int port;
    // Binding port 0 picks a free port; the socket is closed at once so the server can bind that
    // port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    URL url = new URL("http://localhost:" + port);
    SocketTxRx server = new SocketTxRx();
    server.makeServerSocket(url);
    SocketTxRx client = new SocketTxRx();
    client.makeSocket(url);
    server.accept();

    client.tx("7|hello");
    assertEquals("7|hello", server.rx(2000));
    server.tx("7|ACK_OK");
    assertEquals("7|ACK_OK", client.rx(2000));
    // No further message is pending, so rx(100) returns null.
    assertNull(client.rx(100));
    client.tx("8|bye");
    client.socketChannel.close();
    // Fails the test if rxFlush does not return within five seconds.
    assertTimeoutPreemptively(Duration.ofSeconds(5), server::rxFlush);
    server.serverSocketChannel.close();
  }
}
