/*
 * Extends ImageSource with mapIndex, which turns one int index into another.
 */
package unnamed;

public interface ColorLookup extends ImageSource {
    int mapIndex(int index);
}
