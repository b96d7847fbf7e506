/*
 * Shows the popups of an ExploreTool screen. One is a form for re-entering the SMB host, user and
 * password after a connection failure; the other is a progress dialog that is created once and
 * reused. Both read and write state kept on the ExploreTool passed in.
 */
package space.soldenix.soldenix_smb_explore.tool;

import android.widget.EditText;
import android.widget.LinearLayout;

import space.soldenix.soldenix_smb_explore.R;

public class ExploreView {
    private ExploreTool exploreTool;

    public ExploreView(ExploreTool exploreTool) {
        this.exploreTool = exploreTool;
    }

    public void showSmbFailedPopup() {
        CommonPopupWindow.initDefaultView(exploreTool.activity, exploreTool.parent, R.layout.popup_smb_and, (view, commonPopupWindow) -> {
            EditText et_domain = view.findViewById(R.id.et_domain);
            EditText et_user = view.findViewById(R.id.et_user);
            EditText et_password = view.findViewById(R.id.et_password);
            LinearLayout ll_ok = view.findViewById(R.id.ll_ok);

            exploreTool.refreshSmbAuth();

            et_domain.setText(exploreTool.smbAuthInfo.getUrl().substring(6));
            et_user.setText(exploreTool.smbAuthInfo.getUser());
            et_password.setText(exploreTool.smbAuthInfo.getPassword());
            ll_ok.setOnClickListener(v1 -> {
                String domain = et_domain.getText().toString().trim();
                String user = et_user.getText().toString();
                String password = et_password.getText().toString();

                // If any field is blank, OK does nothing and the popup stays open.
                if (domain.trim().length() == 0 || user.trim().length() == 0 || password.trim().length() == 0) {
                    return;
                }

                exploreTool.smbAuthInfo.setPassword(password);
                exploreTool.smbAuthInfo.setUrl(domain.length() == 0 ? "" : "smb://" + domain);
                exploreTool.smbAuthInfo.setUser(user);

                AppTool.getSp().saveString(exploreTool.activity, "smbUser", user);
                AppTool.getSp().saveString(exploreTool.activity, "smbPassword", password);
                AppTool.getSp().saveString(exploreTool.activity, "smbUrl", domain);
                exploreTool.exploreOpen.openFolder("/");
                commonPopupWindow.getPopupWindow().dismiss();
            });

        });
    }


    public void showFullScreenDialog() {
        // show below needs the create callback to have stored exploreTool.dialog.
        if (exploreTool.dialog == null) {
            DialogTool.create(exploreTool.activity, R.style.dialog_style, R.layout.dialog_progress, (dialog, view) -> {
                exploreTool.dialog = dialog;
            });
        }
        exploreTool.dialog.show();
    }

}
