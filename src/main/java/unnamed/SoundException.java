package unnamed;

/**
 * Exception placeholder; the message is ignored.
 */
public class SoundException extends AppException {

    public SoundException() {
    }
    
    /**
     * Calls the no-argument superclass constructor, so m never reaches AppException.
     */
    public SoundException(String m) {
        
    }
}
