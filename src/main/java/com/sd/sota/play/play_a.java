/*
 * Shows a 4x4 sliding-tile game. onCreate builds a GameBoardView in code, gives it its board,
 * score, random source, gap, tile colors and paints, and places two starting tiles. It then adds
 * the view to the layout's container and attaches PlayBinding listeners for score and game-over.
 * The back button finishes the activity.
 */
package com.sd.sota.play;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sd.sota.R;

import app.ui.ActivityFinishClickListener;

import game.GameBoardView;
import game.GameStateListener;
import game.PlayBinding;

import java.util.Random;

/**
 * 方块游戏界面。
 * 创建 4x4 游戏视图并显示分数。
 */
public class play_a extends Activity {
    public static final int ZERO = 0;

    public TextView scoreView;
    public ImageView backView;
    public GameBoardView gameView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_a);
        
        // 初始化UI元素
        backView = (ImageView) findViewById(R.id.ivBack);
        scoreView = (TextView) findViewById(R.id.tvScore);
        FrameLayout gameContainer = (FrameLayout) findViewById(R.id.gameContainer);
        
        // 设置返回按钮
        backView.setOnClickListener(new ActivityFinishClickListener(this, 3));
        
        // 创建游戏视图并初始化棋盘
        GameBoardView view = new GameBoardView(this);
        view.board = new int[4][4];
        view.score = 0;
        view.gameRunning = true;
        view.random = new Random();
        view.gap = 8;
        // Eleven opaque ARGB colors for the tiles.
        view.tileColors = new int[]{0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563, 0xFFF67C5F, 0xFFF65E3B, 0xFFEDCF72, 0xFFEDCC61,
                0xFFEDC850, 0xFFEDC53F, 0xFFEDC22E};
        (view.boardPaint = new Paint()).setColor(0xFFBBADA0);
        (view.tilePaint = new Paint()).setAntiAlias(true);
        (view.textPaint = new Paint()).setAntiAlias(true);
        view.textPaint.setTextAlign(Paint.Align.CENTER);
        view.textPaint.setFakeBoldText(true);

        // 重置棋盘并放置两个初始方块
        view.board = new int[4][4];
        view.score = 0;
        view.gameRunning = true;
        view.spawnTile();
        view.spawnTile();
        view.invalidate();
        // Resets the score text only if the view already holds a score listener at this point. The
        // cast treats that listener as a PlayBinding and reaches its activity's score view.
        GameStateListener listener = view.scoreListener;
        if (listener != null) {
            TextView scoreText = ((PlayBinding) listener).playActivity.scoreView;
            if (scoreText != null) {
                scoreText.setText(String.valueOf(0));
            }
        }
        gameView = view;

        // 添加游戏视图
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Fills the container in both directions.
        gameContainer.addView(view, params);
        
        // 设置游戏状态监听器
        gameView.setScoreListener(new PlayBinding(this));
        gameView.setGameOverListener(new PlayBinding(this));
    }
}
