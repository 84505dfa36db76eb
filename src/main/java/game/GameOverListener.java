package game;

/**
 * Told when GameBoardView has no move left; PlayBinding is the one implementation.
 */
public interface GameOverListener {
}
