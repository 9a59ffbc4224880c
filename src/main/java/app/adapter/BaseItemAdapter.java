package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Base of the app's list adapters: keeps the context and the row layout the subclass names, gives
 * positions as item ids, and collects the element ids a row's text refers to but could not
 * resolve yet (unresolvedIds).
 */
public abstract class BaseItemAdapter extends BaseAdapter {

    protected final Context context;
    protected final int layoutRes;
    protected final Set<String> unresolvedIds = Collections.synchronizedSet(new HashSet<String>());

    public BaseItemAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A new row of the adapter's layout, for getView when there is no view to reuse. */
    protected View inflateRow(ViewGroup parent) {
        return BaseActivity.getInflater(context).inflate(layoutRes, parent, false);
    }
}
