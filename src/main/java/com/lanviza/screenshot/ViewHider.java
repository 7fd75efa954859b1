/*
 * Tracks which views are hidden from screenshots. Ids are recorded directly, and quoted tags are
 * kept in a separate set. hide gives a view an id if it has none, then records that id. isHidden
 * checks the view's own id, the fixed hidden tag and every ancestor's id. getHiddenIds hands out
 * the live set that ScreenCapturer walks, while getHiddenTags returns a copy.
 */
package com.lanviza.screenshot;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.SdkInfo;
import com.lanviza.util.views.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class ViewHider {

    private Set<Integer> hiddenIds;
    private Set<String> hiddenTags = new HashSet<String>();

    public static final String HIDDEN_TAG = "_tfhidden";

    public ViewHider() {
        hiddenIds = new HashSet<Integer>();
    }

    /**
     * Looks only at ids; tags added with addTag do not count.
     */
    public boolean isEmpty() {
        return hiddenIds.isEmpty();
    }

    public boolean isViewIdHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    public boolean isHidden(View view) {

        if (hiddenIds.contains(view.getId())) {
            return true;
        }

        // The tag is compared on the view itself only; an ancestor with this tag does not hide its
        // children.
        if (HIDDEN_TAG.equals(view.getTag())) {
            return true;
        }

        // Check the whole view hierarchy
        Set<ViewParent> parents = new HashSet<ViewParent>(16);
        ViewParent parent = view.getParent();
        // Walks up the parent chain. The visited set stops the walk if a parent comes back around.
        while (parent != null) {

            parents.add(parent);

            if (parent instanceof  View && hiddenIds.contains(((View) parent).getId())) {
                return true;
            }

            parent = parent.getParent();

            if (parents.contains(parent)) {
                break; // cyclic
            }
        }

        return false;

    }

    public void hide(View view) {

        if (view == null) {
            Log.d(SdkInfo.sdkName, "View is null. Cannot hide null views.");
            return;
        }

        // Views without an id (View.NO_ID) get a generated one, since hiding is keyed purely by id.
        if (view.getId() == View.NO_ID) {
            view.setId(DisplayUtils.generateViewId());
        }

        addId(view.getId());

    }

    public void addId(Integer id) {
        hiddenIds.add(id);
    }

    /**
     * Returns the live set, so callers see ids added later.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }

    public void addTag(String tag) {
        // Each single quote is replaced by two backslashes and a quote, so "it's" is stored as
        // it\\'s.
        hiddenTags.add(tag.replace("'", "\\\\'"));
    }

    public Set<String> getHiddenTags() {
        Set<String> copy = new HashSet<String>();
        for (String tag : hiddenTags) {
            copy.add(tag);
        }
        return copy;
    }
}
