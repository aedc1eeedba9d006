/*
 * Groups feed cards by tag and shows one list row per tag, each with the tag's icon, name, photo
 * count and up to three thumbnails. setData stores the cards and rebuilds the rows through
 * updateAdapters, which buckets cards by tag, keeps the tags from the default order that have
 * cards, and sorts the rows. Each row is a TagLine plugged into its row view through an
 * AdapterSocket kept as a view tag. The TagLine fills the view, asks the shared PictureLoader for
 * thumbnails, and redraws when one of its pictures arrives.
 */
package mobi.fenririx.mobile.ui.tags;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.ui.ViewTags;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.TagUiUtils;
import mobi.fenririx.mobile.ui.common.list.AdapterSocket;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.widget.ShadowImageButton;
import mobi.fenririx.mobile.ui.feed.LoadFeedPictureTask;
import mobi.fenririx.mobile.ui.feed.TaggedFeedItemsActivity;
import mobi.fenririx.mobile.ui.gallery.OnItemClickListener;
import mobi.fenririx.mobile.ui.gallery.tags.AddTagsProxyActivity;
import mobi.fenririx.valentine.R;

public class FeedTagLineAdapter extends BaseAdapter {  
  private List<BCCard> feedItems;
  private TagUiUtils tagUiUtils = new TagUiUtils();

  private ArrayList<TagLine> tagLines;
  /**
   * Held weakly so the adapter does not keep a finished activity alive; the click handler checks
   * for null before use.
   */
  private WeakReference<Activity> activityRef;
  private PictureLoader pictureLoader;
  private int itemSize;
  private int imageHeight;
  private static final int IMAGES_IN_ROW = 3;

  public FeedTagLineAdapter(Activity activity, OnItemClickListener onGalleryItemClickListener, List<BCCard> feedItems, int itemSize) {
    super();
    Resources resources = activity.getResources();

    activityRef = new WeakReference<Activity>(activity);
    tagLines = new ArrayList<TagLine>();
    this.itemSize = itemSize;
    int screenWidtht = resources.getDisplayMetrics().widthPixels;
    int imageMargin = resources.getDimensionPixelOffset(R.dimen.tags_explore_picture_margin);
    // Minimum photo height so that three photos and four margins fill the screen width: a 1080 px
    // screen with 12 px margins gives (1080 - 48) / 3 = 344.
    imageHeight = (screenWidtht - imageMargin * (IMAGES_IN_ROW + 1)) / IMAGES_IN_ROW;
    pictureLoader = PictureLoader.defaultFromActivity(activity);
    
    setData(feedItems);
  }
  
  public void setData(List<BCCard> feedItems) {
    this.feedItems = feedItems;
    
    // updateAdapters only appends, so old rows are cleared first to keep one row per tag.
    tagLines.clear();
    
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
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    AdapterSocket adapterSocket;

    // A new row view gets its AdapterSocket stored under a view tag; a recycled view reuses it, so
    // plugAdapter only swaps which TagLine drives the view.
    if (convertView == null) {
      LayoutInflater layoutInflater = LayoutInflater.from(activityRef.get());
      view = createView(layoutInflater, parent);
      adapterSocket = new AdapterSocket(view);
      ViewTags.setTag(view, R.id.adapterSocket, adapterSocket);
    } else {
      view = convertView;
      adapterSocket = (AdapterSocket)ViewTags.getTag(view, R.id.adapterSocket);
    }

    final TagLine tagLine = tagLines.get(position);
    adapterSocket.plugAdapter(tagLine);
    
    // Built on each bind so the click acts on the TagLine shown now, not on the one the recycled
    // view showed before.
    View.OnClickListener onLineClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Activity activity = activityRef.get();
        if (activity == null) return;
        
        ArrayList<BCCard> itemsList = tagLine.items;
        // Rows with cards open the tagged-photos screen; a row without cards opens the flow for
        // adding that tag instead.
        if (itemsList != null && itemsList.size() > 0) {
          Intent intent = new Intent(activity, TaggedFeedItemsActivity.class);
          intent.putExtra("TAGGED_PHOTOS", itemsList);
          intent.putExtra("FEED_ITEMS", itemsList);
          intent.putExtra("TAG_NAME", tagLine.tagName);
          String me = Long.toString(App.getAuthStatic().getUserId());
          // Marks the tag as the user's own when the first card's author uid equals the signed-in
          // user id written as decimal text.
          intent.putExtra("TAG_MINE", itemsList.get(0).actor.uid.equals(me));
          Activities.startActivity(activity, intent);
        } else {
          Intent intent = new Intent(activity, AddTagsProxyActivity.class);
          intent.putExtra("tag_name", tagLine.tagName);
          Activities.startActivity(activity, intent);
        }
      }
    };
    view.setOnClickListener(onLineClickListener);
    
    return view;
  }

  private View createView(LayoutInflater layoutInflater, ViewGroup parent) {
    View view = layoutInflater.inflate(R.layout.gallery_tags_list_item, parent, false);

    view.findViewById(R.id.photo1).setMinimumHeight(imageHeight);
    view.findViewById(R.id.photo2).setMinimumHeight(imageHeight);
    view.findViewById(R.id.photo3).setMinimumHeight(imageHeight);

    return view;
  }

  /**
   * Appends rows to tagLines, so callers must start from a cleared list as setData does. A card
   * that lists the same tag twice is added twice to that tag's bucket, and tags absent from the
   * default order get no row. Example: cards A{x, y} and B{x} give x=[A, B] and y=[A], so row x
   * (order 2) comes before row y (order 1).
   */
  public void updateAdapters() {
    HashMap<String, ArrayList<BCCard>> items = new HashMap<String, ArrayList<BCCard>>();
    
    for (BCCard feedItem: feedItems) {
      if (feedItem.tags != null) {
        for (String tag: feedItem.tags) {
          ArrayList<BCCard> taggedItemsList = items.get(tag);
          if (taggedItemsList == null) {
            taggedItemsList = new ArrayList<BCCard>();
            items.put(tag, taggedItemsList);
          }
          taggedItemsList.add(feedItem);
        }
      }
    }
    
    List<String> tags = tagUiUtils.getTagsInDefaultOrder();
    // Walks the tags in default order and makes a row only for those with cards, using the card
    // count as the sort key.
    for (int i = 0; i < tags.size(); i++) {
      String tag = tags.get(i);

      ArrayList<BCCard> tagItems = items.get(tag);
      if (tagItems == null || tagItems.size() == 0) {
        items.remove(tag);
      } else {  
        TagLine tagLine = new TagLine(pictureLoader, tagItems, tag, tagItems != null ? (long) tagItems.size() : -i, tagUiUtils, itemSize);
        tagLines.add(tagLine);
      }
    }
    
    // Lines with more photos come first
    Collections.sort(tagLines);

    notifyDataSetChanged();

  }    
  
  /**
   * One list row for a tag: holds its cards and sort key, binds them to a row view, and listens to
   * the shared PictureLoader for thumbnails of its cards.
   */
  private static class TagLine extends ListItemAdapter implements Comparable<TagLine>{
    private PictureLoader pictureLoader;
    private long sortOrder;
    private String tagName;
    private ArrayList<BCCard> items;
    private int itemSize;
    private TagUiUtils tagUiUtils;
  
    public TagLine(PictureLoader pictureLoader, ArrayList<BCCard> items, String tagName, long sortOrder, TagUiUtils tagUiUtils, int itemSize) {
      super();
      this.pictureLoader = pictureLoader;
      this.sortOrder = sortOrder;
      this.tagName = tagName;
      this.items = items;
      this.itemSize = itemSize;
      this.tagUiUtils = tagUiUtils;
      this.pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
    }
  
    @Override
    public int compareTo(TagLine another) {
      // Higher sortOrder sorts first; because Collections.sort is stable, rows with equal counts
      // keep the default tag order.
      return (int)(another.sortOrder - this.sortOrder);
    }
    
    @Override
    protected void onViewUpdate(View view) {
      final ViewHolder h = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
      h.tagIcon.setImageResource(tagUiUtils.getBigIcon(tagName));
      h.tagText.setText(tagName);
      // Zero, one and many photos use separate strings; only the many case formats the count into
      // the text.
      String countText;
      if (items == null || items.size() == 0) {
        h.count.setText(R.string.tagsList_count_no_photos);
      } else {
        if (items.size() == 1) {
          h.count.setText(R.string.tagsList_count_one_photo);
        } else {
          countText = view.getContext().getResources().getString(R.string.tagsList_count, items.size());
          h.count.setText(countText);
        }
      }

      // Fills at most three slots from the first cards: a cached bitmap fades in, otherwise the
      // slot is emptied and a load is queued, keyed by the thumbnail URL.
      if (items != null) {
        int i = 0;
        for (BCCard feedItem: items) {
          final String filePath;
          final int size = itemSize;

          Bitmap bitmap = pictureLoader.getPicture(feedItem.getThumbnail());
          if (bitmap == null) {
            // Remote thumbnails are cached under a file named from the URL's hash code; local
            // thumbnails are loaded from their own path.
            if (feedItem.getThumbnail().startsWith("http")) {
              String urlHash = "img" + (feedItem.getThumbnail().hashCode());
              filePath = FileDir.cache() + "/facebook/pictures/feed/" + urlHash + ".jpg";
            } else {
              filePath = feedItem.getThumbnail();
            }
            
            setImageBitmap(h.photos[i], null, false);
            pictureLoader.requestPhoto(feedItem.getThumbnail(), new LoadFeedPictureTask(feedItem.getThumbnail(), filePath, size, size));

          } else {
            setImageBitmap(h.photos[i], bitmap, true);
          }
          if (++i >= IMAGES_IN_ROW) break;
        }
        // Clears slots left over from a recycled view; for example, two cards fill slots 0 and 1,
        // and slot 2 is emptied.
        for (int j = i; j < IMAGES_IN_ROW; j++) {
          setImageBitmap(h.photos[j], null, false);
        }
      } else {
        // A row without a card list shows the placeholder drawable in all three slots.
        for (int i = 0; i < IMAGES_IN_ROW; i++) {
          h.photos[i].setImageResource(R.drawable.photo_p3);
        }
      }
    }
    
    /**
     * Fades a loaded bitmap in over 250 ms; otherwise clears any running fade so that a recycled
     * slot does not keep animating.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean doAnimation) {
      imageView.setImageBitmap(bitmap);
      if (doAnimation) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(250);
        imageView.startAnimation(animation);
      } else {
        imageView.clearAnimation();
      }
    }
    
    @Override
    protected void onViewAttached(View view) {
      // Builds the ViewHolder once per row view and keeps it as a view tag for later binds.
      ViewHolder viewHolder = (ViewHolder)ViewTags.getTag(view, R.id.viewHolder);
      if (viewHolder == null) {
        viewHolder = new ViewHolder(view);
        ViewTags.setTag(view, R.id.viewHolder, viewHolder);
      }
    }

    @Override
    protected void onLastViewDeattached() {
      int i = 0;
      for (BCCard feedItem : items) {
        pictureLoader.cancelRequest(feedItem.getThumbnail());
        if (++i >= IMAGES_IN_ROW) break;
      }
    }
  
    /**
     * Registered on the shared loader in the constructor, so it hears every loaded picture. It
     * redraws this row once if the URL matches any of its cards, not only the three shown.
     */
    private final PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
      @Override
      public void onPictureLoaded(String url, Bitmap bitmap) {
        for (BCCard feedItem: items) {
          if (feedItem != null && url.equals(feedItem.getThumbnail())) {
            updateViews();
            break;
          }
        }
      }
    };
    
    private static class ViewHolder {
      public ImageView[] photos = new ImageView[IMAGES_IN_ROW];
      public ImageView tagIcon;
      public TextView tagText;
      public TextView count;
  
      /**
       * Each photo slot is a ShadowImageButton with its effect turned off; the image view that
       * gets bound is its shadow_content child.
       */
      public ViewHolder(View view) {
        ((ShadowImageButton)view.findViewById(R.id.photo1)).disableEffect();
        ((ShadowImageButton)view.findViewById(R.id.photo2)).disableEffect();
        ((ShadowImageButton)view.findViewById(R.id.photo3)).disableEffect();
        this.photos[0] = (ImageView)view.findViewById(R.id.photo1).findViewById(R.id.shadow_content);
        this.photos[1] = (ImageView)view.findViewById(R.id.photo2).findViewById(R.id.shadow_content);
        this.photos[2] = (ImageView)view.findViewById(R.id.photo3).findViewById(R.id.shadow_content);
        this.tagIcon = (ImageView)view.findViewById(R.id.tagIcon);
        this.tagText = (TextView)view.findViewById(R.id.tagText);
        this.count = (TextView)view.findViewById(R.id.count);
      }
    }
  }
}
