/*
 * Draws the game through one renderer, chosen by game type, which runs on its own thread, and
 * turns the renderer's callbacks and touch results into GameListener calls. The renderer is built
 * by the first start or restore call, and later calls reuse it. The hosting activity starts the
 * thread on resume and stops it on pause, and the thread is also stopped when the surface is
 * destroyed. Free play results and time-up reports go to the first listener only, while round
 * results and finishing go to every listener.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

public class PlayFieldSurfaceView  extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Null until a game is started or restored, then kept for the view's life.
	 */
	private FieldRenderer renderer = null;
	/**
	 * A thread cannot be restarted, so startRenderThread replaces this one once it has terminated.
	 */
	private Thread renderThread = null;
	private Vector<GameListener> listeners = new Vector<GameListener>();
	
	/**
	 * Last surface size from surfaceChanged, 0 until then; handed to the renderer each time the
	 * thread starts.
	 */
	private int width;
    private int height;
    	
	public PlayFieldSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d("TEST", "PlayFieldSurfaceView()");

		width = 0;
		height = 0;
		
		setFocusable(true);
	}

	/**
	 * Only the first call builds a renderer, and it also registers this view for surface
	 * callbacks. Type 0 reports a completed free play game when the renderer resets; type 1
	 * reports time-up on reset, and its isComplete answer is the first listener's onTimeUp return,
	 * or false with no listener.
	 */
	private void createRenderer(int gameType) {
		
		if (renderer == null) {
			
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			
			switch (gameType) {
			case 0:
                renderer = new FreePlayResultRenderer(holder, getContext());
                renderer.addListener(new Resettable() {

					@Override
					public void reset() {
						if (listeners.size() > 0) {
							int difficultyType = ((FreePlayResultRenderer)renderer).getDifficulty();
							listeners.get(0).onFreePlayResult(difficultyType, true);
						}
					}});
				break;
			case 1:
		        renderer = new TimeLimitGame(holder, getContext());
		        renderer.addListener(new Resettable() {

					@Override
					public void reset() {
						if (listeners.size() > 0) {
							listeners.get(0).onTimeUp(renderer.getPlayTime(), ((TimeLimitGame)renderer).getRound(), ((TimeLimitGame)renderer).getTimeLeft());
						}
					}});
		        ((TimeLimitGame)renderer).addResult(new Completable() {

					@Override
					public boolean isComplete() {
						if (listeners.size() > 0) {
							return listeners.get(0).onTimeUp(renderer.getPlayTime(), ((TimeLimitGame)renderer).getRound(), ((TimeLimitGame)renderer).getTimeLeft());
						} else {
							return false;
						}
					}});
				break;
			default:
		        break;		
			}
			
			renderThread = new Thread(renderer);
		}
	}

	/**
	 * Game type 0 ends the activity, and game type 1 reports a round result. Other types notify
	 * nobody.
	 */
	private void notifyListeners() {
		
		for (int i = 0; i < listeners.size(); i += 1) {
			
			switch (renderer.getGameType()) {
			case 0:
				listeners.get(i).onFinish();
				break;
			case 1:
				listeners.get(i).onRoundResult(((TimeLimitGame)renderer).getRound(), ((TimeLimitGame)renderer).getTimeLeft(), ((TimeLimitGame)renderer).getResultElapsed(), ((TimeLimitGame)renderer).getState());
				break;
			default:
				break;
			}
		}
	}
	
    public void startRenderThread() {
    	
    	Log.d("TEST", "PlayFieldSurfaceView - startRenderThread()");

    	if (renderThread != null) {
    		         
	        renderer.onSizeChanged(width, height);
	        
	        // A terminated thread cannot be started again, so a new one is made for the same
	        // renderer.
	        if (renderThread.getState() == Thread.State.TERMINATED) {
	        	renderThread = new Thread(renderer);
	        }
	        
	        // Only a thread not yet started is launched, after the renderer's timer is reset and
	        // it is set running; a thread still alive is left as it is.
	        if (renderThread.getState() == Thread.State.NEW) {
	        	renderer.resetTimer();
	        	renderer.setRunning(true);
	        	renderThread.start();
	        }
    	}
    }
	
    /**
     * The first call creates the timed renderer; later calls start a new round on the same one.
     */
    public void startTimeLimit(int level, long timeLeft, NumberRing[] rings, int seg, int targetValue) {

    	createRenderer(1);
    	((TimeLimitGame)renderer).startRound(level, timeLeft, rings, seg, targetValue);
    }
    
    public void restoreState(int gameType, Bundle bundle) {
		
    	createRenderer(gameType);
    	renderer.restoreState(bundle);
    }

	public void startFreePlayGame(int difficultyType, NumberRing[] rings, int seg, int targetValue) {
		
    	createRenderer(0);
		((FreePlayResultRenderer)renderer).setDifficulty(difficultyType, rings, seg, targetValue);
	}

    public void saveState(Bundle bundle) {
    	
    	if (renderer != null) {
    		renderer.saveState(bundle);
    	}
    }
	
	public void addListener(GameListener listener) {
		
		// A listener already added is ignored.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void stopRenderThread() {

    	Log.d("TEST", "PlayFieldSurfaceView - stopRenderThread()");

		// Clearing the running flag lets the render loop end; join then waits for it, retrying
		// after each interrupt, so the caller blocks until the thread has stopped.
		if ((renderThread != null) && (renderThread.getState() != Thread.State.TERMINATED)) {
			renderer.setRunning(false);			
			boolean retry = true;
			while(retry) {
				try {
					renderThread.join();
			 		retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	public int getFreePlayDifficulty() {
        
		// Returns -1 unless a renderer exists and its game type is 0 (free play).
		int result = -1;
		
		if ((renderer != null) && (renderer.getGameType() == 0)) {
        	result = ((FreePlayResultRenderer)renderer).getDifficulty();
        }
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (renderer != null) {
			
			int result = renderer.onTouchEvent(event);
			
			// Result 1 in free play reports the game as not completed. Result 2 hands
			// off to notifyListeners.
			if (result == 1) {
				
				if (renderer.getGameType() == 0) {
					
					if (listeners.size() > 0) {
						
						int difficultyType = ((FreePlayResultRenderer)renderer).getDifficulty();
						
						listeners.get(0).onFreePlayResult(difficultyType, false);
					}
				}
			} else if (result == 2) {
				notifyListeners();
			}      			
		}
		
		// Always consumes the event so the view keeps receiving the rest of each gesture.
		return true;
	}

	// Surface was changed
	public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
		
		Log.d("TEST", "PlayFieldSurfaceView - surfaceChanged()");

		// Stored so a renderer started or restarted later still gets the size.
		this.width = width;
		this.height = height;
		
		if (renderer != null) {
			renderer.onSizeChanged(width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder surface) {
	}

	// Stop drawing once the surface is gone
	public void surfaceDestroyed(SurfaceHolder surface) {
		
		Log.d("TEST", "PlayFieldSurfaceView - surfaceDestroyed()");

    	stopRenderThread();
	}
}
