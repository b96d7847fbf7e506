/*
 * A lazily created single instance that reads and writes string values in one private preferences
 * file named "soldenix_smb_explore".
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesTool {
    private String spName;

    private SharedPreferencesTool() {
        spName = "soldenix_smb_explore";
    }
    private static SharedPreferencesTool sharedPreferencesTool;

    public static SharedPreferencesTool getInstance() {
        if (sharedPreferencesTool == null) {
            sharedPreferencesTool = new SharedPreferencesTool();
        }
        return sharedPreferencesTool;
    }
    private SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String name) {
        // A key that was never saved reads as "".
        return getSp(context).getString(name, "");
    }


    public void saveString(Context context, String name, String value) {
        SharedPreferences.Editor edit = getSp(context).edit();
        edit.putString(name, value);
        // commit writes to storage before returning, rather than in the background.
        edit.commit();
    }

}
