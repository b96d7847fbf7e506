package space.soldenix.soldenix_smb_explore.tool;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Where CommonPopupWindow.showBashOfAnchor places a popup beside its anchor, as Gravity flags: the
 * horizontal flag puts it left of, centred on or right of the anchor, the vertical flag above,
 * centred on or below it.
 */
public class LayoutGravity {
    private int gravity;

    public LayoutGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * x at index 0 and y at index 1, relative to showAsDropDown's place below the anchor's start.
     */
    public int[] getOffset(View anchor, PopupWindow window) {
        View content = window.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int x = 0;
        int y = 0;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                x = -width;
                break;
            case Gravity.CENTER_HORIZONTAL:
                x = (anchor.getWidth() - width) / 2;
                break;
            case Gravity.RIGHT:
                x = anchor.getWidth();
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                y = -anchor.getHeight() - height;
                break;
            case Gravity.CENTER_VERTICAL:
                y = -(anchor.getHeight() + height) / 2;
                break;
        }
        return new int[]{x, y};
    }
}
