// Stand-in for the data binding runtime (androidx.databinding), which Maven Central does not
// serve: the base of the binding classes, holding the inflated layout's root view.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * Only the root is kept here; androidx's ViewDataBinding also schedules and runs the layout's
     * bindings.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
