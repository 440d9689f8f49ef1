/*
 * Callback that receives a game listener, a message string and a record object.
 */
package unnamed;

public interface RecordListener {

	public abstract void onRecordChanged(GameListener game, String message,
			Object record);

}
