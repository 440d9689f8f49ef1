/*
 * Exception with two constructors; the message argument is discarded.
 */
package unnamed;

/**
 * Exception place holder
 */
public class VolumeException extends AppException{

    public VolumeException() {
    }
    
    public VolumeException(String m) {
        
    } 
}
