package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * ゲームリスナインターフェース
 * 
 */
public interface GameListener {
	/**
	 * 自由プレイの結果が出た時に呼び出す
	 * @param difficulty 難易度
	 * @param completed ゲームクリア
	 */
	public void onFreePlayResult(int difficulty, boolean completed);

	/**
	 * タイムアップ時に呼び出す
	 * @param playTime ラウンドにかかった時間
	 * @param round ラウンド
	 * @param timeLeft 残り時間
	 */
	public boolean onTimeUp(long playTime, int round, long timeLeft);

	/**
	 * リザルト時に呼び出す
	 * @param round ラウンド
	 * @param timeLeft 残り時間
	 * @param resultElapsed 結果表示からの経過時間
	 * @param state ゲームの状態
	 */
	public void onRoundResult(int round, long timeLeft, long resultElapsed, int state);
	
	/**
	 * ゲーム終了時に呼び出す
	 */
	public void onFinish();
}
