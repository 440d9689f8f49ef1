package unnamed;

/**
 * A control that a player hands out by name (J2ME Control).
 */
public interface ImageSource {
}
