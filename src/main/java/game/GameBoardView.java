/*
 * Runs a 4x4 sliding-tile merge game as a custom Android view. A swipe picks a direction, and
 * move() rotates the shared board so every direction reduces to slideLeft(), then rotates back,
 * spawns a tile and redraws. board, score and gameRunning are fields shared by moving, drawing and
 * the end check. Once no move remains, gameRunning stays false and blocks further moves and
 * touches. The score view and the end toast are reached by casting the listeners to PlayBinding.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public final class GameBoardView extends View {

    public Paint tilePaint, textPaint, boardPaint;
    /**
     * Indexed by log2(value) - 1, so a 2 uses the first color; values past the end of the table
     * fall back to a fixed dark color in onDraw.
     */
    public int[] tileColors = {
        0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563,
        0xFFF67C5F, 0xFFF65E3B, 0xFFEDCF72, 0xFFEDCC61,
        0xFFEDC850, 0xFFEDC53F, 0xFFEDC22E
    };

    /**
     * Pixel sizes; cellSize and the origin are set only in onSizeChanged.
     */
    public float cellSize, margin = 12, gap = 8;
    public float originX, originY;
    /**
     * board[row][col] holds tile values, 0 meaning empty; rotateBoard swaps in a new array, so a
     * reference held across a move goes stale.
     */
    public int[][] board = new int[4][4];
    public Random random = new Random();
    public int score = 0;

    public GameStateListener scoreListener;
    public GameOverListener gameOverListener;
    public boolean gameRunning = true;

    public GameBoardView(Context context) {
        super(context);

        tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        boardPaint.setColor(0xFFBBADA0);

        spawnTile();
        spawnTile();
    }

    public void setScoreListener(GameStateListener l) { scoreListener = l; }
    public void setGameOverListener(GameOverListener l) { gameOverListener = l; }

    /**
     * Picks a random empty cell and puts a 2 there with 90% chance, else a 4; a full board is left
     * unchanged.
     */
    public final void spawnTile() {
        ArrayList<int[]> empty = new ArrayList<>();
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                if (board[r][c] == 0)
                    empty.add(new int[]{r, c});

        if (empty.isEmpty()) return;

        int[] pos = empty.get(random.nextInt(empty.size()));
        board[pos[0]][pos[1]] = (random.nextFloat() < 0.9f) ? 2 : 4;
    }

    /**
     * Each row is handled in three passes: pack tiles toward column 0, merge equal neighbours left
     * to right, then pack again. A merged partner is zeroed, so each tile merges only once:
     * 2,2,2,2 becomes 4,0,4,0 and then 4,4,0,0, adding 8 to score. Returns true if any row
     * changed.
     */
    public final boolean slideLeft() {
        boolean moved = false;
        for (int r = 0; r < 4; r++) {
            int[] row = new int[4];
            int index = 0;
            for (int c = 0; c < 4; c++)
                if (board[r][c] != 0)
                    row[index++] = board[r][c];

            for (int i = 0; i < 3; i++) {
                if (row[i] != 0 && row[i] == row[i + 1]) {
                    row[i] *= 2;
                    score += row[i];
                    row[i + 1] = 0;
                    moved = true;
                }
            }

            int[] newRow = new int[4];
            index = 0;
            for (int c = 0; c < 4; c++)
                if (row[c] != 0)
                    newRow[index++] = row[c];

            // Catches slides without merges, which the merge pass alone would not flag.
            for (int c = 0; c < 4; c++)
                if (board[r][c] != newRow[c])
                    moved = true;

            board[r] = newRow;
        }
        return moved;
    }

    /**
     * 0 is left, 1 right, 2 down and 3 up; input is ignored after game over.
     */
    public final void move(int direction) {
        if (!gameRunning) return;

        int oldScore = score;
        boolean moved = false;

        switch (direction) {
            case 0: moved = slideLeft(); break;
            // rotateBoard turns clockwise, so the turns before and after slideLeft always sum to
            // four: two and two for right, one and three for down, three and one for up.
            case 1: rotateBoard(); rotateBoard(); moved = slideLeft(); rotateBoard(); rotateBoard(); break;
            case 2: rotateBoard(); moved = slideLeft(); rotateBoard(); rotateBoard(); rotateBoard(); break;
            case 3: rotateBoard(); rotateBoard(); rotateBoard(); moved = slideLeft(); rotateBoard(); break;
        }

        if (moved) {
            // Only a real move spawns a tile and can end the game.
            spawnTile();
            invalidate();
            if (scoreListener != null && score != oldScore) {
                TextView scoreView = ((PlayBinding) scoreListener).playActivity.scoreView;
                if (scoreView != null)
                    scoreView.setText(String.valueOf(score));
            }

            if (!canMove()) {
                gameRunning = false;
                if (gameOverListener != null)
                    Toast.makeText(((PlayBinding) gameOverListener).playActivity, "游戏结束！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns clockwise: cell (r, c) moves to (c, 3 - r), so top-left (0,0) lands at top-right
     * (0,3).
     */
    public final void rotateBoard() {
        int[][] newBoard = new int[4][4];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                newBoard[c][3 - r] = board[r][c];
        board = newBoard;
    }

    /**
     * True if any cell is empty or equals its right or lower neighbour; checking those two covers
     * every adjacent pair.
     */
    private boolean canMove() {
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                if (board[r][c] == 0) return true;

        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) {
                int val = board[r][c];
                if ((c < 3 && val == board[r][c + 1]) ||
                    (r < 3 && val == board[r + 1][c]))
                    return true;
            }
        return false;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width alone sets the cell size: w = 1080 gives (1056 - 24) / 4 = 258. The grid is then
        // centred vertically, so h = 1500 gives originY = (1500 - 1056) / 2 = 222.
        float available = w - 2 * margin;
        cellSize = (available - 3 * gap) / 4f;
        originX = margin;
        originY = (h - (4 * cellSize + 3 * gap)) / 2f;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFFAF8EF);

        RectF boardRect = new RectF(
            originX - 6, originY - 6,
            originX + 4 * cellSize + 3 * gap + 6,
            originY + 4 * cellSize + 3 * gap + 6
        );
        canvas.drawRoundRect(boardRect, 12, 12, boardPaint);

        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float left = originX + c * (cellSize + gap);
                float top = originY + r * (cellSize + gap);

                RectF rect = new RectF(left, top, left + cellSize, top + cellSize);
                int value = board[r][c];

                if (value == 0) {
                    tilePaint.setColor(0xFFEEE4DA);
                    tilePaint.setAlpha(80);
                    canvas.drawRoundRect(rect, 10, 10, tilePaint);
                } else {
                    int idx = (int)(Math.log(value) / Math.log(2)) - 1;
                    int color = 0xFF3C3A32;
                    if (idx >= 0 && idx < tileColors.length)
                        color = tileColors[idx];

                    tilePaint.setColor(color);
                    canvas.drawRoundRect(rect, 10, 10, tilePaint);

                    // Dark text on 2 and 4, light text otherwise; the text shrinks for three- and
                    // four-digit values.
                    textPaint.setColor((value == 2 || value == 4) ? 0xFF776E65 : 0xFFF9F6F2);
                    float textSize =
                        value >= 1000 ? cellSize * 0.28f :
                        value >= 100  ? cellSize * 0.32f :
                                        cellSize * 0.38f;

                    textPaint.setTextSize(textSize);
                    // ascent is negative, so subtracting the mean of ascent and descent centres
                    // the digits vertically in the cell.
                    float baseline =
                        top + cellSize / 2f -
                        (textPaint.ascent() + textPaint.descent()) / 2f;

                    canvas.drawText(
                        String.valueOf(value),
                        left + cellSize / 2f,
                        baseline,
                        textPaint
                    );
                }
            }
        }
    }

    public float touchDownX, touchDownY;

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!gameRunning) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Consuming ACTION_DOWN lets this view receive the matching ACTION_UP.
                return true;

            case MotionEvent.ACTION_UP:
                float dx = event.getX() - touchDownX;
                float dy = event.getY() - touchDownY;
                // A swipe under 20 px on both axes counts as a tap and is ignored.
                float threshold = 20;

                if (Math.abs(dx) < threshold && Math.abs(dy) < threshold)
                    return true;

                // The larger axis wins and a tie counts as vertical; positive dy points down.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0) move(1);
                    else        move(0);
                } else {
                    if (dy > 0) move(2);
                    else        move(3);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
