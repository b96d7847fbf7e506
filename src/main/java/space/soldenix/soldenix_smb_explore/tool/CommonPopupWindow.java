/*
 * Wraps a PopupWindow around a layout inflated from a resource id, letting subclasses fill the
 * view in initView before the window is created. initDefaultView builds a full-screen popup at the
 * bottom of a parent view, dims the activity while it shows, and restores the window on dismiss.
 * The show methods pass straight to the wrapped PopupWindow, and showBashOfAnchor adds an offset
 * taken from LayoutGravity.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import space.soldenix.soldenix_smb_explore.R;

/**
 * 通用弹窗工具
 */
public abstract class CommonPopupWindow {
    protected Context context;
    protected PopupWindow mInstance;
    protected View contentView;

    public CommonPopupWindow(Context context, int resource, int width, int height) {
        this.context = context;
        // Inflated with no parent, so the popup's size comes from the constructor's width and
        // height.
        contentView = LayoutInflater.from(context).inflate(resource, null, false);

        //初始化视图
        initView();

        // initView has already run at this point, so subclasses may use contentView there but not
        // mInstance, which is still null.
        this.mInstance = new PopupWindow(contentView, width, height, true);
        initWindow();
    }

    public static void initDefaultView(Activity activity, View parent, int layoutId, DefaultPopListener defaultPopListener) {
        CommonPopupWindow popupWindow = new CommonPopupWindow(activity, layoutId, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) {
            @Override
            protected void initView() {
                //填充视图内容
                defaultPopListener.initView(contentView, this);

            }
        };
        // Undoes the alpha and dim flag set at the end of this method, returning the activity
        // window to full opacity.
        popupWindow.getPopupWindow().setOnDismissListener(() -> {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(lp);
        });
        //点击弹窗之外的区域自动消失
        popupWindow.getPopupWindow().setOutsideTouchable(true);
        //设置此参数获得焦点，否则无法点击
        popupWindow.getPopupWindow().setFocusable(true);
        //设置背景颜色
        popupWindow.getPopupWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ADJUST_RESIZE lets the popup content move up when the soft keyboard opens over its input
        // fields.
        popupWindow.getPopupWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.getPopupWindow().showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        //同时设置rootView背景灰色显示
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The alpha and dim flag are applied only after the popup is shown, and the dismiss
        // listener above reverts them.
        lp.alpha = 0.98f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return mInstance;
    }

    /**
     * 设置视图内的控件渲染和监听<br/>
     */
    protected abstract void initView();

    protected void initWindow() {
        mInstance.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mInstance.setAnimationStyle(R.style.animTranslate);
        mInstance.setOutsideTouchable(true);
        mInstance.setTouchable(true);
    }

    /**
     * 以anchor为锚显示
     */
    public void showBashOfAnchor(View anchor, LayoutGravity layoutGravity, int xOff, int yOff) {
        // LayoutGravity supplies an x and y offset pair from the anchor and the popup, and the
        // caller's offsets are added to it.
        int[] offsets = layoutGravity.getOffset(anchor, mInstance);
        mInstance.showAsDropDown(anchor, offsets[0] + xOff, offsets[1] + yOff);
    }

    public void showAsDropDown(View anchor, int xOff, int yOff) {
        mInstance.showAsDropDown(anchor, xOff, yOff);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mInstance.showAtLocation(parent, gravity, x, y);
    }

    public interface DefaultPopListener {
        void initView(View contentView, CommonPopupWindow commonPopupWindow);
    }
}
