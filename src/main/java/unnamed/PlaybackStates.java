/*
 * Eight public static int constants valued 0 to 7. They are not final, so they can be reassigned
 * at run time.
 */
package unnamed;

public class PlaybackStates {
    public static int STATE_0 = 0;
    public static int STATE_1 = 1;
    public static int STATE_2 = 2;
    public static int STATE_3 = 3;
    public static int STATE_4 = 4;
    public static int STATE_5 = 5;
    public static int STATE_6 = 6;
    public static int STATE_7 = 7;
}
