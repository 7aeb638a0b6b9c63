package cbsw;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/*
  <p>Provide socket-based TCP send and receive methods.
*/

public class SocketTxRx {
  /** Sets up little-endian receive and transmit buffers. */
  public SocketTxRx() {
    // Field initializers run before this body, so rxBuffer already exists and only txBuffer is
    // allocated here. Byte order only affects multi-byte gets and puts, not the byte arrays used
    // below.
    rxBuffer.order(ByteOrder.LITTLE_ENDIAN);
    txBuffer = ByteBuffer.allocate(bufferSize);
    txBuffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  ByteBuffer rxBuffer = ByteBuffer.allocate(bufferSize), txBuffer;
  ServerSocketChannel serverSocketChannel;
  SocketChannel socketChannel;
  ReadableByteChannel rxChannel;
  WritableByteChannel txChannel;
  static final int bufferSize = 4096;

  /**
  Receive available data and decode as a String

  @param timeout socket read timeout in milliseconds, 0 for none
  @return the received message if present; otherwise null, also at end of stream
  @exception RuntimeException thrown if a non-timeout error occurs.
  */
  public String rx(int timeout) {
    try {
      // The timeout takes effect because rxChannel wraps the socket's input stream. A read on the
      // SocketChannel itself would ignore it.
      socketChannel.socket().setSoTimeout(timeout);
      rxBuffer.clear();
      // One read returns whatever has arrived, up to 4096 bytes. A message may arrive split, or
      // several may arrive joined.
      if (rxChannel.read(rxBuffer) < 0) return null; // end of stream
      rxBuffer.flip();
      byte[] b = new byte[rxBuffer.limit()];
      rxBuffer.get(b);
      // Decoded with the platform default charset, so a multibyte character cut at a read boundary
      // comes out garbled.
      return new String(b);
    } catch (SocketTimeoutException e) {
      // A timeout returns null just like end of stream, so callers cannot tell the two apart.
      return null;
    } catch (Exception e) {
      throw new RuntimeException("SocketTxRx.rx(): " + e.toString());
    }
  }

  /**
  Transmit a given String

  @exception RuntimeException thrown if an error occurs.
  */
  public void tx(String value) {
    try {
      txBuffer.clear();
      // More than 4096 encoded bytes overflow txBuffer and surface as a RuntimeException.
      txBuffer.put(value.getBytes());
      txBuffer.flip();
      txChannel.write(txBuffer);
    } catch (Exception e) {
      throw new RuntimeException("SocketTxRx.tx(): " + e.toString());
    }
  }

  /**
  Read all available data to flush pending reads

  @exception RuntimeException thrown if an error occurs.
  */
  public void rxFlush() {
    while (true) {
      // Stops at the first half second without data, or at end of stream. Whatever is read is only
      // logged.
      String rxData = rx(500);
      if (rxData == null) {
        break;
      } else {
        System.err.println("SocketTxRx.rxFlush(): " + rxData + "\n");
      }
    }
  }

  /**
  Creates a TCP server socket based on a URL, which is parsed to
  extract the port. The host is expected to be the current host.
  Ports below 1024 are ignored.

  @param url of the form protocol://host:port

  @exception RuntimeException thrown if an error occurs.
  */
  public void makeServerSocket(URL url) {
    try {
      int port = url.getPort();
      // getPort() gives -1 when the URL has no port, so that case is skipped too and the channel
      // stays null.
      if (port < 1024) {
        return;
      }
      serverSocketChannel = ServerSocketChannel.open();
      // Binds the wildcard address, so the URL host is never used.
      serverSocketChannel.bind(new InetSocketAddress(port));
    } catch (Exception e) {
      throw new RuntimeException("SocketTxRx.makeServerSocket(): [" + url.toString() + "] " + e.toString());
    }
  }

  /**
  Creates a TCP client socket based on a URL, which is parsed to
  extract the host and port. Ports below 1024 are ignored.

  @param url of the form protocol://host:port

  @exception RuntimeException thrown if an error occurs.
  */
  public void makeSocket(URL url) {
    try {
      int port = url.getPort();
      if (port < 1024) {
        return;
      }
      socketChannel = SocketChannel.open(new InetSocketAddress(url.getHost(), port));
      rxChannel = Channels.newChannel(socketChannel.socket().getInputStream());
      txChannel = Channels.newChannel(socketChannel.socket().getOutputStream());
    } catch (Exception e) {
      throw new RuntimeException("SocketTxRx.makeSocket(): [" + url.toString() + "] " + e.toString());
    }
  }

  public void accept() {
    try {
      socketChannel = serverSocketChannel.accept();
      rxChannel = Channels.newChannel(socketChannel.socket().getInputStream());
      txChannel = Channels.newChannel(socketChannel.socket().getOutputStream());
    } catch (Exception e) {
      throw new RuntimeException("SocketTxRx.accept(): " + e.toString());
    }
  }

  public static void main(String[] argv) {
    try {
      SocketTxRx rx = new SocketTxRx();
      // The host is left empty because only the port is read.
      rx.makeServerSocket(new URL("http://:7999"));
      while (true) {
        try {
          rx.accept();
          while (true) {
            // With no timeout this blocks until data arrives, so null here means the peer closed.
            String value = rx.rx(0);
            if (value == null) break; // peer closed, accept the next one
            // Expects "tag|...". A non-numeric tag throws, and the catch below drops this
            // connection and goes back to accept.
            int tag = Integer.valueOf(value.split("\\|")[0]);
            System.err.println("<" + value + "\n");
            rx.tx(tag + "|ACK_OK");
          }
        } catch (Exception e) {
          System.err.println("SocketTxRx.main(): [while] " + e.toString());
        }
      }
    } catch (Exception e) {
      System.err.println("SocketTxRx.main(): " + e.toString());
    }
  } // main(String[] argv)

} // class SocketTxRx
