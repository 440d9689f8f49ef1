package unnamed;

/**
 * A queued key event: pressed or released, key code and delay in ms, all set by the constructor.
 */
class Placement {
  public Placement (boolean pressed, int keyCode, int delayMs) {
    this.pressed = pressed;
    this.keyCode = keyCode;
    this.delayMs = delayMs;
  }

  boolean pressed;
  int keyCode;
  int delayMs;

}
