/*
 * Builds the JSON payload of a user-interaction event, either from a live Android view or from
 * caller-supplied strings, and hands it to the base event through setData. The three view-based
 * constructors share buildViewDescriptor, which fills the kind, label, id, description, class and
 * tag fields and, when asked, locator xpaths; each constructor then adds its own view-type flags.
 * The scroll constructor also nests a scroll object holding the distances, either fling velocity
 * or a first-visible index, and the screen density. The string-based constructor accepts only
 * press kinds and writes truncated metadata, while the nested enums and value classes supply kind
 * codes and scroll JSON.
 */
package com.lanviza.events;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.lanviza.UserInteractionKind;
import com.lanviza.util.text.ListJoiner;
import com.lanviza.core.format.ScrollListEncoder;
import com.lanviza.util.views.DisplayUtils;
import com.lanviza.util.views.ViewTypeChecker;
import com.lanviza.json.JsonArray;
import com.lanviza.json.JsonObject;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewInteractionEvent extends BaseEvent {

    public static final int KIND_VIEW = 0;
    public static final int KIND_ACTION = 1;

    /**
     * Cap on characters kept for the label and each metadata value in the string-based
     * constructor; a 1500-character label keeps its first 1000.
     */
    private static final int MAX_TEXT_LENGTH = 1000;

    /**
     * Kind codes written under the kind key; this class only ever produces the three press codes,
     * the two focus codes and KIND_SCROLL_VIEW.
     */
    private static final int KIND_UNKNOWN = 0;
    private static final int KIND_PRESS = 1;
    private static final int KIND_SWIPE = 2;
    private static final int KIND_SCROLL = 3;
    private static final int KIND_PINCH = 4;
    private static final int KIND_ZOOM = 5;
    private static final int KIND_ROTATE = 6;
    private static final int KIND_FOCUS_LOST = 7;
    private static final int KIND_LONG_PRESS = 8;
    private static final int KIND_DOUBLE_PRESS = 9;
    private static final int KIND_FOCUS_GAINED = 10;
    private static final int KIND_SCROLL_VIEW = 11;

    /**
     * Top-level payload keys; the same "kind" string is reused by KEY_LOCATOR_KIND inside each
     * locator entry, which is a separate nested object.
     */
    private static final String KEY_KIND = "kind";
    private static final String KEY_LABEL = "label";
    private static final String KEY_VIEW_ID = "viewId";
    private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";
    private static final String KEY_CLASS_NAME = "className";
    private static final String KEY_ACCESSIBILITY_CLASS_NAME = "accessibilityClassName";
    private static final String KEY_VIEW_TAG = "viewTag";
    private static final String KEY_IS_EDIT_TEXT = "isEditText";
    private static final String KEY_IS_ID_MISSING = "isIdMissing";
    private static final String KEY_LOCATORS = "locators";
    private static final String KEY_SCROLLABLE_PARENT_LOCATORS = "scrollableParentLocators";
    private static final String KEY_SCROLL = "scroll";
    private static final String KEY_SCROLLS = "scrolls";
    private static final String KEY_FLING = "fling";
    private static final String KEY_FIRST_VISIBLE_ITEM_INDEX = "firstVisibleItemIndex";
    private static final String KEY_SCREEN_DENSITY = "screenDensity";
    private static final String KEY_IS_SCROLL_VIEW = "isScrollView";
    private static final String KEY_IS_LIST_VIEW = "isListView";
    private static final String KEY_IS_RECYCLER_VIEW = "isRecyclerView";

    /**
     * Keys for the string-based constructor and for text that addLocators gathers from a
     * scrollable ancestor.
     */
    private static final String KEY_ACCESSIBILITY_LABEL = "accessibilityLabel";
    private static final String KEY_ACCESSIBILITY_IDENTIFIER = "accessibilityIdentifier";
    private static final String KEY_SCROLLABLE_PARENT_ACCESSIBILITY_IDENTIFIER = "scrollableParentAccessibilityIdentifier";
    private static final String KEY_ACCESSIBILITY_HINT = "accessibilityHint";
    private static final String KEY_TEXT_IN_SCROLLABLE_PARENT = "textInScrollableParent";
    private static final String KEY_CONTENT_DESCRIPTION_IN_SCROLLABLE_PARENT = "contentDescriptionInScrollableParent";
    /**
     * Each locator entry has the shape {"kind": "xpath", "value": path}.
     */
    private static final String KEY_LOCATOR_KIND = "kind";
    private static final String KEY_VALUE = "value";
    private static final String KEY_XPATH = "xpath";

    public ViewInteractionEvent(View view, PressType pressType, boolean sendViewId, boolean generateLocators) {
        // event type code
        super(26);

        // Press type picks the kind code, so a LONG press is recorded as KIND_LONG_PRESS.
        int kind = pressKindOf(pressType);
        JsonObject baseData = buildViewDescriptor(view, kind, sendViewId, generateLocators);
        // Type flags are tested against the view's runtime class, so an EditText subclass still
        // reports isEditText true.
        baseData.put(KEY_IS_EDIT_TEXT, view instanceof EditText);
        baseData.put(KEY_IS_SCROLL_VIEW, view instanceof ScrollView);
        baseData.put(KEY_IS_LIST_VIEW, view instanceof ListView);
        baseData.put(KEY_IS_RECYCLER_VIEW, DisplayUtils.isRecyclerView(view));
        setData(baseData);
    }

    /**
     * Focus events accept only an EditText, so the type flags are written as fixed values instead
     * of being tested.
     */
    public ViewInteractionEvent(EditText view, FocusChange focusChange, boolean sendViewId, boolean generateLocators) {
        super(26);

        int kind = focusKindOf(focusChange);
        JsonObject baseData = buildViewDescriptor(view, kind, sendViewId, generateLocators);
        baseData.put(KEY_IS_EDIT_TEXT, true);
        baseData.put(KEY_IS_SCROLL_VIEW, false);
        baseData.put(KEY_IS_LIST_VIEW, false);
        baseData.put(KEY_IS_RECYCLER_VIEW, false);
        setData(baseData);
    }

    /**
     * Scroll event: each scroll is recorded as KIND_SCROLL_VIEW, and its details go in a nested
     * scroll object instead of the top level.
     */
    public ViewInteractionEvent(View view, List<ViewInteractionEvent.ScrollDistance> scrollDistances,
                                VelocityData velocityData, boolean sendViewId, boolean generateLocators) {
        super(26);

        JsonObject baseData = buildViewDescriptor(view, KIND_SCROLL_VIEW, sendViewId, generateLocators);
        baseData.put(KEY_IS_EDIT_TEXT, false);
        baseData.put(KEY_IS_SCROLL_VIEW, view instanceof ScrollView);
        baseData.put(KEY_IS_LIST_VIEW, view instanceof ListView);
        baseData.put(KEY_IS_RECYCLER_VIEW, DisplayUtils.isRecyclerView(view));

        JsonObject scrollData = new JsonObject();
        // Each ScrollDistance is serialized through its own toJson into the scrolls entry.
        scrollData.put(KEY_SCROLLS, ScrollListEncoder.encode(scrollDistances));

        // Fling velocity takes precedence, so the first visible index is recorded only when no
        // velocity was given.
        if (velocityData != null) {
            scrollData.put(KEY_FLING, velocityData.toJson());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            scrollData.put(KEY_FIRST_VISIBLE_ITEM_INDEX, list.getFirstVisiblePosition());
        } else {
            // -1 means no position was found, and in that case the key is omitted instead of being
            // written as -1.
            int index = DisplayUtils.firstVisibleRecyclerPosition(view);
            if (index != -1) {
                scrollData.put(KEY_FIRST_VISIBLE_ITEM_INDEX, index);
            }
        }

        // Density is read from the application context and stored as a string, e.g. densityDpi 480
        // becomes "480".
        String screenDensity = String.valueOf(view.getContext().getApplicationContext().getResources().getDisplayMetrics().densityDpi);
        scrollData.put(KEY_SCREEN_DENSITY, screenDensity);
        baseData.put(KEY_SCROLL, scrollData);
        setData(baseData);
    }

    /**
     * Rejects every kind except press, long press and double press before any data is built, so a
     * rejected call never reaches setData.
     */
    public ViewInteractionEvent(UserInteractionKind kind, String element, Map<String, String> metadata) throws InvalidEventException {
        super(26);

        if (kind.kind != KIND_PRESS && kind.kind != KIND_LONG_PRESS && kind.kind != KIND_DOUBLE_PRESS) {
            throw new InvalidEventException("You can only add press, long-press and double-press events.");
        }

        // Unlike the view-based constructors, which store an int, this one writes the kind as a
        // decimal string, e.g. KIND_DOUBLE_PRESS becomes "9".
        String kindString = Integer.valueOf(kind.kind).toString();
        // A null element leaves the label as an empty string instead of omitting the key.
        String shortenedElement = "";
        if (element != null) {
            shortenedElement = element.substring(0, Math.min(element.length(), MAX_TEXT_LENGTH));
        }

        // Defaults are empty strings, so when metadata is null all six keys are still written,
        // each with an empty value.
        String className = "";
        String accessibilityLabel = "";
        String accessibilityIdentifier = "";
        String hint = "";
        String scrollableParentAccessibilityIdentifier = "";
        String textInScrollableParent = "";
        if (metadata != null) {
            // Each value is looked up under the same name as its output key and limited to
            // MAX_TEXT_LENGTH.
            className = ListJoiner.truncate(metadata.get("className"), 0, MAX_TEXT_LENGTH);
            accessibilityLabel = ListJoiner.truncate(metadata.get("accessibilityLabel"), 0, MAX_TEXT_LENGTH);
            accessibilityIdentifier = ListJoiner.truncate(metadata.get("accessibilityIdentifier"), 0, MAX_TEXT_LENGTH);
            hint = ListJoiner.truncate(metadata.get("accessibilityHint"), 0, MAX_TEXT_LENGTH);
            scrollableParentAccessibilityIdentifier = ListJoiner.truncate(metadata.get("scrollableParentAccessibilityIdentifier"), 0, MAX_TEXT_LENGTH);
            textInScrollableParent = ListJoiner.truncate(metadata.get("textInScrollableParent"), 0, MAX_TEXT_LENGTH);
        }

        JsonObject baseData = new JsonObject();
        baseData.put(KEY_KIND, kindString);
        baseData.put(KEY_LABEL, shortenedElement);
        baseData.put(KEY_CLASS_NAME, className);
        baseData.put(KEY_ACCESSIBILITY_LABEL, accessibilityLabel);
        baseData.put(KEY_ACCESSIBILITY_IDENTIFIER, accessibilityIdentifier);
        baseData.put(KEY_ACCESSIBILITY_HINT, hint);
        baseData.put(KEY_SCROLLABLE_PARENT_ACCESSIBILITY_IDENTIFIER, scrollableParentAccessibilityIdentifier);
        baseData.put(KEY_TEXT_IN_SCROLLABLE_PARENT, textInScrollableParent);
        setData(baseData);
    }

    /**
     * Shared descriptor for the view-based constructors; sendViewId swaps the human-readable label
     * for the resource name and blanks the description and tag fields.
     */
    private JsonObject buildViewDescriptor(View view, int kind, boolean sendViewId, boolean generateLocators) {
        boolean scrollableView = ViewTypeChecker.isScrollable(view);

        String label;
        // Label source, in order: the resource name when sendViewId is set, else text gathered
        // from a scrollable container, else the view's own label.
        if (sendViewId) {
            label = DisplayUtils.getResourceName(view);
        } else if (scrollableView) {
            // The cast requires that any view reported scrollable also be a ViewGroup; any other
            // view would throw ClassCastException here.
            label = DisplayUtils.extractText((ViewGroup) view);
        } else {
            label = DisplayUtils.getViewLabel(view);
        }

        String contentDescription = sendViewId ? "" : (scrollableView ? DisplayUtils.extractContentDescriptions((ViewGroup) view) : DisplayUtils.getContentDescriptionText(view));

        JsonObject data = new JsonObject();
        // viewId always holds the resource name, whatever sendViewId says.
        String originalViewId = DisplayUtils.getResourceName(view);
        String className = view.getClass().getName();
        String accessibilityClassName = DisplayUtils.getAccessibilityClassName(view);
        String viewTag = (sendViewId || scrollableView) ? "" : DisplayUtils.getTagString(view);
        // The id counts as missing if either the resource name is empty or the view has no id at
        // all.
        boolean missingId = TextUtils.isEmpty(originalViewId) || view.getId() == View.NO_ID;

        // Locator keys are written first, and no key written afterwards has the same name, so none
        // of them is overwritten.
        if (generateLocators) {
            addLocators(view, data);
        }

        data.put(KEY_KIND, kind);
        data.put(KEY_LABEL, label);
        data.put(KEY_VIEW_ID, originalViewId);
        data.put(KEY_CONTENT_DESCRIPTION, contentDescription);
        data.put(KEY_CLASS_NAME, className);
        data.put(KEY_ACCESSIBILITY_CLASS_NAME, accessibilityClassName);
        data.put(KEY_VIEW_TAG, viewTag);
        data.put(KEY_IS_ID_MISSING, missingId);

        return data;
    }

    /**
     * Adds the view's own xpath as a locator and, when there is a scrollable ancestor, that
     * ancestor's xpath plus its gathered text and content descriptions.
     */
    private void addLocators(View view, JsonObject baseData) {
        JsonArray locatorsArray = new JsonArray();
        JsonArray scrollableParentLocatorsArray = new JsonArray();

        String textInScrollableParent = null;
        String contentDescriptionInScrollableParent = null;

        // The view's own xpath is always added, so the locators array is never empty.
        String xpath = DisplayUtils.getXPath(view, false);
        JsonObject xpathObj = new JsonObject();
        xpathObj.put(KEY_LOCATOR_KIND, KEY_XPATH);
        xpathObj.put(KEY_VALUE, xpath);

        locatorsArray.put(xpathObj);

        // A null result means there is no scrollable ancestor; then only the view's own xpath is
        // recorded.
        View scrollableParent = DisplayUtils.findScrollableAncestor(view);
        if (scrollableParent != null) {
            String scrollableParentXpath = DisplayUtils.getXPath(scrollableParent, false);

            JsonObject scrollableParentXpathObj = new JsonObject();
            scrollableParentXpathObj.put(KEY_LOCATOR_KIND, KEY_XPATH);
            scrollableParentXpathObj.put(KEY_VALUE, scrollableParentXpath);

            scrollableParentLocatorsArray.put(scrollableParentXpathObj);

            // Text is gathered only when the ancestor is a ViewGroup, because the extract helpers
            // take one.
            if (scrollableParent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup) scrollableParent;
                textInScrollableParent = DisplayUtils.extractText(parentViewGroup, true, parentViewGroup);
                contentDescriptionInScrollableParent = DisplayUtils.extractContentDescriptions(parentViewGroup, true, parentViewGroup);
            }
        }

        if (locatorsArray.length() > 0) {
            baseData.put(KEY_LOCATORS, locatorsArray);
        }
        if (scrollableParentLocatorsArray.length() > 0) {
            baseData.put(KEY_SCROLLABLE_PARENT_LOCATORS, scrollableParentLocatorsArray);
        }
        // Empty or null text is left out, so these keys appear only when the ancestor gave some
        // content.
        if (!TextUtils.isEmpty(textInScrollableParent)) {
            baseData.put(KEY_TEXT_IN_SCROLLABLE_PARENT, textInScrollableParent);
        }
        if (!TextUtils.isEmpty(contentDescriptionInScrollableParent)) {
            baseData.put(KEY_CONTENT_DESCRIPTION_IN_SCROLLABLE_PARENT, contentDescriptionInScrollableParent);
        }
    }

    /**
     * SHORT and any value not listed both map to KIND_PRESS.
     */
    private int pressKindOf(PressType pressType) {
        switch (pressType) {
            case LONG:
                return KIND_LONG_PRESS;
            case DOUBLE:
                return KIND_DOUBLE_PRESS;
            case SHORT:
            default:
                return KIND_PRESS;
        }
    }

    /**
     * Only FOCUS_GAINED maps to KIND_FOCUS_GAINED; every other value is treated as focus lost.
     */
    private int focusKindOf(FocusChange focusChange) {
        switch (focusChange) {
            case FOCUS_GAINED:
                return KIND_FOCUS_GAINED;
            case FOCUS_LOST:
            default:
                return KIND_FOCUS_LOST;
        }
    }

    public enum FocusChange {
        FOCUS_GAINED, FOCUS_LOST;

        /**
         * Enum.valueOf matches names exactly and case-sensitively; an unknown name throws
         * IllegalArgumentException and a null name throws NullPointerException.
         */
        public static FocusChange fromName(String name) {
            return Enum.valueOf(FocusChange.class, name);
        }
    }

    public enum PressType {
        SHORT, LONG, DOUBLE;

        public static PressType fromName(String name) {
            return Enum.valueOf(PressType.class, name);
        }
    }

    /**
     * Fling velocity on both axes, stored under the fling key of the scroll object.
     */
    public static class VelocityData implements ScrollListEncoder.JsonSerializable {
        public final float velocityX;
        public final float velocityY;

        public VelocityData(float velocityX, float velocityY) {
            this.velocityX = velocityX;
            this.velocityY = velocityY;
        }

        @Override
        public JSONObject toJson() {
            JsonObject jsonObj = new JsonObject();
            jsonObj.put("velocityX", velocityX);
            jsonObj.put("velocityY", velocityY);
            return jsonObj;
        }
    }

    /**
     * One scroll step's distance on both axes; ScrollListEncoder turns a list of these into the
     * scrolls entry.
     */
    public static class ScrollDistance implements ScrollListEncoder.JsonSerializable {
        public final float distanceX;
        public final float distanceY;

        public ScrollDistance(float distanceX, float distanceY) {
            this.distanceX = distanceX;
            this.distanceY = distanceY;
        }

        @Override
        public JSONObject toJson() {
            JsonObject jsonObj = new JsonObject();
            jsonObj.put("distanceX", distanceX);
            jsonObj.put("distanceY", distanceY);
            return jsonObj;
        }
    }

    /**
     * Checked exception thrown by the string-based constructor when the kind is not a press kind.
     */
    public static class InvalidEventException extends Exception {
        public InvalidEventException(String message) {
            super(message);
        }
    }
}
