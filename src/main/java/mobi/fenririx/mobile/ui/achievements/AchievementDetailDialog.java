/*
 * Dialog showing one badge's title, description and large picture in its active or inactive form.
 * The caller chooses the badge and its state through setData before the dialog is first shown,
 * because onCreate reads the badge to fill the views. The picture comes from a PictureLoader owned
 * by the dialog. A cache miss starts a download and leaves the image empty, and the loader's
 * callback runs updateImage again to show the picture.
 */
package mobi.fenririx.mobile.ui.achievements;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.valentine.R;

public class AchievementDetailDialog extends Dialog {

	private TextView description;
	private TextView title;
	private ImageView badgeView;
	private Badge badge;
	private boolean active;

	private final PictureLoader pictureLoader;

	/**
	 * Reacts to any finished load without checking its key, and re-reads the cache for the current
	 * badge URL.
	 */
	private PictureLoader.OnPictureLoadedListener onPictureLoadedListener= new PictureLoader.OnPictureLoadedListener() {
		@Override
		public void onPictureLoaded(String key, Bitmap picture) {
			updateImage();
		}
	};

	public AchievementDetailDialog(Context context) {
		super(context,R.style.DialogTheme);
		this.pictureLoader = new PictureLoader(context, 320, 1);
		this.pictureLoader.addOnPictureLoadedListener(this.onPictureLoadedListener);
		
		// Tapping outside the dialog dismisses it.
		setCanceledOnTouchOutside(true);

	}

	public void setData(Achievement achievement, Badge badge, UserAchievement userAchievement) {
		this.badge = badge;
		// The badge counts as earned once the user's level reaches it: a level 2 user gets the
		// active picture for badges of level 1 and 2.
		active = userAchievement != null && badge.level <= userAchievement.level;
	}
	
	public void setData(Achievement achievement, Badge badge, boolean active) {
		this.badge = badge;
		this.active = active;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = getLayoutInflater().inflate(R.layout.achievement_details_dialog, null);
		// The content gets a fixed size of 227 by 213 units, passed through Ui.toPixels for the
		// screen.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(Ui.toPixels(getContext(), 227), Ui.toPixels(getContext(), 213));
		setContentView(view, layoutParams);
		
		this.badgeView = (ImageView) findViewById(R.id.badge);
		this.description = (TextView) findViewById(R.id.description);
		this.title = (TextView) findViewById(R.id.title);

		updateViews();
	}

	private void updateViews() {
		this.description.setText(this.badge.description);
		this.title.setText(this.badge.title);

		updateImage();

	}

	private void updateImage() {
		final String url = getImageUrl();
		if (url != null) {
			Bitmap bitmap = this.pictureLoader.getPicture(url);
			if (bitmap == null) {
				LoadPictureFromUrlCallable loadPictureCallable = new LoadPictureFromUrlCallable(url, App.getHttpClient(), "achievement_badges");
				this.pictureLoader.requestPhoto(url, loadPictureCallable);
			}
			// On a cache miss bitmap is null, so the view stays empty until the load callback
			// fills it.
			this.badgeView.setImageBitmap(bitmap);
		} else {
			this.badgeView.setImageBitmap(null);
		}
	}

	private String getImageUrl() {
		return this.active ? badge.badgeLargeActive : this.badge.badgeLargeInactive;
	}

}
