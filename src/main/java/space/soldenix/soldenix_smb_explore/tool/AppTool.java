/*
 * Static shortcut that returns the shared SharedPreferencesTool singleton.
 */
package space.soldenix.soldenix_smb_explore.tool;

/* 全局单例型全局工具


*/

public class AppTool {
    public static SharedPreferencesTool getSp() {
        return SharedPreferencesTool.getInstance();
    }
}
