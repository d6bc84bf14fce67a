// Stand-in for the support library's GridLayoutManager; the app asks for one column, a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        // spanCount is ignored here; the real class lays out that many columns.
        super(context);
    }
}
