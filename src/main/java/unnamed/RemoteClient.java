/*
 * Stands for the remote player over Bluetooth. onFrame copies the hand into cells and sends the
 * animation code, the result record and the hand as one packet, keeping the packet if queuePacket
 * refuses it. Each onEvent call first retries a kept packet, and only when none is waiting does it
 * poll for an incoming packet, which goes to board.setData. While a send is pending, nothing is
 * read.
 */
package unnamed;

public class RemoteClient extends ActorState {
  private BluetoothComms bluetooth;
  /**
   * Holds at most one unsent packet; a second failed send replaces it after logging.
   */
  private byte pendingPacket[] = null;

  public RemoteClient (BluetoothComms bluetooth) {
    super ();
    this.bluetooth = bluetooth;
  }

  @Override
  public void onEvent (int index) {
    if (pendingPacket != null) {
      if (bluetooth.queuePacket (pendingPacket)) {
        pendingPacket = null;
      }

    }
    else {
      byte[] stateData = bluetooth.pollPacket();
      if (stateData != null) {
        board.setData (stateData);
      }
    }
  }

  @Override
  public void onPaint (CanvasGraphics g) {
  }

  @Override
  public void onFrame (int animation, byte[] result, byte[] hand) {
    if (hand != null) {
      // Copies getSize() + 1 bytes, so hand must hold at least that many.
      for (int i = 0; i < TrackPack.getSize() + 1; i++) {
        cells[i] = hand[i];
      }
      findFreeCell();
    }
    GameCore.logMessage (6, "REMOTECLIENT notifyGameActivity " + animation);
    GameCore.logMessage (6, "nga1");
    int resultLen = result != null ? result.length : 0;
    int handLen = hand != null ? hand.length : 0;
    // Packet layout: animation, result length, hand length, then both arrays. For example, 11
    // result and 31 hand bytes make 45 bytes.
    byte[] event = new byte[3 + resultLen + handLen];
    event[0] = (byte) animation;
    this.limit = animation;
    // Lengths are stored as bytes, so a length above 127 comes out negative.
    event[1] = (byte) resultLen;
    event[2] = (byte) handLen;

    StringBuffer sb = new StringBuffer();
    sb.append (animation);
    sb.append (',');
    sb.append (resultLen);
    sb.append (',');
    sb.append (handLen);
    sb.append (' ');
    GameCore.logMessage (6, "nga2");
    for (int i = 0, k = 3; i < resultLen; i++, k++) {
      event[k] = result[i];
      sb.append (result[i]);
      sb.append (',');

    }
    GameCore.logMessage (6, "nga3");
    for (int i = 0, k = 3 + resultLen; i < handLen; i++, k++) {
      event[k] = hand[i];
      sb.append (hand[i]);
      sb.append (',');

    }
    GameCore.logMessage (6, "nga4");

    if (!bluetooth.queuePacket (event)) {
      if (pendingPacket != null) {
        GameCore.logMessage (6, "SOMETHING WRONG, TRYING TO SEND AGAIN BEFORE LAST MESSAGE COMPLETED!!");
      }
      pendingPacket = event;
    }
    GameCore.logMessage (6, sb.toString());
    GameCore.logMessage (6, "nga5");


  }

}
