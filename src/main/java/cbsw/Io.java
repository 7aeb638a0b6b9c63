/*
 * Interface whose two operations each take an int and a byte array.
 */
package cbsw;

public interface Io {
  public void put(int a, byte[] b);
  public void get(int a, byte[] b);
}
