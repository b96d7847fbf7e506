/*
 * Base list adapter that serves items straight from the model list it was given and forwards every
 * getView call to the subclass's bindView. The list is stored by reference, so changes callers
 * make to it show up in getCount and getItem.
 */
package space.soldenix.soldenix_smb_explore.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class SoldenixBaseAdapter<T> extends BaseAdapter {
    protected List<T> models;
    protected Activity activity;
    /**
     * Stays null when the two-argument constructor is used. Subclasses that query checked state
     * need the three-argument constructor.
     */
    protected ListView listView;

    public SoldenixBaseAdapter(List<T> models, Activity activity) {
        this.models = models;
        this.activity = activity;
    }

    public SoldenixBaseAdapter(List<T> models, Activity activity, ListView listView) {
        this(models, activity);
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int i) {
        return models.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes when items before it are inserted
        // or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return bindView(i, view, viewGroup);
    }

    protected abstract View bindView(int i, View view, ViewGroup viewGroup);
}
