package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * リングクラス
 * 
 */
public class NumberRing {
	// 角度、選択位置
	private double angle = 0;
	private int selected = 0;
	// 値配列
	private int[] values;

	/**
	 * コンストラクタ
	 * @param numbers 値配列
	 * @param selectedPosition 選択位置
	 */
	public NumberRing(int[] numbers, int selectedPosition) {
		// The ring keeps its own copy, so later writes to numbers do not affect it.
		values = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			values[i] = numbers[i];
		}
		// The position is not range-checked. An out-of-range position only fails later, in
		// getValue.
		selected = selectedPosition;
	}

	/**
	 * 選択位置を取得(0オリジン)
	 * @return 選択位置
	 */
	public int getSelected() {
		return selected;
	}
	
	/**
	 * 指定した位置の値を取得
	 * @param position 取得した値の位置
	 * @return 値
	 */
	public int getValue(int position) {
		return values[position];
	}
	
	/**
	 * リングの角度を設定
	 * @param a 角度
	 */
	public void setAngle(double a) {
		angle = a;
	}
	
	/**
	 * リングの角度を取得
	 * @return 角度
	 */
	public double getAngle() {
		return angle;
	}
	
	/**
	 * 選択位置を設定
	 * @param position 選択位置(0オリジン)
	 */
	public void setSelected(int position) {
		selected = position;
	}
	
	/**
	 * 値配列を取得
	 * @return 値配列の参照
	 */
	public int[] getValues() {
		// This returns the internal array itself, so writes to it change the ring.
		return values;
	}
}
