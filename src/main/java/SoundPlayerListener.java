import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listener added to every Player: end of media goes to GameCanvas.onPlayerEnd, and a device that
 * becomes available again lets GameCanvas.resumePlayer restart the current player.
 */
public final class SoundPlayerListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object eventData) {
        if (END_OF_MEDIA.equals(event)) {
            GameCanvas.onPlayerEnd(player);
        } else if (DEVICE_AVAILABLE.equals(event)) {
            GameCanvas.resumePlayer(player);
        }
    }
}
