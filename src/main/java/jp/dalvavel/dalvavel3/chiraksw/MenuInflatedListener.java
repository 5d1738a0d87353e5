/*
 * Waits for the menu layout to be inflated, then wires the close button to the activity's
 * onAppClose and the back button to onFinishActivity. The buttons can only be found once inflation
 * has happened.
 */
package jp.dalvavel.dalvavel3.chiraksw;

import android.support.wearable.view.WatchViewStub;

//================================================================
// メニューのレイアウトができたらボタンをつなぐ
public class MenuInflatedListener implements WatchViewStub.OnLayoutInflatedListener {
    private final MenuActivity activity;

    public MenuInflatedListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutInflated(WatchViewStub stub) {
        stub.findViewById(R.id.close_button).setOnClickListener(activity::onAppClose);
        stub.findViewById(R.id.back_button).setOnClickListener(activity::onFinishActivity);
    }
} // end of MenuInflatedListener
