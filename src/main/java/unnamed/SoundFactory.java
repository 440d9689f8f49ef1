/*
 * Builds an AndroidSoundPlayer from a stream and MIME type; reserve accepts three ints and does
 * nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class SoundFactory {

    public static GameListener create(InputStream in, String type) throws IOException, ProtocolException {
        return new AndroidSoundPlayer(in, type);
    }

    public static void reserve(int i, int b, int t) {

    }
}
