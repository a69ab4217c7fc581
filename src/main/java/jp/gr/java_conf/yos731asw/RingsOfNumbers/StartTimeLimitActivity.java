/*
 * Shows the best timed round stored by GameActivity, and returns RESULT_OK when the start button
 * is pressed, which the menu turns into a timed game.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class StartTimeLimitActivity extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_time_limit);

    	SharedPreferences prefs = getSharedPreferences("rings_of_numbers", Activity.MODE_PRIVATE);
        int recordRound = prefs.getInt("timeLimitRecordRound", 0);

        TextView textView = (TextView)findViewById(R.id.textViewTimeLimitRecord);
		// 0 means no record yet and is shown as a dash.
		textView.setText(recordRound == 0 ? "-" : Integer.toString(recordRound));

        View buttonStart = findViewById(R.id.buttonTimeLimitStart);
        buttonStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});		
	}
}
