/*
 * Rows give ring count, segment count, minimum and maximum value per timed level, in order.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

public class LevelTable {
	public final static int levels[][] = {{3, 6, 1, 5}, {3, 6, 1, 7}, {3, 6, 1, 9}, {3, 8, 1, 5}, {3, 8, 1, 7}, {3, 8, 1, 9}, {4, 6, 1, 5}, {4, 6, 1, 7}, {4, 6, 1, 9}, {4, 8, 1, 5}, {4, 8, 1, 7}};
}
