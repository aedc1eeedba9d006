/*
 * Lays out a centred content view with up to four buttons whose centres sit on the content's
 * corners, each kept inside the holder's bounds. The children are looked up once after inflation
 * and measured with the holder's own specs. onLayout then places the content first and derives
 * every button position from the content's laid-out edges. The content is centred vertically in
 * the space left above a strip of selectorHeight pixels. The top-right button is optional, but
 * onLayout dereferences the other three directly, so they must exist.
 */
package mobi.fenririx.mobile.ui.edit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import mobi.fenririx.common.ui.LayoutUtils;
import mobi.fenririx.mobile.common.R;

public final class PreviewHolder extends ViewGroup {

	private View content;
	private View topLeftButton;
	private View bottomLeftButton;
	private View bottomRightButton;
	private View topRightButton;

	/**
	 * Space reserved below the content for the selector: item size plus its bottom margin, fixed
	 * at construction.
	 */
	private final int selectorHeight;

	public PreviewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = getResources();
		this.selectorHeight = res.getDimensionPixelSize(R.dimen.editPicture_selector_itemSize)
				+ res.getDimensionPixelOffset(R.dimen.editPicture_selector_bottomMargin);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.content = findViewById(R.id.content);
		this.topLeftButton = findViewById(R.id.toggle_shape_button);
		this.bottomLeftButton = findViewById(R.id.editTags_button);
		this.bottomRightButton = findViewById(R.id.showOriginal_button);
		this.topRightButton = findViewById(R.id.toggle_watermark_button);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure sizes the holder from the incoming specs, and the children are then
		// measured against those same specs, so any child may be as large as the holder.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l;
		int maxHeight = b - t;

		int contentLeft = (maxWidth - content.getMeasuredWidth()) / 2;
		// Example: holder 1000 tall, selectorHeight 200, content 600 gives top = (1000 - 200 -
		// 600) / 2 = 100; content taller than the free space clamps to 0 instead of going
		// negative.
		int contentTop = Math.max((maxHeight - selectorHeight - content.getMeasuredHeight()) / 2, 0);
		LayoutUtils.layoutChild(content, contentLeft, contentTop);
		// Read back from the view after it is positioned, so the corner buttons follow the
		// content's actual edges.
		int contentBottom = content.getBottom();
		int contentRight = content.getRight();

		// Offsetting by half the button's size centres it on the corner, e.g. content left 40 and
		// a 100-wide button give max(40 - 50, 0) = 0, clamped to the holder's left edge.
		int topLeftButtonLeft = Math.max(contentLeft - topLeftButton.getMeasuredWidth() / 2, 0);
		int topLeftButtonTop = Math.max(contentTop - topLeftButton.getMeasuredHeight() / 2, 0);
		LayoutUtils.layoutChild(topLeftButton, topLeftButtonLeft, topLeftButtonTop);

		int bottomLeftButtonLeft = Math.max(contentLeft - bottomLeftButton.getMeasuredWidth() / 2, 0);
		// Bottom edges are clamped to maxHeight first and only then turned into a top by
		// subtracting the measured height, so the button never crosses the holder's bottom.
		int bottomLeftButtonBottom = Math.min(contentBottom + bottomLeftButton.getMeasuredHeight() / 2, maxHeight);
		LayoutUtils.layoutChild(bottomLeftButton, bottomLeftButtonLeft, bottomLeftButtonBottom - bottomLeftButton.getMeasuredHeight());

		int bottomRightButtonRight = Math.min(contentRight + bottomRightButton.getMeasuredWidth() / 2, maxWidth);
		int bottomRightButtonBottom = Math.min(contentBottom + bottomRightButton.getMeasuredHeight() / 2, maxHeight);
		LayoutUtils.layoutChild(bottomRightButton, bottomRightButtonRight - bottomRightButton.getMeasuredWidth(), bottomRightButtonBottom - bottomRightButton.getMeasuredHeight());

		// findViewById returns null when the layout has no such button, and then it is simply not
		// placed.
		if (topRightButton != null){
			int topRightButtonRight = Math.min(contentRight + topRightButton.getMeasuredWidth() / 2, maxWidth);
			int topRightButtonTop = Math.max(contentTop - topRightButton.getMeasuredHeight() / 2, 0);
			LayoutUtils.layoutChild(topRightButton, topRightButtonRight - topRightButton.getMeasuredWidth(), topRightButtonTop);
		}
	}
}
