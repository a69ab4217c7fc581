/*
 * Moves position between 0 and 68 at 68 units per second, one second up and one down, and copies
 * it straight into alpha as a plain 0 to 68 value, not shifted into the top byte. reset starts it
 * rising from 0.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * 点滅用のタイマークラス
 * 
 */
public class StepTimer {
	/** 透明度 */
	public int alpha;
	/** 位置 */
	private double position;
	/** フェーズ */
	private int phase;

	/** スピード */
	private final float speed = 68.0f;
	/** 上限(下限は0) */
	private final float limit = 68.0f;

	/**
	 * コンストラクタ
	 */
	public StepTimer() {
		reset();
	}
	
	/**
	 * リセット
	 */
	public void reset() {
		alpha = 0;
		position = 0.0;
		phase = 0;
	}

	/**
	 * タイマーを進める
	 * @param now 現在の時間（ミリ秒）
	 * @param last 前回の更新時間（ミリ秒）
	 */
	public void advance(long now, long last) {
		// E.g. 50 ms gives 3.4 units; excess past a limit carries into the next phase.
		double distance = (now - last) * speed / 1000.0f;
		while (distance > 0.0) {
			switch (phase) {
			case 0: // 上昇中
				if (position + distance > limit) {
					distance -= limit - position;
					position = limit;
					phase = 1;
				} else {
					position += distance;
					distance = 0.0;
				}
				break;
			case 1: // 下降中
				if (position - distance < 0.0) {
					distance -= position;
					position = 0.0;
					phase = 0;
				} else {
					position -= distance;
					distance = 0.0;
				}
				break;
			}
		}
		alpha = (phase == 2) ? 0 : (int) position;
	}
}
