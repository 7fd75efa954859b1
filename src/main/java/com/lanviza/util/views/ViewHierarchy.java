/*
 * Holds one view's class, visibility, alpha, bounds and flags, filled in through setters, with
 * child nodes appended in call order so the tree keeps the order children were added. isVisible
 * and intersects look at this node alone, not its children, while toJson serializes the whole
 * subtree recursively.
 */
package com.lanviza.util.views;

import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the view tree sent with a screenshot (event 23).
 */
public class ViewHierarchy {

    private String className;
    /**
     * Defaults of VISIBLE and alpha 1 make a node whose setters were never called count as
     * visible.
     */
    private int visibility = View.VISIBLE;
    private int x;
    private int y;
    private int width;
    private int height;
    private String contentDescription;
    private String resourceName;
    private float alpha = 1.0f;
    private boolean focusable;
    private boolean enabled;
    private String text;
    private boolean hidden;
    private final List<ViewHierarchy> children = new ArrayList<>();

    public void setClassName(String className) {
        this.className = className;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void addChild(ViewHierarchy child) {
        children.add(child);
    }

    /**
     * Visible and not fully transparent.
     */
    public boolean isVisible() {
        return visibility == View.VISIBLE && alpha > 0f;
    }

    /**
     * True when the node's screen bounds overlap the given rect.
     */
    public boolean intersects(Rect rect) {
        // The bounds run from x,y to x+width,y+height, and Rect.intersects needs a strict overlap,
        // so touching edges do not count: a node at x 0 with width 100 against a rect whose left
        // is 100 gives false.
        return Rect.intersects(rect, new Rect(x, y, x + width, y + height));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json removes a key whose put value is null, so a null className leaves the className
        // key out.
        json.put("className", className);
        json.put("visibility", visibility);
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        // A NaN or infinite alpha makes this put throw JSONException.
        json.put("alpha", alpha);
        json.put("focusable", focusable);
        json.put("enabled", enabled);
        json.put("hidden", hidden);
        if (contentDescription != null) {
            json.put("contentDescription", contentDescription);
        }
        if (resourceName != null) {
            json.put("resourceName", resourceName);
        }
        if (text != null) {
            json.put("text", text);
        }
        // A leaf node has no children key at all, rather than an empty array.
        if (!children.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ViewHierarchy child : children) {
                // Each child's own toJson runs here, so the recursion goes as deep as the tree.
                array.put(child.toJson());
            }
            json.put("children", array);
        }
        return json;
    }

}
