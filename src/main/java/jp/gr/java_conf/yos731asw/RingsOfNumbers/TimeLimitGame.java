/*
 * Runs the time-limit mode on top of FieldRenderer. startRound sets the round number and a
 * millisecond budget, then starts the puzzle, and updateLogic counts that budget down frame by
 * frame. When it runs out, updateLogic records the new-record flag and switches to state 7.
 * drawOverlay shows the remaining time, and drawResult picks one of three result panels from
 * timeLeft and the solved flag. fadeTimer is reset by onResultShown and advanced by updateResult,
 * and its alpha and elapsed time drive the fading continue message. saveState and restoreState
 * persist round, timeLeft and newRecord under the holder lock.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.SurfaceHolder;

import java.util.Vector;

/**
 * 制限時間モードのゲームを管理するクラスです。
 */
public class TimeLimitGame extends FieldRenderer {
    // ラウンド数
    private int round;

    // 制限時間の残り
    private long timeLeft;

    // 新記録の判定に使う結果
    private Vector<Completable> results = new Vector<Completable>();

    // ----- 描画用変更可能オブジェクト -----
    // 得点表示用ペイント
    private Paint textPaint = null;
    // タイトル表示用ペイント
    private Paint titlePaint = null;
    // ウィンドウの背景色用ペイント
    private Paint windowBackgroundPaint = null;
    // ウィンドウの枠線用ペイント
    private Paint edgePaint = null;
    // ウィンドウ内のメッセージ描画用ペイント
    private Paint messagePaint = null;
    // 残り時間の表示用ペイント
    private Paint timePaint = null;
    // 残り時間の背景用ペイント
    private Paint timeBackgroundPaint = null;
    // 結果表示用ペイント
    private Paint resultPaint = null;

    // 新記録フラグ
    private boolean newRecord;

    // Timer for the windows
    private FadeTimer fadeTimer;

    /**
     * オブジェクトを生成します。
     * @param holder ＳｕｒｆａｃｅＨｏｌｄｅｒオブジェクト
     * @param context コンテキスト
     */
    public TimeLimitGame(SurfaceHolder holder, Context context) {
        // The superclass constructor runs first, and the later paints read the inherited context
        // field and dimensions from it.
        super(holder, context);

        // ゲームの種類を設定
        gameType = 1;

        // 新記録フラグを初期化
        newRecord = false;

        // タイマーを作成
        fadeTimer = new FadeTimer();

        // ペイントを作成
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // Every text size and spacing in this class is multiplied by the display density, so it is
        // given in dp; for example, 16 at density 2.0 gives a 32 px font.
        textPaint.setTextSize( 16 * context.getResources().getDisplayMetrics().density );
        textPaint.setColor( context.getResources().getColor( R.color.score ) );

        // titlePaint gets no color here because each result panel sets its own title color just
        // before drawing the title.
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize( 24 * context.getResources().getDisplayMetrics().density );

        windowBackgroundPaint = new Paint();
        windowBackgroundPaint.setColor( context.getResources().getColor( R.color.free_play_finished_background ) );

        edgePaint = new Paint();
        edgePaint.setAntiAlias( true );
        // The edge paint only strokes, so drawing it after the filled background paints a 2 dp
        // border around the same rounded rectangle.
        edgePaint.setStyle( Paint.Style.STROKE );
        edgePaint.setColor( context.getResources().getColor( R.color.free_play_finished_background_edge ) );
        edgePaint.setStrokeWidth( 2 * context.getResources().getDisplayMetrics().density );

        messagePaint = new Paint();
        messagePaint.setAntiAlias(true);
        messagePaint.setTextSize( 14 * context.getResources().getDisplayMetrics().density );

        timePaint = new Paint();
        timePaint.setAntiAlias( true );
        timePaint.setColor( this.context.getResources().getColor( R.color.time_limit_time_left_foreground ) );
        timePaint.setTextSize( 20 * this.context.getResources().getDisplayMetrics().density );

        timeBackgroundPaint = new Paint();
        timeBackgroundPaint.setAntiAlias( true );
        timeBackgroundPaint.setColor( this.context.getResources().getColor( R.color.time_limit_time_left_background ) );

        resultPaint = new Paint();
        resultPaint.setAntiAlias( true );
        resultPaint.setColor( this.context.getResources().getColor( R.color.completed_cleared_time_foreground ) );
        // resultPaint draws the large round count or the dash in the middle of a result panel.
        resultPaint.setTextSize( 60 * this.context.getResources().getDisplayMetrics().density );
    }

    /**
     * 時間を表示用の文字列に変換します。
     * @param time 時間（ミリ秒）
     * @return 時間の文字列
     */
    private String formatTime( long time ) {
        // 時間を表示
        long sec = ( time / 1000 );
        // The time is split into whole seconds and a zero-padded millisecond part; for example,
        // 65432 ms gives 65 and 432, shown as "65.432" plus the seconds label, and 5 ms gives
        // "0.005".
        long msec = ( time % 1000 );
        return String.valueOf( sec ) + "." + String.format( "%03d", msec ) + " " + context.getResources().getString( R.string.playtime_second_label );
    }

    /**
     * パズルクリア状態を描画します。
     * @param canvas キャンバス
     */
    private void drawCompletedResult(Canvas canvas) {
        // 設定を取得
        float density = context.getResources().getDisplayMetrics().density;

        // 表示領域を計算
        RectF rect = new RectF( centerX - ( 130 * density ), centerY - ( 110 * density ), centerX + ( 130 * density ), centerY + ( 110 * density ) );

        // 表示エリアを表示
        float space = 8 * density;
        // The panel is 260 by 220 dp, centered on centerX and centerY, and the other two panels
        // repeat the same geometry. It is filled first and then outlined with the same 8 dp corner
        // radius.
        canvas.drawRoundRect( rect, space, space, windowBackgroundPaint );
        canvas.drawRoundRect( rect, space, space, edgePaint );

        // パズルクリアを表示
        String str = context.getResources().getString( R.string.time_limit_completed_message );
        titlePaint.setColor( context.getResources().getColor( R.color.time_limit_completed_message ) );
        // Text is centered by starting half its measured width left of the panel center. The
        // vertical positions are baselines measured down from the panel top.
        canvas.drawText( str, rect.centerX() - ( titlePaint.measureText( str ) / 2f ), rect.top + ( 40 * density), titlePaint );

        // ラウンド数を表示
        str = "- " + context.getResources().getString( R.string.time_limit_round_label ) + " " + String.valueOf( round ) + " -";
        canvas.drawText( str, rect.centerX() - ( textPaint.measureText( str ) / 2f ), rect.top + ( 75 * density ), textPaint );

        // クリア時間を表示
        str = context.getResources().getString( R.string.time_limit_cleared_time_label );
        // Each label ends at the panel center and its value starts 10 dp right of it, which gives
        // two aligned columns on the rows at 100, 125 and 150 dp.
        canvas.drawText( str, rect.centerX() - textPaint.measureText( str ), rect.top + ( 100 * density ), textPaint );
        // playTime is an inherited field, formatted the same way as the remaining time.
        str = formatTime( playTime );
        canvas.drawText( str, rect.centerX() + ( 10 * density ), rect.top + ( 100 * density ), textPaint );

        // 残り時間を表示
        str = context.getResources().getString( R.string.time_limit_time_left_label );
        canvas.drawText( str, rect.centerX() - textPaint.measureText( str ), rect.top + ( 125 * density ), textPaint );
        str = formatTime( timeLeft );
        canvas.drawText( str, rect.centerX() + ( 10 * density ), rect.top + ( 125 * density ), textPaint );

        // 延長時間を表示
        str = context.getResources().getString( R.string.time_limit_extended_time_label );
        canvas.drawText( str, rect.centerX() - textPaint.measureText( str ), rect.top + ( 150 * density ), textPaint );
        // The 30000 ms shown here is only displayed: in this class timeLeft changes only in
        // startRound, updateLogic and restoreState.
        str = "+" + formatTime( 30000L );
        canvas.drawText( str, rect.centerX() + ( 10 * density ), rect.top + ( 150 * density ), textPaint );

        // ゲーム進行用メッセージを表示
        str = context.getResources().getString( R.string.continue_message );
        float messageWidth = messagePaint.measureText( str );
        // The color is rebuilt each frame with fadeTimer.alpha OR-ed in, so the message follows
        // the timer as updateResult advances it.
        messagePaint.setColor( context.getResources().getColor( R.color.completed_continue_message ) | fadeTimer.alpha );
        canvas.drawText( str, rect.centerX() - ( messageWidth / 2 ), rect.top + ( 200 * density ), messagePaint );
    }

    /**
     * パズル未完成の状態を描画します。
     * @param canvas キャンバス
     */
    private void drawNotCompletedResult(Canvas canvas) {
        // 設定を取得
        float density = context.getResources().getDisplayMetrics().density;

        // 表示領域を計算
        RectF rect = new RectF( centerX - ( 130 * density ), centerY - ( 110 * density ), centerX + ( 130 * density ), centerY + ( 110 * density ) );

        // 表示領域を表示
        float space = 8 * density;
        canvas.drawRoundRect( rect, space, space, windowBackgroundPaint );
        canvas.drawRoundRect( rect, space, space, edgePaint );

        // メッセージを表示
        String str = context.getResources().getString( R.string.time_limit_not_completed_message );
        titlePaint.setColor( context.getResources().getColor( R.color.time_limit_not_completed_message ) );
        canvas.drawText( str, rect.centerX() - ( titlePaint.measureText( str ) / 2f ), rect.top + ( 40 * density), titlePaint );

        str = context.getResources().getString( R.string.time_limit_result_label );
        canvas.drawText( str, rect.centerX() - ( textPaint.measureText( str ) / 2f ), rect.top + ( 75 * density ), textPaint );

        str = "-";
        // When the puzzle is unsolved but time remains, a dash is shown in place of the count of
        // cleared rounds.
        canvas.drawText( str, rect.centerX() - ( resultPaint.measureText( str ) / 2f ), rect.top + ( 140 * density ), resultPaint );

        str = context.getResources().getString( R.string.time_limit_round_label );
        canvas.drawText( str, rect.centerX() - ( textPaint.measureText( str ) / 2f ), rect.top + ( 170 * density ), textPaint );

        // ゲーム進行用メッセージを表示
        str = context.getResources().getString( R.string.continue_message );
        float messageWidth = messagePaint.measureText( str);
        messagePaint.setColor( context.getResources().getColor( R.color.completed_continue_message ) | fadeTimer.alpha );
        canvas.drawText( str, rect.centerX() - ( messageWidth / 2 ), rect.top + ( 200 * density ), messagePaint );
    }

    /**
     * 制限時間切れの状態を表示します。
     * @param canvas キャンバス
     */
    private void drawTimeOutResult(Canvas canvas) {
        // 設定取得
        float density = context.getResources().getDisplayMetrics().density;

        // 表示領域を計算
        RectF rect = new RectF( centerX - ( 130 * density ), centerY - ( 110 * density ), centerX + ( 130 * density ), centerY + ( 110 * density ) );
        // 表示エリアを表示
        float space = 8 * density;
        canvas.drawRoundRect( rect, space, space, windowBackgroundPaint );
        canvas.drawRoundRect( rect, space, space, edgePaint );

        // 時間切れを表示
        String str = context.getResources().getString( R.string.time_limit_time_out_message );
        titlePaint.setColor( context.getResources().getColor( R.color.time_limit_time_out_message ) );
        canvas.drawText( str, rect.centerX() - ( titlePaint.measureText( str ) / 2f ), rect.top + ( 40 * density), titlePaint );

        str = context.getResources().getString( R.string.time_limit_result_label );
        canvas.drawText( str, rect.centerX() - ( textPaint.measureText( str ) / 2f ), rect.top + ( 75 * density ), textPaint );

        // 成績を表示
        if ( round > 1 ) {
            // The round that timed out is not counted, so timing out during round 4 shows 3.
            // Timing out in round 1 shows a dash.
            str = Integer.toString( round - 1 );
        } else {
            str = "-";
        }
        float strWidth = resultPaint.measureText( str );
        // 新記録の場合は色を変える
        if ( newRecord ) {
            // This color is never reset, so once newRecord is true it stays on resultPaint for
            // later frames, including the "-" drawn by drawNotCompletedResult.
            resultPaint.setColor( context.getResources().getColor( R.color.completed_new_record ) | fadeTimer.alpha );
        }
        canvas.drawText( str, rect.centerX() - ( strWidth / 2f ), rect.top + ( 140 * density ), resultPaint );

        str = context.getResources().getString( R.string.time_limit_round_label );
        canvas.drawText( str, rect.centerX() - ( textPaint.measureText( str ) / 2f ), rect.top + ( 170 * density ), textPaint );

        // ゲームの進行案内を表示
        if ( fadeTimer.getElapsed() >= 2000 ) {
            str = context.getResources().getString( R.string.continue_message );
            float messageWidth = messagePaint.measureText( str);
            messagePaint.setColor( context.getResources().getColor( R.color.completed_continue_message ) | fadeTimer.alpha );
            canvas.drawText( str, rect.centerX() - ( messageWidth / 2 ), rect.top + ( 200 * density ), messagePaint );
        }
    }

    /**
     * ラウンド数を返します。
     * @return ラウンド数
     */
    public int getRound() {
        return round;
    }

    /**
     * ラウンド数と残り時間を設定してゲームを開始します。
     * @param round ラウンド数
     * @param timeLeft 制限時間
     * @param rings リング配列
     * @param numberCount 1リングあたりの数字の個数
     * @param sumNumber 合計値
     */
    public void startRound( int round, long timeLeft, NumberRing[] rings, int numberCount, int sumNumber ) {
        // Locks on holder, the same lock saveState and restoreState take, so round, timeLeft and
        // the new game are set together. startGame runs after both fields hold their new values.
        synchronized ( holder ) {
            this.round = round;
            this.timeLeft = timeLeft;
            startGame( rings, numberCount, sumNumber );
        }
    }

    /**
     * Subtracts the time since the last frame from the budget; for example, 1000 ms left and a 16
     * ms frame leaves 984 ms.
     */
    @Override
    /**
     * 残り時間を更新し、時間切れの場合は状態を切り替えます。
     */
    protected void updateLogic(long now, long last) {
        // 残り時間を計算
        timeLeft -= ( now - last );
        // Time is up once timeLeft reaches zero or below. It can go negative here, which is why
        // getTimeLeft clamps it.
        if ( timeLeft <= 0 ) {
            // Only the first registered result decides the new-record flag. If none has been
            // added, newRecord keeps its earlier value, which is false or the value restored from
            // a Bundle.
            if ( results.size() > 0 ) {
                newRecord = results.get( 0 ).isComplete();
            }
            // State 7 is set only from this check. From then on drawResult sees timeLeft <= 0 and
            // shows the time-out panel.
            setState( 7 );
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        // 表示密度を獲得
        float density = context.getResources().getDisplayMetrics().density;
        // Draws a box 120 dp wide, 8 dp above the bottom edge, that holds the formatted remaining
        // time.
        String str;

        // 時間を表示
        str = formatTime( timeLeft );
        float strWidth = timePaint.measureText( str );
        // The box height is the font's descent minus its ascent plus 4 dp of padding above and
        // below. The baseline sits the descent plus that padding above the box bottom.
        Paint.FontMetrics fm = timePaint.getFontMetrics();
        // In landscape (width at least height) the box sits 8 dp from the left edge. Otherwise it
        // is centered horizontally.
        if ( width >= height ) {
            // 表示エリアを表示
            float space1 = 8 * density;
            float space2 = 4 * density;
            RectF rect = new RectF( space1, height - space1 - ( ( fm.descent - fm.ascent ) + ( space2 * 2 ) ), space1 + ( 120 * density ), height - space1 );
            canvas.drawRect( rect, timeBackgroundPaint );
            // The text is centered inside the 120 dp box and then shifted right by the left
            // margin.
            canvas.drawText( str, ( ( 120 * density ) - strWidth ) / 2 + space1, height - space1 - fm.descent - space2, timePaint );
        } else {
            // 表示エリアを表示
            float space1 = 8 * density;
            float space2 = 4 * density;
            RectF rect = new RectF( ( width - ( 120 * density ) ) / 2, height - space1 - ( ( fm.descent - fm.ascent ) + ( space2 * 2 ) ), ( width - ( 120 * density ) ) / 2 + ( 120 * density ), height - space1 );
            canvas.drawRect( rect, timeBackgroundPaint );
            // Centering on the full width matches the box, which is itself centered on the full
            // width.
            canvas.drawText( str, ( width - strWidth ) / 2, height - space1 - fm.descent - space2, timePaint );
        }
    }

    @Override
    protected void drawResult(Canvas canvas, boolean solved) {
        // While time remains, solved picks between the cleared panel and the not-completed panel.
        // Once time is used up, only the time-out panel is shown.
        if ( timeLeft > 0 ) {
            // The solved flag is consulted only while time remains.
            if ( solved ) {
                drawCompletedResult( canvas );
            } else {
                drawNotCompletedResult( canvas );
            }
        } else {
            drawTimeOutResult( canvas );
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        synchronized ( holder ) {
            // ゲームの状態を保存する。
            super.saveState(bundle);
            // These keys must match the ones read in restoreState. The superclass state is written
            // first under the same lock.
            bundle.putInt( "timeLimitRound", round );
            bundle.putLong( "timeLimitTimeLeft", timeLeft );
            bundle.putBoolean( "timeLimitNewRecord", newRecord );
        }
    }

    /**
     * 結果を追加します。<br>
     * 既に登録されている場合は追加しません。
     * @param result 結果
     */
    public void addResult( Completable result ) {
        // contains compares with equals, so adding an equal result again does nothing and
        // results.get(0) stays the first one added.
        if ( !results.contains( result ) ) {
            results.add( result );
        }
    }

    /**
     * タイマーをリセットします。
     */
    @Override
    protected void onResultShown() {
        // タイマーをリセット
        fadeTimer.reset();
    }

    /**
     * タイマーを進めます。
     */
    @Override
    protected void updateResult( long now, long last ) {
        // The fade timer is advanced with the same now and last timestamps the result loop passes
        // in.
        fadeTimer.advance( now, last );
    }

    /**
     * Bundleの内容をゲームに復帰します。
     * @param bundle Bundleオブジェクト
     */
    @Override
    public void restoreState(Bundle bundle) {
        // The subclass fields are read before super.restoreState, which is the reverse of the
        // order saveState writes them. Both orders run under the holder lock.
        synchronized ( holder ) {
            // ゲームを復帰する。
            round = bundle.getInt( "timeLimitRound" );
            timeLeft = bundle.getLong( "timeLimitTimeLeft" );
            newRecord = bundle.getBoolean( "timeLimitNewRecord" );
            super.restoreState(bundle);
        }
    }

    /**
     * Returns the time left, or 0 if the time is up.
     */
    public long getTimeLeft() {
        // updateLogic can drive timeLeft below zero, so callers get 0 instead; for example, -12 ms
        // returns 0.
        if ( timeLeft <= 0 ) {
            return 0L;
        } else {
            return timeLeft;
        }
    }

    /**
     * Returns the elapsed time of the timer.
     */
    public long getResultElapsed() {
        // Reports how long the result timer has run, the same value drawTimeOutResult compares
        // against 2000 ms.
        return fadeTimer.getElapsed();
    }

    /**
     * Return current state.
     */
    public int getState() {
        // state is the inherited field, and updateLogic sets it to 7 when time runs out.
        return state;
    }
}
