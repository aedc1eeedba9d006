/*
 * Fills the leaderboard list: one row per TopPersonData, showing the user's name, a 1-based place
 * and the item's position value, plus a circular avatar. createView attaches a ViewWrapper to each
 * new row as its tag, and updateView binds the row's item to that wrapper. Every wrapper shares
 * the adapter's single PictureLoader and registers its own listener on it. Each wrapper reacts
 * only when the loaded URL matches its own user's picture, and then redraws the avatar. Tapping a
 * row opens ProfileActivity for that user.
 */
package mobi.fenririx.mobile.ui.front.top_people_details;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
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
import mobi.fenririx.mobile.ui.front.top_people.TopPersonData;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;

class TopPersonDetailsListAdapter extends ListAdapter2 {

    private final PictureLoader pictureLoader;

    private List<TopPersonData> data;
    private final Activity activity;

    public TopPersonDetailsListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
        // One loader for all rows, so an avatar already fetched for one row can be reused by any
        // other.
        pictureLoader = new PictureLoader(activity, 32, 5);
    }

    public void setData(List<TopPersonData> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first setData the count is 0, so getItem and updateView, which read data
        // without a null check, are not reached for an empty list.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids follow list order, not the people's ids.
        return position;
    }

    @Override
    protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View view = inflater.inflate(R.layout.top_people_details_item, parent, false);
        ViewWrapper viewWrapper = new ViewWrapper(view);
        view.setTag(viewWrapper);
        return view;
    }

    @Override
    protected void updateView(int position, View view, ViewGroup parent) {
        // Relies on createView having stored a ViewWrapper as the tag of every row view.
        ViewWrapper viewWrapper = (ViewWrapper) view.getTag();
        TopPersonData person = data.get(position);
        viewWrapper.setData(person, position);
    }

    /**
     * Holds one row's views and the item bound to it; the bound item can change when the row view
     * is reused.
     */
    private class ViewWrapper {

        private TopPersonData data;
        private int position;

        private final TextView message;
        private final ImageView leftIcon;
        private final TextView place;
        private final TextView counter;

        public ViewWrapper(View view) {
            message = (TextView) view.findViewById(R.id.message);
            leftIcon = (ImageView) view.findViewById(R.id.left_icon);
            place = (TextView) view.findViewById(R.id.place);
            counter = (TextView) view.findViewById(R.id.counter);

            pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            view.setOnClickListener(onViewClickListener);
        }

        public void setData(TopPersonData data, int position) {
            // The items are compared by reference, so binding the same object again skips the text
            // and icon redraw.
            if (this.data != data) {
                this.data = data;
                this.position = position;
                onDataChanged();
            }
        }

        private void onDataChanged() {
            updateText();
            updateLeftIcon();
        }

        private void updateText() {
            message.setText(data.user.name);
            // counter shows the item's position field; place shows the row index plus one, so row
            // 0 shows "1".
            counter.setText(Long.toString(data.position));
            place.setText(Integer.toString(position + 1));
        }

        /**
         * A cached bitmap is shown right away as a circle. Otherwise a download is requested,
         * scaled to a 40 dp square, and the default avatar is shown meanwhile; when the loader
         * reports that URL, the listener calls this method again and looks the picture up through
         * getPicture.
         */
        private void updateLeftIcon() {
            String pictureUrl = data.user.pic;
            if (pictureUrl != null) {
                Bitmap bitmap = pictureLoader.getPicture(pictureUrl);
                if (bitmap != null) {
                    setIcon(bitmap, data);
                } else {
                    LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(pictureUrl, App.getHttpClient());
                    int size = Ui.toPixels(activity, 40.0F);
                    callable.setScaleParameters(1, size, size, true);
                    pictureLoader.requestPhoto(pictureUrl, callable);
                    setDefaultLeftIcon();
                }
            } else {
                setDefaultLeftIcon();
            }
        }

        private View.OnClickListener onViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                // The user is cast to Parcelable so it can travel in the intent under "BCUSER".
                // data is read when the row is tapped, so the tap opens whichever user the row
                // shows at that moment.
                intent.putExtra("BCUSER", (Parcelable) data.user);
                Activities.startActivity(activity, intent);
            }
        };

        private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
            @Override
            public void onPictureLoaded(String path, Bitmap bitmap) {
                // A wrapper may not yet be bound when some other row's picture finishes loading,
                // so these null checks come before the URL comparison.
                if (data != null && data.user != null && path.equals(data.user.pic)) {
                    updateLeftIcon();
                }
            }
        };

        private void setDefaultLeftIcon() {
            leftIcon.setImageResource(R.drawable.ava_dialog_60);
        }

        private void setIcon(Bitmap bitmap, TopPersonData data) {
            Drawable avatar = new CircleDrawable(bitmap);
            leftIcon.setImageDrawable(avatar);
        }
    }
}
