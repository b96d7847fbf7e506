/*
 * A splash screen that shows the launcher layer drawable as the window background, starts
 * MainActivity 10 ms later and finishes itself with no transition animation; the back key is
 * swallowed meanwhile.
 */
package space.soldenix.soldenix_smb_explore;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public class StartActivity extends BaseAppCompatActivity {

    private Handler handler = new Handler();

    @Override
    protected void setLayoutID() {
        handler.postDelayed(this::gotoMain, 10);
        getWindow().setBackgroundDrawableResource(R.drawable.layer_launcher);
    }


    private void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        // Zero animation resources turn off the enter and exit transitions, so the splash hands
        // off without a visible animation.
        overridePendingTransition(0,0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the splash cannot be left before the handoff.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops a pending gotoMain so MainActivity is not started after this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
