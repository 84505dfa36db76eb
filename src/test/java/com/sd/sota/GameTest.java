/*
 * Tests the tile game by writing a board directly into the view's board field and sending it
 * swipes. Each test then checks slides, merges, the score text, the tile spawned after a move, and
 * the end of the game.
 */
package com.sd.sota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.sd.sota.play.play_a;

import game.GameBoardView;

import org.junit.Test;

/** The 2048 game (settings -> play_a). */
public class GameTest extends AppTestBase {

    /**
     * Counts non-zero cells, so the tile spawned after a real move shows up as one more than the
     * tiles the move left.
     */
    static int tiles(GameBoardView view) {
        int count = 0;
        for (int[] row : view.board) {
            for (int value : row) {
                count += value == 0 ? 0 : 1;
            }
        }
        return count;
    }

    /**
     * Sends a down at (200, 200) and an up 10 ms later, moved by dx and dy, both on the main
     * thread. The view alone decides which direction, if any, counts.
     */
    static void swipe(GameBoardView view, float dx, float dy) {
        onMain(() -> {
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
        });
    }

    @Test
    public void boardStartsWithTwoTilesAndSwipesSlideAndMerge() {
        play_a game = start(play_a.class);
        GameBoardView view = game.gameView;
        assertEquals(4, view.board.length);
        assertEquals(2, tiles(view));
        assertEquals("0", text(game, R.id.tvScore));

        // A left swipe merges row 0 pairwise into 4, 4 and adds one tile. That gives 3 tiles and a
        // score of 4 + 4 = 8.
        view.board = new int[][]{{2, 2, 2, 2}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        swipe(view, -100, 5);
        assertEquals(4, view.board[0][0]);
        assertEquals(4, view.board[0][1]);
        assertEquals(3, tiles(view));
        assertEquals("8", text(game, R.id.tvScore));

        view.board = new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        // A 10 by 15 movement is expected to be too small to count, so nothing moves and no tile
        // is added.
        swipe(view, 10, -15);
        assertEquals(1, tiles(view));
        // The tile already sits at the left edge, so nothing moves and no tile spawns.
        swipe(view, -100, 0);
        assertEquals(1, tiles(view));
        swipe(view, 100, 0);
        assertEquals(2, view.board[0][3]);
        assertEquals(2, tiles(view));
        view.board = new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        swipe(view, 0, 100);
        assertEquals(2, view.board[3][0]);
        view.board = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 4}};
        swipe(view, 0, -100);
        assertEquals(4, view.board[0][3]);
        assertEquals("8", text(game, R.id.tvScore));
    }

    @Test
    public void fullBoardWithoutMergesEndsTheGame() {
        play_a game = start(play_a.class);
        GameBoardView view = game.gameView;
        // Only [3][0] is empty. A left swipe fills the gap and the spawned tile lands at [3][3].
        // Its neighbours are 8 and 16, so neither a 2 nor a 4 can merge there, and no other pair
        // of neighbours matches, so the game must end.
        view.board = new int[][]{{2, 4, 2, 4}, {4, 2, 4, 2}, {2, 4, 2, 16}, {0, 8, 16, 8}};
        swipe(view, -100, 0);
        assertEquals("游戏结束！", toast());
        assertFalse(view.gameRunning);
        // After the game has stopped, a swipe must leave the board as it is.
        int[] lastRow = view.board[3].clone();
        swipe(view, 100, 0);
        assertArrayEquals(lastRow, view.board[3]);

        click(game, R.id.ivBack);
        assertTrue(game.isFinishing());
    }
}
