package jp.gr.java_conf.yos731asw.RingsOfNumbers;

/**
 * ゲームリスナインターフェース
 * 
 */
public interface GameListener {
	/**
	 * ユーザの選択時に呼び出す
	 * @param number 選択した番号
	 * @param finish ゲームクリア
	 */
	public void onSelect(int number, boolean finish);

	/**
	 * タイムアップ時に呼び出す
	 * @param timerCount タイマーカウント
	 * @param round ラウンド
	 * @param millis ラウンドにかかった時間
	 */
	public boolean onTimeUp(long timerCount, int round, long millis);

	/**
	 * リザルト時に呼び出す
	 * @param roundCount ラウンドカウント
	 * @param roundTimerCount トータルのラウンドカウント
	 * @param score スコア
	 * @param totalScore トータルのスコア
	 */
	public void onRoundResult(int roundCount, long roundTimerCount, long score, int totalScore);
	
	/**
	 * ゲーム終了時に呼び出す
	 */
	public void onFinish();
}
