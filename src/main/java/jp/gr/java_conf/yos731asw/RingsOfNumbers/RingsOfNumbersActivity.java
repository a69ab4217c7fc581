/*
 * Shows the title menu with a banner ad and the app's version. Each menu button opens a setup
 * screen for a result, request code 1 for free play and 2 for the timed mode. When that screen
 * returns RESULT_OK, onActivityResult launches GameActivity with the matching gameType. The ad
 * view is paused, resumed and destroyed along with the activity.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class RingsOfNumbersActivity extends Activity {
	
	private AdView adView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// A setup screen closed without its start button returns no OK result, so no game starts.
    	if (resultCode == RESULT_OK) {
    		
            Intent intent;

    		switch (requestCode) {
			case 1:
                intent = new Intent(this, GameActivity.class);
                intent.putExtra("gameType", 0);
                // The difficulty chosen on the free play setup screen is passed on, or 0 if
                // absent.
                intent.putExtra("difficulty", data.getIntExtra("difficulty", 0));
                startActivity(intent);
				break;
			case 2:
	            intent = new Intent(this, GameActivity.class);
                // The timed mode needs no other extras; GameActivity always starts it at level 1.
                intent.putExtra("gameType", 1);
	            startActivity(intent);
				break;
			default:
				break;
			}
    	}
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // 広告の作成
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        
        // 広告の読み込み
        LinearLayout layout = (LinearLayout)findViewById(R.id.admob);
        // The banner is placed in the layout's admob container before the ad request is sent.
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        findViewById(R.id.buttonFreePlay).setOnClickListener(
        		new View.OnClickListener() {
					public void onClick(View v) {
                        Intent intent = new Intent(RingsOfNumbersActivity.this, StartFreePlayActivity.class);
                        startActivityForResult(intent, 1);
					}
				});  

        findViewById(R.id.buttonTimeLimit).setOnClickListener(
        		new View.OnClickListener() {
					public void onClick(View v) {
                        Intent intent = new Intent(RingsOfNumbersActivity.this, StartTimeLimitActivity.class);
                        startActivityForResult(intent, 2);
					}
				});  
        
        // バージョン表示
        try {
	        TextView textVersion = (TextView)findViewById(R.id.textViewVersion);
	        // Any exception while reading the version is swallowed, leaving the label as laid out.
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
	
	        textVersion.setText("Version " + info.versionName);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
    	
    	// 広告のクリーンアップ
    	adView.destroy();

        super.onDestroy();
    }
    
    @Override
    public void onPause(){
      
    	// 広告の一時停止
    	adView.pause();

        super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// 広告の再開
    	adView.resume();
    }
}
