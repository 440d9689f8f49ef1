package unnamed;

/**
 * Holds a flag, index and count, all set by the constructor.
 */
class Placement {
  public Placement (boolean flag, int index, int count) {
    this.flag = flag;
    this.index = index;
    this.count = count;
  }

  boolean flag;
  int index;
  int count;

}
