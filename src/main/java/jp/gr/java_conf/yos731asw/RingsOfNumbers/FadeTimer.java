/*
 * Bounces a position between 255 and 0 at 255 units per second and exposes it as the top byte of
 * alpha, ready to OR into an ARGB colour. reset starts it opaque and falling, and advance needs
 * the previous and current times.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * フェード用タイマークラス
 * 
 */
public class FadeTimer {
	/** 開始時間 */
	private long startTime;
	/** 透明度 */
	public int alpha;
	/** 位置 */
	private double position;
	/** 状態 true(上昇中), false(下降中) */
	private boolean rising;

	/** スピード */
	private final float speed = 255.0f;

	/**
	 * リセット
	 */
	public void reset() {
		startTime = System.currentTimeMillis();
		alpha = 0xff << 24;
		position = speed;
		rising = false;
	}
	
	/**
	 * タイマーを進める
	 * @param now 現在の時間（ミリ秒）
	 * @param last 前回の更新時間（ミリ秒）
	 */
	public void advance(long now, long last) {
		// 40 ms gives 10.2 units; the loop carries any excess past 0 or 255 into the reversed
		// direction.
		double distance = (now - last) * speed / 1000.0f;
		while (distance > 0.0) {
			if (rising) {
				// 上昇中
				if (position + distance > speed) {
					distance -= (speed - position);
					position = speed;
					rising = false;
				} else {
					position += distance;
					distance = 0.0;
				}
			} else {
				// 下降中
				if (position - distance < 0) {
					distance -= position;
					position = 0;
					rising = true;
				} else {
					position -= distance;
					distance = 0.0;
				}
			}
		}
		alpha = (((int)position) & 0xff) << 24;
	}
	
	public long getElapsed() {
		return System.currentTimeMillis() - startTime;
	}
}
