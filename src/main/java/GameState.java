/**
 * State of the game session that lives outside the canvas.
 */
public final class GameState {
    /** Set once loadCharacter has read the character sent with reply -55. */
    public static boolean dataLoaded;
}
