/*
 * Runs a Bluetooth link between two game devices as a state machine on its own thread: run calls
 * runFrame every 100 ms, and each frame acts on state, which the constructor seeds (1 discovers, 2
 * listens) and getState reports. The discovering side picks a device and connects. The listening
 * side accepts, then sends a 12-byte pack packet, and the peer answers with a five-byte match
 * marker or sends its whole track pack as a count frame plus chunks. Packets travel as a header
 * frame and data frames of up to 100 bytes, each carrying a 24-bit sequence number that a
 * five-byte status frame acknowledges.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import c2ma.android.J2MEProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class BluetoothComms implements Runnable {
    /**
     * Hex text of String.hashCode of the name; connectSelectedDevice picks a service UUID
     * containing this or studioHash when no UUID contains "b14a".
     */
    public static final String topTrumpsHash =
            Integer.toHexString("TopTrumps".hashCode());
    public static final String studioHash =
            Integer.toHexString("ExampleStudio".hashCode());
    /**
     * connectSelectedDevice tries these UUIDs in the order gameUuid, then the RFCOMM channels,
     * then fallbackUuid, then sppUuid.
     */
    private static java.util.UUID sppUuid =
            java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Also the service UUID the listening side advertises in state 2.
     */
    private static java.util.UUID gameUuid =
            java.util.UUID.fromString("b14aa01c-6ba5-2fae-0000-000000000000");
    private static java.util.UUID fallbackUuid =
            java.util.UUID.fromString("00000000-0000-0000-b14a-a01c6ba52fae");
    /**
     * RFCOMM channel numbers, tried in this order through the reflective createRfcommSocket once
     * the UUID attempts fail; the first that connects and delivers data within 2 s is kept.
     */
    private static final int[] channelCandidates = new int[] { 16, 10, 20, 21, 18, 17, 15, 14, 13, 12, 11, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    BluetoothSocket socket;
    /**
     * Pack chunks: on the sender the output of TrackPack.toArray, on the receiver filled as they
     * arrive; chunkProgress indexes it one-based, with 0 meaning the count frame is next.
     */
    private byte[][] chunks;
    /**
     * Filled with bonded devices by startDiscovery; index i refers to the same device in all three
     * lists, and selectDevice picks by that index from deviceAddresses.
     */
    Vector discoveredDevices;
    Vector deviceNames;
    Vector deviceAddresses;
    private BluetoothDevice remoteDevice;
    /**
     * Time of the last progress; runFrame refreshes it each frame, and readPacket and the send
     * loops fail the link when 60 s pass without an update.
     */
    private long lastActivityTime = -1;
    private Thread commsThread = null;
    /**
     * Set by shutdown to end the run loop.
     */
    private boolean stopped = false;
    /**
     * Last sequence number received and accepted; the next valid frame must carry rxSeqNo + 1.
     */
    public int rxSeqNo = 0x500000;
    /**
     * Sequence number for the next header or data frame sent; case 65 sets it to rxSeqNo + 1, and
     * it advances once per acknowledged frame. Starting at 0x500000 keeps the top byte at 80, so
     * readPacket's test for a leading 79 does not fire on data frames.
     */
    public int txSeqNo = 0x500000;
    /**
     * Count of chunk frames handled in states 69 and 70; getProgress scales it against
     * chunks.length.
     */
    public int chunkProgress = 0;
    /**
     * Link state: -1 error, 1 start discovery, 2 listen, 4 idle, 5 discovering, 6 discovery done,
     * 7 sending and 8 awaiting the pack packet, 65 to 70 internal steps that getState hides.
     */
    private byte state = 0;
    public int discoveryCount = 0;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    /**
     * Received packets in arrival order; readPacket appends and pollPacket removes the oldest.
     */
    public Vector packetQueue = new Vector();
    /**
     * Packet sent by states 7 and 67; cleared once every chunk of it is acknowledged.
     */
    public byte[] pendingPacket = null;
    private Activity activity;
    private String hashKey;

    /**
     * Leaves activity null and starts no thread.
     */
    BluetoothComms() {}

    /**
     * Seeds state from the caller and starts the run thread only when the shared adapter exists
     * and is enabled; otherwise state becomes -1 and no frame ever runs. Any Throwable is logged
     * and leaves state as set so far.
     */
    public BluetoothComms(byte byState) {
        this.activity = J2MEProxy.activity;
        try {
            this.logMessage("BTComms constructor");
            this.state = byState;
            this.hashKey = Integer.toHexString(
                    "ExampleStudio".hashCode())
                    + Integer.toHexString(
                    "TopTrumps".hashCode());
            this.logMessage("BluetoothAdapter.getDefaultAdapter");
            this.logMessage("Done  ");
            boolean adapterEnabled = false;
            if (J2MEProxy.bluetoothAdapter == null) {
                this.logMessage("mBlueotoothAdapter == null");
            } else {
                this.logMessage("mBlueotoothAdapter ok");
                adapterEnabled = J2MEProxy.bluetoothAdapter.isEnabled();
            }
            if (!adapterEnabled) {
                this.logMessage("mBlueotoothAdapter notEnabled");
                this.state = -1;
            } else {
                this.logMessage("try and create commsThread");
                this.commsThread = new Thread(this);
                this.logMessage("try and start commsThread");
                this.commsThread.start();
            }
        }
        catch (Throwable throwable) {
            this.logMessage("Throwable in BTComms constructor " + throwable.toString());
        }
    }
    /**
     * frameCount and lastState only feed the log line in runFrame.
     */
    int frameCount = 0;
    private String[] cachedNames = null;
    private String[] sampleNames = new String[] { "testone", "testtwo", "testthree" };
    long pendingTime = 0L;
    /**
     * Reads one packet and, for states 8 and 70, consumes it at once: comparePackets in 8,
     * readChunk in 70; in other states it stays queued for pollPacket. Any exception sets state
     * -1.
     */
    private void handleIncoming(boolean keepWaiting) {
        try {
            this.readPacket(keepWaiting);
            if (this.state == 8) {
                this.comparePackets();
            } else if (this.state == 70) {
                this.readChunk();
            }
        }
        catch (Exception e) {
            this.state = -1;
        }
    }

    // Each frame starts with a 24-bit sequence number and a length byte.
    private void readPacket(boolean keepWaiting) {
        // step only labels the log line written when an exception ends the read.
        int step = 0;
        this.logMessage("readAPacketCore");
        try {
            this.logMessage("readAPacketCore check for header");
            int available = 0;
            // Header phase: wait for a frame whose sequence number is rxSeqNo + 1; anything else
            // is skipped.
            while (available < 1) {
                available = this.inStream.available();
                this.logMessage("av = " + available);
                if (available == 0) {
                    // While idle, resend the last acknowledgement every 2 s; this also
                    // re-acknowledges a frame whose earlier status frame the sender missed.
                    if (this.isKeepAliveDue()) {
                        this.sendStatus(this.rxSeqNo);
                    }
                    this.pause(100L);
                }
                if (available >= 1) {
                    // Sequence number is big-endian in three bytes, followed by the length byte:
                    // header 0x500001 with length 2 arrives as 80, 0, 1, 2.
                    int headerSeqNo = (this.inStream.read() << 16) + (this.inStream.read() << 8) + this.inStream.read();
                    int headerLength = this.inStream.read();
                    // A five-byte status frame starts with 79; its first four bytes were just read
                    // as a header, so only one byte remains to skip.
                    if (headerSeqNo >> 16 == 79) {
                        headerLength = 1;
                    }
                    this.logMessage("looking for header of new packet " + headerSeqNo + "," + headerLength + "," + this.rxSeqNo);
                    if (headerSeqNo == this.rxSeqNo + 1) {
                        if (headerLength != 2) {
                            this.logMessage("l!=2 !!!!!!!! " + headerLength);
                            continue;
                        }
                        // Accepting the header advances rxSeqNo; the continue leaves the loop
                        // because available is at least 1.
                        this.rxSeqNo = headerSeqNo;
                        continue;
                    }
                    // Drop the body of a frame out of sequence; with keepWaiting false the method
                    // returns and nothing is queued.
                    this.inStream.skip(headerLength);
                    if (keepWaiting) {
                        available = 0;
                        continue;
                    }
                    return;
                }
                this.pause(10L);
            }
            this.logMessage("packet ready");
            // Packet length, low byte first, matching bytes 4 and 5 of the sender's header, so at
            // most 65535.
            int packetLength = this.inStream.read() + (this.inStream.read() << 8);
            this.logMessage("about to read packetData " + packetLength);
            byte[] packet = new byte[packetLength];
            // Pushing lastSendTime 4 s into the past makes isKeepAliveDue true at once, so the
            // first idle pass below sends status(rxSeqNo), which is the acknowledgement the sender
            // waits for on the header.
            this.resetSendTimer();
            int bytesRead = 0;
            step = 0;
            // Data phase: gather frames carrying rxSeqNo + 1 until packetLength bytes are in; a
            // 250-byte packet arrives as 100, 100 and 50 bytes with three consecutive numbers.
            while (bytesRead < packetLength) {
                this.logMessage("bytesRead=" + bytesRead + ",l=" + packetLength);
                int dataAvailable = this.inStream.available();
                if (dataAvailable < 1) {
                    if (this.isKeepAliveDue()) {
                        this.sendStatus(this.rxSeqNo);
                    }
                    this.pause(10L);
                    continue;
                }
                step = 13;
                this.logMessage("av=" + dataAvailable);
                step = 16;
                int seqNo = (this.inStream.read() << 16) + (this.inStream.read() << 8) + this.inStream.read();
                int chunkLength = this.inStream.read();
                step = 17;
                if (seqNo >> 16 == 79) {
                    this.logMessage("found OK when expecting packet data!! skip the 1 byte remaing from OK");
                    chunkLength = 1;
                }
                this.logMessage("about to try theInputStream.read @ " + bytesRead + ",seq=" + seqNo + "/" + this.rxSeqNo);
                if (seqNo == this.rxSeqNo + 1) {
                    this.logMessage("seqNo MATCH " + seqNo);
                    step = 18;
                    // A chunk may arrive in pieces, so reading goes on until it is whole or the
                    // stream ends.
                    int count = 0;
                    int n;
                    while (count < chunkLength && (n = this.inStream.read(packet, bytesRead + count, chunkLength - count)) > 0) {
                        count += n;
                    }
                    // Only a fully read chunk is acknowledged, with its own sequence number, which
                    // the sender compares with the number it sent.
                    if (count < chunkLength) {
                        this.logMessage("couldn't read all bytes " + count + "," + chunkLength);
                    } else {
                        this.sendStatus(seqNo);
                    }
                    bytesRead += count;
                    this.rxSeqNo = seqNo;
                } else {
                    this.logMessage("seqNo NO MATCH " + seqNo + "," + this.rxSeqNo);
                    step = 19;
                    // A repeat or stray frame is dropped unacknowledged; the idle keep-alive
                    // carrying rxSeqNo covers a repeat whose acknowledgement was lost.
                    this.inStream.skip(chunkLength);
                }
                step = 20;
                this.logMessage("if (bytesRead=" + bytesRead + " < l=" + packetLength + ")");
                if (bytesRead < packetLength) {
                    step = 25;
                    // Gives up when 60 s passed since lastActivityTime, which is refreshed after
                    // each chunk below.
                    if (System.currentTimeMillis() - this.lastActivityTime >= 60000L) {
                        this.logMessage("TIMEOUT");
                        this.state = -1;
                        return;
                    }
                    this.pause(10L);
                    this.lastActivityTime = System.currentTimeMillis();
                }
            }
            step = 26;
            this.logMessage("packetData read");
            // Complete packets are only queued; handleIncoming or pollPacket take them out.
            this.packetQueue.addElement(packet);
            return;
        }
        catch (Exception e) {
            // With state now -1, sendStatus writes '!' instead of 'K', so the peer's readAck fails
            // too.
            this.logMessage("packetData read exception " + step);
            this.logMessage(e.toString());
            this.state = -1;
            this.sendStatus(this.rxSeqNo);
            return;
        }
    }

    /**
     * Reads one frame while sending and returns the sequence number of a status frame, -1 on a '!'
     * status or an exception (setting state -1), or -2 for end of stream or a frame that is not a
     * status. The number is read low byte first, as sendStatus writes it.
     */
    private int readAck() {
        try {
            int first = this.inStream.read();
            int ackSeqNo = -2;
            this.logMessage("read from inputstream" + first);
            if (first < 0) {
                return -2;
            }
            if (first == 79) {
                if (this.inStream.read() == 75) {
                    ackSeqNo = this.inStream.read() + (this.inStream.read() << 8) + (this.inStream.read() << 16);
                    this.logMessage("got OK from other device " + ackSeqNo);
                    return ackSeqNo;
                }
                this.logMessage("!ok");
                this.state = -1;
                return -1;
            }
            // Any other first byte is taken as a data frame: skip the two remaining sequence
            // bytes, read its length and skip its body.
            this.inStream.skip(2L);
            int length = this.inStream.read();
            this.inStream.skip(length);
            return -2;
        }
        catch (Exception e) {
            this.logMessage("exception checking for ok " + e);
            this.state = -1;
            return -1;
        }
    }
    /**
     * Consumes the sender's pack in state 70. The first packet is either a one-byte chunk count or
     * the five-byte match marker that comparePackets queues; each later packet fills the next
     * slot. With a count of 3, chunkProgress runs 1 to 3 storing chunks[0] to chunks[2], reaches
     * 4, and the array goes to TrackPack.load.
     */
    private void readChunk() {
        byte[] packet = this.pollPacket();
        this.logMessage("readAPackChunk() " + this.chunkProgress);
        if (this.chunkProgress == 0) {
            if (packet.length == 1) {
                this.chunks = new byte[packet[0]][];
                // The current pack is released before the incoming one is stored; fullscreen is
                // set for the transfer and only the match branch below sets it false.
                TrackPack.release();
                TrumpsGame.fullscreen = true;
                this.logMessage("dataXF created, " + packet[0] + " chunks");
                ++this.chunkProgress;
            } else {
                boolean isMatch = packet.length == 5 && packet[0] == 77 && packet[1] == 65 && packet[2] == 84 && packet[3] == 67 && packet[4] == 72;
                if (isMatch) {
                    this.state = 4;
                    TrumpsGame.fullscreen = false;
                } else {
                    this.state = -1;
                }
            }
        } else {
            this.logMessage("setting dataXF, CFXFProgress=" + this.chunkProgress + ",dataXF.length=" + this.chunks.length);
            this.chunks[this.chunkProgress - 1] = packet;
            ++this.chunkProgress;
            // chunkProgress is one past the last stored index, so it exceeds chunks.length only
            // after the final chunk.
            if (this.chunkProgress > this.chunks.length) {
                this.logMessage("setCardsFromTransfer");
                TrackPack.load(this.chunks);
                this.chunks = null;
                this.state = 4;
            }
        }
    }

    /**
     * Checks the 12-byte pack packet from the listening side: four prefix bytes then the eight
     * TrackPack.header bytes. If all match, the five-byte marker is queued through queuePacket,
     * which needs the state 4 set just before, so the peer's readChunk goes idle; otherwise state
     * 69 sends this device's own pack back as chunks. A null TrackPack.header counts as a
     * mismatch.
     */
    private void comparePackets() {
        byte[] packet = this.pollPacket();
        this.logMessage("compareIDAndSendPack()");
        if (packet.length != 12) {
            this.logMessage("length = " + packet.length + ", should be 12");
            this.state = -1;
        } else if (packet[0] == 80 && packet[1] == 65 && packet[2] == 67 && packet[3] == 75) {
            boolean packsMatch = TrackPack.header != null;
            if (packsMatch) {
                for (int i = 0; i < 8; ++i) {
                    if (packet[i + 4] == TrackPack.header[i]) continue;
                    packsMatch = false;
                }
            }
            if (!packsMatch) {
                this.state = 69;
                this.chunkProgress = 0;
                this.chunks = TrackPack.toArray();
            } else {
                this.logMessage("packs match");
                this.state = 4;
                this.queuePacket(new byte[] { 77, 65, 84, 67, 72 });
            }
        } else {
            this.logMessage("doesn't start with PACK");
            this.state = -1;
        }
    }

    /**
     * Empties the device lists and drops the names cache so getDeviceNames rebuilds it.
     */
    private void resetDiscovery() {
        this.discoveredDevices = new Vector();
        this.deviceNames = new Vector();
        this.deviceAddresses = new Vector();
        this.discoveryCount = 0;
        this.cachedNames = null;
    }
    private long discoveryStart = -1;
    /**
     * Seeds the lists with bonded devices, registers foundReceiver for the found-device broadcast
     * and starts adapter discovery; state 5 lets case 5 end it after 12 s.
     */
    private void startDiscovery() {
        this.resetDiscovery();
        this.discoveryStart = System.currentTimeMillis();
        Set<BluetoothDevice> bondedDevices = J2MEProxy.bluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0) {
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice bluetoothDevice = iterator.next();
                this.discoveredDevices.add(bluetoothDevice);
                this.deviceAddresses.add(bluetoothDevice.getAddress());
                this.deviceNames.add(bluetoothDevice.getName());
            }
        }
        boolean registered = false;
        this.activity.registerReceiver(this.foundReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
        J2MEProxy.bluetoothAdapter.startDiscovery();
        registered = true;
        if (registered) {
            this.state = 5;
        } else {
            this.state = -1;
        }
    }

    /**
     * Returns transfer progress on a 0 to 256 scale, or -1 when no chunk array exists. With 3
     * chunks and chunkProgress 2 it gives 2 * 256 / 3 = 170; chunkProgress can reach chunks.length
     * + 1, hence the cap.
     */
    public int getProgress() {
        int progress;
        if (this.chunks == null) {
            progress = -1;
        } else if (this.chunks.length == 0) {
            progress = -1;
        } else {
            progress = this.chunkProgress * 256 / this.chunks.length;
            if (progress > 256) {
                progress = 256;
            }
        }
        return progress;
    }

    /**
     * Opens an RFCOMM socket to remoteDevice for uuid and keeps it only if the peer has sent data
     * within 2 s, since the listening side starts writing its pack header right after accepting.
     * On success inStream stays open and case 65 reuses it; on silence or any Throwable the socket
     * is closed and null returned.
     */
    BluetoothSocket connectOnUuid(UUID uuid) {
        this.logMessage("connectToDeviceOnUUID " + uuid);
        BluetoothSocket bluetoothSocket = null;
        try {
            bluetoothSocket = this.remoteDevice.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            this.logMessage("connected " + uuid);
            this.inStream = bluetoothSocket.getInputStream();
            Thread.sleep(2000L);
            if (this.inStream.available() < 1) {
                this.logMessage("theInputStream.available()<1");
                this.inStream.close();
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            return bluetoothSocket;
        }
        catch (Throwable e) {
            this.logMessage("connectToDeviceOnUUID Throwable " + e);
            try {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            }
            catch (IOException closeError) {
                this.logMessage("unable to close() socket during connection failure " + closeError);
            }
            return null;
        }
    }
    /**
     * Decides in case 65 which side sends the pack packet first (state 7) and which waits for it
     * (state 8).
     */
    boolean connectedAsServer = false;

    // Status frame: 'O', then 'K' (or '!' on error), then the 24-bit sequence number, low byte first.
    void sendStatus(int seqNo) {
        try {
            int statusChar = 75;
            if (this.state < 0) {
                statusChar = 33;
            }
            this.logMessage("sendStatus " + (char)statusChar);
            byte[] status = new byte[5];
            status[0] = 79;
            status[1] = (byte)statusChar;
            status[2] = (byte)(seqNo & 0xFF);
            // Sequence number written low byte first: 0x500002 becomes 2, 0, 80.
            seqNo >>= 8;
            status[3] = (byte)(seqNo & 0xFF);
            seqNo >>= 8;
            status[4] = (byte)(seqNo & 0xFF);
            this.outStream.write(status);
            this.logMessage("written OK");
            this.outStream.flush();
            this.logMessage("flushed OK");
            // Restarts the 2 s keep-alive interval.
            this.lastSendTime = System.currentTimeMillis();
            return;
        }
        catch (Exception e) {
            this.logMessage("exception sending ok " + e.toString());
        }
    }

    /**
     * Sleeps then yields; an interrupt is swallowed and ends the pause early.
     */
    void pause(long millis) {
        try {
            Thread.sleep(millis);
            Thread.yield();
            return;
        }
        catch (Exception e) {}
    }

    /**
     * Hands packet to the sender, which transmits the caller's array as is from state 67 on the
     * next frame; refused with false unless the link is idle in state 4, so only one packet is in
     * flight.
     */
    public boolean queuePacket(byte[] packet) {
        if (this.state != 4) {
            return false;
        }
        this.pendingPacket = packet;
        this.state = 67;
        return true;
    }

    /**
     * Dates the last send 4 s back so the next isKeepAliveDue check is true.
     */
    void resetSendTimer() {
        this.lastSendTime = System.currentTimeMillis() - 4000L;
    }
    /**
     * Starts 4 s in the past for the same reason as resetSendTimer.
     */
    long lastSendTime = System.currentTimeMillis() - 4000L;

    /**
     * Removes and returns the oldest received packet, or null when none is queued; exceptions are
     * logged and also give null.
     */
    public byte[] pollPacket() {
        try {
            if (this.packetQueue == null) {
                return null;
            }
            if (this.packetQueue.size() == 0) {
                return null;
            }
            Object first = this.packetQueue.firstElement();
            if (first == null) {
                return null;
            }
            this.packetQueue.removeElement(first);
            return (byte[])first;
        }
        catch (Exception e) {
            this.logMessage("checkForNewPacket:" + e.toString());
            return null;
        }
    }

    /**
     * Internal states 64 and above are reported as 3, so callers see only -1 to 8.
     */
    public byte getState() {
        if (this.state < 64) {
            return this.state;
        }
        return 3;
    }

    /**
     * Looks up the device by the address at index in deviceAddresses and moves to 68, where the
     * next frame connects. An out-of-range index throws and sets state -1.
     */
    public void selectDevice(int index) {
        try {
            Object[] devices = new Object[this.discoveredDevices.size()];
            this.discoveredDevices.copyInto(devices);
            String[] addresses = new String[this.deviceAddresses.size()];
            this.deviceAddresses.copyInto(addresses);
            for (int i = 0; i < addresses.length; ++i) {
                this.logMessage("mac addresses " + i + " - " + addresses[i]);
            }
            this.remoteDevice = J2MEProxy.bluetoothAdapter.getRemoteDevice(addresses[index]);
            this.state = 68;
        }
        catch (Exception e) {
            this.logMessage("selectDiscoveredDevice error " + e);
            this.state = -1;
        }
    }

    /**
     * Same probe as connectOnUuid but on a fixed RFCOMM channel, reaching createRfcommSocket(int)
     * through reflection.
     */
    BluetoothSocket connectOnChannel(int channel) {
        this.logMessage("connectToDeviceOnChannel " + channel);
        BluetoothSocket bluetoothSocket = null;
        try {
            Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
            this.logMessage("connectToDeviceOnChannel A");
            Method method = deviceClass.getMethod("createRfcommSocket", Integer.TYPE);
            this.logMessage("connectToDeviceOnChannel B");
            bluetoothSocket = (BluetoothSocket)method.invoke(this.remoteDevice, new Object[]{new Integer(channel)});
            this.logMessage("connectToDeviceOnChannel C");
            bluetoothSocket.connect();
            this.logMessage("connected " + channel);
            this.inStream = bluetoothSocket.getInputStream();
            Thread.sleep(2000L);
            if (this.inStream.available() < 1) {
                this.logMessage("theInputStream.available()<1");
                this.inStream.close();
                bluetoothSocket.close();
                this.logMessage("connectToDeviceOnChannel D");
                bluetoothSocket = null;
            } else {
                this.logMessage("connectToDeviceOnChannel E");
            }
            return bluetoothSocket;
        }
        catch (Throwable e) {
            this.logMessage("connectToDeviceOnUUID Throwable " + e);
            try {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            }
            catch (IOException closeError) {
                this.logMessage("unable to close() socket during connection failure " + closeError);
            }
            return null;
        }
    }

    /**
     * Closes each resource in its own try so one failure does not skip the rest; an
     * unregisterReceiver call for a receiver never registered throws and is swallowed too. Setting
     * stopped also ends run.
     */
    public void shutdown() {
        this.stopped = true;
        try {
            this.outStream.close();
        }
        catch (Exception e) {
        }
        try {
            this.inStream.close();
        }
        catch (Exception e) {
        }
        try {
            this.socket.close();
        }
        catch (Exception e) {
        }
        try {
            this.activity.unregisterReceiver(this.foundReceiver);
        }
        catch (Exception e) {
        }
    }

    // Tries the advertised game UUID first, then the known UUIDs and RFCOMM channels.
    public void connectSelectedDevice() {
        this.socket = null;
        ParcelUuid[] uuids = null;
        try {
            // getUuids is called through reflection, and any failure leaves uuids null.
            Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("getUuids", new Class[0]);
            uuids = (ParcelUuid[])method.invoke(this.remoteDevice, new Object[0]);
        }
        catch (Throwable e) {
        }
        if (uuids == null) {
            this.logMessage("(uuidlist==null)");
        } else {
            this.logMessage(" got uuidlist");
            int match = -1;
            for (int i = 0; i < uuids.length; ++i) {
                try {
                    String uuidString = uuids[i].getUuid().toString();
                    this.logMessage(i + ":" + uuidString);
                    // A UUID containing "b14a" replaces any earlier pick; the two hash strings
                    // count only while nothing is picked yet, so the first such match stays.
                    if (uuidString.indexOf("b14a") >= 0) {
                        match = i;
                    } else if (match == -1) {
                        if (uuidString.indexOf(studioHash) >= 0) {
                            match = i;
                        } else if (uuidString.indexOf(topTrumpsHash) >= 0) {
                            match = i;
                        }
                    }
                    if (uuidString.substring(0, 8).indexOf("1101") >= 0) continue;
                }
                catch (Exception e) {
                    this.logMessage("ex processing uuidlist " + e.toString());
                }
            }
            if (match != -1) {
                this.socket = this.connectOnUuid(uuids[match].getUuid());
            }
        }
        // Each later attempt runs only while socket is still null.
        if (this.socket == null) {
            this.socket = this.connectOnUuid(gameUuid);
        }
        for (int i = 0; i < channelCandidates.length; ++i) {
            // Once a channel connects, the remaining iterations do nothing.
            if (this.socket != null) continue;
            this.socket = this.connectOnChannel(channelCandidates[i]);
        }
        if (this.socket == null) {
            this.socket = this.connectOnUuid(fallbackUuid);
        }
        if (this.socket == null) {
            this.socket = this.connectOnUuid(sppUuid);
        }
        if (this.socket == null) {
            this.logMessage("startDiscoveredDevice failed");
            this.state = -1;
        } else {
            // State 65 opens the streams on the next frame; the discovery lists are cleared since
            // the device is chosen.
            this.state = 65;
            this.logMessage("clearFoundDevices(); ");
            this.resetDiscovery();
            this.logMessage("done startDiscoveredDevice ");
        }
    }

    /**
     * Ends discovery from outside; like the 12 s timeout in case 5, it only moves state 5 to 6 and
     * leaves other states alone.
     */
    public void finishInquiry(){
        onInquiryCompleted(-1);
    }

    public  void onInquiryCompleted(int result){

        this.logMessage("inquiryCompleted");
        if (this.state == 5) {
            this.state = 6;
        }
    }

    /**
     * Returns the discovered device names as an array, reusing the cached one while its length
     * still equals discoveredDevices.size(); resetDiscovery drops the cache.
     */
    public String[] getDeviceNames() {
        int count = this.deviceNames.size();
        if (this.cachedNames != null && this.cachedNames.length == this.discoveredDevices.size()) {
            return this.cachedNames;
        }
        Object[] names = new Object[count];
        this.deviceNames.copyInto(names);
        String[] result = new String[count];
        for (int i = 0; i < count; ++i) {
            result[i] = (String)names[i];
        }
        this.cachedNames = result;
        return this.cachedNames;
    }
    int lastState = 0;

    /**
     * One pass of the state machine, called by run every 100 ms; listening, connecting and sending
     * block the thread until they finish, so no other state is handled meanwhile.
     */
    void runFrame() {
        ++frameCount;
        // Each frame counts as activity, so the 60 s timeouts never span frames.
        this.lastActivityTime = System.currentTimeMillis();
        if (this.lastState != this.state) {
            this.logMessage(frameCount + "BT-frame-" + this.state);
        }
        this.lastState = this.state;
        states: switch (this.state) {
            case 1: {
                try {
                    this.startDiscovery();
                }
                catch (Exception e) {
                }
                break;
            }
            case 2: {
                try {
                    boolean waiting = true;
                    // Listens under gameUuid and blocks in accept; an IOException ends the wait
                    // with socket null, and case 65 then fails and sets state -1 on the next
                    // frame.
                    BluetoothServerSocket serverSocket = J2MEProxy.bluetoothAdapter.listenUsingRfcommWithServiceRecord("ExampleStudio-TopTrumps", gameUuid);
                    while (waiting) {
                        this.logMessage("waiting");
                        try {
                            this.socket = serverSocket.accept();
                            if (this.socket == null) continue;
                            waiting = false;
                            continue;
                        }
                        catch (IOException e) {
                            this.socket = null;
                            waiting = false;
                        }
                    }
                    this.logMessage("FOUND THE GAME");
                    serverSocket.close();
                    this.connectedAsServer = true;
                    this.logMessage("WFC5");
                    // Clearing inStream makes case 65 open it from the accepted socket.
                    this.inStream = null;
                    this.state = 65;
                }
                catch (Exception e) {
                    this.state = -1;
                    this.logMessage("exception WAIT_FOR_CONNECTION " + e.toString());
                }
                break;
            }
            case 65: {
                try {
                    this.outStream = this.socket.getOutputStream();
                    if (this.outStream != null) {
                        this.logMessage("outputstream open");
                    }
                    if (this.inStream == null) {
                        this.inStream = this.socket.getInputStream();
                    }
                    if (this.inStream != null) {
                        this.logMessage("inputstream open");
                    }
                    // Both sides reset numbering here so their first header carries 0x500001, the
                    // peer's rxSeqNo + 1.
                    this.rxSeqNo = 0x500000;
                    this.txSeqNo = this.rxSeqNo + 1;
                    if (this.connectedAsServer) {
                        // Pack packet: four prefix bytes then the 8-byte TrackPack.header, the
                        // layout comparePackets expects.
                        this.pendingPacket = new byte[12];
                        this.pendingPacket[0] = 80;
                        this.pendingPacket[1] = 65;
                        this.pendingPacket[2] = 67;
                        this.pendingPacket[3] = 75;
                        for (int i = 0; i < 8; ++i) {
                            this.pendingPacket[i + 4] = TrackPack.header[i];
                        }
                        this.state = 7;
                    } else {
                        this.state = 8;
                    }
                }
                catch (Exception e) {
                    this.state = -1;
                }
                break;
            }
            // Idle and waiting-for-pack states read whatever arrives; keepWaiting true keeps
            // readPacket scanning past frames out of sequence.
            case 4:
            case 8: {
                try {
                    int available = this.inStream.available();
                    System.out.println("ROBIN - av = " + available);
                    if (available > 0) {
                        this.handleIncoming(true);
                    }
                }
                catch (Exception e) {
                    this.state = -1;
                }
                break;
            }
            case 5: {
                // Discovery runs at most 12 s, then state 6 reports it done.
                if (System.currentTimeMillis() - this.discoveryStart > 12000L) {
                    J2MEProxy.bluetoothAdapter.cancelDiscovery();
                    this.onInquiryCompleted(1);
                }
                break;
            }
            case 68: {
                this.connectSelectedDevice();
                break;
            }
            // Send states: 67 sends pendingPacket once; 69 sends one pack frame per runFrame,
            // first the chunk count as one byte, then chunks[chunkProgress - 1].
            case 67:
            case 69: {
                try {
                    int available = this.inStream.available();
                    System.out.println("ROBIN - av = " + available);
                    if (available > 0) {
                        // Pending incoming data is read first; keepWaiting false returns after one
                        // frame out of sequence instead of waiting.
                        this.handleIncoming(false);
                    }
                    byte[] packetOrFile;
                    if (this.state == 69) {
                        if (this.chunkProgress == 0) {
                            packetOrFile = new byte[1];
                            packetOrFile[0] = (byte)this.chunks.length;
                        } else {
                            // All chunks are sent already, so go idle without sending.
                            if (this.chunkProgress > this.chunks.length) {
                                this.state = 4;
                                break;
                            }
                            packetOrFile = this.chunks[this.chunkProgress - 1];
                        }
                        ++this.chunkProgress;
                    } else {
                        packetOrFile = this.pendingPacket;
                    }

                    int length = packetOrFile.length;
                    available = 0;
                    // Backdating by 2 s makes the first header go out at once.
                    long headerSentTime = System.currentTimeMillis() - 2000L;
                    // Resend the packet header every 2 seconds until it is acknowledged.
                    while (available == 0) {
                        if (System.currentTimeMillis() - headerSentTime >= 2000L) {
                            this.logMessage("about to write packet header " + length + " (" + this.txSeqNo + ")");
                            int[] headerFields = new int[]{this.txSeqNo, 2, length};
                            // Header frame: txSeqNo big-endian in three bytes, length byte 2, then
                            // the packet length low byte first; 250 bytes at 0x500001 gives 80, 0,
                            // 1, 2, 250, 0.
                            byte[] header = new byte[]{(byte)(headerFields[0] >> 16 & 255), (byte)(headerFields[0] >> 8 & 255), (byte)(headerFields[0] & 255), (byte)headerFields[1], (byte)(headerFields[2] & 255), (byte)(headerFields[2] >> 8 & 255)};
                            this.outStream.write(header);
                            this.logMessage("flushing 6 bytes with as header");
                            this.outStream.flush();
                            headerSentTime = System.currentTimeMillis();
                        }
                        available = this.inStream.available();
                        if (available >= 1) {
                            int headerAck = this.readAck();
                            if (headerAck == -1) {
                                this.state = -1;
                                break states;
                            }
                            // The header counts as acknowledged once the returned number equals
                            // txSeqNo; txSeqNo then moves to the first data frame, and the
                            // continue leaves the loop because available is nonzero. Any other
                            // answer resets available and keeps waiting.
                            if (headerAck == this.txSeqNo) {
                                ++this.txSeqNo;
                                continue;
                            }
                            available = 0;

                        } else {
                            this.pause(10L);
                        }
                    }
                    int offset = 0;
                    while (offset < length) {
                        // Chunks are 100 bytes except the last: 250 bytes go as 100, 100, 50.
                        int chunkSize = 100;
                        if (offset + 100 > packetOrFile.length) {
                            chunkSize = packetOrFile.length - offset;
                        }
                        int expectedAck = this.txSeqNo;
                        int ackSeqNo = -1;
                        this.lastActivityTime = System.currentTimeMillis();
                        // Resend the same chunk with the same sequence number every 2 s until its
                        // acknowledgement arrives; a readAck of -1 leaves the frame with state
                        // already -1.
                        while (ackSeqNo != expectedAck) {
                            int seqNo = this.txSeqNo;
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byteArrayOutputStream.write(seqNo >> 16 & 255);
                            byteArrayOutputStream.write(seqNo >> 8 & 255);
                            byteArrayOutputStream.write(seqNo & 255);
                            byteArrayOutputStream.write(chunkSize);
                            byteArrayOutputStream.write(packetOrFile, offset, chunkSize);
                            this.logMessage("bytesSentThisFlush=" + chunkSize);
                            byteArrayOutputStream.flush();
                            this.outStream.write(byteArrayOutputStream.toByteArray());
                            byteArrayOutputStream.close();
                            this.outStream.flush();
                            long sentTime = System.currentTimeMillis();
                            this.logMessage(chunkSize + " bytes flushed at offset, " + offset + "," + this.txSeqNo);
                            int ackAvailable = 0;
                            while (ackAvailable == 0 && System.currentTimeMillis() - sentTime < 2000L) {
                                this.logMessage("checking for OK");
                                ackAvailable = this.inStream.available();
                                this.logMessage("av=" + ackAvailable);
                                if (ackAvailable < 1) {
                                    ackAvailable = 0;
                                }
                                if (ackAvailable == 0) {
                                    // lastActivityTime was set before this chunk, so one chunk may
                                    // wait up to 60 s in total across resends.
                                    if (System.currentTimeMillis() - this.lastActivityTime >= 60000) {
                                        this.logMessage("TIMEOUT checking for OK, setting error status");
                                        this.state = -1;
                                        break states;
                                    }
                                    this.pause(10L);
                                    continue;
                                }
                                ackSeqNo = this.readAck();
                                if (ackSeqNo != -1) continue;
                                break states;
                            }
                        }
                        offset += chunkSize;
                        ++this.txSeqNo;
                    }
                    this.pendingPacket = null;
                    this.logMessage("packet sent ok");
                    if (this.state == 7) {
                        this.state = 70;
                        this.chunkProgress = 0;
                        break;
                    }
                    // In 69 the state stays until the chunk count is passed, so the next frame
                    // sends the next chunk; 67 falls through to idle.
                    if (this.state == 69) {
                        if (this.chunkProgress > this.chunks.length) {
                            this.state = 4;
                        }
                        break;
                    }
                    this.state = 4;
                }
                catch (Exception e) {
                    this.logMessage("exception sending packet " + e.toString());
                    this.state = -1;
                }
                break;
            }
            // Receives the peer's answer to the pack packet; readChunk moves to 4 on the match
            // marker or after the last chunk.
            case 70: {
                try {
                    int available = this.inStream.available();
                    System.out.println("ROBIN - av = " + available);
                    if (available > 0) {
                        this.handleIncoming(true);
                    }
                }
                catch (Exception e) {
                    this.state = -1;
                }
                break;
            }
            // Runs the same send routine as 67 and 69; here state is 7, so pendingPacket (the pack
            // packet built in 65) is sent, and the end moves to 70 with chunkProgress reset to
            // wait for the reply.
            case 7: {
                try {
                    int available = this.inStream.available();
                    System.out.println("ROBIN - av = " + available);
                    if (available > 0) {
                        this.handleIncoming(false);
                    }
                    byte[] packetOrFile;
                    if (this.state == 69) {
                        if (this.chunkProgress == 0) {
                            packetOrFile = new byte[1];
                            packetOrFile[0] = (byte)this.chunks.length;
                        } else {
                            if (this.chunkProgress > this.chunks.length) {
                                this.state = 4;
                                break;
                            }
                            packetOrFile = this.chunks[this.chunkProgress - 1];
                        }
                        ++this.chunkProgress;
                    } else {
                        packetOrFile = this.pendingPacket;
                    }

                    int length = packetOrFile.length;
                    available = 0;
                    long headerSentTime = System.currentTimeMillis() - 2000L;
                    // Resend the packet header every 2 seconds until it is acknowledged.
                    while (available == 0) {
                        if (System.currentTimeMillis() - headerSentTime >= 2000L) {
                            this.logMessage("about to write packet header " + length + " (" + this.txSeqNo + ")");
                            int[] headerFields = new int[]{this.txSeqNo, 2, length};
                            byte[] header = new byte[]{(byte)(headerFields[0] >> 16 & 255), (byte)(headerFields[0] >> 8 & 255), (byte)(headerFields[0] & 255), (byte)headerFields[1], (byte)(headerFields[2] & 255), (byte)(headerFields[2] >> 8 & 255)};
                            this.outStream.write(header);
                            this.logMessage("flushing 6 bytes with as header");
                            this.outStream.flush();
                            headerSentTime = System.currentTimeMillis();
                        }
                        available = this.inStream.available();
                        if (available >= 1) {
                            int headerAck = this.readAck();
                            if (headerAck == -1) {
                                this.state = -1;
                                break states;
                            }
                            if (headerAck == this.txSeqNo) {
                                ++this.txSeqNo;
                                continue;
                            }
                            available = 0;

                        } else {
                            this.pause(10L);
                        }
                    }
                    int offset = 0;
                    while (offset < length) {
                        int chunkSize = 100;
                        if (offset + 100 > packetOrFile.length) {
                            chunkSize = packetOrFile.length - offset;
                        }
                        int expectedAck = this.txSeqNo;
                        int ackSeqNo = -1;
                        this.lastActivityTime = System.currentTimeMillis();
                        while (ackSeqNo != expectedAck) {
                            int seqNo = this.txSeqNo;
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            byteArrayOutputStream.write(seqNo >> 16 & 255);
                            byteArrayOutputStream.write(seqNo >> 8 & 255);
                            byteArrayOutputStream.write(seqNo & 255);
                            byteArrayOutputStream.write(chunkSize);
                            byteArrayOutputStream.write(packetOrFile, offset, chunkSize);
                            this.logMessage("bytesSentThisFlush=" + chunkSize);
                            byteArrayOutputStream.flush();
                            this.outStream.write(byteArrayOutputStream.toByteArray());
                            byteArrayOutputStream.close();
                            this.outStream.flush();
                            long sentTime = System.currentTimeMillis();
                            this.logMessage(chunkSize + " bytes flushed at offset, " + offset + "," + this.txSeqNo);
                            int ackAvailable = 0;
                            while (ackAvailable == 0 && System.currentTimeMillis() - sentTime < 2000L) {
                                this.logMessage("checking for OK");
                                ackAvailable = this.inStream.available();
                                this.logMessage("av=" + ackAvailable);
                                if (ackAvailable < 1) {
                                    ackAvailable = 0;
                                }
                                if (ackAvailable == 0) {
                                    if (System.currentTimeMillis() - this.lastActivityTime >= 60000) {
                                        this.logMessage("TIMEOUT checking for OK, setting error status");
                                        this.state = -1;
                                        break states;
                                    }
                                    this.pause(10L);
                                    continue;
                                }
                                ackSeqNo = this.readAck();
                                if (ackSeqNo != -1) continue;
                                break states;
                            }
                        }
                        offset += chunkSize;
                        ++this.txSeqNo;
                    }
                    this.pendingPacket = null;
                    this.logMessage("packet sent ok");
                    // Switch to receiving the peer's count frame or match marker.
                    if (this.state == 7) {
                        this.state = 70;
                        this.chunkProgress = 0;
                        break;
                    }
                    if (this.state == 69) {
                        if (this.chunkProgress > this.chunks.length) {
                            this.state = 4;
                        }
                        break;
                    }
                    this.state = 4;
                }
                catch (Exception e) {
                    this.logMessage("exception sending packet " + e.toString());
                    this.state = -1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when 2 s have passed since the last status frame or resetSendTimer.
     */
    boolean isKeepAliveDue() {
        return System.currentTimeMillis() - this.lastSendTime >= 2000L;
    }

    /**
     * Thread body: frames run until stopped, each followed by a 100 ms pause; an exception from a
     * frame is logged and the loop goes on. shutdown releases the streams on exit.
     */
    @Override
    public void run() {
        while (!this.stopped) {
            try {
                this.runFrame();
            }
            catch (Exception e) {
                this.logMessage("Exception in frame() " + e.toString());
            }
            this.pause(100L);
        }
        this.shutdown();
    }

    /**
     * All diagnostics go to standard output.
     */
    static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * Receiver registered in startDiscovery and unregistered in shutdown; it is given this
     * instance.
     */
    private final BroadcastReceiver foundReceiver = new BluetoothDiscoveryReceiver(this);
}
