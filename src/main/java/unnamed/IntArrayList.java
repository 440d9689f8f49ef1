/*
 * Thin wrapper over a Vector that stores int arrays by reference and casts them back on get. An
 * index out of range throws.
 */
package unnamed;

import java.util.Vector;

public class IntArrayList {
	private Vector items;

	public IntArrayList(){
		items = new Vector();
	}

	public void clear() {
		items.removeAllElements();
	}

	public void add(int[] elem) {
		items.addElement(elem);
	}

	public int[] get(int index) {
		return (int[]) items.elementAt(index);
	}

	public int size() {
		return items.size();
	}

	public void removeAt(int index) {
		items.removeElementAt(index);
	}
}
