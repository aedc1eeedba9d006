/*
 * Shows the leaderboard as one row per TopPersonData plus a blank footer row after the last one.
 * createView builds a row for its view type and attaches a ViewWrapper holder. updateView binds
 * data to that holder. Each holder loads the user picture and the achievement icon through a
 * PictureLoader shared by all rows, and loaded bitmaps come back through per-holder listeners.
 * Tapping a row opens TopPeopleDetailsActivity for that entry's achievement.
 */
package mobi.fenririx.mobile.ui.front.top_people;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.mobile.ui.front.top_people_details.TopPeopleDetailsActivity;
import mobi.fenririx.valentine.R;

public class TopPersonListAdapter extends ListAdapter2 {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private final Activity activity;
    private final PictureLoader pictureLoader;

    private List<TopPersonData> data;

    public TopPersonListAdapter(final Activity activity) {
        super(activity);

        this.activity = activity;

        // One loader for the whole list; every ViewWrapper registers its listener on it.
        pictureLoader = PictureLoader.defaultFromActivity(activity);
    }

    public void setData(List<TopPersonData> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // The last position is always the footer; e.g. with three people getCount is 4, positions
        // 0 to 2 are rows and position 3 is the footer.
        return position == getCount() - 1 ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (data != null) {
            count = data.size();
        }
        // No footer is added to an empty or missing list, so nothing is shown rather than a lone
        // footer.
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public Object getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent) {
        View view;
        final int type = getItemViewType(position);

        switch (type) {
            case TYPE_ITEM:
                view = layoutInflater.inflate(R.layout.top_people_front_item, parent, false);
                // The badges part of the row layout is hidden for every row.
                view.findViewById(R.id.badges).setVisibility(View.GONE);
                ViewWrapper viewHolder = new ViewWrapper(view);
                view.setTag(viewHolder);
                break;
            case TYPE_FOOTER:
                // The footer is a plain empty view that only takes up space after the last row,
                // its minimum height derived from 65.0f.
                view = new View(activity);
                final int footerHeight = Ui.toPixels(activity, 65.0f);
                view.setMinimumHeight(footerHeight);
                break;
            default:
                throw new IllegalStateException();
        }

        return view;
    }

    @Override
    protected void updateView(int position, View view, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type) {
            case TYPE_ITEM:
                ViewWrapper viewHolder = (ViewWrapper) view.getTag();
                // Row positions index data directly, because the footer comes after every row.
                TopPersonData person = data.get(position);
                viewHolder.setData(person);
                break;
            case TYPE_FOOTER:
                // The footer carries no data, so there is nothing to bind.
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private class ViewWrapper {

        private final TextView message;
        private final ImageView leftIcon;
        private final ImageView rightIcon;

        public ViewWrapper(View view) {
            message = (TextView) view.findViewById(R.id.message);
            leftIcon = (ImageView) view.findViewById(R.id.left_icon);
            rightIcon = (ImageView) view.findViewById(R.id.right_icon);

            pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            view.setOnClickListener(onViewClickListener);
        }

        private TopPersonData topPersonData;

        private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {

            @Override
            public void onPictureLoaded(String key, Bitmap bitmap) {
                // A load can finish before any data is bound, hence the null check. If the user
                // picture and the achievement icon share a URL, one callback updates both icons.
                if (topPersonData != null) {
                    if (topPersonData.icon != null && key.equals(topPersonData.icon)) {
                        updateRightIcon();
                    }
                    if (topPersonData.user != null && key.equals(topPersonData.user.pic)) {
                        updateLeftIcon();
                    }
                }
            }
        };

        private View.OnClickListener onViewClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TopPeopleDetailsActivity.class);
                // The details screen receives the achievement id under the "achievement" extra.
                intent.putExtra("achievement", topPersonData.achievementId);
                Activities.startActivity(activity, intent);
            }

        };

        public void setData(TopPersonData data) {
            // Rebinding the same object does nothing, so scrolling back over a row doesn't reset
            // its icons or request them again.
            if (topPersonData != data) {
                topPersonData = data;
                onDataChanged();
            }
        }

        private void onDataChanged() {
            updateText();
            updateLeftIcon();
            updateRightIcon();
        }

        private void updateText() {
            message.setText(topPersonData.user.name);
        }

        /**
         * Shows the user picture as a circle if the loader already has it. Otherwise it requests
         * the picture at a size derived from 40.0f and shows ava_dialog_60 meanwhile. The listener
         * re-runs this method when that URL arrives, so the picture is looked up again.
         */
        private void updateLeftIcon() {
            String iconUrl = topPersonData.user.pic;
            if (iconUrl != null) {
                final Bitmap iconBitmap = pictureLoader.getPicture(iconUrl);
                if (iconBitmap != null) {
                    setIcon(iconBitmap, topPersonData);
                } else {
                    LoadPictureFromUrlCallable callable =
                            new LoadPictureFromUrlCallable(iconUrl, App.getHttpClient());
                    final int size = Ui.toPixels(activity, 40.0f);
                    callable.setScaleParameters(1, size, size, true);
                    pictureLoader.requestPhoto(iconUrl, callable);
                    setDefaultLeftIcon();
                }
            } else {
                setDefaultLeftIcon();
            }
        }

        /**
         * The achievement icon has no placeholder: when it is not cached, cardBitmap is null, so
         * the view is cleared while the picture is requested at a size derived from 53.4f.
         */
        private void updateRightIcon() {
            String iconUrl = topPersonData.icon;
            if (iconUrl != null) {
                final Bitmap cardBitmap = pictureLoader.getPicture(iconUrl);
                if (cardBitmap == null) {
                    LoadPictureFromUrlCallable callable =
                            new LoadPictureFromUrlCallable(iconUrl, App.getHttpClient());
                    final int size = Ui.toPixels(activity, 53.4f);
                    callable.setScaleParameters(1, size, size, true);
                    pictureLoader.requestPhoto(iconUrl, callable);
                }
                rightIcon.setImageBitmap(cardBitmap);
            } else {
                rightIcon.setImageBitmap(null);
            }
        }

        private void setDefaultLeftIcon() {
            leftIcon.setImageResource(R.drawable.ava_dialog_60);
        }

        private void setIcon(final Bitmap bitmap, TopPersonData person) {
            // The bitmap is shown through a CircleDrawable rather than set on the view directly;
            // the person argument is not used here.
            final Drawable circleDrawable = new CircleDrawable(bitmap);
            leftIcon.setImageDrawable(circleDrawable);
        }

    }
}
