/*
 * Loads an ImageSource for a given resource name.
 */
package unnamed;

public interface ImageLoader {

	ImageSource loadImage(String resourceName);

}
