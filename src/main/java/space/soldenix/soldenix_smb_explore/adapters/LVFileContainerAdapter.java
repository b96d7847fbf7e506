/*
 * Renders each file-list row with a file or folder icon and the entry's title, reusing row views
 * through a holder kept in the view tag and tinting rows that the list view reports as checked. It
 * reads checked state from the list view held by the base class, so it must be built with the
 * three-argument constructor.
 */
package space.soldenix.soldenix_smb_explore.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import space.soldenix.soldenix_smb_explore.R;
import space.soldenix.soldenix_smb_explore.adapter_models.LVFileContainerModel;

public class LVFileContainerAdapter extends SoldenixBaseAdapter<LVFileContainerModel> {
    public LVFileContainerAdapter(List<LVFileContainerModel> models, Activity activity, ListView listView) {
        super(models, activity, listView);
    }

    @Override
    protected View bindView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        // Child views are looked up only when a row is inflated fresh. A recycled row brings its
        // holder back through getTag, which is why setTag must run on the inflate path.
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.lv_file_container, null, true);
            vh.iv_lv_file_container_header = view.findViewById(R.id.iv_lv_file_container_header);
            vh.tv_lv_file_container_title = view.findViewById(R.id.tv_lv_file_container_title);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // The background is set on both branches because recycled rows keep their old color.
        // Without the transparent reset, a reused row would stay highlighted.
        if (listView.isItemChecked(i)) {
            view.setBackgroundColor(activity.getColor(R.color.ThemePurple0_5));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        // isFile true picks the file icon and false picks the folder icon.
        vh.iv_lv_file_container_header.setImageDrawable(activity.getDrawable(models.get(i).isFile()?R.drawable.ic_file:R.drawable.ic_folder));
        vh.tv_lv_file_container_title.setText(models.get(i).getTitle());
        return view;
    }

    private class ViewHolder {
        public ImageView iv_lv_file_container_header;
        public TextView tv_lv_file_container_title;
    }
}
