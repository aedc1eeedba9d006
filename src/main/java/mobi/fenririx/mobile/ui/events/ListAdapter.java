/*
 * Binds a list of EventData items to the rows of an event feed, one reusable row layout per item.
 * Each row keeps a ViewWrapper in its view tag, and the wrapper picks the message text, the left
 * and right icons, the event icon, the badges and the tap targets from the event's type. Pictures
 * come from one shared PictureLoader cache keyed by URL with PIC_KEY_PREFIX. On a cache miss the
 * wrapper asks for a background load and shows a placeholder, and its loaded-picture listener
 * redraws the row when a matching picture arrives. Timestamps are shown relative to the current
 * time, so setData must supply a list before rows are drawn.
 */
package mobi.fenririx.mobile.ui.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import mobi.fenririx.common.LazyHolder;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.bcam.UserAchievement;
import mobi.fenririx.mobile.ui.achievements.ThreeBadgesView;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListAdapter2;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.mobile.ui.profile.ProfileSegmentAbstract;
import mobi.fenririx.valentine.R;

class ListAdapter extends ListAdapter2 {
    
    /**
     * Stays null until setData runs, and getCount reports 0 then. getItem and updateView read it
     * without a null check, so they depend on the list asking only for positions below getCount.
     */
    private List<EventData> data;
    private final Activity activity;
    private final PictureLoader pictureLoader;
    /**
     * Pattern comes from a string resource with an English locale. It formats timestamps from the
     * current year that are older than yesterday.
     */
    private final SimpleDateFormat thisYearDateFormat;
    /**
     * Formats the time of day for timestamps from today. The 24-hour or 12-hour pattern is chosen
     * once here, so a later change to the device setting shows only in a new adapter.
     */
    private final SimpleDateFormat messageTimeFormat;
    /**
     * Filled on first use by getAchievements and kept for the adapter's lifetime.
     */
    private Achievements achievements;
    /**
     * Prepended to a picture URL to form its PictureLoader cache key. extractKey removes it again
     * so the load callback can compare keys against the URLs an event holds.
     */
    public static final String PIC_KEY_PREFIX = "evt";
    
    /**
     * Supplies the signed-in user's profile from Profile through LazyHolder. It is used as the
     * fallback user for PHOTO_OF_THE_DAY events and as the avatar source for the APP_NEW_FOLLOWER
     * right icon.
     */
    private final LazyHolder<BCUser> profileHolder = new LazyHolder<BCUser>() {
        @Override
        protected BCUser init(Object... values) {
            Profile profileManager = Profile.getInstance(getContext());
            return profileManager.getProfile();
        }
    };
    
    public ListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
        this.pictureLoader = PictureLoader.defaultFromActivity(activity);

        String format = getContext().getString(R.string.format_short_date);
        thisYearDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);

        messageTimeFormat = new SimpleDateFormat(DateFormat.is24HourFormat(activity) ? "HH:mm" : "h:mm a",
                Locale.ENGLISH);
    }

    /**
     * Stores the caller's list reference as it is and asks the list to redraw. Passing null
     * empties the list, because getCount then returns 0.
     */
    public void setData(List<EventData> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data!=null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so the same id can refer to a different event after setData.
        return position;
    }

    /**
     * The holder is stored in the view tag so updateView can find it again when the list hands
     * back a recycled row.
     */
    @Override
    protected View createView(LayoutInflater layoutInflater, int position,
                              ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.events_item, parent, false);
        ViewWrapper viewHolder = new ViewWrapper(view);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Rebinds a new or recycled row to the event at this position through its holder.
     */
    @Override
    protected void updateView(int position, View view, ViewGroup parent) {
        ViewWrapper viewHolder = (ViewWrapper)view.getTag();
        EventData event = data.get(position);
        viewHolder.setData(event);
    }

    /**
     * Looks up the shared Achievements object once and reuses it. The badge lookups in getBadge
     * iterate the list it returns.
     */
    private List<Achievement> getAchievements() {
        if(achievements == null) achievements = Achievements.getWeaklyReferencedInstance(getContext());
        return achievements.getAchievements();
    }

    /**
     * Holds one row's child views and the event currently bound to it. Every click listener reads
     * the event field at tap time, so it acts on whichever event the recycled row shows now. Each
     * switch here runs on event.type, and a null type makes a Java switch throw
     * NullPointerException.
     */
    private class ViewWrapper {
        private final TextView timeStamp;
        private final TextView message;
        private final ImageView leftIcon;
        private final ImageView rightIcon;
        private final ImageView eventIcon;
        private final ThreeBadgesView badges;
        private EventData event;

        /**
         * In Java, the listener fields are initialized before this constructor body runs, so the
         * listeners registered below are already non-null.
         */
        public ViewWrapper(View view) {
            super();
            timeStamp = (TextView)view.findViewById(R.id.timeStamp);
            message = (TextView)view.findViewById(R.id.message);
            message.setOnClickListener(onMessageClickListener);
            leftIcon = (ImageView)view.findViewById(R.id.left_icon);
            leftIcon.setOnClickListener(onLeftIconClickListener);
            rightIcon = (ImageView)view.findViewById(R.id.right_icon);
            rightIcon.setOnClickListener(onPictureClickListener);
            eventIcon = (ImageView)view.findViewById(R.id.event_icon);
            // Each holder adds its own listener to the shared loader. Every finished load is
            // therefore delivered to all rows, and each listener filters by its own event's URLs.
            pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
            view.setOnClickListener(onViewClickListener);
            badges = (ThreeBadgesView)view.findViewById(R.id.badges);
            badges.setPictureLoader(pictureLoader);
        }

        /**
         * Compares references, not contents. Binding the same object again does nothing, so
         * changes made to that object in place are not redrawn.
         */
        public void setData(EventData data) {
            if (event != data) {
                event = data;
                onDataChanged();
            }
        }

        /**
         * Each update overwrites the state left by the event previously bound to a recycled row.
         * The timestamp text is computed only at bind time and does not advance while the row
         * stays bound.
         */
        private void onDataChanged() {
            updateText();
            updateLeftIcon();
            updateRightIcon();
            updateEventIcon();
            updateAchievements();

            CharSequence timeStampString = createTimeStampString(event.updated);
            timeStamp.setText(timeStampString);
        }

        /**
         * A type not listed falls to default and keeps the badge visibility from the previous
         * event.
         */
        private void updateAchievements() {
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                updateBadges();
                break;
            case APP_NEW_ACHIEVEMENT:
            case GLOBAL:
                badges.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }

        /**
         * Shows badges only when the event's default user exists and has a non-empty achievements
         * array. Otherwise the badge strip is hidden.
         */
        private void updateBadges() {
            BCUser user = getDefaultUser(event);
            UserAchievement[] achievements =
                    user!=null && user.achievements!=null
                            ? user.achievements
                            : null;

            if (achievements != null && achievements.length > 0) {
                badges.setVisibility(View.VISIBLE);
                badges.setAchievements(achievements);
            } else {
                badges.setVisibility(View.GONE);
            }
        }

        /**
         * User events get one line and achievement or global events get two, which fits the
         * two-line text createMessage builds for achievements.
         */
        private void updateText() {
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                message.setSingleLine(true);
                message.setMaxLines(1);
                break;

            case APP_NEW_ACHIEVEMENT:
            case GLOBAL:
                message.setSingleLine(false);
                message.setMaxLines(2);
                break;

            default:
                break;
            }

            CharSequence messageString = createMessage(event);
            message.setText(messageString);

        }

        /**
         * The first switch sets visibility. INVISIBLE keeps the icon's space in the layout. The
         * second switch sets the image, and types that hide the icon keep whatever image was there
         * before.
         */
        private void updateEventIcon() {
            switch (event.type) {
            case APP_NEW_CARD:
            case NEW_COMMENT:
            case APP_NEW_ACHIEVEMENT:
            case GLOBAL:
                eventIcon.setVisibility(View.INVISIBLE);
                break;
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                eventIcon.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }

            switch (event.type) {
            case APP_NEW_FOLLOWER:
                eventIcon.setImageResource(R.drawable.events_follower_new);
                break;
            case APP_NEW_LIKE:
            case NEW_LIKE:
                eventIcon.setImageResource(R.drawable.events_like_indicator);
                break;
            case GIFT_SENT:
            case GIFT_RECEIVED:
                eventIcon.setImageResource(R.drawable.gift_3_event);
                break;
            case PHOTO_OF_THE_DAY:
                eventIcon.setImageResource(R.drawable.star_event);
                break;
            default:
                break;
            }

        }

        /**
         * For example, the URL "a.png" gives the cache key "evta.png".
         */
        private String genKey(String key) {
            return PIC_KEY_PREFIX + key;
        }

        /**
         * For example, "evta.png" becomes "a.png". A key without the prefix is returned unchanged,
         * and null stays null.
         */
        private String extractKey(String key) {
            return key!=null && key.startsWith(PIC_KEY_PREFIX) ?
                    key.substring(PIC_KEY_PREFIX.length()) : key;
        }

        /**
         * On a cache hit the bitmap is shown at once. On a miss a load is requested under the same
         * key and the default icon is shown. When the picture arrives, onPictureLoadedListener
         * calls this method again, and it then finds the picture in the cache.
         */
        private void updateLeftIcon() {
            String iconUrl = getLeftIconUrl(event);
            if (iconUrl != null) {
                Bitmap iconBitmap = pictureLoader.getPicture(genKey(iconUrl));
                if (iconBitmap != null) {
                    setLeftIcon(iconBitmap, event);

                } else {
                    LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(iconUrl, App
                            .getHttpClient());
                    // The load request sizes the picture from the value 40 passed through
                    // Ui.toPixels.
                    int size = Ui.toPixels(activity, 40);
                    callable.setScaleParameters(1, size, size, true);
                    pictureLoader.requestPhoto(genKey(iconUrl), callable);
                    setDefaultLeftIcon(event);
                }
            }
            else {
                setDefaultLeftIcon(event);
            }
        }

        /**
         * Card-related types show the card thumbnail. APP_NEW_FOLLOWER shows the signed-in user's
         * own avatar, and achievement and global events show nothing. On a miss the view is
         * blanked and the loaded-picture listener calls this method again.
         */
        private void updateRightIcon() {
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                {
                String url = event.card!=null ? event.card.getThumbnail() : null;
                Bitmap bitmap = null;
                if (url != null) {
                    bitmap = pictureLoader.getPicture(genKey(url));
                    if (bitmap==null) {
                        LoadPictureFromUrlCallable callable = new LoadPictureFromUrlCallable(url, App
                                    .getHttpClient());
                        int size = Ui.toPixels(activity, 40);
                        callable.setScaleParameters(1, size, size,
                                            true);
                        pictureLoader.requestPhoto(genKey(url), callable);
                    }
                    // bitmap is null on a cache miss, which deliberately blanks the view until the
                    // loaded picture arrives.
                    rightIcon.setImageBitmap(bitmap);
                } else {
                    rightIcon.setImageBitmap(null);
                }
                }
                break;

            case APP_NEW_FOLLOWER:
                {
                // The own avatar is shown only while signed in. Each failed condition below clears
                // the icon, so a recycled row never keeps a stale picture.
                Auth auth = App.getAuthStatic();
                if (auth.isLoggedIn()) {
                    Bitmap rendered = null;
                    BCUser profile = profileHolder.get();
                    if (profile != null) {
                        if (profile.pic != null) {
                            rendered = pictureLoader.getPicture(genKey(profile.pic));
                            if(rendered==null) {
                                // Unlike the other requests, this avatar load sets no scale
                                // parameters.
                                Callable<Bitmap> loadAvatarCallable = new LoadPictureFromUrlCallable(profile.pic, App
                                    .getHttpClient());
                                pictureLoader.requestPhoto(genKey(profile.pic), loadAvatarCallable);
                            }
                            if (rendered != null) {
                                Drawable circleDrawable = new CircleDrawable(rendered);
                                rightIcon.setImageDrawable(circleDrawable);
                            } else {
                                rightIcon.setImageBitmap(null);
                            }
                        } else {
                            rightIcon.setImageBitmap(null);
                        }
                    } else {
                        rightIcon.setImageBitmap(null);
                    }
                } else {
                    rightIcon.setImageBitmap(null);
                }
                }
                break;
            case APP_NEW_ACHIEVEMENT:
            case GLOBAL:
                rightIcon.setImageBitmap(null);
                break;

            default:
                break;
            }
        }

        /**
         * Placeholder used when there is no icon URL or its picture is not yet cached. Achievement
         * rows are left blank instead.
         */
        private void setDefaultLeftIcon(EventData event) {
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                leftIcon.setImageResource(R.drawable.ava_dialog_60);
                break;

            case APP_NEW_ACHIEVEMENT:
                leftIcon.setImageBitmap(null);
                break;

            case GLOBAL:
                leftIcon.setImageResource(R.drawable.app_icon);
                break;

            default:
                break;
            }
        }

        /**
         * User avatars are wrapped in a CircleDrawable. Badge and global icons are shown as the
         * raw bitmap.
         */
        private void setLeftIcon(Bitmap bitmap, EventData event) {
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                Drawable circleDrawable = new CircleDrawable(bitmap);
                leftIcon.setImageDrawable(circleDrawable);
                break;

            case APP_NEW_ACHIEVEMENT:
            case GLOBAL:
                leftIcon.setImageBitmap(bitmap);
                break;

            default:
                break;
            }
        }

        /**
         * Can return null, for example when a card or comment event has no user name, and the
         * message view then shows empty text. An achievement message is the badge title, or an
         * empty string when no badge matches, followed by a newline and the fixed achievement
         * text.
         */
        private CharSequence createMessage(EventData event) {
            String message = null;
            String userName = getDefaultUserName(event);
            switch (event.type) {
            case APP_NEW_CARD:
                message = (userName!=null)
                        ? activity.getString(R.string.events_posted_message, userName)
                        : null;
                break;
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                message = userName;
                break;
            case NEW_COMMENT:
                message = (userName!=null)
                        ? activity.getString(R.string.events_comment_message, userName)
                        : null;
                break;
            case APP_NEW_ACHIEVEMENT:
                Badge badge = getBadge();
                message = badge != null
                        ? badge.title
                        : "";

                message = message + "\n";
                message = message + activity.getString(R.string.events_new_achievement_message);
                break;
            case GLOBAL:
                message = event.message;
                break;
            default:
                break;
            }
            return message;
        }

        /**
         * Always passes shortForm false, so the "now", minutes and "yesterday" wordings are all
         * possible.
         */
        private CharSequence createTimeStampString(long timestamp) {
            return formatTimestampShortForm(activity, timestamp, false);
        }

        /**
         * Attached to the right icon. Card-related and global events open the card's detail
         * screen, and achievement events open the achievements tab.
         */
        private View.OnClickListener onPictureClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (event.type) {
                case APP_NEW_CARD:
                case APP_NEW_FOLLOWER:
                case APP_NEW_LIKE:
                case NEW_COMMENT:
                case NEW_LIKE:
                case GIFT_SENT:
                case GIFT_RECEIVED:
                case PHOTO_OF_THE_DAY:
                case GLOBAL:
                    startFeedItemDetailActivity();
                    break;

                case APP_NEW_ACHIEVEMENT:
                    handleAchievementClick(event);
                    break;

                default:
                    break;
                }
            }
        };

        /**
         * Attached to the message text. Most types open the user's profile, and PHOTO_OF_THE_DAY
         * opens the card instead.
         */
        private View.OnClickListener onMessageClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (event.type) {
                case APP_NEW_CARD:
                case APP_NEW_FOLLOWER:
                case APP_NEW_LIKE:
                case NEW_COMMENT:
                case NEW_LIKE:
                case GIFT_SENT:
                case GIFT_RECEIVED:
                case GLOBAL:
                    startUserProfileActivity();
                    break;
                    
                case PHOTO_OF_THE_DAY:
                    startFeedItemDetailActivity();
                    break;

                case APP_NEW_ACHIEVEMENT:
                    handleAchievementClick(event);
                    break;

                default:
                    break;
                }
            }
        };

        /**
         * Attached to the left icon, with the same type mapping as the message text.
         */
        private View.OnClickListener onLeftIconClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (event.type) {
                case APP_NEW_CARD:
                case APP_NEW_FOLLOWER:
                case APP_NEW_LIKE:
                case NEW_COMMENT:
                case NEW_LIKE:
                case GIFT_SENT:
                case GIFT_RECEIVED:
                case GLOBAL:
                    startUserProfileActivity();
                    break;
                    
                case PHOTO_OF_THE_DAY:
                    startFeedItemDetailActivity();
                    break;

                case APP_NEW_ACHIEVEMENT:
                    handleAchievementClick(event);
                    break;

                default:
                    break;
                }
            }
        };

        /**
         * Attached to the whole row. Unlike the other listeners, GLOBAL is not listed here, so a
         * tap elsewhere on a global row does nothing.
         */
        private View.OnClickListener onViewClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (event.type) {
                case APP_NEW_CARD:
                case APP_NEW_FOLLOWER:
                case APP_NEW_LIKE:
                case NEW_COMMENT:
                case NEW_LIKE:
                case GIFT_SENT:
                case GIFT_RECEIVED:
                    startUserProfileActivity();
                    break;
                case PHOTO_OF_THE_DAY:
                    startFeedItemDetailActivity();
                    break;

                case APP_NEW_ACHIEVEMENT:
                    handleAchievementClick(event);
                    break;

                default:
                    break;
                }
            }
        };

        /**
         * Does nothing when the event has no card. The Parcelable cast throws ClassCastException
         * unless BCCard implements Parcelable.
         */
        private void startFeedItemDetailActivity() {
            BCCard card = event.card;
            if(event.card != null) {
                Intent intent = new Intent(activity, FeedDetailsActivity.class);
                intent.putExtra("feed_item", (Parcelable) card);
                Activities.startActivity(activity, intent);
            }
        }

        /**
         * Opens the profile of the event's default user under the "BCUSER" extra. It does nothing
         * when no user can be found.
         */
        private void startUserProfileActivity() {
            BCUser user = getDefaultUser(event);
            if (user != null) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("BCUSER", (Parcelable) user);
                Activities.startActivity(activity, intent);
            }
        }

        /**
         * User events use the default user's picture, achievement events use the large badge
         * image, and global events use the event's own icon URL. Any missing piece gives null,
         * which makes updateLeftIcon show the default icon.
         */
        private String getLeftIconUrl(EventData event) {
            String url = null;
            switch (event.type) {
            case APP_NEW_CARD:
            case APP_NEW_FOLLOWER:
            case APP_NEW_LIKE:
            case NEW_COMMENT:
            case NEW_LIKE:
            case GIFT_SENT:
            case GIFT_RECEIVED:
            case PHOTO_OF_THE_DAY:
                {
                    BCUser user = getDefaultUser(event);
                    url = user!=null ? user.pic : null;
                    break;
                }
            case APP_NEW_ACHIEVEMENT:
                Badge badge = getBadge();
                url = badge!=null ? badge.badgeLargeForEvents : null;
                break;
            case GLOBAL:
                url = event.icon;
                break;
            default:
                break;
            }
            return url;
        }

        /**
         * Prefers the event's own user. Only a PHOTO_OF_THE_DAY event without one falls back to
         * the signed-in profile, and every other type gets null.
         */
        public BCUser getDefaultUser(EventData event) {
            return event.user!=null ? event.user : (
                    event.type.equals(EventData.Type.PHOTO_OF_THE_DAY) ? profileHolder.get() : null );
        }

        /**
         * The fallback reads the bound event's userName. The only shown caller passes that same
         * event, so both refer to one item.
         */
        public String getDefaultUserName(EventData event) {
            BCUser defaultUser = getDefaultUser(event);
            return defaultUser!=null ? defaultUser.name : this.event.userName;
        }

        private Badge getBadge() {
            return getBadge(event.achievementId, event.achievementLevel);
        }

        /**
         * Levels count from 1, so level 2 maps to index 1, which is the second badge. Level 0 or a
         * level above the badge count gives null, and the search stops at the first achievement
         * with a matching id.
         */
        private Badge getBadge(long achievementId, int level) {
            Badge result = null;
            List<Achievement> achievements = getAchievements();
            for(Achievement achievement : achievements) {
                if(achievement.id == achievementId) {
                    int index = level - 1;
                    if(index >= 0 && index < achievement.badges.size()) {
                        result = achievement.badges.get(index);
                    }
                    break;
                }
            }
            return result;
        }

        /**
         * Strips the prefix from the key and checks it against every URL this row may be waiting
         * for. More than one check can match and redraw the same icon twice. The refresh methods
         * read the picture from the cache again instead of using the bitmap passed in.
         */
        private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {
            public void onPictureLoaded(String key, Bitmap picture) {
                 if(event!=null) {
                    String url = extractKey(key);
                    if(event.card!=null && url.equals(event.card.getThumbnail())) {
                        updateRightIcon();
                    }
                    if(getDefaultUser(event)!=null && url.equals(getDefaultUser(event).pic)) {
                        updateLeftIcon();
                    }
                    if(url.equals(event.icon)) {
                        updateLeftIcon();
                    }
                    if(event.type == EventData.Type.APP_NEW_ACHIEVEMENT) {
                        Badge badge = getBadge();
                        if (badge!=null && url.equals(badge.badgeLargeForEvents)) {
                            updateLeftIcon();
                        }
                    } else if(event.type == EventData.Type.APP_NEW_FOLLOWER) {
                        BCUser profile = profileHolder.get(); 
                        if(profile!=null && url.equals(profile.pic)) {
                            updateRightIcon();
                        }
                    }
                 }
            }
        };

    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, closing activities above it,
     * instead of stacking a new one. The extras select the profile page and its achievements tab.
     */
    private void handleAchievementClick(EventData event) {
        Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE);
        i.putExtra(ProfileSegmentAbstract.EXTRA_SHOW_TAB, ProfileSegmentAbstract.GALLERY_MODE_ACHIEVEMENTS);
        activity.startActivity(i);   
    }

    /**
     * Compares the calendar year of the two instants in the default time zone.
     */
    private static boolean isThisYear(long time, long origin) {
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(time);
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(origin);
        return calNow.get(Calendar.YEAR) == calDate.get(Calendar.YEAR);
    }

    /**
     * Returns local midnight of the day containing time. For example, 15:30 on some day becomes
     * 00:00 of that same day.
     */
    private static long dayStart(long time) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(time));
        Calendar start = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                .get(Calendar.DAY_OF_MONTH));
        return start.getTimeInMillis();
    }
    
    /**
     * Checks branches in order from newest to oldest. A gap of up to one minute shows "now", and
     * so does any future timestamp, because its gap is negative. A gap under five minutes shows a
     * minute count. A time after today's midnight shows the time of day, and one within the day
     * before midnight shows "yesterday". Otherwise the current year gets the short resource date
     * and older years get the locale's SHORT date.
     */
    private CharSequence formatTimestampShortForm(Context context, long timestamp,
            boolean shortForm) {

        long now = System.currentTimeMillis();
        long dayStart = dayStart(now);

        String result;
        if (!shortForm && now - timestamp <= DateUtils.MINUTE_IN_MILLIS) {
            result = context.getString(R.string.interval_now);
        }
        else if (!shortForm && now - timestamp < DateUtils.MINUTE_IN_MILLIS * 5) {
            // Integer division truncates, so a gap of 185000 ms gives 3 minutes and 61000 ms gives
            // 1.
            int minutes = (int)((now - timestamp) / 1000 / 60);
            result = context.getResources().getQuantityString(R.plurals.interval_minutes, minutes,
                    minutes);
        }
        else if (timestamp > dayStart) {
            result = messageTimeFormat.format(new Date(timestamp));
        }
        else if (!shortForm && dayStart - timestamp < DateUtils.DAY_IN_MILLIS) {
            result = context.getString(R.string.interval_yesterday);
        }
        else if (isThisYear(now, timestamp)) {
            result = thisYearDateFormat.format(new Date(timestamp));
        }
        else {
            java.text.DateFormat format = java.text.DateFormat
                    .getDateInstance(java.text.DateFormat.SHORT);
            result = format.format(new Date(timestamp));
        }

        return result;
    }
}
