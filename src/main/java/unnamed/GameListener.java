/*
 * Game lifecycle callbacks; deal, resume, restart and finish may throw ProtocolException.
 */
package unnamed;

public interface GameListener extends ImageLoader {

  void begin();

  void setSpeed (int speed);

  void deal() throws ProtocolException;

  void pause();

  void resume() throws ProtocolException;

  void restart() throws ProtocolException;

  void finish() throws ProtocolException;

}
