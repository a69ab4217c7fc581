/*
 * Runs the rotating-number-ring puzzle screen: a loop in run() repeatedly advances an integer game
 * state and redraws the SurfaceHolder's canvas, while onTouchEvent lets the player drag one ring
 * at a time and snaps it to the nearest number slot on release. Each ring is a NumberRing whose
 * selected index is the value shown at the top and whose angle is a visual offset that eases back
 * to zero at a fixed speed. The puzzle counts as solved once every ring is at rest and each radial
 * row of values adds up to sumNumber; listeners are then reset, a blink plays and the result
 * screen follows. Subclasses start a game with startGame and supply the overlay, per-frame logic
 * and result screen through the abstract methods. The loop, touch handling, size changes and state
 * save/restore all lock on holder, so they never touch the shared ring and geometry fields at the
 * same time.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Vector;

/**
 * ゲーム画面を描画するクラス。
 * ゲームのロジックに関する処理とゲーム画面の描画を担当する。ゲームの各種イベントの発生時には適宜呼び出すこと。
 */
public abstract class FieldRenderer implements Runnable {

    /** リング表示の回転速度（度/s） */
    private final float rotationSpeed = 90.0f;
    /** タッチ可能なボタンをタッチ可能と判断する、画面端からのマージン（dp） */
    private final float buttonMargin = 5;
    /** ステータスバーの高さ（dp） */
    private final int statusBarHeightDp = 32;
    private final int ringEdgeDpB = 5;
    private final int sumCircleSizeA = 48;
    private final int sumCircleSizeB = 28;
    private final int sumCircleSizeC = 48;
    private final int sumCircleSizeD = 28;
    /** リングの数字の区切り線の幅（dp） */
    private final int separatorDp = 2;
    private final int spacingDp = 8;

    /** リングの表示指定情報の配列 */
    private NumberRing[] rings;
    /** 1リングあたりの数字の個数 */
    private int numberCount;
    /** 合計値 */
    private int sumNumber;
    /** ゲームの状態 */
    protected int state;
    /** 行ごとの合計値を表示するかどうか */
    private boolean showRowSum = true;
    /** Surfaceのサイズ */
    protected int width, height;
    /** リングの中心X座標 */
    protected int centerX;
    /** リングの中心Y座標 */
    protected int centerY;
    /** リングの半径 */
    private int radius;
    /** リングの幅 */
    private int ringGap;
    /** 最後にupdateStateを呼び出した時間 */
    private long lastUpdateTime = 0;
    /** 直前に始まったパズルに費やした時間 */
    protected long playTime;

    /** ゲーム開始時のアニメーション用 */
    private RingRotation introAnimation;
    /** 点滅アニメーション用のタイマー */
    private PulseTimer blinkAnimation;
    /** 行ごとの合計値の色のアニメーション用 */
    private StepTimer flashAnimation;
    /** リングの背景 */
    private Bitmap backgroundBitmap;
    /** ドラッグ中のリングの番号（なければ-1） */
    private int selectedRing = -1;
    /** タッチを開始したX座標 */
    private float touchStartX;
    /** リングを掴んだときの角度 */
    private double grabAngleValue = 0;
    /** タッチを開始したY座標 */
    private float touchStartY;
    /** ドラッグ中の現在の角度 */
    private double dragAngleValue = 0;

    /** 背景用の色を指定したPaint */
    private Paint backgroundPaint;
    /** リングの背景を描画するときに指定するPaint */
    private Paint ringBackgroundPaint = null;
    /** リングのふちを描画するときに陰影を指定するためのPaint */
    private Paint ringEdgeDarkPaint = null;
    /** リングのふちを描画するときに陰影を指定するためのPaint */
    private Paint ringEdgeLightPaint = null;
    /** 中央の合計値の背景を描画するときに指定するPaint */
    private Paint sumBackgroundPaint = null;
    /** リングの数字の間の区切り線を描画するPaint */
    private Paint separatorPaint = null;
    /** 行ごとの合計値を描画するときに指定するPaint */
    private Paint rowSumTextPaint = null;
    /**
     * Metrics of rowSumTextPaint, read once in the constructor after its text size is set;
     * drawRowSums uses ascent and descent to centre each row-sum label and size its box.
     */
    private Paint.FontMetrics fontMetrics;
    /** 行ごとの合計値の背景色を描画するときに指定するPaint */
    private Paint rowSumBoxPaint = null;
    /** 行ごとの合計値とリングをつなぐ線を描画するときに指定するPaint */
    private Paint rowSumLinePaint = null;

    /** パズルをめぐるイベントの有無を通知するリスナー */
    private Vector<Resettable> listeners = new Vector<Resettable>();
    /**
     * Returned by getGameType; this class only reads it.
     */
    protected int gameType;
    /**
     * A twentieth of ringGap, set in rebuildBackground; ring edges are stroked at twice this width
     * and number images are shrunk by four times it.
     */
    private int strokeWidth;
    /**
     * Loop condition of run(); set from outside through setRunning, and the loop ends on the first
     * check after it becomes false.
     */
    private boolean running;

    /** タイトルバーに描画するテキスト */
    private Paint statusTextPaint = null;
    /** タイトルバーの背景 */
    private Paint statusBarPaint = null;
    /** リングの数字の画像 */
    private Drawable[] numberDrawables;
    /**
     * Intrinsic height of the first digit image, used as the largest side of the square each ring
     * number is drawn into.
     */
    private int numberDrawableHeight;
    /**
     * Images for the digits 0 to 9, indexed by the digit itself and used for the centre target
     * sum.
     */
    private Drawable[] smallNumberDrawables;
    private int smallNumberWidth;
    private int smallNumberHeight;
    /**
     * Status-bar button icons; drawStatusBar places them in the same rectangles that
     * isInGiveUpButton and isInShowSumButton test.
     */
    private Drawable giveUpIcon;
    private Drawable showSumOnIcon;
    private Drawable showSumOffIcon;

    /** 表示先 */
    protected SurfaceHolder holder;
    /**
     * Source of colors, strings, drawables, display density and the shared preferences.
     */
    protected Context context;

    /**
     * Builds all paints and images up front and starts in state 0 with no rings and zero sizes;
     * nothing is drawn beyond the background until onSizeChanged and startGame (or restoreState)
     * have both run.
     */
    public FieldRenderer(SurfaceHolder holder, Context context) {
        this.holder = holder;
        this.context = context;

        rings = null;
        numberCount = 0;
        sumNumber = 0;

        state = 0;

        // The same preferences file and key that toggleRowSum writes, so the row-sum switch
        // persists between games.
        SharedPreferences pref = this.context.getSharedPreferences("rings_of_numbers", Context.MODE_PRIVATE);
        showRowSum = pref.getBoolean("showRowSum", true);

        width = 0;
        height = 0;
        centerX = 0;
        centerY = 0;
        radius = 0;
        ringGap = 0;

        introAnimation = new RingRotation();
        blinkAnimation = new PulseTimer();
        flashAnimation = new StepTimer();

        backgroundBitmap = null;

        ringBackgroundPaint = new Paint();
        ringBackgroundPaint.setAntiAlias(true);
        sumBackgroundPaint = new Paint();
        sumBackgroundPaint.setAntiAlias(true);
        ringEdgeDarkPaint = new Paint();
        ringEdgeDarkPaint.setStyle(Paint.Style.STROKE);
        ringEdgeDarkPaint.setColor(context.getResources().getColor(R.color.ring_edge_dark));
        // A placeholder width; rebuildBackground replaces it with twice strokeWidth once the ring
        // size is known.
        ringEdgeDarkPaint.setStrokeWidth(4);
        ringEdgeDarkPaint.setAntiAlias(true);
        ringEdgeLightPaint = new Paint();
        ringEdgeLightPaint.setStyle(Paint.Style.STROKE);
        ringEdgeLightPaint.setColor(context.getResources().getColor(R.color.ring_edge_light));
        ringEdgeLightPaint.setStrokeWidth(4);
        ringEdgeLightPaint.setAntiAlias(true);
        separatorPaint = new Paint();
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setColor(context.getResources().getColor(R.color.ring_separator));
        // Multiplying dp by density gives pixels, e.g. 2 dp at density 3 is a 6 px separator line.
        separatorPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * separatorDp);
        separatorPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(this.context.getResources().getColor(R.color.background));

        rowSumTextPaint = new Paint();
        rowSumTextPaint.setAntiAlias(true);
        rowSumTextPaint.setTextSize(context.getResources().getDisplayMetrics().density * 20);
        rowSumTextPaint.setColor(context.getResources().getColor(R.color.row_sum));
        // Must follow setTextSize, since the metrics depend on the text size.
        fontMetrics = rowSumTextPaint.getFontMetrics();
        rowSumBoxPaint = new Paint();
        rowSumBoxPaint.setAntiAlias(true);
        rowSumBoxPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 3);
        rowSumLinePaint = new Paint();
        rowSumLinePaint.setAntiAlias(true);
        rowSumLinePaint.setStyle(Paint.Style.STROKE);
        rowSumLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 3);

        statusTextPaint = new Paint();
        statusTextPaint.setAntiAlias(true);
        statusTextPaint.setColor(context.getResources().getColor(R.color.status_bar_text));
        statusTextPaint.setTextSize(context.getResources().getDisplayMetrics().density * 16);
        statusBarPaint = new Paint();
        statusBarPaint.setAntiAlias(true);
        statusBarPaint.setColor(context.getResources().getColor(R.color.status_bar_background));

        // Digit images for ring values 1 to 9, stored at index value - 1, which is how drawRings
        // looks them up.
        numberDrawables = new Drawable[9];
		numberDrawables[0] = context.getResources().getDrawable(R.drawable.n1);
		numberDrawables[1] = context.getResources().getDrawable(R.drawable.n2);
		numberDrawables[2] = context.getResources().getDrawable(R.drawable.n3);
		numberDrawables[3] = context.getResources().getDrawable(R.drawable.n4);
		numberDrawables[4] = context.getResources().getDrawable(R.drawable.n5);
		numberDrawables[5] = context.getResources().getDrawable(R.drawable.n6);
		numberDrawables[6] = context.getResources().getDrawable(R.drawable.n7);
		numberDrawables[7] = context.getResources().getDrawable(R.drawable.n8);
		numberDrawables[8] = context.getResources().getDrawable(R.drawable.n9);
        // All digit images are assumed to share this height.
        numberDrawableHeight = numberDrawables[0].getIntrinsicHeight();
        smallNumberDrawables = new Drawable[10];
		smallNumberDrawables[0] = context.getResources().getDrawable(R.drawable.sn0);
        smallNumberDrawables[1] = context.getResources().getDrawable(R.drawable.sn1);
        smallNumberDrawables[2] = context.getResources().getDrawable(R.drawable.sn2);
        smallNumberDrawables[3] = context.getResources().getDrawable(R.drawable.sn3);
        smallNumberDrawables[4] = context.getResources().getDrawable(R.drawable.sn4);
        smallNumberDrawables[5] = context.getResources().getDrawable(R.drawable.sn5);
        smallNumberDrawables[6] = context.getResources().getDrawable(R.drawable.sn6);
        smallNumberDrawables[7] = context.getResources().getDrawable(R.drawable.sn7);
        smallNumberDrawables[8] = context.getResources().getDrawable(R.drawable.sn8);
        smallNumberDrawables[9] = context.getResources().getDrawable(R.drawable.sn9);
        // Width and height of the digit 0 image, used to keep the aspect ratio when the centre sum
        // is scaled.
        smallNumberWidth = smallNumberDrawables[0].getIntrinsicWidth();
        smallNumberHeight = smallNumberDrawables[0].getIntrinsicHeight();
        giveUpIcon = context.getResources().getDrawable(R.drawable.giveup);
        showSumOnIcon = context.getResources().getDrawable(R.drawable.show_sum_on);
        showSumOffIcon = context.getResources().getDrawable(R.drawable.show_sum_off);
    }

    /** (cx,cy)に対する(x, y)の角度。真上が0度で時計回り */
    private double angleOf(double x, double y, double cx, double cy) {
        // Returns degrees in the range 0 to 360, clockwise from straight up, in screen coordinates
        // where y grows downward.
        double angle = 0;
        // theta is the angle between the line to the point and the horizontal axis, 0 to 90
        // degrees, since the square root of dx²/(dx²+dy²) is the absolute cosine.
        double theta = Math.acos(Math.sqrt((cx - x) * (cx - x) / ((cx - x) * (cx - x) + (cy - y) * (cy - y)))) * 180 / Math.PI;
        // The quadrant then fixes the sign: straight right gives 90, straight below 180, straight
        // left 270 and straight up 90 - 90 = 0.
        if (x >= cx) {
            if (y >= cy) {
                angle = 90 + theta;
            } else {
                angle = 90 - theta;
            }
        } else {
            if (y >= cy) {
                angle = 270 - theta;
            } else {
                angle = 270 + theta;
            }
        }

        return angle;
    }

    /** リングのアニメーション時間や状態を処理する */
    private void updateState() {

        long time = System.currentTimeMillis();
        // A zero lastUpdateTime marks a first frame, so its elapsed time is zero and no jump is
        // added to playTime or to the animations.
        if (lastUpdateTime == 0) lastUpdateTime = time;
        switch (state) {
        // State 0 has no game, and nothing advances.
        case 0:
            break;
        case 1: // 開始アニメーション
            // RingRotation.advance returns true once the intro is finished, which moves play to
            // state 2.
            if (introAnimation.advance(time, lastUpdateTime, rings)) setState(2);
            break;
        case 2: // プレイ中
            // Play time counts only frames spent in state 2; intro, blink and result frames are
            // not added.
            playTime += time - lastUpdateTime;
            // When solved, the rest of this frame's play logic is skipped.
            if (updateRingsAndCheckSolved(time)) {
                // Every registered listener is told about the solve.
                for (int i = 0; i < listeners.size(); i++) listeners.get(i).reset();
                setState(4);
                break;
            }
            // Drives the flashing color of correct row sums drawn in drawRowSums.
            flashAnimation.advance(time, lastUpdateTime);
            updateLogic(time, lastUpdateTime);
            break;
        case 4: // 正解時の点滅
            // After the blink, state 5 shows the solved result.
            if (blinkAnimation.advance(time, lastUpdateTime)) setState(5);
            break;
        case 5:
        case 7:
            // States 5 (solved) and 7 (given up) hand each frame to the subclass result logic.
            updateResult(time, lastUpdateTime);
            break;
        case 6: // ギブアップ時のリング整列
            // State 6 waits until alignRings' offsets have eased back to zero before showing the
            // given-up result.
            if (isRingsIdle(time)) setState(7);
            break;
        }

        // Stored after the switch so the next call measures time from this frame.
        lastUpdateTime = time;
    }

    /**
     * Moves each ring one frame toward rest, then returns true only if every ring is at rest and
     * every row sums to sumNumber; while any ring moves it returns false without checking sums.
     */
    private boolean updateRingsAndCheckSolved(long time) {

        // リング位置の更新
        boolean idle = true;
        for (int i = 0; i < rings.length; i++) {
            // The dragged ring follows the finger directly, and a drag in progress keeps the
            // puzzle from being judged solved.
            if (selectedRing == i) {
                rings[i].setAngle(dragAngleValue - grabAngleValue);
                idle = false;
            } else {
                // A ring already at angle zero is at rest and leaves idle unchanged.
                if (rings[i].getAngle() == 0) {
                    continue;
                } else {
                    idle = false;
                    double n = rings[i].getAngle();
                    // Rotation allowed this frame: at 90 degrees per second a 33 ms frame gives
                    // 2.97 degrees.
                    double delta = rotationSpeed * (time - lastUpdateTime) / 1000;
                    // A positive offset shrinks toward zero and a negative one grows toward zero,
                    // each clamped to exactly zero so it cannot overshoot; e.g. 10 becomes 7.03,
                    // while 2 becomes 0.
                    if (n > 0) {
                        if (n > delta) rings[i].setAngle(n - delta);
                        else rings[i].setAngle(0);
                    } else {
                        n += delta;
                        if (n >= 0) rings[i].setAngle(0);
                        else rings[i].setAngle(n);
                    }
                }
            }
        }

        // 行ごとの合計値のチェックと、結果表示の開始
        if (idle) {
            // Row i takes from each ring the value i slots after its selected index, wrapping past
            // the end; with 8 numbers, selected 6 and i = 3 read index 1.
            for (int i = 0; i < numberCount; i++) {
                int sum = 0;
                for (int j = 0; j < rings.length; j++) {
                    sum += rings[j].getValue((rings[j].getSelected() + i >= numberCount) ? rings[j].getSelected() + i - numberCount : rings[j].getSelected() + i);
                }
                // One wrong row is enough to report unsolved.
                if (sum != sumNumber) return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /** リングを描画し、回転中のリングがあればtrueを返す */
    private boolean drawRings(Canvas canvas) {
        // Clears the whole canvas, then draws the prebuilt ring background bitmap so its corner
        // lands at the ring's top-left bounding corner.
        canvas.drawColor(context.getResources().getColor(R.color.background));
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, centerX - radius, centerY - radius, null);
        }

        // すべてのリングを描画
        boolean needRefresh = false;
        for (int i = 0; i < rings.length; i++) {
            // Ring 0 is outermost; each next ring's outer radius is one ringGap smaller, and its
            // inner edge is at R - ringGap.
            int R = radius - ringGap * i;

            // リングの背景を描画
            canvas.save();
            // A ring with an offset is drawn rotated by it, and that marks the frame as still
            // moving for render.
            if (rings[i].getAngle() != 0) {
                canvas.rotate((float)rings[i].getAngle(), centerX, centerY);
                needRefresh = true;
            }
            // A stepped separator line drawn at the top of the ring from the outer edge (R) to the
            // inner edge (R - ringGap): down a quarter, left a fifth, down to half, right, down to
            // three quarters, back to centre, then down to the inner edge.
            float[] points = new float[] { centerX, centerY - R, centerX, centerY - R + ringGap / 4, // 下へ
                centerX, centerY - R + ringGap / 4, centerX - ringGap / 5, centerY - R + ringGap / 4, // 左へ
                centerX - ringGap / 5, centerY - R + ringGap / 4, centerX - ringGap / 5, centerY - R + ringGap / 2, // 下へ
                centerX - ringGap / 5, centerY - R + ringGap / 2, centerX + ringGap / 5, centerY - R + ringGap / 2, // 右へ
                centerX + ringGap / 5, centerY - R + ringGap / 2, centerX + ringGap / 5, centerY - R + ringGap * 3 / 4, // 下へ
                centerX + ringGap / 5, centerY - R + ringGap * 3 / 4, centerX, centerY - R + ringGap * 3 / 4, // 左へ
                centerX, centerY - R + ringGap * 3 / 4, centerX, centerY - R + ringGap // 下へ
            };

            // Square side of each number image: ringGap minus four stroke widths, capped at the
            // image's own height; e.g. ringGap 134 and strokeWidth 6 give 110 if the image is
            // taller.
            int length = 0;
            if (ringGap - strokeWidth * 4 < numberDrawableHeight) length = ringGap - strokeWidth * 4;
            else length = numberDrawableHeight;
            // Drawing starts from the selected index, so the selected value is always at the top,
            // and later values follow clockwise.
            int k = rings[i].getSelected();
            for (int j = 0; j < numberCount; j++) {
                // Values 1 to 9 map to image index value - 1, and the image is centred on the
                // ring's mid-radius at the top.
                numberDrawables[rings[i].getValue(k) - 1].setBounds(centerX - length / 2, (int)(centerY - R + ringGap / 2 - length / 2), centerX + length / 2, (int)(centerY - R + ringGap / 2 + length / 2));
                numberDrawables[rings[i].getValue(k) - 1].draw(canvas);
                // Two half-slot rotations per number put each separator halfway between adjacent
                // numbers and leave the canvas at the next slot.
                canvas.rotate(360f / numberCount / 2, centerX, centerY);
                canvas.drawLines(points, separatorPaint);
                canvas.rotate(360f / numberCount / 2, centerX, centerY);
                if (k == numberCount - 1) k = 0;
                else k++;
            }
            // The edges are drawn after restore, unrotated: a dark circle just inside the outer
            // edge and a light circle just outside the inner edge.
            canvas.restore();
            canvas.drawArc(new RectF(centerX - R + strokeWidth, centerY - R + strokeWidth, centerX + R - strokeWidth, centerY + R - strokeWidth), 0, 360, true, ringEdgeDarkPaint);
            canvas.drawArc(new RectF(centerX - R + ringGap - strokeWidth, centerY - R + ringGap - strokeWidth, centerX + R - ringGap + strokeWidth, centerY + R - ringGap + strokeWidth), 0, 360, true, ringEdgeLightPaint);
        }

        // 中央にある合計値を描画

        int l = 0;
        // Centre digit height is 2 × ringGap/1.4, capped at the image height, and the width keeps
        // the image's aspect ratio; e.g. ringGap 134 gives 191 before capping.
        if ((ringGap / 1.4) * 2 < smallNumberHeight) l = (int)((ringGap / 1.4) * 2);
        else l = smallNumberHeight;
        int w = l * smallNumberWidth / smallNumberHeight;
        // A single-digit sum is centred; otherwise the tens digit sits left of centre and the
        // units digit right of it.
        if (sumNumber < 10) {
            smallNumberDrawables[sumNumber].setBounds(centerX - w / 2, centerY - l / 2, centerX + w / 2, centerY + l / 2);
            smallNumberDrawables[sumNumber].draw(canvas);
        } else {
            smallNumberDrawables[sumNumber / 10].setBounds(centerX - w, centerY - l / 2, centerX, centerY + l / 2);
            smallNumberDrawables[sumNumber / 10].draw(canvas);
            smallNumberDrawables[sumNumber % 10].setBounds(centerX, centerY - l / 2, centerX + w, centerY + l / 2);
            smallNumberDrawables[sumNumber % 10].draw(canvas);
        }
        // True while any ring is rotating; render uses this to hide row sums until everything is
        // at rest.
        return needRefresh;
    }

    /** 行ごとの合計値を描画する */
    private void drawRowSums(Canvas canvas) {
        // The bracket runs from the outer edge of ring 0 down to radius ringGap, the edge of the
        // centre disc, set ringGap/3 right of the vertical and 5 dp wide; it is rotated once per
        // row.
        float density = context.getResources().getDisplayMetrics().density;
        float[] linePoints = {
            centerX + ringGap / 3, centerY - radius, centerX + ringGap / 3 + density * 5, centerY - radius, // 外側の横線
            centerX + ringGap / 3 + density * 5, centerY - radius, centerX + ringGap / 3 + density * 5, centerY - ringGap, // 縦線
            centerX + ringGap / 3 + density * 5, centerY - ringGap, centerX + ringGap / 3, centerY - ringGap, // 内側の横線
        };
        // Row sums are computed the same way as in updateRingsAndCheckSolved, from selected
        // indices only, which is why render shows them only when no ring is rotating.
        for (int i = 0; i < numberCount; i++) {
            int rowSum = 0;
            for (int j = 0; j < rings.length; j++) {
                int selected = rings[j].getSelected();
                selected = (selected + i >= numberCount) ? selected + i - numberCount : selected + i;
                rowSum += rings[j].getValue(selected);
            }
            String rowSumString = Integer.toString(rowSum);
            float sumBoxWidth = rowSumTextPaint.measureText(rowSumString);
            // The label sits 20 degrees clockwise past its row on the circle of radius radius -
            // ringGap; 360 / numberCount is integer division, e.g. 45-degree steps for 8 numbers.
            double angle = 360 / numberCount * i + 20;
            float rowSumBoxLeft = (float) (centerX + (radius - ringGap) * Math.sin(Math.toRadians(angle))) - sumBoxWidth / 2;
            // Subtracting half of (descent + ascent) moves the baseline so the text's visual
            // middle sits on the computed point, since ascent is negative.
            float rowSumBoxTop = (float) (centerY - (radius - ringGap) * Math.cos(Math.toRadians(angle))) - (fontMetrics.descent + fontMetrics.ascent) / 2;
            int color;
            // A correct row takes the correct-sum color with flashAnimation.alpha added into its
            // red and green bytes, so it changes as the timer steps; a wrong row uses a fixed
            // color.
            if (rowSum == sumNumber) {
                color = context.getResources().getColor(R.color.row_sum_correct) + (flashAnimation.alpha << 16 | flashAnimation.alpha << 8);
            } else {
                color = context.getResources().getColor(R.color.row_sum_incorrect);
            }
            rowSumLinePaint.setColor(color);
            rowSumBoxPaint.setColor(color);
            canvas.save();
            // Rotates the shared bracket coordinates onto row i instead of computing new points
            // per row.
            canvas.rotate(360f / numberCount * i, centerX, centerY);
            canvas.drawLines(linePoints, rowSumLinePaint);
            canvas.restore();
            // Rounded box with 5 dp padding around the text's ascent-to-descent extent and 5 dp
            // corner radii, drawn before the text so the text stays on top.
            canvas.drawRoundRect(new RectF(rowSumBoxLeft - density * 5, fontMetrics.ascent + rowSumBoxTop - density * 5, sumBoxWidth + rowSumBoxLeft + density * 5, fontMetrics.descent + rowSumBoxTop + density * 5), density * 5, density * 5, rowSumBoxPaint);
            canvas.drawText(rowSumString, rowSumBoxLeft, rowSumBoxTop, rowSumTextPaint);
        }
    }

    /** 現在フィールドに表示されているすべてのリングを、0番目のリングと整合するよう場所を調整する */
    private void alignRings() {

        // 0番目を基準として、すべてのリングが同じ場所に揃うようにする
        int t = rings[0].getSelected();
        // Each ring is logically snapped to ring 0's selected index, while an added angle keeps it
        // visually where it was, so isRingsIdle then animates it the short way round.
        for (int i = 1; i < rings.length; i++) {
            int p = rings[i].getSelected();
            if (p != t) {
                // q slots of difference: under half a turn uses q directly, exactly half always
                // goes counter-clockwise, and larger gaps wrap the other way; e.g. 8 numbers, t =
                // 1, p = 7 gives q = -6 and adds (8 - 6) × 45 = 90 degrees.
                int q = t - p;
                if (Math.abs(q) < numberCount / 2) rings[i].setAngle(q * (360 / numberCount) + rings[i].getAngle());
                else if (Math.abs(q) == numberCount / 2) rings[i].setAngle(-1 * (numberCount / 2) * (360 / numberCount) + rings[i].getAngle());
                else if (t > p) rings[i].setAngle((Math.abs(q) - numberCount) * (360 / numberCount) + rings[i].getAngle());
                else rings[i].setAngle((numberCount - Math.abs(q)) * (360 / numberCount) + rings[i].getAngle());
                // The selected index is changed only after the angle offset is set, so the drawn
                // position does not jump.
                rings[i].setSelected(t);
            }
        }
    }

    /**
     * Fills the whole ring disc with one color on top of the rings; a new Paint is made on each
     * call.
     */
    private void drawBlinkCircle(Canvas canvas, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /** 画面を再描画する */
    private void render() {
        // lockCanvas can return null, for example when the surface is not ready, and then the
        // frame is skipped, along with unlockCanvasAndPost.
        Canvas c = holder.lockCanvas();
        if (c != null) {
            switch (state) {
            // Intro (1) and give-up alignment (6) show only rings and a status bar without
            // buttons.
            case 1:
            case 6:
                drawRings(c);
                drawStatusBar(c, false);
                break;
            case 2:
                // Row sums appear only when the rings are at rest and the option is on; the
                // overlay and a status bar with buttons are drawn over them.
                if (!drawRings(c) && showRowSum) drawRowSums(c);
                drawOverlay(c);
                drawStatusBar(c, true);
                break;
            case 4:
                drawRings(c);
                // Blink color is the base color plus the blink timer's alpha value added as a
                // number.
                drawBlinkCircle(c, context.getResources().getColor(R.color.ring_blink_base) + blinkAnimation.alpha);
                drawStatusBar(c, false);
                break;
            case 5:
                drawRings(c);
                drawResult(c, true);
                drawStatusBar(c, false);
                break;
            case 7:
                drawRings(c);
                drawResult(c, false);
                drawStatusBar(c, false);
                break;
            // States 0 and 3 show only the background color.
            default:
                c.drawColor(context.getResources().getColor(R.color.background));
                break;
            }
            holder.unlockCanvasAndPost(c);
        }
    }

    /** 画面上のタイマーを描画する */
    private void drawStatusBar(Canvas canvas, boolean giveupButton) {
        float density = context.getResources().getDisplayMetrics().density;
        // Local height is the bar height in pixels, hiding the surface-height field of the same
        // name.
        float height = statusBarHeightDp * density;
        canvas.drawRect(new Rect(0, 0, width, (int)height), statusBarPaint);

        // Hours appear only when nonzero, minutes when nonzero or when hours are shown (as "0"),
        // seconds always; e.g. 3,725,000 ms gives 1 h 2 min 5 s and 3,605,000 ms gives 1 h 0 min 5
        // s.
        String time = "";
        if ((playTime / 1000 / 60 / 60) > 0) {
            time += playTime / 1000 / 60 / 60 + context.getResources().getString(R.string.playtime_hour_label);
        }
        if ((playTime / 1000 / 60) % 60 > 0) {
            time += (playTime / 1000 / 60) % 60 + context.getResources().getString(R.string.playtime_minute_label);
        } else if (!time.equals("")) {
            time += "0" + context.getResources().getString(R.string.playtime_minute_label);
        }
        time += playTime / 1000 % 60 + context.getResources().getString(R.string.playtime_second_label);
        float length = statusTextPaint.measureText(time);
        Paint.FontMetrics metrics = statusTextPaint.getFontMetrics();
        // Centres the text horizontally, and vertically by placing the baseline so the
        // ascent-to-descent box is centred in the bar.
        canvas.drawText(time, (width - length) / 2, (height - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent, statusTextPaint);
        // Buttons are 48 dp wide, from 2 dp to 30 dp high, inset buttonMargin from the screen
        // edge: give up on the right and the row-sum switch on the left.
        if (giveupButton) {
            giveUpIcon.setBounds((int)(width - (buttonMargin + 48) * density), (int)(2 * density), (int)(width - buttonMargin * density), (int)(30 * density));
            giveUpIcon.draw(canvas);
            if (showRowSum) {
                showSumOnIcon.setBounds((int)(buttonMargin * density), (int)(2 * density), (int)((buttonMargin + 48) * density), (int)(30 * density));
                showSumOnIcon.draw(canvas);
            } else {
                showSumOffIcon.setBounds((int)(buttonMargin * density), (int)(2 * density), (int)((buttonMargin + 48) * density), (int)(30 * density));
                showSumOffIcon.draw(canvas);
            }
        }
    }

    /**
     * Flips the row-sum option and writes it synchronously with commit, to the file and key read
     * in the constructor.
     */
    private void toggleRowSum() {
        showRowSum = !showRowSum;
        SharedPreferences.Editor edit = context.getSharedPreferences("rings_of_numbers", Context.MODE_PRIVATE).edit();
        edit.putBoolean("showRowSum", showRowSum);
        edit.commit();
    }

    /** GiveUpボタンがタッチされたかどうかを判定する */
    private boolean isInGiveUpButton(float x, float y) {
        float density = context.getResources().getDisplayMetrics().density;
        // Same rectangle drawGiveUp uses: 48 dp wide, buttonMargin dp from the right edge, 2 dp to
        // 30 dp down, with edges included.
        if (x >= width - (buttonMargin + 48) * density && x <= width - buttonMargin * density &&
                y >= 2 * density && y <= 30 * density) return true;
        else return false;
    }

    /** ShowSumボタンがタッチされたかどうかを判定する */
    private boolean isInShowSumButton(float x, float y) {
        float density = context.getResources().getDisplayMetrics().density;
        // Left-edge twin of the give-up test, matching where drawStatusBar puts the row-sum icon.
        if (x >= buttonMargin * density && x <= (buttonMargin + 48) * density &&
                y >= 2 * density && y <= 30 * density) return true;
        else return false;
    }

    /** すべてのリングが静止しているかどうかを判定する */
    private boolean isRingsIdle(long time) {
        // Eases every ring toward zero the same way as updateRingsAndCheckSolved, with no dragged
        // ring.
        boolean idle = true;
        for (int i = 0; i < rings.length; i++) {
            // idle is cleared when a ring starts this frame with an offset, even if this step
            // brings it to zero, so the move to state 7 happens one frame after the last ring
            // stops.
            if (rings[i].getAngle() != 0) {
                double n = rings[i].getAngle();
                double delta = rotationSpeed * (time - lastUpdateTime) / 1000;
                if (n > 0) {
                    if (n > delta) rings[i].setAngle(n - delta);
                    else rings[i].setAngle(0);
                } else {
                    n += delta;
                    if (n >= 0) rings[i].setAngle(0);
                    else rings[i].setAngle(n);
                }

                // リングが動いているかどうかのフラグを立てる
                idle = false;
            }
        }

        // すべてのリングが静止していたか？
        return idle;
    }

    /** プレイ中、リングの上に重ねて描画する */
    protected abstract void drawOverlay(Canvas c);

    /** プレイ中、アニメーションと並行して処理を実行する */
    protected abstract void updateLogic(long time, long lastUpdateTime);

    /** ゲーム終了後の結果画面を描画する */
    protected abstract void drawResult(Canvas c, boolean solved);

    /** 状態を復元する */
    public void restoreState(Bundle b) {
        // Reads the keys saveState writes; with gameStatus 0 the current rings and play time stay
        // as they are.
        synchronized (holder) {
            if (b.getInt("gameStatus") != 0) {
                rings = new NumberRing[b.getInt("ringCount")];
                numberCount = b.getInt("numberCount");
                sumNumber = b.getInt("sumNumber");

                for (int i = 0; i < rings.length; i++) {
                    rings[i] = new NumberRing(b.getIntArray("ring" + i + "Number"), b.getInt("ring" + i + "TopIndex"));
                }
                playTime = b.getLong("playTime");
                // Zero makes the next frame's elapsed time zero, so time spent away is not
                // counted.
                lastUpdateTime = 0;
            }
            // Rings must be in place before setState, because setState(2) clears every ring angle
            // and 5 and 7 call onResultShown.
            rebuildBackground();
            setState(b.getInt("gameStatus"));
        }
    }

    /**
     * Animating states are saved as the state they lead to: blink (4) as solved result 5,
     * alignment (6) as given-up result 7 and intro (1) as play 2, so a restore skips the
     * animation.
     */
    public void saveState(Bundle b) {
        synchronized (holder) {
            if (state == 4) b.putInt("gameStatus", 5);
            else if (state == 6) b.putInt("gameStatus", 7);
            else if (state == 1) b.putInt("gameStatus", 2);
            else b.putInt("gameStatus", state);
            // Rings and counts are written only when a game exists, since rings is null before
            // startGame.
            if (state != 0) {
                b.putInt("ringCount", rings.length);
                b.putInt("numberCount", numberCount);
                b.putInt("sumNumber", sumNumber);
                for (int i = 0; i < rings.length; i++) {
                    // Ring values and top index are saved, not the angle offsets, so a restored
                    // ring starts at rest.
                    b.putIntArray("ring" + i + "Number", rings[i].getValues());
                    b.putInt("ring" + i + "TopIndex", rings[i].getSelected());
                }
                b.putLong("playTime", playTime);
            }
        }
    }

    /** 描画領域のサイズを設定し、リングの位置と大きさを計算し直す */
    public void onSizeChanged(int w, int h) {
        // Locked because the loop reads these sizes while drawing.
        synchronized (holder) {
            width = w;
            height = h;

            int heightOffset;
            float density = context.getResources().getDisplayMetrics().density;
            // The top 32 dp (statusBarHeightDp) is the status bar drawn by drawStatusBar, so
            // rings are centred in the area below it. Example: 1080x1920 at density 3 gives offset
            // 96, centre (540, 1008) and radius min(540, 912) - 4 = 536.
            heightOffset = (int)(statusBarHeightDp * density);

            centerX = w / 2;
            centerY = (h - heightOffset) / 2 + heightOffset;
            radius = Math.min(w / 2, (h - heightOffset) / 2) - 4;

            // ringGap, strokeWidth and the background bitmap all depend on radius, so they are
            // recomputed here.
            rebuildBackground();
        }
    }

    /** パズルをめぐるイベントの有無を通知するリスナーを追加する */
    public void addListener(Resettable listener) {
        // A listener already present is not added again, so each is reset once per solve.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Returns 1 after a give-up tap, 2 on release while a result screen is shown, and 0 otherwise;
     * only state 2 lets rings be dragged or buttons be tapped.
     */
    public int onTouchEvent(MotionEvent event) {
        synchronized (holder) {
            float density = context.getResources().getDisplayMetrics().density;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is kept in every state for the tap test on release.
                touchStartX = event.getX();
                touchStartY = event.getY();

                if (state != 2) break;

                // Band index counted outward from the centre disc, each band (radius - ringGap) /
                // ring count wide, then reversed because ring 0 is outermost; e.g. radius 536 with
                // 3 rings gives ringGap 134, band 134, and a touch 500 px out gives band 2, ring
                // 0.
                selectedRing = (int) Math.floor((Math.hypot(event.getX() - centerX, event.getY() - centerY) - ringGap) / ((radius - ringGap) / rings.length));
                // A touch on the centre disc or outside the rings gives an index out of range and
                // selects nothing.
                if (selectedRing < 0 || selectedRing >= rings.length) selectedRing = -1;
                else selectedRing = rings.length - selectedRing - 1;

                if (selectedRing == -1) break;
                grabAngleValue = angleOf(event.getX(), event.getY(), centerX, centerY);
                // If the ring is still easing, the grab angle is shifted back by its offset and
                // the offset cleared, so angle = drag - grab starts at the same offset and the
                // ring does not jump; e.g. offset 10 and touch at 100 give grab 90.
                if (rings[selectedRing].getAngle() != 0) {
                    grabAngleValue -= rings[selectedRing].getAngle();
                    if (grabAngleValue < 0) grabAngleValue += 360;
                    rings[selectedRing].setAngle(0);
                }
                dragAngleValue = angleOf(event.getX(), event.getY(), centerX, centerY);
                break;

            case MotionEvent.ACTION_MOVE:
                if (state != 2 || selectedRing == -1) break;

                // Only the current finger angle is stored here; updateRingsAndCheckSolved applies
                // it on the next frame.
                dragAngleValue = angleOf(event.getX(), event.getY(), centerX, centerY);
                break;

            case MotionEvent.ACTION_UP:
                if (state == 5 || state == 7) {
                    return 2;
                } else if (state == 2) {
                    if (selectedRing != -1) {
                        // リングの回転後の数字の位置を補正
                        double n = 360.0 / numberCount;
                        // t is the total rotation since the grab, and w rounds t/n to the nearest
                        // slot; e.g. with 8 numbers, t = 100 gives w = 2 and t = 70 gives w = 2,
                        // since 25 exceeds half of 45.
                        double t = angleOf(event.getX(), event.getY(), centerX, centerY) - grabAngleValue;
                        int w;
                        if (t >= 0) {
                            if (t - Math.floor(t / n) * n > n / 2) {
                                w = (int) Math.ceil(t / n);
                            } else {
                                w = (int) Math.floor(t / n);
                            }
                        } else {
                            if (t - Math.ceil(t / n) * n > -n / 2) {
                                w = (int) Math.ceil(t / n);
                            } else {
                                w = (int) Math.floor(t / n);
                            }
                        }

                        // A clockwise turn by w slots brings the value w places earlier to the
                        // top; because |w| is at most numberCount, a single wrap keeps p in range.
                        int p = rings[selectedRing].getSelected() - w;
                        if (p < 0) p += numberCount;
                        else if (p >= numberCount) p -= numberCount;
                        rings[selectedRing].setSelected(p);
                        // The leftover angle, e.g. 100 - 90 = 10 or 70 - 90 = -20, is kept as the
                        // offset so the ring eases from where it was dropped into its slot.
                        n = t - w * (360.0 / numberCount);
                        if (n != 0) rings[selectedRing].setAngle(n);
                        selectedRing = -1;
                    } else {
                        // タップ位置のボタン操作を行う
                        if (event.getX() >= touchStartX - 8 * density && event.getX() <= touchStartX + 8 * density && event.getY() >= touchStartY - 8 * density && event.getY() <= touchStartY + 8 * density) {
                            if (isInShowSumButton(event.getX(), event.getY())) {
                                toggleRowSum();
                            } else if (isInGiveUpButton(event.getX(), event.getY())) {
                                // Give up starts the alignment animation, and the caller receives
                                // 1.
                                setState(6);
                                return 1;
                            }
                        }
                    }
                }
                break;
            }
        }

        return 0;
    }

    /**
     * Called every frame in states 5 and 7 with the current and previous frame times.
     */
    protected abstract void updateResult(long time, long lastUpdateTime);

    /** ゲームを開始する */
    protected void startGame(NumberRing[] rings, int numberCount, int sumNumber) {
        // Keeps the given array itself; drags, snaps and alignment later change its rings'
        // selected indices and angles.
        synchronized (holder) {
            this.rings = rings;
            this.numberCount = numberCount;
            this.sumNumber = sumNumber;
            playTime = 0;
            lastUpdateTime = 0;
            // ringGap depends on the ring count, so the background must be rebuilt before the
            // intro begins.
            rebuildBackground();
            setState(1);
        }
    }

    /** FieldRendererの状態を変更する */
    public void setState(int newState) {
        // Runs the entry action for the new state and only then assigns state, so onResultShown
        // still sees the previous state.
        synchronized (holder) {
            switch (newState) {
            case 1:
                // ゲーム開始のアニメーションを始める
                introAnimation.reset();
                break;
            case 2:
                // Entering play clears all offsets and any drag, which ends the intro at exact
                // positions.
                for (int i = 0; i < rings.length; i++) rings[i].setAngle(0);
                selectedRing = -1;
                flashAnimation.reset();
                break;
            case 4:
                // 点滅アニメーションを開始する
                blinkAnimation.reset();
                break;
            case 5:
            case 7:
                onResultShown();
                break;
            case 6:
                // すべてのリングの位置を揃えるアニメーションを始める
                alignRings();
                break;
            }
            state = newState;
        }
    }

    /** 結果表示に移る時の動作 */
    protected abstract void onResultShown();

    /** リングの背景画像を作り直す */
	private void rebuildBackground() {
		// The old bitmap's memory is released before the geometry is recomputed.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		// Needs both a known surface size and rings; otherwise no bitmap exists and drawRings
		// shows only the background color.
		if (width > 0 && height > 0 && rings != null) {
			// n rings plus the centre disc each take one ringGap of the radius; e.g. radius 536
			// with 3 rings gives 134 and strokeWidth 6.
			ringGap = radius / (rings.length + 1);
			strokeWidth = ringGap / 20;
			ringEdgeDarkPaint.setStrokeWidth(strokeWidth * 2);
			ringEdgeLightPaint.setStrokeWidth(strokeWidth * 2);
            // RGB_565 has no alpha, so the square is first filled with the background color to
            // hide the corners outside the disc.
            backgroundBitmap = Bitmap.createBitmap(radius * 2, radius * 2,
					Bitmap.Config.RGB_565);
			Canvas bitmapCanvas = new Canvas(backgroundBitmap);
            bitmapCanvas.drawRect(new Rect(0, 0, radius * 2, radius * 2), backgroundPaint);
            // Gradient centred up and to the left of the disc centre, at (radius/2, radius/2), and
            // clamped beyond twice the radius.
            ringBackgroundPaint.setShader(new RadialGradient(radius / 2, radius / 2, radius * 2,
                    context.getResources().getColor(R.color.ring_background_from_normal), context.getResources().getColor(R.color.ring_background_to_normal),
                    Shader.TileMode.CLAMP));
            bitmapCanvas.drawCircle(radius, radius, radius, ringBackgroundPaint);
            sumBackgroundPaint.setShader(new RadialGradient(radius - ringGap / 2, radius - ringGap / 2, ringGap * 2,
                    context.getResources().getColor(R.color.ring_sum_background_from), context.getResources().getColor(R.color.ring_sum_background_to),
                    Shader.TileMode.MIRROR));
            // The centre disc, of radius ringGap, holds the target sum and gets its own mirrored
            // gradient and a dark edge 2 px inside.
            bitmapCanvas.drawCircle(radius, radius, ringGap, sumBackgroundPaint);
            bitmapCanvas.drawArc(new RectF(radius - ringGap + 2, radius - ringGap + 2, radius + ringGap - 2, radius + ringGap - 2), 0, 360, true, ringEdgeDarkPaint);
		}
	}

    @Override
    public void run() {
        while (running) {
            // Frame start time, used to size the sleep that follows.
            long time = System.currentTimeMillis();
            synchronized (holder) {
                // 画面更新
                updateState();
                render();
            }
            try {
                // Aims for about 33 ms per frame; a frame that took longer still sleeps 5 ms
                // before the next one.
                long sleep = System.currentTimeMillis() - time;
                if (sleep > 33) {
                    Thread.sleep(5);
                } else {
                    Thread.sleep(33 - sleep);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getGameType() {
        return gameType;
    }

    public long getPlayTime() {
        return playTime;
    }

    /** 最終更新時刻をリセットする */
    public void resetTimer() {
        // The next updateState counts as a first frame, so time spent away, for example while
        // paused, is not added to playTime or the animations.
        lastUpdateTime = 0;
    }

}
