package unnamed;

/**
 * Exception placeholder; the message is ignored.
 */
public class PlaybackException extends AppException {

    public PlaybackException() {
    }
    
    /**
     * Calls the no-argument superclass constructor, so m never reaches AppException.
     */
    public PlaybackException(String m) {
        
    }
}
