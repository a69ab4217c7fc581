/*
 * Drives a staggered rotation: angle advances 180 degrees per second and wraps at 180, counting
 * each half turn in rotations. Ring i stops at angle 0 once rotations exceeds i, so rings settle
 * one per second, and advance returns true when all have.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * リングの回転を管理するクラス
 * 
 */
public class RingRotation {
	/** 角度 */
	public double angle;
	/** 回転数 */
	public int rotations;
	/** スピード */
	public final float speed = 180.0f;
	
	/**
	 * コンストラクタ
	 */
	public RingRotation() {
		reset();
	}
	
	/**
	 * リセット
	 */
	public void reset() {
		rotations = 0;
		angle = 0.0;
	}
	
	/**
	 * 回転を進める
	 * @param now 現在の時間（ミリ秒）
	 * @param last 前回の更新時間（ミリ秒）
	 * @param rings リング配列
	 * @return リングが全て回転を終えたらtrue
	 */
	public boolean advance(long now, long last, NumberRing[] rings) {
		double distance = (now - last) * speed / 1000.0f;
		while (distance > 0.0) {
			if (angle + distance >= 180.0) {
				++rotations;
				distance -= 180.0 - angle;
				angle = 0.0;
			} else {
				angle += distance;
				distance = 0.0;
			}
		}

		for (int i = 0; i < rings.length; ++i) {
			if (i < rotations) {
				// 既に回転を終えている
				rings[i].setAngle(0.0);
			} else {
				// 未だ回転中
				if (i % 2 == 0) {
					if (rotations % 2 == 0) {
						// Even rings run negative and odd rings positive, so neighbours turn
						// opposite ways; at angle 90 and rotations 0, even rings read -90 and odd
						// rings 270.
						rings[i].setAngle(-(180 - angle));
					} else {
						rings[i].setAngle(-(360 - angle));
					}
				} else {
					if (rotations % 2 == 0) {
						rings[i].setAngle(360 - angle);
					} else {
						rings[i].setAngle(180 - angle);
					}
				}
			}
		}
		return rotations >= rings.length;
	}
}
