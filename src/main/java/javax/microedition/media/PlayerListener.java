/*
 * Callback for player events; END_OF_MEDIA names the end-of-playback event.
 */
package javax.microedition.media;

public interface PlayerListener {

	String END_OF_MEDIA = "endOfMedia";

	void playerUpdate(Player player, String event, Object eventData);
}
