/*
 * Builds the gallery's tag list: one row per tag in the default order, each showing the tag's
 * icon, name, photo count and up to three thumbnails of device images tagged with it.
 * updateAdapters queries the media store, reads a "tags" value from each image's JSON description
 * and groups images by tag into sorted TagLine rows. The constructor calls it once, and it can be
 * called again to refresh. getView binds recycled rows and loads thumbnails on background threads.
 * Each thumbnail carries its row position, which the click listeners use to find the row's TagLine
 * and open the matching screen.
 */
package mobi.fenririx.mobile.ui.gallery.tags;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.gallery.OnItemClickListener;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TagAdapter extends BaseAdapter {
	
	/**
	 * Number of thumbnail slots per row; getView fills exactly this many, and the slot size is the
	 * screen width divided by it.
	 */
	private static final int IMAGES_IN_ROW = 3;
	
	/**
	 * Held weakly so the adapter does not keep a finished activity alive; updateAdapters and both
	 * click listeners do nothing once it is gone.
	 */
	private final WeakReference<Activity> activityRef;
	private final ArrayList<TagLine> tagLines;
	private final int imageHeight;
	private final TagUiUtils tagUiUtils = new TagUiUtils();
	
	public TagAdapter(Activity activity, OnItemClickListener onGalleryItemClickListener) {
		activityRef = new WeakReference<Activity>(activity);
		tagLines = new ArrayList<TagLine>();
		
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		int screenWidth = displayMetrics.widthPixels;
		int padding = (int)(2*density);
		// Square thumbnail side is the screen width minus four 2dp gaps, split three ways.
		// Example: 1080 px wide at density 3 gives padding 6 and (1080 - 24) / 3 = 352 px.
		imageHeight = (screenWidth-padding*4)/IMAGES_IN_ROW;
		
		updateAdapters();
	}
	
	@Override
	public int getCount() {
		return tagLines.size();
	}

	@Override
	public Object getItem(int position) {
		return tagLines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final TagLine tagLine = tagLines.get(position);
		
		// Rows are recycled, so everything below is rebound on each call, including slots that
		// earlier showed another tag's photos.
		if (convertView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			convertView = createView(layoutInflater, parent);
		}
		ImageView iconImageView = (ImageView)convertView.findViewById(R.id.tagIcon);
		iconImageView.setImageResource(tagUiUtils.getBigIcon(tagLine.tagName));
		
		final View photo1View = convertView.findViewById(R.id.photo1);
		final View photo2View = convertView.findViewById(R.id.photo2);
		final View photo3View = convertView.findViewById(R.id.photo3);

		final ImageView[] photoViewArray = new ImageView[] {
				(ImageView)photo1View.findViewById(R.id.shadow_content),
				(ImageView)photo2View.findViewById(R.id.shadow_content),
				(ImageView)photo3View.findViewById(R.id.shadow_content),
		};
		
		final List<Item> itemsList = tagLine.items;
		
		TextView tagTextView = (TextView) convertView.findViewById(R.id.tagText);
		tagTextView.setText(tagLine.tagName);
		
		TextView countTextView = (TextView) convertView.findViewById(R.id.count);
		if ((itemsList == null) || (itemsList.size()==0)) {
			countTextView.setText(R.string.tagsList_count_no_photos);
		} else if (itemsList.size()==1) {
			countTextView.setText(R.string.tagsList_count_one_photo);
		} else {
			Resources r = parent.getContext().getResources();
			String text = r.getString(R.string.tagsList_count, itemsList.size());
			countTextView.setText(text);
		}
		
		for (int i=0; i<IMAGES_IN_ROW; i++) {
			ImageView photoView = photoViewArray[i];
			// The row position lets the click listeners look up this row's TagLine. Clearing the
			// item tag first makes a load still running for a recycled view's previous photo fail
			// the identity check in launchLoadPhotoThread, so its result is dropped.
			ViewTags.setTag(photoView, R.id.position, position);
			ViewTags.setTag(photoView, R.id.shadow_content, null);
			if ((itemsList!=null) && (i<itemsList.size())) {
				final Item item = itemsList.get(i);
				// A null entry starts no load, but the slot still opens the tagged-photos screen.
				if (item!=null) {
					launchLoadPhotoThread(photoView, item, imageHeight);
				}
				
				photoView.setOnClickListener(onPhotoClickListener);
			} else {
				photoView.setImageResource(R.drawable.photo_p3);
				photoView.setOnClickListener(onPlusClickListener);
			}
		}
		
		return convertView;
	}

	private View createView(LayoutInflater layoutInflater, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.gallery_tags_list_item, parent, false);
		
		view.findViewById(R.id.photo1).setMinimumHeight(imageHeight);
		view.findViewById(R.id.photo2).setMinimumHeight(imageHeight);
		view.findViewById(R.id.photo3).setMinimumHeight(imageHeight);
		
		return view;
	}
	
	/**
	 * Tags the view with the item, decodes the file on a new thread to a square of imageHeight,
	 * then posts the bitmap to the view's UI thread. It is applied only if the view is still
	 * tagged with this same item object, so results for recycled views are discarded. If decoding
	 * throws, a null bitmap is set.
	 */
	private static void launchLoadPhotoThread(final ImageView view, final Item item, final int imageHeight) {
		ViewTags.setTag(view, R.id.shadow_content, item);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bm = null;
				try {
					bm = BitmapLoader.loadOptimizedForCenterCrop(item.fileName, imageHeight, imageHeight, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap bm2 = bm;
				view.post(new Runnable() {
					
					@Override
					public void run() {
						if (ViewTags.getTag(view, R.id.shadow_content) != item) {
							return;
						}
						view.setImageBitmap(bm2);
						view.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds tagLines from the device's external images, newest first by DATE_ADDED, so each
	 * tag's first three items are its newest photos. An image is appended to the list of every tag
	 * it names only if its file exists.
	 */
	public void updateAdapters() {
		final String[] PROJECTION = new String[] {
				Media.DATA, 
				Media.ORIENTATION, 
				Media.DATE_ADDED, 
				Media.DESCRIPTION, 
		};
		Context context = activityRef.get();
		if (context != null) {
			final Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, 
					PROJECTION, null, null, Media.DATE_ADDED + " DESC");
			if (cursor!=null) {
				int dataColumnIndex = cursor.getColumnIndex(Media.DATA); 
				int orientationColumnIndex = cursor.getColumnIndex(Media.ORIENTATION); 
				int descrColumnIndex = cursor.getColumnIndex(Media.DESCRIPTION); 

				final HashMap<String, ArrayList<Item>> items = new HashMap<String, ArrayList<Item>>();

				String fileName;
				int rotation;
				if (cursor.moveToFirst()) {
					do {
						fileName = cursor.getString(dataColumnIndex);
						
						String tagsString = null;
						String desc = cursor.getString(descrColumnIndex);
						// Empty descriptions and those of 400 characters or more are not parsed.
						if ((desc!=null) && (desc.length()>0) && (desc.length()<400)) {
							desc = desc.trim();
							try {
								final JsonFactory jsonFactory = new JsonFactory();
								final JsonParser jp = jsonFactory.createJsonParser(desc);

								// The first token opens the object; the loop then walks only its
								// top-level entries, skipping nested objects and arrays, so a
								// "tags" key inside them is ignored. For a string value, both the
								// field-name token and the value token carry the name, so
								// tagsString ends as the value. For example, {"tags":"sea,dog"}
								// gives "sea,dog".
								jp.nextToken();
								JsonToken token;
								while (((token = jp.nextToken()) != null) && (token != JsonToken.END_OBJECT)) {
									final String name = jp.getCurrentName();
									if ((name!=null) && (name.equals("tags"))) {
										tagsString = jp.getText();
									}
									if ((token == JsonToken.START_OBJECT) || (token == JsonToken.START_ARRAY)) {
										jp.skipChildren();
									}
								}
								jp.close();
							} catch (Exception ex) {
							}
						}
						
						if (cursor.isNull(orientationColumnIndex)) {
							rotation = 0;
						} else {
							rotation = cursor.getInt(orientationColumnIndex);
						}

						File file = new File(fileName);
						// Media entries whose file no longer exists are skipped.
						if (file.exists()) {
							Item item = new Item();
							item.fileName = fileName;
							item.rotation = rotation;
							if (tagsString!=null) {
								// Names are used exactly as split, spaces included, and the same
								// Item object goes into each tag's list.
								String tags[] = tagsString.split(",");
								for (String tagName: tags) {
									ArrayList<Item> itemsList = items.get(tagName);
									if (itemsList==null) {
										itemsList = new ArrayList<TagAdapter.Item>();
										items.put(tagName, itemsList);
									}
									itemsList.add(item);
								}
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				tagLines.clear();
				// Only tags from the default order get rows; names found in descriptions but
				// absent from that list are dropped.
				List<String> tagsList = tagUiUtils.getTagsInDefaultOrder();
				for (int i=0; i<tagsList.size(); i++) {
					String tagName = tagsList.get(i);
					ArrayList<Item> itemsList = items.get(tagName);
					TagLine tagLine = new TagLine();
					tagLine.items = itemsList;
					tagLine.tagName = tagName;
					// Tags with photos sort by count, highest first. Empty tags get -i, which
					// keeps them below those and in default order. Example: counts 5 and 2, plus
					// empty tags at indices 0 and 3, give 5, 2, 0, -3.
					tagLine.sortOrder = (itemsList!=null) ? (itemsList.size()) : (-i);
					tagLines.add(tagLine);
				}
			}
			Collections.sort(tagLines);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens AddTagsProxyActivity for the tapped row's tag, found through the position tag set in
	 * getView.
	 */
	private final View.OnClickListener onPlusClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Activity activity = activityRef.get();
			if (activity!=null) {
				final int position = ViewTags.getTag(view, R.id.position);
				final TagLine tagLine = tagLines.get(position);
				final Intent intent = new Intent(activity, AddTagsProxyActivity.class);
				intent.putExtra("tag_name", tagLine.tagName);
				Activities.startActivity(activity, intent);
			}
		}
	};
	
	/**
	 * Opens TaggedPhotosActivity with the row's whole item list and tag name; Item is Serializable
	 * so the list can travel in the intent.
	 */
	private final View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Activity activity = activityRef.get();
			if (activity!=null) {
				final int position = ViewTags.getTag(view, R.id.position);
				final TagLine tagLine = tagLines.get(position);
				final Intent intent = new Intent(activity, TaggedPhotosActivity.class);
				intent.putExtra("TAGGED_PHOTOS", tagLine.items);
				intent.putExtra("TAG_NAME", tagLine.tagName);
				Activities.startActivity(activity, intent);
			}
		}
	};

	public static final class Item implements Serializable {
		private static final long serialVersionUID = 7013561991716509228L;
		public String fileName;
		public int rotation;
	}
	
	private static class TagLine implements Comparable<TagLine> {
		public String tagName;
		public long sortOrder;
		public ArrayList<Item> items;
		
		@Override
		public int compareTo(TagLine another) {
			// Subtracts this sortOrder from the other's, giving descending order.
			return (int)(another.sortOrder-sortOrder);
		}
	}
	
}
