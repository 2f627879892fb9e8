/*
 * Draws a drawable as a divider between the items of a RecyclerView laid out by a
 * LinearLayoutManager. getItemOffsets reserves a gap the size of the drawable before every item
 * except adapter position 0: on the left for horizontal lists, on top for vertical ones. onDraw
 * then paints the same drawable into the gap after each attached child. The single drawable
 * instance is shared, and its bounds are reset before each draw. The layout manager is cast
 * without a check, so any other manager type throws ClassCastException.
 */
package valnonix.apps.libcommon.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;

	public DividerDecoration(Context context, @DrawableRes int divider) {
		this(AppCompatResources.getDrawable(context, divider));
	}

	public DividerDecoration(Drawable divider) {
		this.divider = divider;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		// Only the first adapter item gets no gap, so there is no divider before the list's start.
		if (parent.getChildAdapterPosition(view) == 0) {
			return;
		}
		int orientation = ((LinearLayoutManager)parent.getLayoutManager()).getOrientation();
		if (orientation == LinearLayoutManager.HORIZONTAL) {
			outRect.left = divider.getIntrinsicWidth();
		}
		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.top = divider.getIntrinsicHeight();
		}
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int orientation = ((LinearLayoutManager)parent.getLayoutManager()).getOrientation();
		if (orientation == LinearLayoutManager.HORIZONTAL) {
			drawVerticalDividers(canvas, parent);
		}
		if (orientation == LinearLayoutManager.VERTICAL) {
			drawHorizontalDividers(canvas, parent);
		}
	}

	/**
	 * For horizontal lists each divider spans the parent's padded height and begins at the child's
	 * right edge plus its right margin; a child ending at 200 with margin 8 and a 2 px wide
	 * drawable gets bounds 208..210.
	 */
	private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
		int top = parent.getPaddingTop();
		int bottom = parent.getHeight() - parent.getPaddingBottom();

		int childCount = parent.getChildCount();
		// Stopping before the last attached child avoids a divider after it, since no following
		// item reserved space there.
		for (int i = 0; i < childCount - 1; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
			int left = child.getRight() + params.rightMargin;
			int right = left + divider.getIntrinsicWidth();
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}

	/**
	 * Mirrors the horizontal case: a child whose bottom is 300 with margin 0 and a 1 px high
	 * drawable gets a divider from y 300 to 301, across the padded width.
	 */
	private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount - 1; i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(canvas);
		}
	}
}
