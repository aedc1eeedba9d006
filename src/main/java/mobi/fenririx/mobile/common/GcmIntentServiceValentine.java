/*
 * Turns GCM push messages into Android notifications, a decorations sync, or nothing, choosing by
 * the "type" extra, and logs each typed push to Flurry. Achievement and app_ pushes go through
 * notify, which shares a static counter and title list so each new push replaces the previous one
 * with a single merged, numbered notification and sets the badge. Likes, comments and global
 * pushes post their own separate notifications instead. A push whose icon is not yet loaded waits
 * in pendings until the listener registered in onCreate posts it. ignore and clearAll reset the
 * counter, title list and badge.
 */
package mobi.fenririx.mobile.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PictureLoaderForGcm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.AsyncTask;
import mobi.fenririx.common.http.results.JsonResponseHandler;
import mobi.fenririx.common.ui.CircleDrawable;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.api.DataParser;
import mobi.fenririx.mobile.model.api.ResponseParserDefault;
import mobi.fenririx.mobile.ui.achievements.data.Achievement;
import mobi.fenririx.mobile.ui.achievements.data.Achievements;
import mobi.fenririx.mobile.ui.achievements.data.Badge;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureFullScreenGenericActivity;
import mobi.fenririx.mobile.ui.feed.FeedCommentsActivity;
import mobi.fenririx.mobile.ui.feed.details.FeedDetailsActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.mobile.ui.profile.ProfileSegmentAbstract;
import mobi.fenririx.valentine.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class GcmIntentServiceValentine extends GCMBaseIntentService {
	public static final String ACTION_PUSH_RECEIVED = "mobi.fenririx.mobile.common.GcmIntentService.PUSH_RECEIVED";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	public void ignore() {
		super.ignore();
		
		notifications.clear();		
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationCounter.get());
		nm.cancelAll();
		notificationCounter.set(0);
		
		setBadge(this, 0);
	}

	/**
	 * Static form of the same reset, callable with any Context, without the base ignore step.
	 */
	public static void clearAll(Context context) {
		notifications.clear();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		notificationCounter.set(0);
		setBadge(context, 0);
	}

	/**
	 * Passes a null DataParser; registerOnServer uses it where no response data is read.
	 */
	public static ResponseHandler<Void> createResponseHandler() {
		return createResponseHandler(null);
	}

	public static <T> ResponseHandler<T> createResponseHandler(DataParser<T> dataParser) {
		JsonResponseHandler.Parser<T> responseParser = new ResponseParserDefault<T>(dataParser);
		return new JsonResponseHandler<T>(responseParser);
	}

	/**
	 * Blocking HTTP call that posts the id as the multipart field "device_id". The registrar's
	 * registered-on-server flag is set only if execute returns; if it throws, the exception
	 * propagates and the flag is left as it was.
	 */
	public static void registerOnServer(Context context, String registrationId) throws IOException {
		ResponseHandler<Void> responseHandler = createResponseHandler();
		HttpPost request = new HttpPost("https://api.example/api/v4/devices");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("device_id", new StringBody(registrationId));
		request.setEntity(entity);
		App.getHttpClient().execute(request, responseHandler);
		GCMRegistrar.setRegisteredOnServer(context, true);
		Log.d("GCM registered on server");
	}

	/**
	 * Runs registerOnServer through AsyncTask. A failure is only logged in onFinish, so the
	 * registered-on-server flag keeps its earlier value.
	 */
	public static class RegisterOnServerTask extends AsyncTask<Void> {
		private final Context context;
		private final String registrationId;
	
		public RegisterOnServerTask(Context context, String registrationId) {
			this.context = context;
			this.registrationId = registrationId;
		}
	
		@Override
		protected Void doTask() throws Exception {
			registerOnServer(context, registrationId);
			return null;
		}
	
		@Override
		protected void onFinish(Void result, Throwable exception) {
			if (exception != null) {
				Log.d(exception);
			}
		}
	}
	
	public GcmIntentServiceValentine() {
		super(SENDER_ID);
	}

	/**
	 * Titles of every merged notification since the last reset, in arrival order;
	 * buildForJellyBean turns them into inbox lines. It is static, so all instances share it.
	 */
	private static List<String> notifications = new ArrayList<String>();

	@Override
	protected void onMessage(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		if (!TextUtils.isEmpty(type)) {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("type", type);
			FlurryAgent.logEvent("Push Notification Received", flurryParams);

			switch (type) {
			case "new_like":
			case "new_comment":
				onNewLikeOrComment(context, intent, type);
				break;

			case "update_decorations":
				onUpdateDecorationsNotification();
				break;

			case "global":
				onGlobal(context, intent, type);
				break;

			case "app_new_like":
			case "app_new_follower":
			case "app_game_gift_received":
			case "app_game_gift_sent":
			case "app_potd_reward":
				onAppNotification(context, intent, type);
				break;
			case "app_new_achievement":
				onNewAchievement(context, intent, type);
				break;
			}
		}
	}

	private void onNewAchievement(Context context, Intent intent, String type) {
		// Stays -1 when the extra is missing or not a number; Long.parseLong throws
		// NumberFormatException for null as well.
		long achievementId = -1;
		try {
			achievementId = Long.parseLong(intent.getStringExtra("achievement_id"));
		} catch (NumberFormatException e) {
		}
		int level = -1;
		try {
			level = Integer.parseInt(intent.getStringExtra("level"));
		} catch (NumberFormatException e) {}
		String message = intent.getStringExtra("message");
		String title = intent.hasExtra("title") ? intent.getStringExtra("title") : context.getString(R.string.new_achievement_notification_title);
		String icon = intent.getStringExtra("icon");
		
		Intent notificationIntent = new Intent();
		// Finds the achievement by id, then its badge by level; a match replaces the push's
		// message with the badge title. For example, with id 7 and level 2 the text becomes the
		// title of achievement 7's level-2 badge. Only the first achievement with that id is
		// searched.
		List<Achievement> achievements = Achievements.getWeaklyReferencedInstance(context).getAchievements();
		for (Achievement a : achievements) {
			if (a.id == achievementId) {
				for (Badge b : a.badges) {
					if (b.level == level) {
						message = b.title;						
						break;
					}
				}
				break;
			}
		}
		
		// Opens the achievements tab of the profile page; CLEAR_TOP with SINGLE_TOP reuses a
		// running MainActivity instead of stacking a new one.
		notificationIntent.setClass(context, MainActivity.class);
		notificationIntent.putExtra("notifications", true);
		notificationIntent.putExtra("notifications_type", type);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE);
		notificationIntent.putExtra(ProfileSegmentAbstract.EXTRA_SHOW_TAB, ProfileSegmentAbstract.GALLERY_MODE_ACHIEVEMENTS);
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT gives one
		// still unsent (of the merged notification this one replaces) this push's target.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1001, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (icon != null) {
			// A bitmap here means the icon is already loaded, so the notification is posted now;
			// with null, the push is queued and the picture requested, and onPictureLoaded posts
			// it later.
			Bitmap iconBitmap = pictureLoader.getPicture(icon);
			if (iconBitmap != null) {
				// Marks the bitmap as high density so it is scaled as such when drawn.
				iconBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				notify(context, message, title, iconBitmap, contentIntent);
			} else {
				pendings.add(new IconNotification(message, title, icon, contentIntent));
				pictureLoader.requestPhoto(icon, new LoadPictureFromUrlCallable(icon, App.getHttpClient()));
			}
		} else {
			notify(context, message, title, null, contentIntent);
		}

		// Sent even when the notification is still waiting for its icon.
		context.sendBroadcast(new Intent(ACTION_PUSH_RECEIVED));
	}

	/**
	 * Fills in default texts for each app_ type and picks the screen to open from card_id or
	 * user_id, falling back to MainActivity when the id is absent. app_new_like and
	 * app_new_follower replace only a null title, while the gift and reward cases test with
	 * Utils.isEmpty.
	 */
	private void onAppNotification(Context context, Intent intent, String type) {
		String cardId = intent.getStringExtra("card_id");
		String userId = intent.getStringExtra("user_id");
		String message = intent.getStringExtra("message");
		String icon = intent.getStringExtra("icon");
		String title = intent.getStringExtra("title");

		Intent notificationIntent = new Intent();
		switch (type) {
		case "app_new_like": {
			if (title == null) {
				title = context.getString(R.string.new_like_notification_title);
			}
			if (cardId == null) {
				notificationIntent.setClass(context, MainActivity.class);
			} else {
				notificationIntent.setClass(context, FeedDetailsActivity.class);
				notificationIntent.putExtra("feed_item_id", cardId);
			}
			break;
		}
		case "app_new_follower": {
			if (title == null) {
				title = context.getString(R.string.new_follower_notification_title);
			}
			if (userId == null) {
				notificationIntent.setClass(context, MainActivity.class);
			} else {
				notificationIntent.setClass(context, ProfileActivity.class);
				notificationIntent.putExtra("BCUSER_ID", userId);
			}
			break;
		}
		case "app_game_gift_received":
		case "app_game_gift_sent":
			// Both gift types share the default message, so they are grouped and split here: a
			// received gift opens the sender's profile, a sent gift opens the card.
			if ("app_game_gift_received".equals(type)) {
				if (Utils.isEmpty(title)) {
					title = context.getString(R.string.new_gift_notification_title);
				}
				if (userId == null) {
					notificationIntent.setClass(context, MainActivity.class);
				} else {
					notificationIntent.setClass(context, ProfileActivity.class);
					notificationIntent.putExtra("BCUSER_ID", userId);
				}
			} else {
				if (Utils.isEmpty(title)) {
					title = context.getString(R.string.new_gift_sended_notification_title);
				}
				if (cardId == null) {
					notificationIntent.setClass(context, MainActivity.class);
				} else {
					notificationIntent.setClass(context, FeedDetailsActivity.class);
					notificationIntent.putExtra("feed_item_id", cardId);
				}
			}
			if (Utils.isEmpty(message)) {
				message = context.getString(R.string.new_gift_message);
			}
			break;
		case "app_potd_reward": {
			if (Utils.isEmpty(title)) {
				title = context.getString(R.string.potd_notification_title);
			}
			if (Utils.isEmpty(message)) {
				message = context.getString(R.string.potd_notification_message);
			}
			notificationIntent.setClass(context, MainActivity.class);
			notificationIntent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_FRONT);
			break;
		}
		}

		notificationIntent.putExtra("notifications", true);
		notificationIntent.putExtra("notifications_type", type);

		
		
		// Once a merged notification is showing, the tap target is the events page, because the
		// tap now stands for every merged push. For example, the first like push (counter 0) opens
		// FeedDetailsActivity; a second (counter 1) opens MainActivity's events page. The extras
		// set above stay in the intent.
		if (notificationCounter.get() > 0) {
			notificationIntent.setClass(context, MainActivity.class);			
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_EVENTS);
		}		
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1001, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		if (icon != null) {
			Bitmap iconBitmap = pictureLoader.getPicture(icon);
			if (iconBitmap != null) {
				iconBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				notify(context, message, title, iconBitmap, contentIntent);
			} else {
				pendings.add(new IconNotification(message, title, icon, contentIntent));
				pictureLoader.requestPhoto(icon, new LoadPictureFromUrlCallable(icon, App.getHttpClient()));
			}
		} else {
			notify(context, message, title, null, contentIntent);
		}

		context.sendBroadcast(new Intent(ACTION_PUSH_RECEIVED));
	}

	/**
	 * Without an "apps" array the push is shown; with one, it is shown only if this app's package
	 * name is in it. It does not touch the merged counter or badge, and no ACTION_PUSH_RECEIVED is
	 * sent.
	 */
	private void onGlobal(Context context, Intent intent, String type) {
		boolean forThisApp = true; // global push notification (from all our apps)
		String[] apps = intent.getStringArrayExtra("apps");
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		if (apps != null) {
			forThisApp = false;
			for (String app : apps) {
				if (app.equals(getApplication().getPackageName())) {
					forThisApp = true;
				}
			}
		}
		if (forThisApp) {
			if (title == null) {
				title = "";
			}
			if (message == null) {
				message = "";
			}
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(context, MainActivity.class);
			notificationIntent.putExtra("notifications", true);
			notificationIntent.putExtra("notifications_type", type);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			Notification notification = new Notification(R.drawable.notification_icon, message, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, title, message, contentIntent);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Identical title and message give the same id, so a repeat replaces the earlier one
			// and different texts stack; with title null and message "Hi", the id is
			// "Hi".hashCode().
			int notificationId = (title + message).hashCode();
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * Only starts DecorationsSyncService; no notification is shown.
	 */
	private void onUpdateDecorationsNotification() {
		startService(new Intent(this, DecorationsSyncService.class));
	}

	/**
	 * Posts its own auto-cancelling notification, outside the merged counter, titled from a
	 * resource string chosen by type.
	 */
	private void onNewLikeOrComment(Context context, Intent intent, String type) {
		String shareId = intent.getStringExtra("share_id");
		String commentId = intent.getStringExtra("comment_id");
		String message = intent.getStringExtra("message");
		Intent notificationIntent = new Intent();
		String contentTitle;

		if ("new_like".equals(type)) {
			notificationIntent.setClass(context, PictureFullScreenGenericActivity.class);
			notificationIntent.putExtra("facebook_post_id", shareId);
			notificationIntent.putExtra("notifications", true);
			notificationIntent.putExtra("notifications_type", type);
			contentTitle = getString(R.string.notifications_newLike_title);
		} else {
			notificationIntent.setClass(context, FeedCommentsActivity.class);
			notificationIntent.putExtra("notifications", true);
			notificationIntent.putExtra("notifications_type", type);
			notificationIntent.putExtra("facebook_post_id", shareId);
			contentTitle = getString(R.string.notifications_newComment_title);
		}
		// One id per type, share and comment. A null part is concatenated as "null", so it still
		// gives a stable id. It is the request code too, so each notification keeps its own target.
		int notificationId = (type + "," + shareId + "," + commentId).hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		Notification notification = new Notification(R.drawable.notification_icon, message, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, contentTitle, message, contentIntent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);

		sendBroadcast(new Intent(ACTION_PUSH_RECEIVED));
	}

	/**
	 * Synchronized on this instance. The counter value is both the count and the id: the third
	 * push gets 3, cancels id 2 and posts id 3, so only the latest merged notification stays
	 * visible, and the badge becomes 3.
	 */
	private synchronized void notify(Context context, String message, String title, Bitmap icon, PendingIntent contentIntent) {
		int notificationNumber = notificationCounter.incrementAndGet();
		notifications.add(title);		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(contentIntent);
		
		// The number is shown only from the second merged push on.
		if (notificationNumber > 1) {
			notificationBuilder.setNumber(notificationNumber);
		}
		
		// Without a pushed icon the app icon is used; a pushed one is drawn through
		// CircleDrawable.
		Bitmap bitmap = icon == null ? ((BitmapDrawable) getResources().getDrawable(R.drawable.app_icon)).getBitmap() : new CircleDrawable(icon).toBitmap();
		notificationBuilder.setLargeIcon(bitmap);		
		Notification notification;
		// Inbox style and priority need Jelly Bean; older versions get the plain builder output.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = buildForJellyBean(notificationBuilder, "You have new events", message);
		}  else {
			notification = notificationBuilder.getNotification();
		}	
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationNumber - 1);
		notificationManager.notify(notificationNumber, notification);
		
		setBadge(this, notificationNumber);
	}	

	/**
	 * Starts at 0; reset to 0 by ignore and clearAll.
	 */
	private static AtomicInteger notificationCounter = new AtomicInteger();

	/**
	 * A notify call held back until its icon loads; icon is the URL, which is also the picture id
	 * the loader reports back.
	 */
	private static class IconNotification {
		private IconNotification(String message, String title, String icon, PendingIntent contentIntent) {
			super();
			this.message = message;
			this.title = title;
			this.icon = icon;
			this.contentIntent = contentIntent;
		}
		String message;
		String title;
		String icon;
		PendingIntent contentIntent;
	}

	/**
	 * Static queue shared by all instances and read by onPictureLoaded.
	 */
	private static List<IconNotification> pendings = new ArrayList<IconNotification>();
	private PictureLoaderForGcm.OnPictureLoadedListener onPictureLoadedListener = new PictureLoaderForGcm.OnPictureLoadedListener() {

		@Override
		public void onPictureLoaded(String pictureId, Bitmap picture) {
			// Each match is removed and i is stepped back, so the element that moves into slot i
			// is still checked; several pushes with the same icon are all posted when it loads.
			for (int i = 0; i < pendings.size(); i++) {
				IconNotification pending = pendings.get(i);
				if (pictureId.equals(pending.icon)) {
					pendings.remove(pending);
					i--;
					picture.setDensity(DisplayMetrics.DENSITY_HIGH);
					GcmIntentServiceValentine.this.notify(getApplicationContext(), pending.message, pending.title, picture, pending.contentIntent);
				}
			}
		}
	};	

	@Override
	public void onCreate() {
		super.onCreate();
		pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
	}	
	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification buildForJellyBean(NotificationCompat.Builder notificationBuilder, String title, String summary) {
		Notification notification;
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		if (notifications.size() > 1) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notificationBuilder).setBigContentTitle(summary).setSummaryText(title);
			for (int i = notifications.size() - 1; i >= 0; --i) {
				inboxStyle.addLine(notifications.get(i));
			}
			notification = inboxStyle.build();
		} else {
			notification = notificationBuilder.build();
		}
		return notification;
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("onError");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCM registration id = " + registrationId);
		GCMRegistrar.setRegisteredOnServer(context, false);
		try {
			registerOnServer(context, registrationId);
		} catch (IOException e) {
			Log.d(e);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	
}
