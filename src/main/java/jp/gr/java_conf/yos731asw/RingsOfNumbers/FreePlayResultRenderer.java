/*
 * Draws the end-of-game window for free play: a rounded box with a solved or unsolved title, the
 * difficulty name, and game statistics read from shared preferences for the current difficulty. A
 * fade timer, reset when the result appears and advanced on each result update, sets the alpha of
 * a pulsing continue message. The difficulty is set together with starting a game, and it is saved
 * and restored with the rest of the state, all under the holder lock. The play-phase hooks
 * updateLogic and drawOverlay do nothing here.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * 自由プレイ結果画面の描画を行うクラス
 * 
 */
public class FreePlayResultRenderer extends FieldRenderer {
	
	// 難易度
	private int difficulty;
	
	/** 描画用ペイント */
	private Paint textPaint = null;
	private Paint titlePaint = null;
	private Paint windowBackgroundPaint = null;
	private Paint edgePaint = null;
	private Paint continuePaint = null;
	
	/** タイマー */
	private FadeTimer fadeTimer;
	
	/**
	 * コンストラクタ
	 * @param holder サーフェスホルダ
	 * @param context コンテキスト
	 */
	public FreePlayResultRenderer(SurfaceHolder holder, Context context) {
		super(holder, context);
		gameType = 0;
		// Not reset until onResultShown, so before then its alpha is 0.
		fadeTimer = new FadeTimer();

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Sizes are in dp, scaled by display density; e.g. 16 at density 2 gives 32 px.
		textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
		textPaint.setColor(context.getResources().getColor(R.color.score));

		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
		
		windowBackgroundPaint = new Paint();
		windowBackgroundPaint.setColor(context.getResources().getColor(R.color.free_play_finished_background));
		
		edgePaint = new Paint();
		edgePaint.setAntiAlias(true);
		edgePaint.setStyle(Paint.Style.STROKE);
		edgePaint.setColor(context.getResources().getColor(R.color.free_play_finished_background_edge));
		edgePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		
		continuePaint = new Paint();
		continuePaint.setAntiAlias(true);
		continuePaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}
	
	@Override
	protected void updateLogic(long now, long last) {
	}

	/**
	 * 難易度を取得
	 * @return 難易度
	 */
	public int getDifficulty() {
		return difficulty;
	}
	/**
	 * 難易度を設定してゲームを開始
	 * @param difficulty 難易度
	 * @param rings リング配列
	 * @param numberCount 1リングあたりの数字の個数
	 * @param sumNumber 合計値
	 */
	public void setDifficulty(int difficulty, NumberRing[] rings, int numberCount, int sumNumber) {
		// Same lock as saveState and restoreState, so a save sees the new difficulty only together
		// with the started game.
		synchronized (holder) {
			this.difficulty = difficulty;
			startGame(rings, numberCount, sumNumber);
		}
	}
	
	/**
	 * 難易度を含めて状態を保存
	 * @param bundle 保存先
	 */
	@Override
	public void saveState(Bundle bundle) {
		synchronized (holder) {
			super.saveState(bundle);
			// The key must match the one read in restoreState.
			bundle.putInt("freePlayDifficulty", difficulty);
		}
	}

	/**
	 * 難易度を含めて状態を復元
	 * @param bundle 保存された状態
	 */
	@Override
	public void restoreState(Bundle bundle) {
		synchronized (holder) {
			// Read before the superclass restore so difficulty is already set while it runs.
			difficulty = bundle.getInt("freePlayDifficulty");
			super.restoreState(bundle);
		}
	}

	@Override
	protected void drawOverlay(Canvas canvas) {
	}

	@Override
	protected void drawResult(Canvas canvas, boolean solved) {
		float density = context.getResources().getDisplayMetrics().density;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"rings_of_numbers",
				Context.MODE_PRIVATE);
		// Keys carry the difficulty, e.g. 2 gives freePlayGameCount2; the default of 1 keeps the
		// percentage division below from dividing by zero when nothing is stored.
		int totalGames = sharedPreferences.getInt("freePlayGameCount" + difficulty, 1);
		int completedGames = sharedPreferences.getInt("freePlayCompletedCount" + difficulty, 0);

		// The window is 260 by 220 dp centred on the view centre, hence the half offsets of 130
		// and 110.
		float x = centerX - 130 * density;
		float y1 = centerY - 110 * density;
		RectF rect = new RectF(x, y1, x + 260 * density, y1 + 220 * density);
		canvas.drawRoundRect(rect, 8 * density, 8 * density, windowBackgroundPaint);
		// The same bounds are stroked after the fill so the edge sits on top of it.
		rect = new RectF(x, y1, x + 260 * density, y1 + 220 * density);
		canvas.drawRoundRect(rect, 8 * density, 8 * density, edgePaint);
		String message;
		if (solved) {
			message = context.getResources().getString(R.string.free_play_completed_message);
			// The title color is set again on every draw because it depends on whether it was solved.
			titlePaint.setColor(context.getResources().getColor(R.color.free_play_completed_message));
		} else {
			message = context.getResources().getString(R.string.free_play_not_completed_message);
			titlePaint.setColor(context.getResources().getColor(R.color.free_play_not_completed_message));
		}
		float size = titlePaint.measureText(message);
		// Half the measured width left of centre centres the text.
		canvas.drawText(message, centerX - size / 2, y1 + 40 * density, titlePaint);
		
		// difficulty indexes the difficulty_type array, so it must lie within its length.
		message = "- "
				+ context.getResources().getStringArray(R.array.difficulty_type)[difficulty]
				+ " -";
		size = textPaint.measureText(message);
		canvas.drawText(message, centerX - size / 2, y1 + 75 * density, textPaint);

		// ラベルは右寄せ、値は左寄せ
		x += 260 * density * 2 / 3;
		message = context.getResources().getString(R.string.free_play_total_games_label);
		size = textPaint.measureText(message);
		canvas.drawText(message, x - size, y1 + 100 * density, textPaint);
		message = Integer.toString(totalGames);
		canvas.drawText(message, x + 10 * density, y1 + 100 * density, textPaint);

		message = context.getResources().getString(R.string.free_play_completed_label);
		size = textPaint.measureText(message);
		canvas.drawText(message, x - size, y1 + 120 * density, textPaint);
		message = Integer.toString(completedGames);
		canvas.drawText(message, x + 10 * density, y1 + 120 * density, textPaint);

		message = context.getResources().getString(R.string.free_play_not_completed_label);
		size = textPaint.measureText(message);
		canvas.drawText(message, x - size, y1 + 140 * density, textPaint);
		message = Integer.toString(totalGames - completedGames);
		canvas.drawText(message, x + 10 * density, y1 + 140 * density, textPaint);

		message = context.getResources().getString(R.string.free_play_ratio_of_completed_label);
		size = textPaint.measureText(message);
		canvas.drawText(message, x - size, y1 + 160 * density, textPaint);
		// Integer percentage, truncated: 2 of 3 games gives 200 / 3 = 66%.
		message = Integer.toString(completedGames * 100 / totalGames) + "%";
		canvas.drawText(message, x + 10 * density, y1 + 160 * density, textPaint);

		message = context.getResources().getString(R.string.continue_message);
		size = continuePaint.measureText(message);
		// ORs the timer's top byte into the resource colour's alpha bits on each draw.
		continuePaint.setColor(context.getResources().getColor(R.color.completed_continue_message) | fadeTimer.alpha);
		// Baseline 20 dp above the window's bottom edge.
		canvas.drawText(message, centerX - size / 2, y1 + 220 * density - 20 * density, continuePaint);
	}

	/**
	 * タイマーをリセット
	 */
	@Override
	protected void onResultShown() {
		// Restarts the fade opaque each time the result appears.
		fadeTimer.reset();
	}

	/**
	 * アニメーションを更新
	 * @param now 現在の時間（ミリ秒）
	 * @param last 前回更新時の時間（ミリ秒）
	 */
	@Override
	protected void updateResult(long now, long last) {
		fadeTimer.advance(now, last);
	}
}
