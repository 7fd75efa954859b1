/*
 * Builds a hidden, vertical drawing board: on API 21+ a filler strip in the header color, then the
 * tool panel, then a frame stacking a SketchView over an ImageView showing the bitmap. Tool panel
 * events go to the sketch view (color) or to FeedbackCallback (apply, discard, close). A layout
 * listener on the image keeps the sketch bitmap, and on API 17+ the sketch view's size, matched to
 * the image. show and hide toggle visibility, and captureBitmap renders the framed image with its
 * strokes.
 */
package com.lanviza.feedback.shake.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.feedback.ui.FeedbackTheme;
import com.lanviza.localization.text.Localizer;
import com.lanviza.utils.system.SystemBars;

/**
 * Implementation for a drawing board layout.
 *
 */
@SuppressWarnings("deprecation")
public class DrawingBoardLayout extends LinearLayout {
	/**
	 * Used as the localizer key for the container's content description.
	 */
	private static final String DESCRIPTION_TEXT = "Drawing board";

	// Drawing tool panel
	private final DrawingToolPanel toolPanel;
	private final ImageView imageView;
	SketchView sketchView;
	private final FrameLayout container;

	/**
	 * Constructs drawing board.
	 */
	public DrawingBoardLayout(final Activity context,
							  Localizer localizer,
							  Bitmap image,
							  FeedbackTheme theme,
							  final FeedbackCallback callback) {
		super(context);

		// vertical layout
		this.setOrientation(LinearLayout.VERTICAL);

		//Add filler view as a status bar replacement
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final int navigationBarHeight = SystemBars.getNavigationBarHeight(context);
			final int statusBarHeight = SystemBars.getStatusBarHeight(context.getWindow());
			// The filler takes the larger bar height, e.g. a 63 px status bar and a 126 px
			// navigation bar give 126 px; when both are zero no filler is added.
			int fillerHeight = Math.max(statusBarHeight, navigationBarHeight);
			if (fillerHeight > 0) {
				final View filler = new View(context);

				filler.setBackgroundColor(theme.getHeaderBackgroundColor());

				filler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fillerHeight));

				this.addView(filler);
			}
		}

		// drawer tool panel
		toolPanel = new DrawingToolPanel(context, localizer, theme, new DrawingToolListener() {

			@Override
			public void onColorSelected(int color) {
				// The field is read when a color is picked, not captured here; it is assigned
				// further down in this constructor.
				sketchView.setColor(color);
			}

			@Override
			public void onApply() {
				// Apply is two callback calls: the board is closed first, then the drawing is
				// applied.
				callback.closeDrawingBoard();
				callback.applyDrawing();
			}

			@Override
			public void onDiscard() {
				callback.discardDrawing();
			}

			@Override
			public void onClose() {
				callback.closeDrawingBoard();
			}
		});
		addView(toolPanel);

		container = new FrameLayout(context);
		container.setContentDescription(localizer.getString(DESCRIPTION_TEXT));
		imageView = new ImageView(context);
		imageView.setImageBitmap(image);
		imageView.setAdjustViewBounds(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.addView(imageView, params);

		this.setBackgroundColor(theme.getBackgroundColor());

		// hide view
		hide();

		// sketch view
		sketchView = new SketchView(context);
		// Added after the image, so it lies above it in the frame and gets touches first.
		container.addView(sketchView);

		// resize the drawing surface to match the displayed image
		imageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int width = v.getMeasuredWidth();
			int height = v.getMeasuredHeight();
			// On first layout the old bounds are all zero, so an image measured at 1080x1500
			// allocates a 1080x1500 sketch bitmap. A relayout at the same size keeps the bitmap
			// and its strokes; a size change replaces it and drops them.
			if ((width != oldRight - oldLeft) || (height != oldBottom - oldTop)) {
				sketchView.initBitmap(width, height);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// Posted so the size change runs after the current layout pass; below API 17
					// only the bitmap is replaced.
					sketchView.post(new LayoutParamsUpdater(this, width, height));
				}
			}
		});

		// fill parent
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		// Margins are raw pixels, not dp.
		params.setMargins(25, 25, 25, 25);
		addView(container, params);
	}

	/**
	 * Hides the drawer layout.
	 */
	public void hide() {
		setVisibility(GONE);
		invalidate();
		requestLayout();
	}

	/**
	 * Captures this layout into a bitmap.
	 */
	public Bitmap captureBitmap() {
		// Rebuilding the cache makes the capture include strokes drawn since the last capture.
		container.destroyDrawingCache();
		container.buildDrawingCache();
		return Bitmap.createBitmap(container.getDrawingCache());
	}

	/**
	 * Shows the drawer layout.
	 */
	public void show() {
		setVisibility(VISIBLE);
		invalidate();
		requestLayout();
	}

	/**
	 * Clears all the drawings from the canvas.
	 */
	public void clear() {
		sketchView.clear();
	}

	public void setImage(final Bitmap image) {
		// Posted, so the bitmap is set from the view's message queue.
		this.post(() -> {
			if (imageView != null) {
				imageView.setImageBitmap(image);
			}
		});
	}
}
