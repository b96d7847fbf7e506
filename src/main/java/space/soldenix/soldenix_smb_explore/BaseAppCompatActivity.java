package space.soldenix.soldenix_smb_explore;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: onCreate hands the screen's setup to setLayoutID.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutID();
    }

    protected abstract void setLayoutID();
}
