/*
 * Links an ActorState to a BluetoothComms connection. notifyIndex, called once per frame, either
 * retries an unsent reply or reads one packet and hands its two payloads to the handler's onFrame,
 * then calls onEvent. The handler sends replies back through setData, which queues them on the
 * connection or keeps one pending. A packet holds a frame number, a client size and a server size,
 * followed by that many client bytes and then server bytes. isActive allocates the two buffers, so
 * packets are dropped until it has run.
 */
package unnamed;

public class RemoteServerConnection extends TrackPack {
    /**
     * Reply that queuePacket refused. While it is set, notifyIndex retries it and reads no
     * packets.
     */
    private byte[] pendingMessage = null;
    private BluetoothComms connection;
    private ActorState handler;
    private byte[] clientBuffer = null;
    private byte[] serverBuffer = null;

    public RemoteServerConnection(BluetoothComms connection, ActorState actor) {
        this.connection = connection;
        this.handler = actor;
        // The handler sends its replies through setData on this object.
        this.handler.board = this;
    }

    @Override
    public void notifyIndex(int frameIdx) {
        if (this.pendingMessage != null) {
            if (this.connection.queuePacket(this.pendingMessage)) {
                this.pendingMessage = null;
            }
        } else {
            byte[] packet = this.connection.pollPacket();

            // Packets that are short, have negative sizes, or declare more bytes than the buffers
            // or the packet hold are dropped. Example: [5, 2, 1, a, b, c] gives frame 5, client
            // bytes {a, b} and server byte {c}.
            if (packet != null && packet.length >= 3 && hasValidSizes(packet)) {
                StringBuffer checkMesssage = new StringBuffer();
                int position = 0;
                byte frameNo = packet[position++];
                byte clientSize = packet[position++];
                byte serverSize = packet[position++];

                // Builds a log line from the header and from each payload byte.
                checkMesssage.append('l');
                checkMesssage.append('h');
                checkMesssage.append('i');
                checkMesssage.append(frameNo);
                checkMesssage.append(',');
                checkMesssage.append(clientSize);
                checkMesssage.append(',');
                checkMesssage.append(serverSize);
                checkMesssage.append(' ');

                for (int i = 0; i < clientSize; i++) {
                    this.clientBuffer[i] = packet[position++];
                    checkMesssage.append(this.clientBuffer[i]);
                    checkMesssage.append(',');
                }
                checkMesssage.append(' ');
                for (int i = 0; i < serverSize; i++) {
                    this.serverBuffer[i] = packet[position++];
                    checkMesssage.append(this.serverBuffer[i]);
                    checkMesssage.append(',');
                }

                // Only size bytes are copied, so buffer entries past the new sizes keep their
                // earlier values.
                this.handler.onFrame(frameNo, this.clientBuffer, this.serverBuffer);
                GameCore.logMessage(6, checkMesssage.toString());
            }
        }

        // Runs on every call, whether or not a packet arrived.
        this.handler.onEvent(frameIdx);
    }

    private boolean hasValidSizes(byte[] packet) {
        int clientSize = packet[1];
        int serverSize = packet[2];
        return this.clientBuffer != null && this.serverBuffer != null
                && clientSize >= 0 && clientSize <= this.clientBuffer.length
                && serverSize >= 0 && serverSize <= this.serverBuffer.length
                && packet.length >= 3 + clientSize + serverSize;
    }

    @Override
    public void drawTo(CanvasGraphics g) {
        TrumpsGame.menuLeft.onPaint(g);
    }

    @Override
    public final void setData(byte[] data) {
        GameCore.logMessage(6, "REMOTESERVER responseFromClient");

        // When the connection refuses the data, it is kept for notifyIndex to retry. An earlier
        // unsent reply is logged and then replaced.
        if (!this.connection.queuePacket(data)) {
            if (this.pendingMessage != null) {
                GameCore.logMessage(6, "SOMETHING WRONG, TRYING TO SEND AGAIN BEFORE LAST MESSAGE COMPLETED!!");
            }

            this.pendingMessage = data;
        }
    }

    @Override
    public final boolean isActive() {
        // Reallocates both buffers on every call: 11 bytes for the client side and getSize()+1 for
        // the server side, the counts that CpuStateHandler.onFrame copies.
        this.clientBuffer = new byte[11];
        this.serverBuffer = new byte[TrackPack.getSize() + 1];
        return true;
    }
}
