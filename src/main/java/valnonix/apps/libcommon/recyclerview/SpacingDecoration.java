/*
 * Surrounds each RecyclerView item with fixed spacing: the horizontal amount on both sides, the
 * vertical amount below, and also above only for adapter position 0. Dimensions are resolved once
 * in the constructor and truncated to int pixels.
 */
package valnonix.apps.libcommon.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private int verticalSpacing;
	private int horizontalSpacing;

	public SpacingDecoration(Context context, @DimenRes int vSpacing, @DimenRes int hSpacing) {
		verticalSpacing = (int)context.getResources().getDimension(vSpacing);
		horizontalSpacing = (int)context.getResources().getDimension(hSpacing);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		int top = 0;
		// With vertical spacing 16, the first item gets 16 above and below and later items get 0
		// above and 16 below, so every gap, including both list ends, is 16.
		if (parent.getChildAdapterPosition(view) == 0) {
			top = verticalSpacing;
		}
		outRect.set(horizontalSpacing, top, horizontalSpacing, verticalSpacing);
	}
}
