package game;

/**
 * Receives score changes of GameBoardView; PlayBinding is the one implementation.
 */
public interface GameStateListener {
}
