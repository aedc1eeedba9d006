/*
 * List adapter that shows achievement badges as rows and makes a random earned badge sparkle every
 * few seconds. Rows are built lazily from the achievements cache: sorted by sortOrder, expanded
 * per achievement according to its display mode, and marked active by the user's achieved levels.
 * Any change in achievements or user data drops the list, so the next getCount rebuilds it.
 * Building the list restarts GlisterAnimator, which flags one row and calls notifyDataSetChanged
 * so that the row's ViewHolder plays the animation; setPictureLoader must be called before any row
 * is created.
 */
package mobi.fenririx.mobile.ui.achievements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.achievements.data.AchievementsUpdated;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.valentine.R;

public class AchievementsListAdapter extends ListAdapter2 {

	/**
	 * Flattened row list; it is null until the first getCount, getItem or updateView, and is reset
	 * to null whenever the source data changes.
	 */
	private List<Item> items;
	/**
	 * User progress keyed by achievement id. It is null until setUserAchievements runs, and until
	 * then every badge is inactive and single-mode achievements show level 1.
	 */
	private Map<Long, UserAchievement> userAchievements;
	private Achievements achievementsCache;
	private PictureLoader pictureLoader;
	private OnItemClickListener onItemClickListener;

	private Comparator<Achievement> achievementsSortComparator = new Comparator<Achievement>() {
		@Override
		public int compare(Achievement lhs, Achievement rhs) {
			return Utils.compareInts(lhs.sortOrder, rhs.sortOrder);
		}
	};

	private Handler<AchievementsUpdated> achievementsUpdatedHandler = new Handler<AchievementsUpdated>(AchievementsUpdated.class) {
		@Override
		protected void handle(AchievementsUpdated message) {
			// Dropping the items and stopping the animator makes the next getCount rebuild the
			// rows from the refreshed cache, which restarts the animator with the new list.
			items = null;
			glisterAnimator.stop();
			notifyDataSetChanged();
		}
	};

	private final GlisterAnimator glisterAnimator = new GlisterAnimator(this);

	public AchievementsListAdapter(Context context) {
		super(context);
	}

	public void setPictureLoader(PictureLoader pictureLoader) {
		this.pictureLoader = pictureLoader;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setUserAchievements(List<UserAchievement> userAchievements) {
		// The map is reused and emptied, so a null list leaves it empty rather than null; for a
		// duplicate id the last entry wins.
		if (this.userAchievements == null) {
			this.userAchievements = new HashMap<Long, UserAchievement>();
		}
		this.userAchievements.clear();
		if (userAchievements != null) {
			for (UserAchievement userAchievement : userAchievements) {
				this.userAchievements.put(userAchievement.id, userAchievement);
			}
		}

		items = null;
		glisterAnimator.stop();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id can point to a different row after a rebuild.
		return position;
	}

	public void pauseAnimations() {
		glisterAnimator.pause();
	}

	public void resumeAnimations() {
		glisterAnimator.resume();
	}

	// create new item's view
	@Override
	protected View createView(LayoutInflater layoutInflater, int position, android.view.ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.achievements_list_item, parent, false);
		ViewHolder viewHolder = new ViewHolder(view);
		// The holder is stored on the row view so updateView can fetch it when the view is
		// recycled.
		ViewTags.setTag(view, R.id.viewHolder, viewHolder);
		return view;
	}

	// update item's view
	@Override
	protected void updateView(int position, View view, android.view.ViewGroup parent) {
		ViewHolder viewHolder = (ViewHolder) ViewTags.getTag(view, R.id.viewHolder);
		Item item = getItems().get(position);
		viewHolder.setData(item);
	}

	private List<Item> getItems() {
		if (items == null) {
			items = createItems();
			// The animator always runs against the current list, because each rebuild hands it the
			// new one.
			glisterAnimator.start(items);
		}
		return items;
	}

	private List<Item> createItems() {

		List<Item> items = new ArrayList<Item>();

		final List<Achievement> achievements = getAchievementsCache().getAchievements();
		// Sorts the list returned by the cache in place; Collections.sort is stable, so ties in
		// sortOrder keep their cache order.
		Collections.sort(achievements, achievementsSortComparator);

		for (Achievement achievement : achievements) {
			List<Item> achievementItems = createItemsForAchievement(achievement);
			if (achievementItems != null) {
				items.addAll(achievementItems);
			}
		}

		return items;
	}

	private List<Item> createItemsForAchievement(Achievement achievement) {
		String displayMode = achievement.displayMode;

		List<Item> items;
		UserAchievement userAchievement = userAchievements != null ? userAchievements.get(achievement.id) : null;

		if (Achievement.DISPLAY_MODE_ALL.equals(displayMode)) {
			items = new ArrayList<Item>();
			for (Badge badge : achievement.badges) {
				Item item = new Item(achievement, badge, userAchievement);
				items.add(item);
			}
		} else if (Achievement.DISPLAY_MODE_SINGLE.equals(displayMode)) {
			items = new ArrayList<Item>();
			// Without user data, level 1 is shown. Example: a user at level 3 sees only the badge
			// whose level is 3, and if no badge has that level the achievement adds no rows.
			int level = userAchievement != null ? userAchievement.level : 1;
			for (Badge badge : achievement.badges) {
				if (level == badge.level) {
					Item item = new Item(achievement, badge, userAchievement);
					items.add(item);
				}
			}
		} else if (Achievement.DISPLAY_MODE_ACHIEVED.equals(displayMode)) {
			items = new ArrayList<Item>();
			for (Badge badge : achievement.badges) {
				// Shows the badges up to the user's level: level 2 shows levels 1 and 2, and with
				// no user data nothing is shown.
				if (userAchievement != null && badge.level <= userAchievement.level) {
					Item item = new Item(achievement, badge, userAchievement);
					items.add(item);
				}
			}
		} else if (Achievement.DISPLAY_MODE_HIDDEN.equals(displayMode)) {
			// createItems skips null results, so hidden achievements add no rows.
			items = null;
		} else {
			items = null;
			AssertDebug.fail("unknown achievement display type");
		}
		return items;
	}

	private static class GlisterAnimator {

		private static final long DELAY_BETWEEN_GLISTERS = 3 * 1000;

		/**
		 * Held weakly so that pending callbacks do not keep the adapter alive; once the adapter is
		 * collected, the next tick stops the animator.
		 */
		private final WeakReference<AchievementsListAdapter> masterHolder;
		private boolean started;
		private boolean paused;
		private List<Item> items;

		/**
		 * Created on the thread that constructs the adapter, and runs the runnable on that
		 * thread's looper.
		 */
		private final android.os.Handler handler = new android.os.Handler();

		private final Random randomGenerator = new Random();

		public GlisterAnimator(AchievementsListAdapter master) {
			masterHolder = new WeakReference<AchievementsListAdapter>(master);
		}

		public void start(List<Item> items) {
			// Removes any pending tick and the old list before taking the new one.
			stop();
			started = true;
			this.items = items;
			tryToResume();
		}

		public void stop() {
			handler.removeCallbacks(runnable);
			items = null;
			started = false;
		}

		public void resume() {
			paused = false;
			tryToResume();
		}

		/**
		 * Pausing keeps the list and the started flag, so resume can restart the ticks without a
		 * rebuild.
		 */
		public void pause() {
			paused = true;
			handler.removeCallbacks(runnable);
		}

		private void tryToResume() {
			if (started && !paused) {
				// Removing first keeps only one tick queued, even when resume is called
				// repeatedly.
				handler.removeCallbacks(runnable);
				handler.post(runnable);
			}
		}

		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AchievementsListAdapter master = masterHolder.get();

				if (master != null) {
					List<Item> activeItems = new ArrayList<Item>();
					for (Item item : items) {
						// Clears the previous sparkle flag on every row before a new one is
						// chosen.
						item.doGlister = false;

						if (item.active) {
							activeItems.add(item);
						}
					}
					int activeItemsSize = activeItems.size();
					if (activeItemsSize > 0) {
						// Each tick picks uniformly among the earned rows; with four earned rows,
						// each has a one in four chance.
						int itemToGlisterIndex = randomGenerator.nextInt(activeItemsSize);
						Item itemToGlister = activeItems.get(itemToGlisterIndex);
						itemToGlister.doGlister = true;
						itemToGlister.glisterStartTime = new Date().getTime();
						
						// The redraw shows the glister. A row honours it only within 500 ms of
						// glisterStartTime, so rows bound later do not replay it.
						master.notifyDataSetChanged();
						
						// Reschedules itself every 3000 ms, but only while there is something to
						// animate.
						handler.postDelayed(runnable, DELAY_BETWEEN_GLISTERS);

					} else {
						// With no earned rows the animator stops, and it starts again only when
						// the items are rebuilt.
						stop();
					}
				} else {
					stop();
				}
			}
		};

	}

	private class ViewHolder {

		private final ImageView imageView;
		private final TextView name;
		private final View glisterView;

		private Item item;

		public ViewHolder(View view) {
			this.imageView = (ImageView) view.findViewById(R.id.image);
			this.name = (TextView) view.findViewById(R.id.name);
			// Each holder adds its own listener to the shared loader, so pictureLoader must
			// already be set.
			pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
			view.setOnClickListener(onClickListener);

			glisterView = view.findViewById(R.id.glister);
		}

		public void setData(Item item) {
			// Text and image are reloaded only when the holder receives a different item, while
			// the sparkle check below runs on every bind.
			if (this.item != item) {
				this.item = item;
				onDataChanged();
			}
			
			boolean shouldDoGlister = false;
			if(item.doGlister) {
				long currentTime = new Date().getTime();
				long ANIMATION_DEPRICATION_TIME = 500;
				// Example: a row bound 200 ms after glisterStartTime plays the animation, and one
				// bound 700 ms after does not.
				if(currentTime - item.glisterStartTime < ANIMATION_DEPRICATION_TIME) {
					shouldDoGlister = true;
				}
			}

			if (shouldDoGlister) {
				this.glisterView.setVisibility(View.VISIBLE);
				this.glisterView.setBackgroundResource(R.drawable.badge_glister2);
				AnimationDrawable glisterAnimation = (AnimationDrawable) glisterView.getBackground();
				glisterAnimation.start();

			} else {
				this.glisterView.setVisibility(View.INVISIBLE);
				this.glisterView.setBackgroundResource(0);
			}
			
			// Consuming the flag stops a second bind of the same row from replaying the animation.
			item.doGlister = false;
		}

		private void onDataChanged() {
			this.name.setText(item.badge.title);
			updateImage();
		}

		private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
			@Override
			public void onPictureLoaded(String key, Bitmap picture) {
				// The loader reports every completed picture, and only the one matching this row's
				// current URL triggers a refresh.
				if (key.equals(getImageUrl())) {
					updateImage();
				}
			}
		};

		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(item);
			}
		};

		private void updateImage() {
			final String url = getImageUrl();
			if (url != null) {
				Bitmap bitmap = pictureLoader.getPicture(url);
				// A cache miss queues a download keyed by the URL, which is the key the listener
				// compares against, and the image is cleared in the meantime.
				if (bitmap == null) {
					LoadPictureFromUrlCallable loadPictureCallable = new LoadPictureFromUrlCallable(url, App.getHttpClient(), "achievement_badges");
					pictureLoader.requestPhoto(url, loadPictureCallable);
				}
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageBitmap(null);
			}
		}

		private String getImageUrl() {
			// Returns null when the holder has no item yet, which makes updateImage clear the
			// image.
			return item != null ? item.active ? this.item.badge.badgeLargeActive : this.item.badge.badgeLargeInactive : null;
		}

	}

	private void onItemClick(Item item) {
		if (this.onItemClickListener != null) {
			this.onItemClickListener.onItemClick(item);
		}

	}

	private Achievements getAchievementsCache() {
		if (this.achievementsCache == null) {
			// Fetched on first use and then kept in this field.
			this.achievementsCache = Achievements.getWeaklyReferencedInstance(getContext());
		}
		return this.achievementsCache;
	}

	public static class Item {

		public final boolean active;
		public final Achievement achievement;
		public final Badge badge;
		public boolean doGlister;
		public long glisterStartTime;

		public Item(Achievement achievement, Badge badge, UserAchievement userAchievement) {
			this.achievement = achievement;
			this.badge = badge;
			// Uses the same rule as the detail dialog: the row is active once the user's level is
			// at least the badge level.
			active = userAchievement != null && badge.level <= userAchievement.level;
		}

	}

}
