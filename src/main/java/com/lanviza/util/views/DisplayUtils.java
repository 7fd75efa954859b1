/*
 * Inspects and summarises Android view trees. Recursive walkers collect views by type, id or
 * class-name prefix, count the ones on screen, find the deepest view or scrollable container under
 * a screen point, and build string dumps, XPath-like paths and joined text or content
 * descriptions. buildViewHierarchy turns root views into a ViewHierarchy tree clipped to a
 * width-by-height rectangle. It masks the text of hidden or password views and fills a
 * caller-supplied set with the visible text it read. Positions come from getLocationOnScreen and
 * measured sizes, so results mean something only after layout; RecyclerView support is resolved
 * lazily by class name.
 */
package com.lanviza.util.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.SdkInfo;
import com.lanviza.util.app.AppInfo;
import com.lanviza.util.common.CollectionUtils;
import com.lanviza.util.common.Predicate;
import com.lanviza.util.common.ReflectionUtils;
import com.lanviza.util.widgets.TargetViewClasses;
import com.lanviza.screenshot.HiddenViewRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static helpers; the shared state is viewIdCounter for pre-API-17 id generation and
 * the two RecyclerView lookup fields.
 */
public class DisplayUtils {

	/**
	 * A TextView counts as a password field when all bits of one of these masks are set in its
	 * input type. The text mask is 0x1|0x80 = 0x81, so a visible-password type 0x91 also matches,
	 * because 0x91 & 0x81 = 0x81; the number mask is 0x2|0x10 = 0x12.
	 */
	public static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_PASSWORD;

	public static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER
			| InputType.TYPE_NUMBER_VARIATION_PASSWORD;

	/**
	 * Next id handed out by generateViewId below API 17; it cycles through 1..0xFFFFFF, and
	 * compareAndSet keeps concurrent callers from getting the same value.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

	/**
	 * Becomes true only once a RecyclerView class loads; if neither name resolves it stays false,
	 * so every later call repeats both lookups and recyclerViewClass stays null.
	 */
	private static boolean recyclerViewChecked = false;
	/**
	 * Checked with isAssignableFrom, so subclasses of RecyclerView also count.
	 */
	private static Class recyclerViewClass;

	private static void ensureRecyclerViewClass() {
		if (recyclerViewChecked) {
			return;
		}
		// The AndroidX name is tried first, and the support-library name only when that class is
		// absent.
		try {
			recyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
			recyclerViewChecked = true;
		} catch (ClassNotFoundException e) {
			try {
				recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
				recyclerViewChecked = true;
			} catch (ClassNotFoundException ignored) {
				return;
			}
		}
	}

	/**
	 * Writes one line per view, indented by four spaces per depth level, then recurses into
	 * ViewGroup children in index order. Surface markers come before the "(x,y wxh)" part and the
	 * flag tags after it, so a hidden child of a root at depth 1 reads "    class #id  (x,y wxh)
	 * visibility=8 !isShown".
	 */
	private static String buildViewTree(final View view, final int indent) {
		final StringBuilder sb = new StringBuilder(32);
		for (int i = 0; i < indent; ++i) {
			sb.append(' ');
		}
		sb.append(view.getClass().toString());
		sb.append(" #").append(view.getId()).append(' ');

		int[] location = new int[2];
		view.getLocationOnScreen(location);

		String tags = "";

		if (view instanceof TextView) {
			tags = tags + " TextView.text='" + ((TextView) view).getText() + "'";
		}

		if (view.willNotCacheDrawing()) {
			tags += " willNotCacheDrawing";
		}
		if (view.willNotDraw()) {
			tags = tags + " willNotDraw";
		}
		if (view.getVisibility() != View.VISIBLE) {
			tags = tags + " visibility=" + view.getVisibility();
		}
		if (!view.isShown()) {
			tags += " !isShown";
		}
		// GLSurfaceView extends SurfaceView, so such a view gets both the " GLSurfaceView" and "
		// SurfaceView" markers.
		if (view instanceof GLSurfaceView) { // OpenGL rendered content.
			sb.append(" GLSurfaceView");

		}
		if (view instanceof SurfaceView) {
			sb.append(" SurfaceView");
			String className = view.getClass().getName();
			if (className.startsWith("maps.")) { // Google Maps SDK.
				sb.append(" GoogleMaps");
			}
		}
		// TextureView exists only from API 14, hence the version guard before the instanceof test.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && view instanceof TextureView) {
			sb.append(" TextureView");
		}

		sb.append(" (").append(location[0]).append(",").append(location[1])
				.append(" ").append(view.getMeasuredWidth()).append("x")
				.append(view.getMeasuredHeight()).append(")").append(tags);

		if (view instanceof WebView) {
			WebView web = (WebView) view;
			sb.append(" url: ").append(web.getUrl());
		}

		sb.append("\n");

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				sb.append(buildViewTree(viewGroup.getChildAt(i), indent + 4));
			}
		}

		return sb.toString();
	}

	public static String dumpViewTree(final View view) {
		return buildViewTree(view, 0);
	}

	/**
	 * Returns an empty list when the view is not shown. Otherwise it returns the class name and,
	 * for a ViewGroup, a list over the shown direct children. A child ViewGroup appears as its
	 * full dumpViewTree string, which also lists its hidden descendants; a leaf child appears as
	 * its class name.
	 */
	public static List visibleViewSummary(final View view) {
		ArrayList<Object> summary = new ArrayList<Object>();
		if (!view.isShown()) {
			return summary;
		}

		summary.add(view.getClass().getName());

		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			ArrayList shownChildren = new ArrayList();
			for (int i = 0; i < parent.getChildCount(); ++i) {
				View child = parent.getChildAt(i);
				if (!child.isShown()) {
					continue;
				}

				if (child instanceof ViewGroup) {
					shownChildren.add(dumpViewTree(child));
				} else {
					shownChildren.add(child.getClass().getName());
				}
			}
			summary.add(shownChildren);
		}

		return summary;
	}

	/**
	 * Pre-order depth-first walk that appends to the caller's list and returns that same list;
	 * isInstance makes subclasses and the root itself match.
	 */
	private static List collectInstances(final View view, final Class theType, final List list) {
		if (theType.isInstance(view)) {
			list.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0, l = viewGroup.getChildCount(); i < l; ++i) {
				collectInstances(viewGroup.getChildAt(i), theType, list);
			}
		}

		return list;
	}
	/**
	 * Looks only at direct children, with subclasses of theType matching; a parent that is not a
	 * ViewGroup yields an empty list.
	 */
	private static List<View> directChildrenOfType(final View parent, final Class theType) {
		final List<View> list = new LinkedList<View>();
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			for (int i = 0, l = viewGroup.getChildCount(); i < l; ++i) {
				if (theType.isInstance(viewGroup.getChildAt(i))) {
					list.add(viewGroup.getChildAt(i));
				}
			}
		}
		return list;
	}
	public static <T> List<T> findViewsOfType(final View view, final Class<T> theType) {
		final List list = new ArrayList<T>();
		return collectInstances(view, theType, list);
	}

	/**
	 * Sums matches per root, so a view reachable from two roots in the list is counted twice.
	 */
	public static <T> int countViewsOfType(final List<View> rootViews, final Class<T> theType) {
		int count = 0;
		for (View view : rootViews) {
			count += findViewsOfType(view, theType).size();
		}
		return count;
	}

	public static <T> int countOnScreenViewsOfType(final List<View> rootViews, final Class<T> theType) {
		return countOnScreenViewsUpTo(rootViews, theType, Integer.MAX_VALUE);
	}

	/**
	 * Returns as soon as the count reaches maxCount. With maxCount 3 and five visible buttons it
	 * returns 3, and with maxCount 0 or less the first on-screen match already returns 1.
	 */
	public static <T> int countOnScreenViewsUpTo(final List<View> rootViews, final Class<T> theType, final int maxCount) {
		int count = 0;
		for (View view : rootViews) {
			List<T> list = findViewsOfType(view, theType);
			for (T thing : list) {
				if (!(thing instanceof View) || !isOnScreen((View) thing)) {
					continue;
				}
				count += 1;
				if (count >= maxCount) {
					return count;
				}
			}
		}
		return count;
	}

	/**
	 * Matches the fully qualified class name, so the prefix "android.widget." matches
	 * android.widget.Button but not a subclass declared in another package.
	 */
	private static List collectByClassNamePrefix(final View view, final String prefix, final List list) {
		if (view.getClass().getName().startsWith(prefix)) {
			list.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0, l = viewGroup.getChildCount(); i < l; ++i) {
				collectByClassNamePrefix(viewGroup.getChildAt(i), prefix, list);
			}
		}

		return list;
	}

	public static <T> List<T> findViewsByClassName(final View view, final String prefix) {
		return collectByClassNamePrefix(view, prefix, new ArrayList());
	}

	/**
	 * Returns the index of a view among its parent's children, or 0 if not found.
	 */
	public static int indexInParent(final View view) {
		// The view must have a ViewGroup parent; for a detached view the cast result is null and
		// getChildCount throws.
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = 0, l = parent.getChildCount(); i < l; ++i) {
			if (parent.getChildAt(i) == view) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns true if a view is inside another
	 */
	public static boolean containsView(View ancestor, final View child) {
		// Uses identity comparison and a depth-first search, so a view counts as containing
		// itself.
		if (ancestor == child) {
			return true;
		}
		if (ancestor instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) ancestor;
			final int childrenCount = parent.getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				View childView = parent.getChildAt(i);
				if (containsView(childView, child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the root of a View.
	 * 
	 * @param view
	 *            The view to start the search from
	 * @return The root view
	 */
	public static View findRootView(final View view) {
		View curr = view;
		while ((curr.getRootView() != null) && (curr != curr.getRootView())) {
			curr = curr.getRootView();
		}
		return curr;
	}

	/**
	 * Same pre-order traversal as collectInstances; an empty list means no view carries the id.
	 */
	public static List<View> findViewsById(final View view, final int id) {
		List<View> list = new ArrayList<View>();
		collectViewsById(view, id, list);
		return list;
	}

	private static List<View> collectViewsById(final View view, final int id, final List<View> list) {
		if (view.getId() == id) {
			list.add(view);
		}

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				collectViewsById(viewGroup.getChildAt(i), id, list);
			}
		}

		return list;
	}

	/**
	 * Each root becomes a child of a synthetic "app" node sized width by height. A root subtree is
	 * dropped when it is not visible or does not meet the rectangle (0,0,width,height), or when
	 * building it throws. Text already added to textOnScreen before such an exception stays in the
	 * set.
	 */
	public static ViewHierarchy buildViewHierarchy(List<View> targetViews, final HiddenViewRegistry hiddenViews, final int width, final int height, Set<String> textOnScreen) {
		final Rect rect = new Rect(0, 0, width, height);
		final ViewHierarchy root = new ViewHierarchy();
		root.setClassName("app");
		root.setWidth(width);
		root.setHeight(height);

		for (View targetView : targetViews) {
			try {
				ViewHierarchy node = buildHierarchyNode(targetView, hiddenViews, rect, textOnScreen);
				if (isVisibleInBounds(node, rect)) {
					root.addChild(node);
				}
			} catch (Exception e) {
				// Skip node
			}
		}

		return root;
	}

	/**
	 * Copies position, measured size, visibility, description, resource name, alpha, focus and
	 * enabled state, then text for TextViews, then recurses. A child is attached only if it passes
	 * isVisibleInBounds, so a dropped child takes its whole subtree with it.
	 */
	private static ViewHierarchy buildHierarchyNode(
			final View view,
			final HiddenViewRegistry hiddenViews, final Rect rect,
           Set<String> textOnScreen
	) {
		final int[] location = new int[2];

		final ViewHierarchy node = new ViewHierarchy();
		node.setClassName(view.getClass().toString());
		node.setVisibility(view.getVisibility());
		view.getLocationOnScreen(location);
		node.setX(location[0]);
		node.setY(location[1]);
		node.setWidth(view.getMeasuredWidth());
		node.setHeight(view.getMeasuredHeight());

		String contentDescription = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
		node.setContentDescription(contentDescription);

		node.setResourceName(DisplayUtils.getResourceName(view));

		// View.getAlpha exists from API 11, but it is read only from API 14. Older devices report
		// fully opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			node.setAlpha(view.getAlpha());
		} else {
			node.setAlpha(1.0f);
		}

		node.setFocusable(view.isFocusable());
		node.setEnabled(view.isEnabled());

		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Hidden text views or those with password or PIN type input are always hidden
			if (hiddenViews.isHidden(view) || (textView.getInputType() & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
					|| (textView.getInputType() & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE) {
				// The masked value replaces the real text, and in this branch nothing is added to
				// textOnScreen.
				node.setText("*****");
			} else {
				String text = textView.getText() == null ? "" : textView.getText().toString();
				node.setText(text);

				// Only text from nodes inside the visible rectangle is added to textOnScreen.
				// The node has no children yet, so the test uses its own visibility and bounds.
				if (textView.getText() != null && isVisibleInBounds(node, rect)) {
					textOnScreen.add(textView.getText().toString());
				}
			}
		}

		// The hidden flag is set for every view, not only TextViews, from the same registry check
		// used for masking.
		if (hiddenViews.isHidden(view)) {
			node.setHidden(true);
		} else {
			node.setHidden(false);
		}

		if (view instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) view;
			for (int i = 0; i < parent.getChildCount(); ++i) {
				final View child = parent.getChildAt(i);

				// Hidden children are recorded with geometry and state only, with no text, content
				// description or descendants, so nothing inside them reaches textOnScreen.
				if (hiddenViews.isHidden(child)) {
					// The node is built by hand rather than by recursion, so the child's content
					// description, text and descendants are never read.
					final ViewHierarchy hiddenNode = new ViewHierarchy();
					hiddenNode.setClassName(child.getClass().toString());
					hiddenNode.setVisibility(child.getVisibility());
					int[] childLocation = new int[2];
					child.getLocationOnScreen(childLocation);
					hiddenNode.setX(childLocation[0]);
					hiddenNode.setY(childLocation[1]);
					hiddenNode.setWidth(child.getMeasuredWidth());
					hiddenNode.setHeight(child.getMeasuredHeight());

					hiddenNode.setResourceName(DisplayUtils.getResourceName(child));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						hiddenNode.setAlpha(child.getAlpha());
					} else {
						hiddenNode.setAlpha(1.0f);
					}

					hiddenNode.setFocusable(child.isFocusable());
					hiddenNode.setEnabled(child.isEnabled());
					hiddenNode.setHidden(true);

					if (isVisibleInBounds(hiddenNode, rect)) {
						node.addChild(hiddenNode);
					}
				} else {
					ViewHierarchy childNode = buildHierarchyNode(child, hiddenViews, rect, textOnScreen);
					if (isVisibleInBounds(childNode, rect)) {
						node.addChild(childNode);
					}
				}
			}
		}

		return node;
	}

	/**
	 * Keeps a node only when ViewHierarchy reports it visible and intersecting the rectangle.
	 */
	private static boolean isVisibleInBounds(ViewHierarchy node, Rect rect) {
		if (!node.isVisible()) {
			return false;
		}
		if (!node.intersects(rect)) {
			return false;
		}
		return true;
	}

	/**
	 * Bounds are half-open. A view at (100,200) measured 50x40 contains x 100..149 and y 200..239,
	 * so the point (150,210) is rejected.
	 */
	private static boolean containsPoint(final View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Quickly reject any points that aren't within the view scope.
		if (x < location[0] || y < location[1]) {
			return false;
		}

		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		return x < location[0] + width && y < location[1] + height;
	}

	/**
	 * Searches through the view hierarchy and finds the most specific view 
	 * drawn at the given screen position.
	 * 
	 * @param parent
	 *            The view to start the search from
	 * @param x
	 *            Screen coordinate
	 * @param y
	 *            Screen coordinate
	 * @return The most specific view currently drawn on screen at given
	 *         position, or null if the position is outside the parent.
	 */
	public static View findDeepestViewAt(View parent, int x, int y) {
		// Children are tried in index order, and the first whose bounds contain the point is
		// descended into, even if a later sibling overlaps it. Child visibility is not checked,
		// and a matching child with no deeper match is returned itself.
		if (parent == null) {
			return null;
		}
		if (!containsPoint(parent, x, y)) {
			return null;
		}
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = group.getChildAt(i);
				if (containsPoint(child, x, y)) {
					return DisplayUtils.findDeepestViewAt(child, x, y);
				}
			}
		}
		return parent;
	}

	/**
	 * Finds one scrollable view at the given location.
	 * 
	 * @param parent
	 *            The root view to traverse from
	 * @param x
	 *            Screen coordinate
	 * @param y
	 *            Screen coordinate
	 * @return Returns an instance of ScrollView, ListView or RecyclerView if found nearby.
	 */
	public static View findScrollableAt(View parent, int x, int y) {
		ensureRecyclerViewClass();
		// findDeepestViewAt returns null for a point outside parent, and findScrollableAncestor
		// then returns null as well.
		final View child = findDeepestViewAt(parent, x, y);
		return findScrollableAncestor(child);
	}

	/**
	 * Starts at the given view itself and walks up through parents. ScrollView and ListView
	 * (including subclasses) and the resolved RecyclerView class end the walk.
	 */
	public static View findScrollableAncestor(View child) {
		ensureRecyclerViewClass();
		View view = child;
		while (view != null) {
			if (view instanceof ScrollView) {
				return view;
			}

			if (view instanceof ListView) {
				return view;
			}

			if (recyclerViewClass != null && recyclerViewClass.isAssignableFrom(view.getClass())) {
				return view;
			}

			// We are hitting the top of hierarchy
			if (!(view.getParent() instanceof View)) {
				// The window's top parent is a ViewParent but not a View, and a detached view has
				// a null parent; both end the walk with null.
				return null;
			}

			view = (View) view.getParent();
		}
		return null;
	}

	public static boolean isRecyclerView(View view) {
		ensureRecyclerViewClass();
		return recyclerViewClass != null && recyclerViewClass.isAssignableFrom(view.getClass());
	}

	/**
	 * Reads the first visible position through reflection: getLayoutManager, then
	 * findFirstVisibleItemPosition on whatever layout manager is set. A non-RecyclerView, a null
	 * layout manager or one lacking that method all return -1, the same value RecyclerView uses
	 * for no position.
	 */
	public static int firstVisibleRecyclerPosition(View view) {
		if (!isRecyclerView(view)) {
			return -1;
		}
		try {
			Object layoutManager = ReflectionUtils.findMethod(view.getClass(), "getLayoutManager").invoke(view);
			Method findFirstVisibleItemPosition = ReflectionUtils.findMethod(layoutManager.getClass(), "findFirstVisibleItemPosition");
			return (Integer) findFirstVisibleItemPosition.invoke(layoutManager);
		} catch (Throwable ignore) {
			return -1;
		}
	}

	/**
	 * Falls back from non-empty text to non-empty content description to resource name. It returns
	 * null only for a null view and "" when nothing is found.
	 */
	public static String getViewLabel(View v) {
		if (v == null) {
			return null;
		}
		CharSequence text = null;
		if (v instanceof TextView) {
			text = ((TextView) v).getText();
			if (TextUtils.isEmpty(text)) {
				text = null;
			}
		}
		if (text == null) {
			text = v.getContentDescription();
			if (TextUtils.isEmpty(text)) {
				text = null;
			}
		}
		if (text == null) {
			// try resource name
			text = DisplayUtils.getResourceName(v);
		}
		return text == null ? "" : text.toString();
	}

	/**
	 * A null view gives null, while a non-TextView or empty text gives "".
	 */
	public static String getTextOrEmpty(View v) {
		if (v == null) {
			return null;
		}
		CharSequence text = null;
		if (v instanceof TextView) {
			text = ((TextView) v).getText();
			if (TextUtils.isEmpty(text)) {
				text = null;
			}
		}
		return text == null ? "" : text.toString();
	}

	/**
	 * Resource lookup runs only with a context and an id other than 0 and NO_ID (-1); otherwise
	 * the result is "". When the lookup throws, for example for a generated id 26, the result is
	 * the package name plus ":id/0x1A". If reading the package name itself throws, the prefix
	 * stays "" and the result is ":id/0x1A".
	 */
	public static String getResourceName(View v) {
		final Context context = v.getContext();
		int id = v.getId();
		String name = "";
		String pkgName = "";
		try {
			if (context != null && id != 0 && id != View.NO_ID) {
				pkgName = AppInfo.getPackageName(context);
                name = context.getResources().getResourceName(id).replace(":id\\/", ":id/");
				return TextUtils.isEmpty(name) ? null : name;
			}
		} catch (Throwable ignored) {
			return pkgName + ":id/0x" + Integer.toHexString(id).toUpperCase();
		}
		return name;
	}

	/**
	 * API 17+ delegates to the framework. Below that, a compare-and-set loop reads the counter,
	 * computes the next value and retries if another thread changed it first. It returns the value
	 * read, so the first id is 1 and 0 is never returned.
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		}

		// Ids wrap around within 24 bits
		for (;;) {
			final int result = viewIdCounter.get();
			int newValue = result + 1;
			if (newValue > 0xFFFFFF) {
				newValue = 1;
			}
			if (viewIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Converts a DP unit into pixels, for the current screen density.
	 */
	public static float dpToPx(Context context, float dp) {
		// The result is dp times display density; at density 2.75, 16dp becomes 44px.
		Resources r = context.getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Pairs every view whose class name starts with the target prefix, in pre-order, with its
	 * screen bounds.
	 */
	public static List<ViewInfo> collectViewInfos(View rootView) {
		List<ViewInfo> result = new ArrayList<ViewInfo>();
		String classNamePrefix = TargetViewClasses.CLASS_NAME_PREFIX;

		List<View> views = DisplayUtils.findViewsByClassName(rootView, classNamePrefix);
		for (View child : views) {
			Rect bounds = getScreenBounds(child);
			result.add(new ViewInfo(classNamePrefix, child, bounds));
		}

		return result;
	}

	public static float getScreenCoverage(View view) {
		float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		float screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

		float width = view.getMeasuredWidth();
		float height = view.getMeasuredHeight();

		float area = width * height;

		// Divides measured area by system display area; a 540x960 view on a 1080x1920 display
		// gives 0.25. A view larger than the display, such as long scroll content, gives more than
		// 1.
		return area / (screenWidth * screenHeight);
	}

	/**
	 * Uses window coordinates, unlike getScreenBounds; right and bottom are exclusive edges built
	 * from the measured size.
	 */
	public static Rect getWindowBounds(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		final int l = location[0];
		final int t = location[1];
		final int r = l + view.getMeasuredWidth();
		final int b = t + view.getMeasuredHeight();
		return new Rect(l, t, r, b);
	}

	public static Rect getScreenBounds(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		final int l = location[0];
		final int t = location[1];
		final int r = l + view.getMeasuredWidth();
		final int b = t + view.getMeasuredHeight();
		return new Rect(l, t, r, b);
	}

	/**
	 * Uses the laid-out height rather than the measured height, and returns 0 for an empty list.
	 */
	public static int maxHeight(List<View> elements) {
		int max = 0;
		for (View element : elements) {
			if (max < element.getHeight()) {
				max = element.getHeight();
			}
		}
		return max;
	}

	public static int maxWidth(List<View> elements) {
		int max = 0;
		for (View element : elements) {
			if (max < element.getWidth()) {
				max = element.getWidth();
			}
		}
		return max;
	}

	/**
	 * Keeps shown views. On API 21+ it sorts them by ascending Z, so the view drawn on top comes
	 * last; Collections.sort is stable, so equal Z values keep their input order. Below API 21 the
	 * input order is kept.
	 */
	public static List<View> visibleSortedViews(final View[] views) {
		if ((views == null) || (views.length == 0)) {
			return new ArrayList<View>();
		}
		List<View> list = CollectionUtils.filter(views, new Predicate<View>() {
			@Override
			public boolean accept(View view) {
				return view.isShown();
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Collections.sort(list, new Comparator<View>() {
				@Override
				public int compare(View lhs, View rhs) {
					float lz = lhs.getZ();
					float rz = rhs.getZ();
					return Float.compare(lz, rz);
				}
			});
		}
		return list;
	}

	/**
	 * Always "" below API 23, where View.getAccessibilityClassName does not exist.
	 */
	public static String getAccessibilityClassName(View view) {
		String name = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			name = view.getAccessibilityClassName().toString();
			if (TextUtils.isEmpty(name)) {
				name = "";
			}
		}
		return name;
	}

	/**
	 * Only String tags are returned; any other tag object, or no tag, yields "".
	 */
	public static String getTagString(View v) {
		String tag = "";
		if ((v != null) && (v.getTag() != null) && ((v.getTag() instanceof String))) {
			tag = v.getTag().toString();
		}
		return tag;
	}

	public static String getContentDescriptionText(View v) {
		String description = "";
		if ((v != null) && (v.getContentDescription() != null)) {
			description = v.getContentDescription().toString();
		}
		return description;
	}

	public static String extractText(ViewGroup view) {
		return extractText(view, false, null);
	}

	/**
	 * Joins leaf labels depth-first with single spaces and trims the ends. In visibleOnly mode a
	 * child must be on screen and inside area (any child passes when area is null), and a
	 * ViewGroup that fails skips its whole subtree. Leaves go through getViewLabel, so they fall
	 * back to description or resource name. Any throwable discards the partial text and returns
	 * "".
	 */
	public static String extractText(ViewGroup group, boolean visibleOnly, ViewGroup area) {
		if (group == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				boolean insideArea = isVisibleWithin(area, child);
				boolean childOnScreen = isOnScreen(child);
				if ((!visibleOnly) || ((childOnScreen) && (insideArea))) {
					String txt;
					if ((child instanceof ViewGroup)) {
						txt = extractText((ViewGroup) child, visibleOnly, area);
					} else {
						txt = getViewLabel(child);
					}
					if (txt != null) {
						sb.append(txt).append(" ");
					}
				}
			}
			return sb.toString().trim();
		} catch (Throwable t) {
			Log.d(SdkInfo.sdkName, "Cannot extract text from " + group.getClass().getName(), t);
		}
		return "";
	}

	public static String extractContentDescriptions(ViewGroup group) {
		return extractContentDescriptions(group, false, null);
	}

	/**
	 * Same walk and filter as extractText, but leaves contribute only their content description.
	 */
	public static String extractContentDescriptions(ViewGroup group, boolean visibleOnly, ViewGroup area) {
		if (group == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				boolean insideArea = isVisibleWithin(area, child);
				boolean childOnScreen = isOnScreen(child);
				if ((!visibleOnly) || ((childOnScreen) && (insideArea))) {
					String txt;
					if ((child instanceof ViewGroup)) {
						txt = extractContentDescriptions((ViewGroup) child, visibleOnly, area);
					} else {
						txt = getContentDescriptionText(child);
					}
					if (txt != null) {
						sb.append(txt).append(" ");
					}
				}
			}
			return sb.toString().trim();
		} catch (Throwable t) {
			Log.d(SdkInfo.sdkName,
					"Cannot extract content description from " + group.getClass().getName(), t);
		}
		return "";
	}

	public static Rect getGlobalVisibleBounds(View v) {
		Rect bounds = new Rect();
		v.getGlobalVisibleRect(bounds);
		return bounds;
	}

	public static Rect getLocalVisibleBounds(View v) {
		Rect bounds = new Rect();
		v.getLocalVisibleRect(bounds);
		return bounds;
	}

	/**
	 * True when the view is shown and its global visible rectangle overlaps the system display
	 * rectangle. Rect.intersect needs a positive overlap, so a rectangle touching only an edge
	 * counts as off screen.
	 */
	public static boolean isOnScreen(View v) {
		if ((v == null) || (!v.isShown())) {
			return false;
		}
		Rect bounds = getGlobalVisibleBounds(v);
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		Rect screen = new Rect(0, 0, w, h);
		return bounds.intersect(screen);
	}

	/**
	 * A null parent counts as within. Otherwise the result is getLocalVisibleRect's return value,
	 * and r serves as its output rectangle.
	 */
	public static boolean isVisibleWithin(ViewGroup parent, View child) {
		if (parent != null) {
			Rect r = new Rect();
			parent.getHitRect(r);
			return child.getLocalVisibleRect(r);
		}
		return true;
	}

	/**
	 * Returns a path that uniquely identifies a view within its View tree.
	 */
	public static String getXPath(View view, boolean includeContentContainer) {
		if (view == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		while (view != null) {
			int reachedContent = 0;
			StringBuilder innerSb = new StringBuilder();
			innerSb.append("/");
			// A view directly under the android:id/content container ends the path. When
			// includeContentContainer is set, the content container and its parent are prepended
			// with their indices. The loop stops there, so the window decor above them is never
			// included.
			if ((view.getParent() instanceof ViewGroup)) {
				ViewGroup viewGroup = (ViewGroup) view.getParent();
				// Matching uses the resource name of the parent, so only a container whose id
				// resolves to android:id/content stops the walk.
				if (getResourceName(viewGroup).equals("android:id/content")) {
					if ((viewGroup.getParent() instanceof View)) {
						if (includeContentContainer) {
							innerSb.append(viewGroup.getParent().getClass().getName());
							int contentParentIndex = indexAmongSameClassSiblings((View) viewGroup.getParent());
							innerSb.append("[").append(contentParentIndex + 1).append("]/");
							innerSb.append(viewGroup.getClass().getName());
							innerSb.append("[").append(indexAmongSameClassSiblings(viewGroup) + 1).append("]/");
						}
						reachedContent = 1;
					}
				}
				innerSb.append(view.getClass().getName());
				innerSb.append("[");
				innerSb.append(indexAmongSameClassSiblings(view) + 1);
				innerSb.append("]");
				if (reachedContent == 0) {
					view = (View) view.getParent();
				} else {
					view = null;  // break loop
				}
			} else {
				view = null; // break loop
			}
			sb.insert(0, innerSb.toString());
		}
		// The final slash, together with the slash each segment starts with, produces the leading
		// "//".
		sb.insert(0, "/");
		return sb.toString();
	}

	/**
	 * Gives a 0-based index among direct siblings that are instances of this view's class, or -1
	 * if absent. Subclasses count, so among children [TextView, Button, TextView] the last
	 * TextView gets index 2, because Button extends TextView.
	 */
	private static int indexAmongSameClassSiblings(View view) {
		Class cls = view.getClass();
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		List<View> siblingsWithSameClass = directChildrenOfType(viewGroup, cls);
		int count = 0;
		for (View sibling : siblingsWithSameClass) {
			if (sibling.equals(view)) {
				return count;
			}
			count++;
		}
		return -1;
	}

	/**
	 * Returns true for the same array or both null and false when only one is null. Otherwise it
	 * compares element by element with Rect.equals, and a null element in x throws.
	 */
	public static boolean sameRects(Rect[] x, Rect[] y) {
		if (x == y) {
			return true;
		}
		if ((x == null) || (y == null)) {
			return false;
		}
		if (x.length != y.length) {
			return false;
		}
		for (int i = 0; i < x.length; ++i) {
			Rect a = x[i];
			Rect b = y[i];
			if (!a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same pre-order walk as findViewsById, but a null root gives an empty list and the result is
	 * a LinkedList.
	 */
	public static List<View> findViewsByIdOrdered(View root, final int id) {
		List<View> result = new LinkedList<View>();
		collectViewsByIdOrdered(root, id, result);
		return result;
	}

	private static void collectViewsByIdOrdered(View root, final int id, final List<View> list) {
		if (root == null) {
			return;
		}
		if (root.getId() == id) {
			list.add(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			for (int i = 0, l = viewGroup.getChildCount(); i < l; ++i) {
				collectViewsByIdOrdered(viewGroup.getChildAt(i), id, list);
			}
		}
	}

	/**
	 * Branches on API level. Below 28 the editor's mCursorDrawable array gets two separately
	 * loaded drawables tinted with SRC_IN, and on 28 its single mDrawableForCursor gets one. Above
	 * 28 the color is not used and the cursor drawable is cleared through the public setter, which
	 * exists from API 29. Any reflection or lookup failure is swallowed, and the cursor stays as
	 * it was.
	 */
	@SuppressWarnings("ConstantConditions, PrimitiveArrayArgumentToVarargsMethod")
	public static void tintCursor(EditText editText, int color) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				// mCursorDrawableRes
				Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
				cursorDrawableResField.setAccessible(true);
				int cursorDrawableRes = cursorDrawableResField.getInt(editText);

				Field editorField = TextView.class.getDeclaredField("mEditor");
				editorField.setAccessible(true);
				Object editor = editorField.get(editText);
				Class<?> clazz = editor.getClass();
				Resources res = editText.getContext().getResources();
				Field cursorDrawableField = clazz.getDeclaredField("mCursorDrawable");
				cursorDrawableField.setAccessible(true);
				Drawable[] drawables = {res.getDrawable(cursorDrawableRes), res.getDrawable(cursorDrawableRes)};
				drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
				drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
				cursorDrawableField.set(editor, drawables);
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
				// mCursorDrawableRes
				Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
				cursorDrawableResField.setAccessible(true);
				int cursorDrawableRes = cursorDrawableResField.getInt(editText);
				// Get the editor
				Field editorField = TextView.class.getDeclaredField("mEditor");
				editorField.setAccessible(true);
				Object editor = editorField.get(editText);
				// Get the drawable and set a color filter
				Class<?> clazz = editor.getClass();
				Resources res = editText.getContext().getResources();
				Field cursorDrawableField = clazz.getDeclaredField("mDrawableForCursor");
				cursorDrawableField.setAccessible(true);
				Drawable drawable = res.getDrawable(cursorDrawableRes);
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				cursorDrawableField.set(editor, drawable);
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				// Clear the cursor drawable
				editText.setTextCursorDrawable(null);
			}
		} catch (Throwable ignore) { }
	}

}
