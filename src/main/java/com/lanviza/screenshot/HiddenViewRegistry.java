/*
 * Tracks which views must be hidden in captures, by view id and by selector string. hideView gives
 * a generated id to views that lack one and records it. Each newly added id bumps a counter that
 * callers read through getVersion to notice a change. isViewHidden also treats tagged views,
 * password-type EditText fields and views with a registered ancestor id as hidden.
 */
package com.lanviza.screenshot;

import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.lanviza.SdkInfo;
import com.lanviza.util.views.DisplayUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("unchecked")
public class HiddenViewRegistry {

    public static final String HIDDEN_TAG = "_tfhidden";

    /**
     * Counts successful additions only, so adding a duplicate id leaves it unchanged.
     */
    private int hiddenCount = 0;
    private Set<Integer> hiddenViewIds;
    private Set<String> hiddenSelectors = new HashSet<>();

    public HiddenViewRegistry() {
        hiddenViewIds = new HashSet<>();
    }


    /**
     * Checks ids only, so it returns true even when selectors, hidden tags or password fields are
     * in play.
     */
    public boolean noHiddenViews() {
        return hiddenViewIds.isEmpty();
    }

    /**
     * Unlike isViewHidden, this matches the view's own id only, ignoring tags, input type and
     * ancestors.
     */
    public boolean isHidden(View view) {
        return hiddenViewIds.contains(view.getId());
    }

    public boolean isViewHidden(View view) {
        if (hiddenViewIds.contains(view.getId())) {
            return true;
        }

        // tagged views
        if (HIDDEN_TAG.equals(view.getTag())) {
            return true;
        }

        // password views
        if (view instanceof EditText) {
            // Keeps only the text class and password variation bits; both must be set for the
            // field to count as a password. A number field with the password variation is a PIN.
            int type = ((EditText) view).getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // && binds tighter than ||, so either the text-password test or the number-password
            // mask alone is enough. Example: textPassword, 0x81, keeps both bits after masking and
            // is hidden; plain text, 0x1, lacks the password bit.
            if ((type & InputType.TYPE_CLASS_TEXT) > 0 && (type & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0
                    || (((EditText) view).getInputType() & DisplayUtils.NUMBER_PASSWORD_INPUT_TYPE) == DisplayUtils.NUMBER_PASSWORD_INPUT_TYPE) {
                return true;
            }
        }

        // Each ancestor is recorded, so a parent chain that loops back stops the walk instead of
        // running forever.
        Set<ViewParent> visitedParents = new HashSet<>(16);

        ViewParent parent = view.getParent();
        while (parent != null) {
            visitedParents.add(parent);

            // Only ancestor ids are checked; a tagged ancestor or a password field does not hide
            // its children.
            if (parent instanceof View && hiddenViewIds.contains(((View) parent).getId())) {
                return true;
            }

            parent = parent.getParent();
            if (visitedParents.contains(parent)) {
                break;
            }
        }

        return false;
    }

    public boolean hideView(View view) {
        if (view == null) {
            Log.d(SdkInfo.sdkName, "View is null. Cannot hide null views.");
            return false;
        }
        // A view without an id is given a generated one so it can be stored in the id set; this
        // changes the view itself.
        if (view.getId() == View.NO_ID) {
            view.setId(DisplayUtils.generateViewId());
        }
        return addHiddenId(view.getId());
    }

    /**
     * Returns true only when the id was new; a duplicate returns false and leaves the version
     * unchanged.
     */
    public boolean addHiddenId(Integer viewId) {
        int sizeBefore = hiddenViewIds.size();
        hiddenViewIds.add(viewId);
        if (hiddenViewIds.size() != sizeBefore) {
            hiddenCount++;
            return true;
        }

        return false;
    }

    public int getVersion() {
        return hiddenCount;
    }

    /**
     * Returns the registry's own set rather than a copy; changes made through it bypass the
     * version counter.
     */
    public Set<Integer> getHiddenViewIds() {
        return hiddenViewIds;
    }

    public void addHiddenSelector(String selector) {
        // Stored unchanged; WebViewPainter escapes the selector when it builds the script.
        hiddenSelectors.add(selector);
    }

    /**
     * Returns a fresh copy so callers cannot alter the registry's selectors.
     */
    public Set<String> getHiddenSelectors() {
        Set<String> copy = new HashSet<>();

        Iterator<String> iterator = hiddenSelectors.iterator();
        while (iterator.hasNext()) {
            copy.add(iterator.next());
        }

        return copy;
    }
}
