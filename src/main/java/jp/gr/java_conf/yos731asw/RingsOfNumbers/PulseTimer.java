/*
 * Pulses an alpha: position climbs from 0 to 120 and back at 240 units per second, half a second
 * each way, and is stored in alpha's top byte, so it peaks at 120, not 255. advance returns true
 * when the third fall ends.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * 点滅用のタイマークラス
 * 
 */
public class PulseTimer {
	/** 透明度 */
	public int alpha;
	
	/**
	 * コンストラクタ
	 */
	public PulseTimer() {
		reset();
	}
	
	/** 位置 */
	private double position;
	/** 状態 true(上昇中), false(下降中) */
	private boolean rising;
	/** 繰り返し回数 */
	private int cycleCount;
	
	/** スピード */
	private final float speed = 240.0f;
	/** 上限(下限は0) */
	private final float limit = 120.0f;

	/**
	 * リセット
	 */
	public void reset() {
		alpha = 0;
		position = 0.0;
		rising = true;
		cycleCount = 0;
	}
	
	/**
	 * タイマーを進める
	 * @param now 現在の時間（ミリ秒）
	 * @param last 前回の更新時間（ミリ秒）
	 * @return 繰り返しが終了したらtrue
	 */
	public boolean advance(long now, long last) {
		double distance = (now - last) * speed / 1000.0f;
		while (distance > 0.0) {
			if (rising) {
				// 上昇中
				if (position + distance > limit) {
					distance -= limit - position;
					position = limit;
					rising = false;
				} else {
					position += distance;
					distance = 0.0;
				}
			} else {
				// 下降中
				if (position - distance < 0.0) {
					distance -= position;
					position = 0.0;
					rising = true;
					cycleCount++;
					// Returns at once, leaving alpha at its last value; the count then passes 3,
					// so later calls return false until reset.
					if (cycleCount == 3) {
						return true;
					}
				} else {
					position -= distance;
					distance = 0.0;
				}
			}
		}
		alpha = (((int)position) & 0xff) << 24;
		return false;
	}
}
