/*
 * Keeps an ordered, growable list of byte arrays in a Vector, casting each element back to byte[]
 * on get.
 */
package unnamed;

import java.util.Vector;

public class ByteArrayList {
  private Vector items = new Vector();

  public void clear() {
    items.removeAllElements();
  }

  public void add (byte[] item) {
    items.addElement (item);
  }

  public byte[] get (int pos) {
    return (byte[]) items.elementAt (pos);
  }

  public int size() {
    return items.size();
  }

}
