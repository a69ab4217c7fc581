/*
 * Runs one game screen: it reads the game type from the launching intent, builds number rings
 * whose values at the same position always add up to a target, and hands them to the play field
 * view. Free play builds one puzzle at a chosen difficulty. The timed mode builds level 1 with 60
 * seconds, and each time the view reports a solved round it builds the next level with the time
 * left plus 30 seconds. Results go to the "rings_of_numbers" preferences: game counts per free
 * play difficulty and the best timed round. The render thread follows the activity's pause and
 * resume.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.util.Random;

public class GameActivity extends Activity {
	
	/**
	 * 0 for free play and 1 for the timed mode; it is saved in onSaveInstanceState, read back in
	 * onCreate, and the back key uses it to decide whether to record an abandoned free play game.
	 */
	private int gameType;
	
	/**
	 * Fills rings with one NumberRing per entry, each holding seg values in min..max, and returns
	 * the target; position i, taken across every ring, always adds up to the target, so at least
	 * one solving choice exists.
	 */
	private int generateRings(NumberRing[] rings, int seg, int min, int max) {
		int targetValue, tries;
		boolean success;

		Random rand = new Random(System.currentTimeMillis());
		
		int[][] data = new int[rings.length][seg];
		int[] targets = new int[rings.length];
		
		do {
			// The target is drawn between rings.length times the value 30% and 70% of the way into
			// the min..max span, with integer division; e.g. 3 rings valued 1..9 give low
			// 3*(1+9*3/10)=9 and high 3*(1+9*7/10)=21, so nextInt(13)+9 yields 9 to 21.
			targetValue = rand.nextInt(rings.length * (min + (max - min + 1) * 7 / 10) - rings.length * (min + (max - min + 1) * 3 / 10) + 1) + rings.length * (min + (max - min + 1) * 3 / 10);
			
			for (int i = 0; i < seg; i += 1) {
				int remaining = targetValue;
				for (int j = 0; j < rings.length - 1; j += 1) {
					// These bounds keep the rings still to fill able to make up remaining: no less
					// than remaining minus what they can take at max, no more than remaining minus
					// what they need at min. E.g. target 9, 3 rings, 1..9: ring 0 gets 1..7; if it
					// gets 7, ring 1 must get 1 and the last ring takes the 1 left.
					int min2 = Math.max(min, remaining - (rings.length - j - 1) * max);
					int max2 = Math.min(max, remaining - (rings.length - j - 1) * min) + 1;
					data[j][i] = min2 + rand.nextInt(max2 - min2);
					remaining -= data[j][i];
				}
				// The last ring takes whatever is left, which the bounds above keep within
				// min..max.
				data[rings.length - 1][i] = remaining;
			}

			// the initial selection must not already add up to the target
			success = false;
			tries = 0;
			// Up to 10 random starting positions are tried; if every try hits the target, the
			// outer loop discards the values and generates a fresh set.
			while ((!success) && (tries < 10)) {
				int sum = 0;
				
				for (int i = 0; i < rings.length; i += 1) {
					targets[i] = rand.nextInt(seg);
					sum += data[i][targets[i]];
				}
				
				if (sum != targetValue) {
					success = true;
				}
				
				tries += 1;
			}
		} while (!success);
		
		// targets[i] becomes ring i's starting position.
		for (int i = 0; i < rings.length; i += 1) {
			rings[i] = new NumberRing(data[i], targets[i]);
		}

		return targetValue;
	}
	
	/**
	 * Level counts from 1 and indexes LevelTable by level - 1; any level past the table uses 4
	 * rings of 8 segments valued 1..9. timeLeft is in milliseconds.
	 */
	private void startTimedLevel(int level, long timeLeft) {
		int numRing, min, max, seg;
		
		if (level <= LevelTable.levels.length) {
			numRing = LevelTable.levels[level - 1][0];
			seg = LevelTable.levels[level - 1][1];
			min = LevelTable.levels[level - 1][2];
			max = LevelTable.levels[level - 1][3];
		} else {
			numRing = 4;
			seg = 8;
			min = 1;
			max = 9;
		}
		
		NumberRing[] rings = new NumberRing[numRing];
		int targetValue = generateRings(rings, seg, min, max);
		
		// The view keeps its timed renderer across levels, so each call starts a new round on the
		// same game.
		PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
		surface.startTimeLimit(level, timeLeft, rings, seg, targetValue);
	}

	/**
	 * Every call counts one game for this difficulty, and complete also counts one completion;
	 * commit writes synchronously before returning.
	 */
	private void recordFreePlayResult(int difficulty, boolean complete) {
		SharedPreferences prefs = getSharedPreferences("rings_of_numbers", MODE_PRIVATE);
        int totalGames = prefs.getInt("freePlayGameCount" + difficulty, 0);
        int totalCompleted = prefs.getInt("freePlayCompletedCount" + difficulty, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("freePlayGameCount" + difficulty, totalGames + 1);
        if (complete) {
        	edit.putInt("freePlayCompletedCount" + difficulty, totalCompleted + 1);
        }
        edit.commit();
	}
	
	/**
	 * Difficulties 0 to 2 set segments, value range and ring count; e.g. 1 gives 3 rings of 8
	 * segments valued 1..9.
	 */
	public void startFreePlay(int difficultyType) {
        int seg, min, max, numRing;
		
		switch (difficultyType) {
		case 0:
			seg = 6;
			min = 1;
			max = 5;
			numRing = 3;
			break;
		case 1:
			seg = 8;
			min = 1;
			max = 9;
			numRing = 3;
			break;
		case 2:
			seg = 8;
			min = 1;
			max = 9;
			numRing = 4;
			break;
		default:
			seg = 0;
			min = 0;
			max = 0;
			numRing = 0;
			break;
		}
		
		NumberRing[] rings = new NumberRing[numRing];
		int targetValue = generateRings(rings, seg, min, max);
		
		PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
		surface.startFreePlayGame(difficultyType, rings, seg, targetValue);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game);

        final PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
        
        // The view calls this listener from its renderer callbacks and its touch handling.
        surface.addListener(new GameListener() {

			@Override
			public boolean onTimeUp(long playTime, int level, long timeLeft) {
        		boolean newRecord = false;
        		
        		// Only a run that ended with no time left is recorded; level is the round in play,
        		// which was not cleared, so level - 1 is stored if it beats the saved best. The
        		// return value tells the caller whether a new record was set.
        		if (timeLeft == 0) {
        			SharedPreferences prefs = getSharedPreferences("rings_of_numbers", MODE_PRIVATE);
        			int record = prefs.getInt("timeLimitRecordRound", 0);
        			SharedPreferences.Editor edit = prefs.edit();
        			level -= 1;
        			if (level > record) {
        				edit.putInt("timeLimitRecordRound", level);
        				newRecord = true;
        			}
        			edit.commit();
        		}
        		
				return newRecord;
			}

			@Override
			public void onFreePlayResult(int difficulty, boolean completed) {
                recordFreePlayResult(difficulty, completed);
			}

			@Override
			public void onFinish() {
                finish();
			}

			@Override
			public void onRoundResult(int level, long timeLeft, long resultElapsed, int state) {
        		// A solved round (state 5) moves on to the next level with 30 seconds added to the
        		// time left.
        		if (state == 5) {

        			// advance to the next level with 30 seconds more
        			startTimedLevel(level + 1, timeLeft + 30 * 1000);

        		} else if ((timeLeft == 0) && (resultElapsed < 2 * 1000)) {

            		// stay on this screen

        		} else {
        			
        			// Any other result closes the activity, except a time-out whose result has
        			// been on screen for under 2 seconds.
        			finish();
        		}
			}
        });
        
        // A fresh start reads the menu's extras; a recreated activity has the view restore its
        // renderer from the saved bundle, so no new rings are generated.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            gameType = intent.getIntExtra("gameType", 0);
            
            switch (gameType) {
			case 0:
                startFreePlay(intent.getIntExtra("difficulty", 0));
				break;
			case 1:
				startTimedLevel(1, 60 * 1000);
				break;
			default:
				break;
			}
        } else {
        	gameType = savedInstanceState.getInt("gameType");
        	            	
            switch (gameType) {
			case 0:
			case 1:
				surface.restoreState(gameType, savedInstanceState);
				break;
			default:
				break;
			}
        }
    }

    @Override
    public void onDestroy() {
		
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:  	// 戻るキーが押されたら
    		
    		PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
    		
    		// Leaving free play with the back key counts the game as played but not completed.
    		if (gameType == 0) {
    			int difficultyType = surface.getFreePlayDifficulty();
    			recordFreePlayResult(difficultyType, false);
    		}
    		finish();
        	return false;
    	}
    	  	
    	return super.onKeyDown(keyCode, event);
    }    
	 
    @Override
    protected void onPause() {
    	
    	super.onPause();
    	
        PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
        
    	// Blocks until the render loop has ended.
    	surface.stopRenderThread();
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
        PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);

    	// Starts or restarts drawing with the renderer set up in onCreate; with no renderer it
    	// does nothing.
    	surface.startRenderThread();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        PlayFieldSurfaceView surface = (PlayFieldSurfaceView)findViewById(R.id.playFieldView);
        
        // The view's game state and gameType go into the bundle that onCreate reads on recreation.
        surface.saveState(outState);
        outState.putInt("gameType", gameType);
    }
}
