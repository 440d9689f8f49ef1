/*
 * Plays a sound from a stream through Android's MediaPlayer. The constructor reads the bytes with
 * J2MEProxy.readBytes, picks a file extension from the MIME type and writes the bytes to an
 * app-private file named by their hash. If that file already exists, it is reused. The overridden
 * do-methods drive the player: doPrefetch sets the file as data source and registers this object
 * as listener, doPause prepares it synchronously, doStart starts, doStop stops, doDeallocate
 * pauses and doRealize releases it. doPrefetch must run before doPause, because prepare needs a
 * data source. onCompletion uses loopCount to decide between replaying and releasing.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import c2ma.android.J2MEProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidSoundPlayer extends AbstractPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * App-private cache file holding the sound bytes. writeCache sets it to null when the stream
     * gave no bytes, and doPrefetch then sets no data source.
     */
    private File cacheFile;
    private MediaPlayer player;
    private String cacheName;

    public AndroidSoundPlayer(InputStream stream, String mimeType) throws IOException, ProtocolException {

        byte[] data = J2MEProxy.readBytes(stream, 4096);
        // The cache name depends only on this hash and the extension, so two streams with the same
        // hash and type share one file.
        int hashcode = J2MEProxy.hash(data);

        String extension = null;
        if (mimeType.equals("audio/x-mid") 
                || mimeType.equals("audio/x-midi")
                || mimeType.equals("audio/midi")) {
            extension = ".midi";
        } else if (mimeType.equals("audio/x-wav")) {
            extension = ".wav";
        } else if (mimeType.equals("audio/mpeg")) {
            extension = ".mp3";
        } else if (mimeType.equals("audio/ogg")) {
            extension = ".ogg";
        }

        // Any other MIME type, including a differently cased one, is rejected before anything is
        // written, since equals is case-sensitive.
        if (extension == null) {
            throw new ProtocolException("Unknow mime type " + mimeType);
        }

        cacheName = hashcode + extension;

        // getFileStreamPath points at the same private file that openFileOutput(cacheName) writes
        // in writeCache, so a file left by an earlier player or run is reused as is.
        cacheFile = J2MEProxy.context.getFileStreamPath(cacheName);
        if (!cacheFile.exists()) {
            writeCache(cacheFile, data);
        }

        player = new MediaPlayer();
        player.setVolume(1.0f, 1.0f);
    }
    /**
     * An empty or null buffer logs a warning and clears cacheFile instead of writing. Otherwise
     * the bytes go to the private file named cacheName, which is marked for deletion when the
     * virtual machine exits.
     */
    private void writeCache(File aFile, byte[] buffer) throws IOException {
        if (buffer == null || buffer.length == 0) {
            Log.w("SoundProxy()", "Audio file is 0 length " + buffer);
            cacheFile = null;
        } else {

            Log.i("SoundProxy.cacheSoundFile()", "Caching " + cacheName);
            FileOutputStream fos = J2MEProxy.context.openFileOutput(cacheName, Context.MODE_PRIVATE);
            try {
                fos.write(buffer);
            } finally {
                fos.close();
            }
            aFile.deleteOnExit();
        }
    }

    public void setVolume(float volume) {

        System.out.println("sound volume "+volume+" :"+cacheName);
        player.setVolume(volume, volume);
    }

    @Override
    protected void doRealize() {
        // releases the MediaPlayer and drops the reference
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public ImageSource loadImage(String type) {
        ImageSource retVal = null;
        // Once doRealize has released the player, no control is offered and null is returned.
        if (player == null) {
            retVal = null;
        } else if (type.endsWith("VolumeControl")) {
            notifyListeners("volumeChanged");
            retVal = new PlayerVolumeControl(this);
        } else {
            retVal = super.loadImage(type);
        }
        return retVal;
    }

    @Override
    protected void doPrefetch() {
        try {
            if (cacheFile != null) {
                player.setOnCompletionListener(this);
                player.setOnPreparedListener(this);
                player.setDataSource(cacheFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void doPause() {
        try {
            // Synchronous prepare; a failure, such as having no data source, stops the state change
            // before start.
            player.prepare();
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    @Override
    protected void doStop() {
        if (player != null) {
            // Stops the player and keeps its data source, so a later prepare can start it again.
            player.stop();
        }
    }
    @Override
    protected void doStart() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    protected void doDeallocate() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyListeners("endOfMedia");
        // loopCount -1 loops forever, and 0 or 1 releases the player after this play. Larger
        // counts decrement and replay, so a count of 3 plays three times in all: 3, then 2, then 1
        // releases.
        if (loopCount <= 1 && loopCount != -1) {
            mp.release();
        } else {
            if (loopCount != -1) {
                loopCount--;
            }
            // Errors from seekTo or start are caught and dropped, so a failed replay simply ends
            // playback.
            try {
                mp.seekTo(0);
                mp.start();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
