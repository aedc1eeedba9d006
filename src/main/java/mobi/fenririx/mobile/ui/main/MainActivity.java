/*
 * Drives a tabbed screen of five segments shown in a ViewPager, with a top radio-button bar kept
 * in step with the pager in both directions. Page ids (the PAGE_ID_* constants) are not adapter
 * positions, so getPageIndex and getPageId translate between them everywhere. onCreate must create
 * the segments before updatePages builds the adapter from those fields. Each page change stores
 * the page id in preferences, and the Events page also clears notifications. onActivityResult
 * passes each result to the gallery segment and the Facebook session, then dispatches it by
 * request code to image editing, the profile segment or the game segment.
 */
package mobi.fenririx.mobile.ui.main;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.SegmentPagerAdapter;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.common.ui.RadioButtonController;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.common.GcmIntentServiceValentine;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusCallback;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.PromoteUtils;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.events.EventsSegment;
import mobi.fenririx.mobile.ui.feed.FeedTabsSegment;
import mobi.fenririx.mobile.ui.front.FrontPageSegment;
import mobi.fenririx.mobile.ui.gallery.GallerySegment;
import mobi.fenririx.mobile.ui.profile.ProfileOfOwnerSegment;
import mobi.fenririx.valentine.R;

public class MainActivity extends BcamDefaultActivity {

	/**
	 * Preference key set once the introduction activity has been launched; isIntroductionWasShown
	 * reads it with a default of false.
	 */
	private static final String INTRODUCE_DIALOG_SHOWN_KEY = "introduce_dialog_shown";
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_INSTAGRAM_AUTH = 3;
    public static final int REQUEST_CODE_ITEM_FULLSCREEN = 4;

    private static final int REQUEST_CODE_PLUS_ONE = 10;
    public static final int REQUEST_GAME_TOP_INTRODUCE_DIALOG = 11;


	private static final int CONFIRM_EXIT_DIALOG = 0;
	public static final String START_TAB_TAGS = "tags";
	public static final String EXTRA_START_TAB = "start_tab";
    public static final String EXTRA_SHOW_PAGE = "page";

    private static final String KEY_PAGE = "page";

	public static final String RESULT_PROFILE_DELETE_LIST_ITEM = "RESULT_PROFILE_DELETE_LIST_ITEM";
	public static final String RESULT_PROFILE_UPDATE_LIST_ITEM = "RESULT_PROFILE_UPDATE_LIST_ITEM";
	public static final int RESULT_CODE_PROFILE_DELETE_ITEM = 400;
	public static final int RESULT_CODE_PROFILE_UPDATE_ITEM = 401;
	
	/**
	 * Indexed by ViewPager position, not by page id. For example, position 2 gives "Game", which
	 * matches the adapter order in updatePages (feed, events, game, gallery, profile). The values
	 * are only used as Flurry segment names.
	 */
	private static final String[] pages = {"Feed", "Events", "Game", "Gallery", "Profile"};

	/**
	 * Page ids and pager positions differ. PAGE_ID_DOMIK (1) is position 0 and PAGE_ID_PROFILE (0)
	 * is position 4, so always convert with getPageIndex or getPageId.
	 */
	public static final int PAGE_ID_DOMIK = 1;
	public static final int PAGE_ID_EVENTS = 4;
	public static final int PAGE_ID_FRONT = 5;
	public static final int PAGE_ID_GALLERY = 2;
	public static final int PAGE_ID_PROFILE = 0;
	
	private RadioButtonController topBarController;
	private ViewPager viewPager;
	private FeedTabsSegment feedTabsSegment;
	private EventsSegment eventsSegment;
	private FrontPageSegment gameSegment;
	private ProfileOfOwnerSegment profileSegment;
	private GallerySegment gallerySegment;
	/**
	 * True between onResume and onPause; onEventUpdate reads it.
	 */
	private boolean isInFront; 

	private final ViewPager.OnPageChangeListener onPageChangedListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The pager reports a position, which is turned into a page id before the bar and
			// preferences see it.
			int pageId = getPageId(position);
			topBarController.setSelection(pageId);
			onPageChanged(pageId);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// State 0 is ViewPager's idle state, so this runs each time a scroll settles, even if
			// it settles on the same page. The previous timed event is closed and a new timed one
			// is opened (third argument true), so dwell time is measured per segment.
			if (state == 0) {
				// End timed event for previously selected segment
				FlurryAgent.endTimedEvent("Switch segment");

				// Log new event
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Segment", pages[viewPager.getCurrentItem()]);
				FlurryAgent.logEvent("Switch segment", params, true);
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        handleNotification(getIntent());

        // Must precede updatePages, which builds the adapter from these segment fields and would
        // otherwise get nulls.
        addSegments();

        setContentView( R.layout.main_activity );

        ViewGroup topBar = (ViewGroup)findViewById( R.id.topBar );

        // Keys the controller by page id, so its selection callbacks deliver page ids rather than
        // positions.
        SparseIntArray pageToButtonMap = new SparseIntArray();
        pageToButtonMap.put( PAGE_ID_DOMIK, R.id.domik );
        pageToButtonMap.put( PAGE_ID_EVENTS, R.id.events );
        pageToButtonMap.put( PAGE_ID_FRONT, R.id.game );
        pageToButtonMap.put( PAGE_ID_GALLERY, R.id.gallery );
        pageToButtonMap.put( PAGE_ID_PROFILE, R.id.profile );
        topBarController = new RadioButtonController( topBar, pageToButtonMap );
        topBarController.setOnItemSelectedListener( onTopBarItemSelectedListener );



        viewPager = (ViewPager)findViewById( R.id.content );
        viewPager.setDrawingCacheEnabled(false);
        viewPager.setDrawingCacheBackgroundColor(0);

        viewPager.setOnPageChangeListener( onPageChangedListener );

        updatePages();

        // A requested page is honoured only on a fresh start. After recreation, and when the extra
        // is absent (-1), the front page is used.
        int page;
        if (savedInstanceState == null) {
            page = getIntent().getIntExtra( EXTRA_SHOW_PAGE, -1 );
        } else {
            page = -1;
        }
        if (page == -1) {
            page = PAGE_ID_FRONT;
        }
        // setCurrentPage also stores the page through onPageChanged; an unknown id leaves the
        // pager unchanged.
        setCurrentPage(page);
        topBarController.setSelection( page );

        Intent intent = getIntent();
        // The two background services start only on a fresh ACTION_MAIN launch, not on recreation
        // or on launches from other intents.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            Intent service = new Intent( this, PostCardService.class );
            service.putExtra( "action", 3 );
            startService( service );

            startService(new Intent( this, DecorationsSyncService.class ));
        }


        // isFirstStart runs first and clears the stored flag as a side effect, so the flag is used
        // up even when the activity is being recreated.
        if (isFirstStart() && savedInstanceState == null) {
            createNomediaFile();
        }


        // Unlike the page choice above, this is read without checking savedInstanceState, so the
        // Tags tab is also selected again on recreation.
        int requestedPage = getIntent().getIntExtra(EXTRA_SHOW_PAGE, -1);
        String startTab = getIntent().getStringExtra( EXTRA_START_TAB );
        if (requestedPage == PAGE_ID_DOMIK && START_TAB_TAGS.equals( startTab )) {
            feedTabsSegment.showTab(FeedTabsSegment.TAB_TAGS);
        }


        final Auth auth = App.getAuthStatic();
        // The introduction opens when it was never shown or the cookie has expired, and only if
        // the user is logged out, has no name, or has an expired cookie. The flag is set after the
        // launch, so without an expired cookie it appears at most once.
        if (!isIntroductionWasShown()||auth.isCookieExpired()) {
            BCUser user = Profile.getInstance(this).getProfile();
            boolean hasName = BCUser.userHasName(user);
            
            if (!auth.isLoggedIn() || !hasName || auth.isCookieExpired()) {
                Intent introduceIntent = new Intent(this, IntroduceYourselfActivity.class);
                super.startActivity(introduceIntent);
                setIntroductionShown();
            }
        }

        restoreSegments(getIntent().getExtras());

    }

    /**
     * The order of creation here does not set page order; the array in updatePages does. The
     * gallery gets request code 3 so it can recognise its own result in onActivityResult.
     */
    private void addSegments() {
        gallerySegment = new GallerySegment();
        gallerySegment.setInstagramRequestCode(REQUEST_CODE_INSTAGRAM_AUTH);
        gallerySegment.setOnLogInClickListener(onLogInBannerClickListener);
        addSegment(gallerySegment);

        feedTabsSegment = new FeedTabsSegment();
        feedTabsSegment.setOnLogInBannerClickListener(onLogInBannerClickListener);
        addSegment(feedTabsSegment);

        gameSegment = new FrontPageSegment();
        addSegment(gameSegment);

        profileSegment = new ProfileOfOwnerSegment();
        addSegment(profileSegment);

        eventsSegment = new EventsSegment();
        addSegment(eventsSegment);

    }

    private void setIntroductionShown() {
		SharedPreferences.Editor editor = getPreferences( MODE_PRIVATE ).edit();
		editor.putBoolean(INTRODUCE_DIALOG_SHOWN_KEY, true);
		editor.apply();
	}

    private boolean isIntroductionWasShown() {
	    return getPreferences(MODE_PRIVATE).getBoolean(INTRODUCE_DIALOG_SHOWN_KEY, false);
	}

    private static final String FIRST_START_KEY = "first_start";


	/**
	 * Works as a test-and-set: the first call returns true and stores false, so every later call
	 * returns false.
	 */
	private boolean isFirstStart() {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        boolean firstStart = prefs.getBoolean( FIRST_START_KEY, true );
        if (firstStart) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean( FIRST_START_KEY, false );
            editor.apply();
        }
        return firstStart;
    }

    /**
     * Acts only when the "notifications" extra is true. It clears all notifications, logs the
     * notification type (null if that extra is absent), and shows any promotion tied to that type.
     */
    private void handleNotification(Intent intent) {
        if (intent.getBooleanExtra( "notifications", false )) {
            GcmIntentServiceValentine.clearAll( this );

            HashMap<String, String> eventParams = new HashMap<>();
            String type = intent.getStringExtra( "notifications_type" );
            eventParams.put( "type", type );
            FlurryAgent.logEvent( "Push Notification Clicked", eventParams );

            PromoteUtils.showForEvent(this, type);
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
        isInFront = true;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
    }

	/**
	 * onRestart runs before onStart when a stopped activity returns, so the "Start segment" event
	 * is logged only on the first start. The reset inside the check runs only while the flag is
	 * already false, so once onRestart has set it, later onStart calls log nothing.
	 */
	private boolean restart = false;

	@Override
	protected void onStart() {
		super.onStart();

		if (!restart) {
			//Log Flurry event
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Segment", pages[viewPager.getCurrentItem()]);
			FlurryAgent.logEvent("Start segment", params);
			restart = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restart = true;
	}

	@Override
	public void onBackPressed() {
		// Back from any page other than the front page returns to the front page; only on the
		// front page does the default back behaviour run.
		if (viewPager.getCurrentItem() != getPageIndex(PAGE_ID_FRONT)) {
			viewPager.setCurrentItem( getPageIndex(PAGE_ID_FRONT) );
			topBarController.setSelection( PAGE_ID_FRONT );
            onPageChanged(PAGE_ID_FRONT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only CONFIRM_EXIT_DIALOG is built here. Any other id trips the debug assertion and
		// returns null.
		AlertDialog dlg;

		switch (id) {
		case CONFIRM_EXIT_DIALOG:
			dlg = new AlertDialog( this );
			dlg.setMessage( R.string.main_confirmExit_dialogMessage );
			dlg.setPositiveButton( R.string.dialog_exitButton, onConfirmExitDialogConfirmPressedListener );
			dlg.setNegativeButton( R.string.dialog_cancelButton, onConfirmExitDialogCancelPressedListener );
			break;
		default:
			AssertDebug.fail();
			dlg = null;
		}

		return dlg;
	}

	private final RadioButtonController.OnItemSelectedListener onTopBarItemSelectedListener = new RadioButtonController.OnItemSelectedListener() {
		@Override
		public void onItemSelected( int selection, View view ) {
			// The selection is a page id because of pageToButtonMap. After conversion to a
			// position, the pager's onPageSelected then stores the page.
			viewPager.setCurrentItem( getPageIndex(selection) );
		}

        @Override
        public void onItemSecondClick(int selection, View view) {
        }
	};

	private DialogInterface.OnClickListener onConfirmExitDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			// finish() does not return early, so the exit choice is still logged after it.
			finish();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("result", "Exit");
			FlurryAgent.logEvent("App-Back", params);
		}
	};

	private DialogInterface.OnClickListener onConfirmExitDialogCancelPressedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("result", "Cancel");
			FlurryAgent.logEvent("App-Back", params);
		}
	};


	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // A new intent switches page only when it carries a page extra; otherwise the current page
        // stays.
        int page = intent.getIntExtra( EXTRA_SHOW_PAGE, -1 );
		if (page != -1) {
			setCurrentPage(page);
		}
		
		handleNotification(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the gallery segment and, when a Facebook session exists, to that
		// session, whatever the request code. Dispatch by request code comes after.
		gallerySegment.processInstagramCallback(requestCode, resultCode, data);
        Session session = FacebookUtils.getSession(getApplicationContext());
        if (session!=null) {
            session.onActivityResult(this, requestCode, resultCode, data);
            // An opened session logs in only if there is no non-phantom login yet. Otherwise the
            // broadcast handler is registered so a later session status can complete the login.
            if (session.isOpened()) {
                Auth auth = App.getAuthStatic();
                if (!auth.isLoggedInNotPhantom()) {
                    auth.facebookLogIn(session.getAccessToken(), session.getExpirationDate().getTime(), "MainActivity");
				}
            } else {
                Log.d("Sessoin state: "+session.getState().name());
                facebookSessionStatusHandler.register();
            }
        }
			
		CardData card;
		Uri selectedImage;

		switch (requestCode) {
		case REQUEST_CODE_CAMERA:
		case REQUEST_CODE_GALLERY:
			if (resultCode == RESULT_OK) {
				// The chosen image URI becomes a card, which is handed to EditPictureActivity with
				// internal_launch set. A null URI is skipped.
				selectedImage = data.getData();
                if (selectedImage != null) {
                    card = CardsUtils.createCardFromUri(this, selectedImage);

                    Intent intent = new Intent(this, EditPictureActivity.class);
                    intent.putExtra("internal_launch", true);
                    intent.putExtra("card_data", card);
                    startActivity(intent);
                }
			}
			break;

		case REQUEST_CODE_ITEM_FULLSCREEN:
			// Result 400 deletes a profile item by uid and 401 replaces it with the serialized
			// card. Any other result code is ignored.
			switch (resultCode) {
			case RESULT_CODE_PROFILE_DELETE_ITEM:
				String uid = data.getStringExtra(RESULT_PROFILE_DELETE_LIST_ITEM);
				profileSegment.deletePhotoItem( uid );
				break;
			case RESULT_CODE_PROFILE_UPDATE_ITEM:
				BCCard updatedCard = (BCCard)data.getSerializableExtra(RESULT_PROFILE_UPDATE_LIST_ITEM);
                profileSegment.updatePhotoItem(updatedCard);
				break;
			}
			break;
		case REQUEST_CODE_PLUS_ONE:
			Log.d("Plus one completed successfully");
			break;
        case REQUEST_GAME_TOP_INTRODUCE_DIALOG:
            gameSegment.onMainActivityResult(requestCode, resultCode, data);
            break;
		}
	}

    /**
     * An unknown page id maps to -1 (after the debug assertion), and then nothing changes.
     */
    private void setCurrentPage(int page) {
        int pageIndex = getPageIndex(page);
        if (pageIndex != -1) {
            viewPager.setCurrentItem(pageIndex);
            onPageChanged( page );
        }
    }

    private void updatePages() {
		// Array order fixes pager positions 0 to 4, and it must agree with getPageIndex, getPageId
		// and the pages array.
		SegmentPagerAdapter adapter = new PagerAdapter(this, new UiSegment[] { feedTabsSegment, eventsSegment, gameSegment, gallerySegment, profileSegment });
		viewPager.setAdapter( adapter );
	}

    /**
     * For example, PAGE_ID_FRONT (5) gives position 2, and getPageId(2) gives 5 again.
     */
    private int getPageIndex( int pageId ) {
        switch (pageId) {
            case PAGE_ID_DOMIK:
                return 0;
            case PAGE_ID_EVENTS:
                return 1;
            case PAGE_ID_FRONT:
                return 2;
            case PAGE_ID_GALLERY:
                return 3;
            case PAGE_ID_PROFILE:
                return 4;
            default:
                AssertDebug.fail();
                return -1;
        }
    }

    private int getPageId( int pageIndex ) {
        switch (pageIndex) {
            case 0:
                return PAGE_ID_DOMIK;
            case 1:
                return PAGE_ID_EVENTS;
            case 2:
                return PAGE_ID_FRONT;
            case 3:
                return PAGE_ID_GALLERY;
            case 4:
                return PAGE_ID_PROFILE;
            default:
                AssertDebug.fail();
                return -1;
        }
    }


	/**
	 * Stores the page id, not the position, under KEY_PAGE. Showing the Events page also clears
	 * notifications.
	 */
	private void onPageChanged(int page) {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( KEY_PAGE, page );
		editor.apply();
        if (page == PAGE_ID_EVENTS) {
            clearNotifications();
        }
	}

    /**
     * Clears notifications only while the activity is resumed and showing Events. A null pager
     * yields -1, which matches no page.
     */
    public void onEventUpdate() {
        if (isInFront) {
            int pageId = viewPager!=null ? getPageId(viewPager.getCurrentItem()) : -1;
            if (pageId==PAGE_ID_EVENTS) {
                clearNotifications();
            }
        }
    }

    private void clearNotifications() {
        Intent svcIntent = new Intent();

        svcIntent.setClass( this, GcmIntentServiceValentine.class );
        // The action string is sent as written; the service decides what it means.
        svcIntent.setAction( "enlever_notificaions" );

        startService( svcIntent );
    }

    /**
     * A .nomedia file in the cache directory keeps media scanners from indexing it. If creation
     * fails, the IOException is ignored and the method just returns.
     */
    private void createNomediaFile() {
        File nomediaFile  = new File(FileDir.cache() + File.separator + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Registered from onActivityResult when the session is not yet open. It logs in once a
	 * broadcast reports an opened session, and only logs the state or the exception otherwise.
	 */
	private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler = new Handler<FacebookSessionStatusBroadcast>(FacebookSessionStatusBroadcast.class, false) {
		@Override
		protected void handle(FacebookSessionStatusBroadcast message) {
			if (message.exception==null) {
				if (message.session.isOpened()) {
					App.getAuthStatic().facebookLogIn(message.session.getAccessToken(), message.session.getExpirationDate().getTime(), "MainActivity");
				} else {
					Log.d("Session state: "+message.state.name());
				}
			} else {
				Log.d("Main activity FB login exception: "+message.exception.getMessage());
			}
		}
	};

	/**
	 * Shared by the gallery and feed segments; it opens the Facebook login with "feed" as the
	 * source passed to the callback.
	 */
	private final View.OnClickListener onLogInBannerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Session.StatusCallback callback = new FacebookSessionStatusCallback(App.getAuthStatic(), "feed");
			FacebookUtils.showLoginDialog(MainActivity.this, callback);
		}
	};

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // Saves the page id rather than the position, and skips saving if the pager was never set
        // up.
        if (viewPager != null) {
            int pageId = getPageId(viewPager.getCurrentItem());
            outState.putInt( KEY_PAGE, pageId );
        }
        super.onSaveInstanceState( outState );
    }

    @Override
    protected boolean isNeedFreeSelf(Intent intent) {
        if (intent!=null) {
            ComponentName comp = intent.getComponent();
            if (comp!=null) {
                String className = comp.getClassName();
                try {
                    Class<?> cls = Class.forName(className);
                    if (!cls.equals(IntroduceYourselfActivity.class)) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return false;
    }
}
