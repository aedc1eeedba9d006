/*
 * Shows the signed-in user's Instagram pictures in a three-column list, or a login button when not
 * signed in. Login opens an auth web screen through the host activity, whose result must be
 * forwarded to processInstagramCallback; a token there logs in and switches to the content.
 * PicturesLoader fetches pages, and each page is appended to a GridViewAdapter that
 * ThreeColumnsAdapter wraps; scrolling near the end asks for the next page. Tapping a picture
 * either hands it to a selection listener or opens it full screen.
 */
package mobi.fenririx.mobile.ui.social.instagram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.LoggedInChanged;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.model.social.instagram.InstagramPicture;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.gallery.TabCompatiblePage;

public class InstagramPicturesSegment extends UiSegment implements TabCompatiblePage {
	private Instagram instagram;
	private View progress;
	private PicturesLoader picturesLoader;
	private AbsListView.OnScrollListener onListScrollListener;
	private GridViewAdapter adapter;
	private boolean isInSelectMode;
	private OnItemSelectedListener onItemSelectedListener;
	private TextView listEmptyText;
	private View loginView;
	private View content;
	private float contentPadding;
	/**
	 * Request code for the login activity, 2000 unless changed; processInstagramCallback only acts
	 * on results with this same code.
	 */
	private int requestCode = 2000;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		instagram = Instagram.instance(activity);
	}
	
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setSelectMode(boolean isInSelectMode) {
		this.isInSelectMode = isInSelectMode;
	}
	
	/**
	 * Meant to receive the host activity's onActivityResult, since the login screen is started
	 * through the activity; an error extra is only logged, and only a token logs in.
	 */
	public void processInstagramCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String token = data.getStringExtra("token");
				String error = data.getStringExtra("error");
				if (error != null) {
					Log.d(error);
				}
				if (token != null) {
					instagram.login(token);
					FlurryAgent.logEvent("Login to Instagram");
					onLogInChanged();
				}
			}
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}
	
	@Override
	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		this.onListScrollListener = onListScrollListener;
	}
	
	@Override
	public void setContentTopPadding(float paddingDips) {
		// Only read in onViewCreated, so it must be set before the view is created to take effect.
		this.contentPadding = paddingDips;
	}
	
	@Override
	protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
		return layoutInflater.inflate(R.layout.instagram_pictures_segment, null);
	}
	@Override
	protected void onViewCreated(Context context, View view) {
		loginView = view.findViewById(R.id.login_button);
		loginView.setOnClickListener(mOnLoginClickListener);
		content = view.findViewById(R.id.content);
		
		progress = view.findViewById(R.id.progress);
		
		listEmptyText = (TextView) view.findViewById(R.id.listEmptyText);
		
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnScrollListener(onGridViewScrollListener);
		listView.setPadding(
				listView.getPaddingLeft(), 
				Ui.toPixels(context, contentPadding), 
				listView.getPaddingRight(), 
				listView.getPaddingBottom());
		// The login button holder gets the same top offset as the list, so both start below the
		// same padding.
		View loginButtonHolder = findViewById(R.id.login_button_holder);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loginButtonHolder.getLayoutParams();
		layoutParams.topMargin = Ui.toPixels(context, contentPadding);
		loginButtonHolder.setLayoutParams(layoutParams);
		
		// GridViewAdapter holds the pictures and is set as the source of ThreeColumnsAdapter,
		// which is the adapter the ListView actually uses.
		adapter = new GridViewAdapter(context, getHttpClient());
		adapter.setOnItemClickListener(onPictureClickListener);
		ThreeColumnsAdapter threeColumnsAdapter = new ThreeColumnsAdapter(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, 0);
		threeColumnsAdapter.setSourceAdapter(adapter);
		listView.setAdapter(threeColumnsAdapter);
		
		
		picturesLoader = new PicturesLoader(getHttpClient());
		picturesLoader.setOnPhotosLoadedListener(onPhotosLoadedListener);
		picturesLoader.requestNextPage();
		// Updates login and content visibility right away; if already logged in, this also sets
		// the token and requests a page again.
		onLogInChanged();
	}
	
	protected HttpClient getHttpClient() {
		return CommonApp.Util.getCommonApp(getActivity()).getDefaultHttpClient();
	}

	private final View.OnClickListener mOnLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), InstagramAuthWebActivity.class);
			getActivity().startActivityForResult(intent, requestCode);
			getActivity().overridePendingTransition(R.anim.pull_in_from_right, R.anim.fade_out);
		}
	};
	private Handler<LoggedInChanged> loggedInChangedHandeler = new Handler<LoggedInChanged>(LoggedInChanged.class) {
		@Override
		protected void handle(LoggedInChanged message) {
			onLogInChanged();
		}
	};

	private ItemAdapter.OnItemClickListener onPictureClickListener = new ItemAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(InstagramPicture picture) {
			onPictureClick(picture);
		}
	};
	
	private final AbsListView.OnScrollListener onGridViewScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// load the next page when the list is close to its end
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
				// Example: with 20 items in total, first visible 15 and 3 visible gives 18 >= 18,
				// so a page is requested; first visible 14 gives 17 and does not.
				onScrolledToBottom();
			}
			// Scroll events are passed on to the listener set by the host after this segment's own
			// check.
			if (onListScrollListener != null) {
				onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onListScrollListener != null) {
				onListScrollListener.onScrollStateChanged(view, scrollState);
			}
		}
	};
	
	private final PicturesLoader.OnPhotosLoadedListener onPhotosLoadedListener = new PicturesLoader.OnPhotosLoadedListener(){
		@Override
		public void onPageLoaded(List<InstagramPicture> photos, Throwable error) {
			if (error == null) {
				adapter.addData(photos);
				// Checked after adding, so the no-photos text appears only when nothing at all has
				// been loaded, not when a later page comes back empty.
				if (adapter.getCount() == 0) {
					listEmptyText.setVisibility(View.VISIBLE);
					listEmptyText.setText(R.string.socialPictures_noPhotosFound);
				}
			} else {
				// An error on a later page leaves the loaded grid as it is; the error text shows
				// only while the grid is empty.
				if (adapter.getCount() == 0) {
					listEmptyText.setVisibility(View.VISIBLE);
					listEmptyText.setText(R.string.socialPictures_couldntLoadPhotos);
				}
			}
			updateProgress();
		}

	};

	private void onLogInChanged() {
		// content is set in onViewCreated, so calls made before the view exists change nothing.
		if (getActivity() == null || content == null) {
			return;
		}
		if (instagram.isLoggedIn()) {
			loginView.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			
			// The loader gets the current token before asking for a page, so a fresh login loads
			// with it.
			picturesLoader.setAccessToken(instagram.getToken());
			picturesLoader.requestNextPage();
		} else {
			loginView.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}
	}
	
	protected void onPictureClick(InstagramPicture picture) {
		if (isInSelectMode) {
			if (onItemSelectedListener != null) {
				onItemSelectedListener.onItemSelected(picture);
			}

		} else {
			// Opens the full-screen view through an implicit action with the app's package name
			// added as a category; the extras carry the picture's standard-resolution URL and its
			// id as the share id.
			String action = "mobi.fenririx.mobile.ui.social.action.OPEN_INSTAGRAM_PICTURE_FULLSREEN";
			Intent intent = new Intent(action);
			intent.addCategory(getActivity().getPackageName());
			intent.putExtra("image_url", picture.standardResolution);
			intent.putExtra("origin", 5);
			intent.putExtra("source_type", 2);
			intent.putExtra("source_service_share_id", picture.id);
			Activities.startActivity(getActivity(), intent);
		}
	}

	protected void onScrolledToBottom() {
		// Requires at least one loaded picture, so scrolling before the first page arrives does
		// not request more.
		if (picturesLoader != null && adapter.getCount() > 0) {
			picturesLoader.requestNextPage();
		}
	}
	
	private void updateProgress() {
		// Progress follows the loader's own loading flag and is refreshed only after each page
		// result.
		progress.setVisibility(picturesLoader.isLoading() ? View.VISIBLE : View.GONE);
	}
	
	public interface OnItemSelectedListener {
		void onItemSelected(InstagramPicture image);
	}
}
