package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * リセットが可能であることを表すインターフェース
 * 
 */
public interface Resettable {
	/**
	 * リセット
	 */
	public void reset();
}
