/*
 * Lets the player choose a free play difficulty with a seek bar and shows the stored statistics
 * for the chosen position. The label and statistics follow the seek bar position and read the same
 * preference keys that GameActivity writes. The start button maps the position through the
 * difficulty_type_value array and returns it as the "difficulty" extra with RESULT_OK, which the
 * menu turns into a game.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

public class StartFreePlayActivity extends Activity {

	private void showStatistics(int difficultyType) {

    	SharedPreferences prefs = getSharedPreferences("rings_of_numbers", Activity.MODE_PRIVATE);
        int totalGames = prefs.getInt("freePlayGameCount" + difficultyType, 0);
        int totalCompleted = prefs.getInt("freePlayCompletedCount" + difficultyType, 0);
        // Games left with the back key count here as not completed, because only completions are
        // counted separately.
        int totalNotCompleted = totalGames - totalCompleted;
        
        int percentOfCompleted = 0;
        // With no games yet this shows 0% rather than dividing by zero; otherwise the percentage
        // is truncated, e.g. 2 of 3 gives 66%.
        if (totalGames != 0) {
        	percentOfCompleted = totalCompleted * 100 / totalGames;
        }

        TextView textView = (TextView)findViewById(R.id.textViewFreePlayTotalGames);
		textView.setText(Integer.toString(totalGames));

        textView = (TextView)findViewById(R.id.textViewFreePlayCompleted);
		textView.setText(Integer.toString(totalCompleted));

        textView = (TextView)findViewById(R.id.textViewFreePlayNotCompleted);
		textView.setText(Integer.toString(totalNotCompleted));

        textView = (TextView)findViewById(R.id.textViewFreePlayRatioOfCompleted);
		textView.setText(Integer.toString(percentOfCompleted) + "%");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_free_play);

        View buttonStart = findViewById(R.id.buttonFreePlayStart);
        buttonStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				
				int[] values = getApplicationContext().getResources().getIntArray(R.array.difficulty_type_value);
				SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarFreePlayDifficulty);		
				// The position indexes the value array, so the array needs an entry for every seek
				// bar position.
				intent.putExtra("difficulty", values[seekBar.getProgress()]);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
        
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarFreePlayDifficulty);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        TextView textView = (TextView)findViewById(R.id.textViewFreePlayDifficultyValue);
				String[] labels = getApplicationContext().getResources().getStringArray(R.array.difficulty_type);
				textView.setText(labels[progress]);
				showStatistics(progress);
			}
		});
        
        TextView textView = (TextView)findViewById(R.id.textViewFreePlayDifficultyValue);
		String[] labels = getResources().getStringArray(R.array.difficulty_type);
		// The screen opens with position 0's label and statistics.
		textView.setText(labels[0]);
		
		showStatistics(0);
	}
}
