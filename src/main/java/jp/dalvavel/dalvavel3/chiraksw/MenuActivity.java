/*
 * Menu screen whose layout is inflated through a WatchViewStub, with MenuInflatedListener handling
 * the inflated callback. onAppClose closes both the game activity, through its static current
 * instance, and this menu. onFinishActivity closes only the menu.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;

public class MenuActivity extends Activity {

    public void onAppClose(View view) {
        GAActivity.finishWithResult();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        final WatchViewStub stub = findViewById(R.id.menu_stub);
        stub.setOnLayoutInflatedListener(new MenuInflatedListener(this));
    }

    public void onFinishActivity(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
