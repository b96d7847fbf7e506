/*
 * Shows a non-cancelable dialog whose content is a layout inflated from a resource id, and hands
 * the dialog and view to a listener for setup before it is displayed. The dialog's content area is
 * sized to the display, and its window background is cleared.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DialogTool {
    public static void create(Activity activity, int themeId, int viewId, DialogViewListener dialogViewListener) {
        Dialog dialog = new Dialog(activity, themeId);
        // With cancel disabled, the back key and outside touches do not close the dialog, so the
        // listener's code must dismiss it.
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = dialog.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        //内容区域宽高设为屏幕尺寸
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(outSize.x, outSize.y));

        // The view is inflated against contentView only to get layout params. attachToRoot is
        // false, so setContentView adds it later.
        View view = inflater.inflate(viewId, contentView, false);
        // The listener runs before show, so it can wire up views and start work that later
        // dismisses the dialog.
        dialogViewListener.initView(dialog,view);
        //去掉window背景
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    public interface DialogViewListener {
        void initView(Dialog dialog, View view);
    }
}
