/*
 * Wraps a play_a activity as both listeners; GameBoardView casts them back to reach it.
 */
package game;

import com.sd.sota.play.play_a;

public final class PlayBinding implements GameStateListener, GameOverListener {
    public final play_a playActivity;

    public PlayBinding(play_a activity) {
        this.playActivity = activity;
    }
}
