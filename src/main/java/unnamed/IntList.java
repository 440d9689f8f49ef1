/*
 * Growable list of ints, kept as boxed Integer objects in a Vector. get throws when the index is
 * outside 0 to size() - 1.
 */
package unnamed;

import java.util.Vector;

public class IntList {

    private Vector values = new Vector();

    public void clear() {
        this.values.removeAllElements();
    }

    public void add(int value) {
        values.addElement(new Integer(value));
    }

    public int size() {
        return values.size();
    }

    public int get(int index) {
       return ((Integer)values.elementAt(index)).intValue();
    }
     
}
