/*
 * Backs the tag explore list: row 0 is a search box, row 1 opens favorite tags, and each later row
 * shows one TagLine from the list passed to setData. getView builds or reuses each row and caches
 * a ViewWrapper on tag-style rows under R.id.wrapper. The shared click listener reads that wrapper
 * back to choose between the tagged-photos screen and the favorites screen. The editor and
 * action-button listeners reach the search row only when it is first inflated, so they must be set
 * before the list first asks for row 0.
 */
package mobi.fenririx.mobile.ui.tags;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.valentine.R;

class ExploreTagsListAdapter extends BaseAdapter {

	/**
	 * EditText of the search row; null until row 0 is first inflated, then kept, because a
	 * recycled search row skips the assignment.
	 */
	private EditText editTag;

	/**
	 * View types from getItemViewType; getViewTypeCount returns 2 to match, so ListView only
	 * passes a recycled search row to position 0 and a recycled tag-style row to the other
	 * positions.
	 */
	private static final int SEARCH_LINE = 0;
	private static final int TAG_LINE  = 1;

	private final LayoutInflater layoutInflater;
	/**
	 * Held weakly; get() can return null once the activity has been collected, and both click
	 * paths then do nothing.
	 */
	private final WeakReference<Activity> activityRef;
	private List<TagLine> tagLines;

	/**
	 * Read only when the search row is inflated, so a listener set afterwards never reaches a row
	 * that already exists.
	 */
	public void setOnTagEditorActionListener(TextView.OnEditorActionListener onTagEditorActionListener) {
		this.onEditorActionListener = onTagEditorActionListener;
	}

	private TextView.OnEditorActionListener onEditorActionListener;
	private View.OnClickListener onEditTextActionButtonClickListener;

	public void setOnEditTextActionButtonClickListener(
			View.OnClickListener onEditTextActionButtonClickListener) {
		this.onEditTextActionButtonClickListener = onEditTextActionButtonClickListener;
	}

	public EditText getEditTag(){
	    return editTag;
	}
	
	public ExploreTagsListAdapter(Activity activity) {
		layoutInflater = LayoutInflater.from(activity);
		this.activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Shared by all tag-style rows, including the favorites row at position 1; the row's
	 * ViewWrapper item type, set in getView, picks the target screen, and for a tag row the tag
	 * text goes in the TAG extra.
	 */
	private final View.OnClickListener onLineClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = activityRef.get();
			if (activity==null) {
				return;
			}
			ViewWrapper viewWrapper = (ViewWrapper)ViewTags.getTag(v, R.id.wrapper);
			int type = viewWrapper.getItemType();
			switch (type) {
			    case ViewWrapper.TAG:
			        TagLine tagLine = viewWrapper.getTagLine();
			        Intent intent = new Intent(activity, TopTaggedPhotosActivity.class);
			        intent.putExtra("TAG", tagLine.tag);
			        Activities.startActivity(activity,intent);
			        break;
			    case ViewWrapper.FAVORITES:
			        startFavoriteTagsActivity();
			        break;
			    default:
			        AssertDebug.fail();
			        break;
			}
		}
	};

	/**
	 * Sorts the given list itself, not a copy, by TagLine.compareTo, then tells the list to
	 * redraw.
	 */
	public void setData(List<TagLine> tagLines) {
		this.tagLines = tagLines;
		Collections.sort(this.tagLines);
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 1, the favorites row, also gets TAG_LINE so it shares the tag row layout.
		return position == 0 ? SEARCH_LINE : TAG_LINE; // first line is search
	}

	@Override
	public int getCount() {
		// With no data the count is 2, which ExploreTagsSegment reads as nothing loaded yet; with
		// 5 tag lines it is 7.
		int count = 0;
		if (tagLines != null) {
			count = tagLines.size();
		}
		return count + 2; // search and favorites
	}

	@Override
	public Object getItem(int position) {
		if (position < 2) {
			return null; // search and favorites
		}
		// Skips the two fixed rows: position 2 maps to index 0, so position 4 returns the third
		// line.
		return tagLines.get(position - 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view;
		if (type == TAG_LINE) {
			ViewWrapper viewWrapper;
			if (convertView == null) {
				view = layoutInflater.inflate(R.layout.tags_explore_list_item, parent, false);
				view.setOnClickListener(onLineClickListener);
				viewWrapper = new ViewWrapper(view);
				ViewTags.setTag(view, R.id.wrapper, viewWrapper);
			} else {
				view = convertView;
				viewWrapper = (ViewWrapper)ViewTags.getTag(view, R.id.wrapper);
			}

			// The favorites row reuses the tag layout, so the tag line and count text are cleared
			// in case this view was recycled from a tag row.
			if (position == 1) {
			    viewWrapper.setItemType(ViewWrapper.FAVORITES);
			    viewWrapper.setTagLine(null);
			    viewWrapper.setTagIcon(R.drawable.tags_favorite);
			    viewWrapper.setTagCountText(null);
				viewWrapper.setTagText(R.string.tags_explore_favorite_tags);
			} else {
			    viewWrapper.setItemType(ViewWrapper.TAG);
				TagLine tagLine = tagLines.get(position - 2);
				viewWrapper.setTagLine(tagLine);
				// A result of 0 means no icon was found, and setTagIcon then clears the image.
				int iconResource = tagUiUtils.getBigIcon(tagLine.tag);
                viewWrapper.setTagIcon(iconResource);
				// Count text comes from the tagsList_count string resource with totalCount as its
				// argument.
				String countLabel = App.context().getResources().getString(R.string.tagsList_count, tagLine.totalCount);
				viewWrapper.setTagCountText(countLabel);
				viewWrapper.setTagText(tagLine.tag);
			}
		} else if (getItemViewType(position) == SEARCH_LINE) { // search line
			if (convertView == null) {
				view = layoutInflater.inflate(R.layout.tags_search_line, parent, false);
				editTag = (EditText)view.findViewById(R.id.edit);

				// Listeners are read here, at inflation only; a reused search row keeps the ones
				// it got then.
				editTag.setOnEditorActionListener(onEditorActionListener);
				view.findViewById(R.id.action).setOnClickListener(onEditTextActionButtonClickListener);
			} else {
				view = convertView;
			}
		} else {
			throw new IllegalStateException();
		}
		return view;
	}

	private void startFavoriteTagsActivity() {
	    Activity activity = activityRef.get();
	    if(activity != null) {
	        Intent intent = new Intent(activityRef.get(), FavoriteTagsActivity.class);
	        Activities.startActivity(activity,intent);
	    }
    }

	public static class TagLine implements Comparable<TagLine>{
		public int totalCount;
		public String tag;
		public long sortOrder;

		@Override
		public int compareTo(TagLine another) {
			// Orders by sortOrder, smaller first: 3 against 7 gives -4, so the line with 3 comes
			// first.
			return (int)(sortOrder - another.sortOrder);
		}
	}

	public static class Item {
		public String fileName;
		public int rotation;
		public String url;
	}


	/**
	 * Row holder that caches the child views and remembers what the row shows, so the click
	 * listener can act on it without another lookup.
	 */
	private class ViewWrapper {
	    
	    /**
	     * Row kinds stored per holder; separate from the adapter's view types, since both kinds
	     * use the TAG_LINE view.
	     */
	    public static final int TAG = 0;
	    public static final int FAVORITES = 1;
	    
		private final ImageView tagIcon;
		private final TextView tagText;
		private final TextView count;
		private TagLine tagLine;
		private int itemType;
	
		public ViewWrapper(View view) {
			tagIcon = (ImageView)view.findViewById(R.id.tagIcon);
			tagText = (TextView)view.findViewById(R.id.tagText);
			count = (TextView)view.findViewById(R.id.count);
		}

		public TagLine getTagLine() {
			return tagLine;
		}
		
		public int getItemType() {
		    return itemType;
		}
		
		public void setItemType(int itemType) {
		    this.itemType = itemType;
        }

		public void setTagLine(TagLine tagLine) {
			this.tagLine = tagLine;
		}
		
		public void setTagIcon(int resourceId) {
			// A resource id of 0 means no icon; the image is cleared so a recycled row does not
			// keep the previous tag's icon.
			if (resourceId != 0) {
				tagIcon.setImageResource(resourceId);
			} else {
				AssertDebug.fail("No tag icon for: " + tagLine.tag);
				tagIcon.setImageBitmap(null);
			}
		}
		
		public void setTagCountText(String text) {
		    count.setText(text);
		}

		public void setTagText(String text) {
		    tagText.setText(text);
		}
		
		public void setTagText(int resourceId) {
            tagText.setText(resourceId);
        }
	}
	
	private final TagUiUtils tagUiUtils = new TagUiUtils();
}
