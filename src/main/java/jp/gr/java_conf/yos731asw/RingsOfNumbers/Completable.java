/*
 * Declares one boolean query implementers use to report completion.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * 完了可能な処理であることを表すインターフェース
 * 
 */
public interface Completable {
	public boolean isComplete();
}
