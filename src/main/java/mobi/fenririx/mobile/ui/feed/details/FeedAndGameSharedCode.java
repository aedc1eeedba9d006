/*
 * Runs a full-screen photo pager that feed and game screens share: subclasses supply the current
 * card, its bitmap and file path, the like goal and count, and item removal, while this class
 * handles likes, dislikes, menus and the poster's profile panel. A like first passes through a
 * Facebook timeline prompt or an introduce-yourself screen when needed, then edits the shown card,
 * sends a copy to UpdateCardManager and adjusts the game counter. A forced like pops a heart and
 * then advances the pager with a discard animation. The likeAnimationInProgress flag blocks new
 * likes and dislikes until that sequence ends.
 */
package mobi.fenririx.mobile.ui.feed.details;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.ui.RoundSquareDrawable;
import mobi.fenririx.common.ui.SimpleAnimationListener;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.BCUser;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.model.social.bcam.ReportCardTask;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.model.social.facebook.FacebookSessionStatusBroadcast;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.BcamDefaultActivity;
import mobi.fenririx.mobile.ui.common.OriginalImageShareAdapterCustomImplementation;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.MultiLineDialog;
import mobi.fenririx.mobile.ui.dialogs.introduce.IntroduceYourselfActivity;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.feed.likes.LikesActivity;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.game.Heart;
import mobi.fenririx.mobile.ui.game_of_likes.push.SelectPhotoToPushActivity;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.mobile.ui.profile.DeletePhotoTask;
import mobi.fenririx.mobile.ui.profile.ProfileActivity;
import mobi.fenririx.valentine.R;

/**
 * Subclasses must implement the abstract hooks; every like, dislike and menu action here works on
 * whatever getCurrentItem returns at the moment it runs.
 */
public abstract class FeedAndGameSharedCode extends BcamDefaultActivity {
  /**
   * Request codes that onActivityResult uses to tell the two launched screens apart, so they must
   * stay distinct.
   */
  private static final int REQUEST_INTRODUCE_YOURSELF = 1;
  private static final int REQUEST_SELECT_PHOTO_TO_PUSH = 2;
  
  /**
   * Shared game counter that likes on other people's cards raise or lower and that
   * getLikesMadeCount can read.
   */
  protected final GameOfLikes gameOfLikes = GameOfLikes.getInstance(App.context());

  protected ViewPager viewPager;
  protected Heart heart;
  protected TextView likesCount;
  
  protected ImageView animatedImage;
  private ImageView animatedLike;

  protected View popup;
  protected View animatedImageHolder;
  
  protected View loadFeedProgress;
  
  protected AvatarsListAdapter avatarsListAdapter;

  private FlowUpProfileSegment profileSegment;

  protected View promotePhotoButton;
  
  protected View dislike;
  
  private View shadowOverlay;
  
  private ImageView menuButton;
  
  private GestureDispatcherLayout gestureDispatcherLayout;
  
  /**
   * Built in onCreate from the inherited closing-gesture listener plus the tap listener below, and
   * fed by the gesture dispatcher's touch spy.
   */
  private GestureDetector touchSpyGesureDetector;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.feed_fullscreen_activity);
    
    viewPager = (ViewPager)findViewById(R.id.view_pager);
    
    heart = (Heart)findViewById(R.id.heart);
    likesCount = (TextView)findViewById(R.id.likes_count);
    likesCount.setOnClickListener(onLikesCountClickListener);

    animatedImage = (ImageView)findViewById(R.id.animated_image);
    animatedLike = (ImageView)findViewById(R.id.animated_like);

    popup = findViewById(R.id.popup);
      
    animatedImageHolder = findViewById(R.id.animated_image_holder);
    
    promotePhotoButton = findViewById(R.id.promote_photo);
    
    heart.setOnClickListener(onHeartClickListener);
    
    dislike = findViewById(R.id.dislike);
    dislike.setOnClickListener(onDislikeClickListener);
    
    shadowOverlay = findViewById(R.id.shadow_overlay);
    
    menuButton = (ImageView) this.findViewById(R.id.menu_button);
    menuButton.setOnClickListener(onMenuButtonClickListener);
    
    loadFeedProgress = findViewById(R.id.load_feed_progress);
    
    gestureDispatcherLayout = (GestureDispatcherLayout) findViewById(R.id.gesture_dispatcher);
    // Long press is turned off so a held finger is not reported as a gesture; only taps, double
    // taps and the closing gesture come through.
    touchSpyGesureDetector = new GestureDetector(this, closingGestureListener);
    touchSpyGesureDetector.setOnDoubleTapListener(touchSpyOnGestureListener);
    touchSpyGesureDetector.setIsLongpressEnabled(false);
    gestureDispatcherLayout.setTouchSpy(touchSpyOnTouchListener);
    
    gestureDispatcherLayout.setOnPanelPositionChangedListener(onPanelPositionChangedListener);
    
    // The poster's profile lives in the flow-up panel, which drives the segment's list view
    // itself, so pull-to-refresh is switched off here.
    profileSegment = new FlowUpProfileSegment();
    profileSegment.setNoPullToRefreshMode();
    addSegment(profileSegment);
    View profileView = profileSegment.createView(this, getLayoutInflater());
    
    ListViewTouchDispatcher panel = (ListViewTouchDispatcher) findViewById(R.id.flow_up_panel);
    panel.addView(profileView);
    panel.setListViewToBeControlled(profileSegment.getListView());
    
    // The game of likes should be also checking for game updates.
    gameOfLikes.checkForUpdates();
  }
  
  
  /**
   * Activity.setContentView calls this back, so the adapter for the liked-users avatars already
   * exists when onCreate continues past setContentView.
   */
  @Override
  public void onContentChanged() {
    super.onContentChanged();
    findViewById(R.id.users_liked_layout).setOnClickListener(onLikedUsersClickListener);
    
    AvatarsListViewWrapper lViewWrapper = new AvatarsListViewWrapper(R.id.users_liked_layout, this);
    avatarsListAdapter = new AvatarsListAdapter(this);
    avatarsListAdapter.setPictureLoader(getPictureLoader());
    
    lViewWrapper.setAdaper(avatarsListAdapter);
  }
  
  /**
   * Opens the likes list only when the card has at least one like; with zero likes, or no current
   * card, the tap does nothing.
   */
  private View.OnClickListener onLikedUsersClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      BCCard toShowCard = getCurrentItem();
      if (toShowCard != null) {
        if (toShowCard.likesCount > 0) {
          Intent intent = new Intent(FeedAndGameSharedCode.this, LikesActivity.class);
          intent.putExtra("ACTIVITY_DATA_URL", "http://photos.example/api/v4/cards/" + toShowCard.id + "/likes");
          Activities.startActivity(FeedAndGameSharedCode.this, intent);
        }       
      }
    }
  };
  
  /**
   * For example, a goal of 10 with 7 likes made leaves 3 to go; the result is negative once the
   * count passes the goal.
   */
  protected int likesToGo() {
    return getMaxLikes() - getLikesMadeCount();
  }
  
  /**
   * Compares the poster's uid string with the signed-in user's numeric id written in decimal, so a
   * user id of 42 matches only the uid "42".
   */
  protected boolean isMyPhoto(BCCard card) {
    String myUserId = Long.toString(App.getAuthStatic().getUserId());
    return card.actor.uid.equals(myUserId);
  }
    
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result is passed to the Facebook session first, whatever the request code, so a login
    // started from here can finish.
    Session session = FacebookUtils.getSession(getApplicationContext());
    if (session != null) {
      session.onActivityResult(this, requestCode, resultCode, data);

      if (session.isOpened()) {
        // An open session logs the app in only if it is not already logged in with a non-phantom
        // account; otherwise the broadcast handler waits for the session to change.
        if (!App.getAuthStatic().isLoggedInNotPhantom()) {
          App.getAuthStatic()
              .facebookLogIn(session.getAccessToken(), session.getExpirationDate()
                  .getTime(), "Feed item details");
        }
      } else {
        Log.d("Sessoin state: " + session.getState().name());
        facebookSessionStatusHandler.register();
      }
    }

    // Both cases ignore most result codes: an introduce-yourself return replays the pending like
    // only if the user is now eligible, whatever the result code.
    switch (requestCode) {
      case REQUEST_INTRODUCE_YOURSELF:
        if (userEligibleToLike()) {
          switch (postActionLikeHandleType) {
            case FORCE:
              doHandleForceLikeClick(getCurrentItem());
              break;
            case TOGGLE:
              doHandleLikesCountClick(getCurrentItem());
              break;
          }
        }
        break;
      case REQUEST_SELECT_PHOTO_TO_PUSH:
        // The heart is refreshed only when a photo was actually chosen. The push counts one more
        // finished game, which may change the goal and so the heart's scale.
        if (resultCode == RESULT_OK) {
          // With a goal of 10 the heart gets a maximum level of 9, then its level is set to the
          // current like count.
          heart.setMaxLevel(getMaxLikes() - 1);
          heart.setLevel(getLikesMadeCount());
        }
        
        break;
    }
  }

  /**
   * Eligible means logged in and holding a profile whose name is not "Anonymous"; a null profile
   * makes the user ineligible.
   */
  protected static boolean userEligibleToLike() {
    Auth auth = App.getAuthStatic();
    BCUser currentUserProfile = Profile.getInstance(App.context()).getProfile();
    boolean hasProfile = currentUserProfile != null && !"Anonymous".equals(currentUserProfile.name);

    return auth.isLoggedIn() && hasProfile;
    
  }

  /**
   * The card on the current pager page; most callers here do nothing when it is null.
   */
  protected abstract BCCard getCurrentItem();
  
  /**
   * The closing gesture closes the screen only on the first page; on any later page it is ignored.
   */
  @Override
  protected void onClosingGesture() {
    if (viewPager.getCurrentItem() == 0) {
      super.onClosingGesture();
    }
    
  }
  
  /**
   * Back closes the flow-up profile panel first, and only a second press leaves the activity.
   */
  @Override
  public void onBackPressed() {
    if (gestureDispatcherLayout.getFlowUpPanelController().isPanelShown()) {
      gestureDispatcherLayout.getFlowUpPanelController().close();
    } else {
      super.onBackPressed();
    }
  }
  
  /**
   * Which action to replay after a detour through the timeline prompt or the introduce screen:
   * FORCE always sets the like, TOGGLE flips it.
   */
  private enum LikeHandleType {
    FORCE, TOGGLE;
  }
  
  /**
   * Overwritten each time a detour starts, then read by the prompt's OK listener or by
   * onActivityResult.
   */
  private LikeHandleType postActionLikeHandleType = LikeHandleType.FORCE;
  
  private final View.OnClickListener onHeartClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onHeartClick();
    }
  };

  private View.OnClickListener onLikesCountClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onLikesCountClick();
    }
  };

  private Animation.AnimationListener showLikeAnimationListener = new SimpleAnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation) {
      onShowLikeAnimationEnd();
    }
  };

  private GestureDetector.SimpleOnGestureListener touchSpyOnGestureListener = 
      new GestureDetector.SimpleOnGestureListener() {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
          
          // Taps count only above a y equal to the screen width in pixels, so on a 1080-pixel-wide
          // screen a double tap at y 1200 does not like.
          int topControlsHeight = getResources().getDisplayMetrics().widthPixels;
          if (e.getY() < topControlsHeight) {
            FeedAndGameSharedCode.this.onDoubleTap();
          }
          
          // Returns true even for ignored taps, so the detector treats the double tap as handled
          // either way.
          return true;
        
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          
          // Same top-area check as for double taps; a confirmed single tap there opens the
          // poster's profile screen.
          int topControlsHeight = getResources().getDisplayMetrics().widthPixels;
          if (e.getY() < topControlsHeight) {
          
            BCCard card = getCurrentItem();
            if (card != null) {
              Intent intent = new Intent(FeedAndGameSharedCode.this, ProfileActivity.class);
              intent.putExtra("BCUSER", (Parcelable) card.actor);
              Activities.startActivity(FeedAndGameSharedCode.this, intent);
            }
            
          }
          
          return true;
        }

  };

  /**
   * The framework still draws a view while an animation is attached, so the heart appears for the
   * animation and is hidden once it ends; the listener then continues the like sequence.
   */
  protected void popHeartAnimation() {
    animatedLike.setVisibility(View.VISIBLE);
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.heart_popup);
    animation.setAnimationListener(showLikeAnimationListener);
    animatedLike.startAnimation(animation);
    animatedLike.setVisibility(View.INVISIBLE);
  }

  /**
   * Points the profile panel at the new poster and swaps the menu icon: the menu for the user's
   * own photo, the report icon otherwise.
   */
  protected void onCurrentItemChanged() {
    BCCard card = getCurrentItem();
    if (card != null) {
      profileSegment.setUser(card.actor);
    }
    if (isMyPhoto()) {
      menuButton.setImageResource(R.drawable.menu_feed);
    } else {
      menuButton.setImageResource(R.drawable.i_report);
    }
  }
  
  /**
   * Double tap and heart tap both take the forced-like path, so neither can remove a like.
   */
  private void onDoubleTap() {
    forceLikeClick();
  }
  
  private void onHeartClick() {
    forceLikeClick();
  }
  
  /**
   * Opens the photo picker for a push; when a photo is picked, onActivityResult rescales the
   * heart.
   */
  protected void onMaxLikesReached() {
    Intent intent = new Intent(this, SelectPhotoToPushActivity.class);
    startActivityForResult(intent, REQUEST_SELECT_PHOTO_TO_PUSH);
  }

  /**
   * The toggle counterpart of forceLikeClick, with the same gating: ignored during the like
   * animation or with no card, otherwise detoured or run at once.
   */
  private void onLikesCountClick() {
    if (!likeAnimationInProgress) {
      BCCard cardToLike = getCurrentItem();
      if (cardToLike != null) {
        Log.toFlurry("like click", "Activity", getClass().getCanonicalName());
        
        Auth auth = App.getAuthStatic();
        // Facebook users who have not yet chosen the skip-timeline option are asked first; the
        // prompt's OK replays the toggle later.
        if (auth.getLoginType() == Auth.LoginType.FACEBOOK && !FacebookUtils.hasSkipTimeLineOption(this)) {

          FacebookUtils.showAskSkipTimeLineDialog(this, onShowAskSkipTimeLineDialogOkClickListener);
          postActionLikeHandleType = LikeHandleType.TOGGLE;
        
        } else {
          
          if (!userEligibleToLike()) {
            Intent intent = new Intent(this, IntroduceYourselfActivity.class);
            startActivityForResult(intent, REQUEST_INTRODUCE_YOURSELF);
            postActionLikeHandleType = LikeHandleType.TOGGLE;
          } else {
            doHandleLikesCountClick(cardToLike);
          }
        }
      }
    }
  }
  
  private View.OnClickListener onDislikeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      handleDislikeClick();
    }
  };

  protected abstract boolean isMyPhoto();

  /**
   * Facebook users without the skip-timeline option get the prompt, ineligible users get the
   * introduce screen, and only eligible users like at once; each detour records FORCE for the
   * replay.
   */
  private void forceLikeClick() {
    if (!likeAnimationInProgress) {
      BCCard cardToLike = getCurrentItem();
      if (cardToLike != null) {
        Log.toFlurry("like click", "Activity", getClass().getCanonicalName());
        
        Auth auth = App.getAuthStatic();
        if (auth.getLoginType() == Auth.LoginType.FACEBOOK && !FacebookUtils.hasSkipTimeLineOption(this)) {

          FacebookUtils.showAskSkipTimeLineDialog(this, onShowAskSkipTimeLineDialogOkClickListener);
          postActionLikeHandleType = LikeHandleType.FORCE;
        
        } else {
          if (!userEligibleToLike()) {
            Intent intent = new Intent(this, IntroduceYourselfActivity.class);
            startActivityForResult(intent, REQUEST_INTRODUCE_YOURSELF);
            postActionLikeHandleType = LikeHandleType.FORCE;
          } else {
            doHandleForceLikeClick(cardToLike);
          }
        }
      }
    }
  }
  
  /**
   * Always sets the like to true. likesCount and the game count rise only on the first like (the
   * game count only on someone else's card), so a repeated force like is not counted twice.
   */
  private void doHandleForceLikeClick(BCCard cardToLike) {
    // setLike receives the copy taken before the card is edited, and the third argument is always
    // true here, unlike the toggle path, which passes the skip-timeline setting.
    BCCard copy = cardToLike.copy();
    
    boolean likeBeforeClick = cardToLike.userLike;

    UpdateCardManager.setLike(copy, true, true);

    cardToLike.userLike = true;
    if (!likeBeforeClick) {
      // For example, an unliked card with 5 likes shows 6 afterwards; forcing again leaves it at
      // 6.
      cardToLike.likesCount++;
    }

    if (!likeBeforeClick && !isMyPhoto(cardToLike)) {
      gameOfLikes.incrementCount();
    }
        
    // Sets the busy flag and pops the heart; its end then advances the pager and grows the heart.
    startLikeAnimationSequence();

    afterLikeClick();
  }

  /**
   * Flips the like: a liked card with 5 likes becomes unliked with 4, and the game counter falls
   * by one unless the current photo is the user's own.
   */
  private void doHandleLikesCountClick(BCCard cardToLike) {
    BCCard copy = cardToLike.copy();
    boolean newValueOfLike = !cardToLike.userLike;
    
    UpdateCardManager.setLike(copy, newValueOfLike, FacebookUtils.isSkipTimeLine(this));
    
    cardToLike.userLike = !cardToLike.userLike;
    
    if (cardToLike.userLike) {
      cardToLike.likesCount++;
    } else {
      cardToLike.likesCount--;
    }
    
    if (!isMyPhoto()) {
      if (newValueOfLike) {
        gameOfLikes.incrementCount();
      } else {
        gameOfLikes.decrementCount();
      }
    }
    
    // The heart grows at once here, and no animation runs, so the busy flag is left unchanged.
    heart.growTo(getLikesMadeCount());
    
    afterLikeClick();
  }

  private DialogInterface.OnClickListener onShowAskSkipTimeLineDialogOkClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Replays the action recorded when the prompt was opened, on whatever card is current when
      // OK is pressed.
      switch (postActionLikeHandleType) {
        case FORCE:
          doHandleForceLikeClick(getCurrentItem());
          break;
        case TOGGLE:
          doHandleLikesCountClick(getCurrentItem());
          break;
      }
    }
  };
  
  private MultiLineDialog.OnLineClickListener onMenuDialogLineClickListener = 
      new MultiLineDialog.OnLineClickListener() {
        
    @Override
    public void onLineClick(MultiLineDialog dialog, long lineId) {
      BCCard feedItem = getCurrentItem();
      if (feedItem != null) {
        
        // Line ids match the constants at the end of the class; an id not handled here fails a
        // debug assertion.
        if (lineId == LINE_BEAUTIFY) {
          FeedAndGameSharedCode.this.startEditActivity(feedItem, getCurrentItemFilePath());
          
        } else if (lineId == LINE_REPORT) {
          showReportDialog(feedItem);
          
        } else if (lineId == LINE_SHARE) {
          getShareDialog(feedItem, getCurrentItemFilePath()).show();
          
        } else if (lineId == LINE_DELETE) {
          // Deleting needs a second confirmation; the confirm listener, not this one, starts the
          // deletion.
          AlertDialog confirmDeleteDialog = new AlertDialog(FeedAndGameSharedCode.this);
          confirmDeleteDialog.setMessage(R.string.gallery_confirmDelete_dialogMessage);
          confirmDeleteDialog.setPositiveButton(R.string.dialog_deleteButton, onConfirmDeleteDialogConfirmPressedListener);
          confirmDeleteDialog.setNegativeButton(R.string.dialog_cancelButton, null);
          confirmDeleteDialog.show();
          
        } else {
          AssertDebug.fail();
        }
        
      }
      
    }
    
  };
  
  /**
   * The positive button cancels and the negative one sends, and the card rides on the dialog as
   * its attachment for onReportClickListener to read back.
   */
  private void showReportDialog(BCCard feedItem) {
    AlertDialog dialog = new AlertDialog(this);
    dialog.setMessage(R.string.reportFeedItemDialog_message);
    dialog.setPositiveButton(R.string.dialog_cancelButton, null);
    dialog.setNegativeButton(R.string.dialog_sendButton, onReportClickListener);
    dialog.setAttachment(feedItem);
    dialog.show();
  }
  
  /**
   * Opens the editor on the photo's local file; tags such as ["a", "b"] are passed as "a,b", and a
   * null or empty list leaves tags unset.
   */
  private void startEditActivity(BCCard feedItem, String filePath) {
    CardData card = new CardData();
    card.source = Uri.parse(filePath);
    ArrayList<String> tags = feedItem.tags;
    if (tags != null && tags.size() > 0) {
        card.tags = TextUtils.join(",", tags);
    }
    Intent intent = new Intent(FeedAndGameSharedCode.this, EditPictureActivity.class);
    intent.putExtra("card_data", card);
    intent.putExtra("internal_launch", true);
    // The origin extra is fixed at 6 for launches from this screen.
    intent.putExtra("origin", Integer.valueOf(6));
    Activities.startActivity(FeedAndGameSharedCode.this, intent);
  }
  
  /**
   * Shares the photo's local file; a null tag list clears the adapter's tags, and any other list
   * is joined with commas.
   */
  private ShareDialog getShareDialog(BCCard feedItem, String filePath) {
      
      OriginalImageShareAdapter shareAdapter = 
          new OriginalImageShareAdapterCustomImplementation(this, ShareLinkService.class);
      ShareDialog shareDialog = new ShareDialog(this, App.getAuthStatic(), shareAdapter);
      shareDialog.setShowSendToBcamButton(false);
      shareDialog.setShowGameButton(true);
      
      shareAdapter.setUriToShare(Uri.fromFile(new File(filePath)));
      if (feedItem.tags != null) {
        String tags = TextUtils.join(",", feedItem.tags);
        shareAdapter.setTags(tags);
      } else {
        shareAdapter.setTags(null);
      }
      
      return shareDialog;
  }
  
  /**
   * Called by both like paths once the card and counter are updated.
   */
  protected abstract void afterLikeClick();
  
  private void startLikeAnimationSequence() {
    // The flag is raised before the heart pops, so like and dislike clicks are ignored until the
    // sequence clears it.
    likeAnimationInProgress = true;
    popHeartAnimation();
  }
  
  /**
   * Set only by the forced-like sequence; cleared when that sequence ends on the last page or when
   * a discard animation finishes.
   */
  private boolean likeAnimationInProgress;
  
  private DialogInterface.OnClickListener onReportClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Reads back the card stored by showReportDialog rather than the current item, so the report
      // goes to the card shown when the dialog opened.
      AlertDialog castedDialog = (AlertDialog) dialog;
      BCCard feedItem = (BCCard)castedDialog.getAttachment();
      new ReportCardTask(feedItem).execute();
    }
  };
  
  private DialogInterface.OnClickListener onConfirmDeleteDialogConfirmPressedListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Starts the server deletion without waiting for it, returns the card id so the caller can
      // drop the item, and closes this screen.
      BCCard feedItemToDelete = getCurrentItem();
    
      if (feedItemToDelete != null) {

        DeletePhotoTask task = new DeletePhotoTask(feedItemToDelete.id);
        task.execute(null);
        
        Intent result = new Intent();
        result.putExtra(MainActivity.RESULT_PROFILE_DELETE_LIST_ITEM, feedItemToDelete.id);
        setResult(MainActivity.RESULT_CODE_PROFILE_DELETE_ITEM, result);
        finish();
        
      }
    }
  };

  private Animation.AnimationListener discardLikeAnimationListener = new SimpleAnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation) {
      // The end of any discard animation clears the busy flag, including one started by a dislike,
      // which never set it.
      likeAnimationInProgress = false;
      animatedImageHolder.setVisibility(View.INVISIBLE);
    }
  };

  private View.OnTouchListener touchSpyOnTouchListener = new View.OnTouchListener() {
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      
      // Returns the detector's verdict, so touches it doesn't consume still reach the views below.
      return touchSpyGesureDetector.onTouchEvent(event);
    
    }
  };

  /**
   * Registered by onActivityResult when the session is not yet open; once a later broadcast
   * reports an open session it logs the app in.
   */
  private final Handler<FacebookSessionStatusBroadcast> facebookSessionStatusHandler = new mobi.fenririx.common.message.Handler<FacebookSessionStatusBroadcast>(
      FacebookSessionStatusBroadcast.class, false) {

    @Override
    protected void handle(FacebookSessionStatusBroadcast message) {
      if (message.exception == null) {
        if (message.session.isOpened()) {
          App.getAuthStatic().facebookLogIn(
              message.session.getAccessToken(),
              message.session.getExpirationDate().getTime(),
              "feed item");
        } else {
          Log.d("Session state: " + message.state.name());

        }
      } else {
        Log.d(message.exception);
      }
    }
  };
  
  private FlowUpPanelController.OnPanelPositionChangedListener onPanelPositionChangedListener 
      = new FlowUpPanelController.OnPanelPositionChangedListener() {
        
        @Override
        public void onPanelPositionChanged(float closedness, int panelHeight) {
          // A closedness of 1 gives alpha 0; 0.5 gives round(255 × 0.375) = 96; 0 gives the
          // darkest, round(191.25) = 191.
          float mostDarkness = 0.75f;
          float darkness = 0f + (1f - closedness) * (mostDarkness);
          int darknessInt = Math.round(255f * darkness);
          int colorWithAlpha = Color.argb(darknessInt, 0, 0, 0);
          shadowOverlay.setBackgroundColor(colorWithAlpha);
          // The profile scrolls with the panel: a height of 800 at closedness 0.25 scrolls it by
          // 600.
          profileSegment.setScroll(panelHeight * (1f - closedness));
        }
  };

  protected abstract int getMaxLikes();

  protected abstract int getLikesMadeCount();

  /**
   * On any page but the last, the bitmap is taken before the pager jumps without smooth scrolling,
   * so the discard animation shows the liked photo; the flag then stays set until that animation
   * ends.
   */
  private void onShowLikeAnimationEnd() {
    int currentPositon = viewPager.getCurrentItem();
    // With 5 pages and the user on index 4, 4 is not less than 4, so the pager stays and the flag
    // is cleared right away.
    if (currentPositon < viewPager.getAdapter().getCount() - 1) {
      Bitmap itemToDiscard = getCurrentItemBitmap();

      viewPager.setCurrentItem(currentPositon + 1, false);

      runDiscardAnimation(itemToDiscard);
    } else {
      likeAnimationInProgress = false;
    }

    heart.growTo(getLikesMadeCount());
  }
  
  protected abstract String getCurrentItemFilePath();

  protected abstract void onDiscardItem();

  /**
   * Draws the departing photo with corners of 5 dp converted to pixels, shows its holder and
   * animates it; onDiscardItem runs at once, not when the animation ends.
   */
  private void runDiscardAnimation(Bitmap bitmapToDiscard) {
    animatedImage.setImageDrawable(new RoundSquareDrawable(bitmapToDiscard, Ui.toPixels(this,
        5.0f)));
    Animation discardAnimation = AnimationUtils.loadAnimation(this,
        R.anim.discard);
    discardAnimation.setAnimationListener(discardLikeAnimationListener);
    animatedImageHolder.setVisibility(View.VISIBLE);
    animatedImageHolder.startAnimation(discardAnimation);
  
    onDiscardItem();
  }

  protected abstract Bitmap getCurrentItemBitmap();

  /**
   * Ignored while the like animation runs; otherwise it records the dislike, removes the current
   * page and animates its bitmap away.
   */
  private void handleDislikeClick() {
    if (!likeAnimationInProgress) {
      BCCard currentItem = getCurrentItem();
      if (currentItem != null) {
        Log.toFlurry("dislike click", "Activity", getClass().getCanonicalName());
        
        UpdateCardManager.setDislike(currentItem);

        // The bitmap must be taken before removeItem, or it would belong to the page that replaces
        // the removed one.
        Bitmap itemToDiscard = getCurrentItemBitmap();
        
        int currentPositon = viewPager.getCurrentItem();
        removeItem(currentPositon);
        
        runDiscardAnimation(itemToDiscard);
      }
    }
  }

  protected abstract void removeItem(int pos);

  private View.OnClickListener onMenuButtonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      
      // The user's own photo gets a menu with share, beautify and delete in that order; anyone
      // else's photo goes straight to the report dialog.
      if (isMyPhoto()) {
        MultiLineDialog menuDialog = new MultiLineDialog(FeedAndGameSharedCode.this);
  
        List<MultiLineDialog.Line> lines = new ArrayList<MultiLineDialog.Line>();
        
        MultiLineDialog.Line lineShare = new MultiLineDialog.Line(LINE_SHARE, R.string.menuDialog_share_line, R.drawable.menu_share);
        lines.add(lineShare);
  
        MultiLineDialog.Line lineBeautify = new MultiLineDialog.Line(LINE_BEAUTIFY, R.string.menuDialog_beautify_line,
            R.drawable.menu_beautify);
        lines.add(lineBeautify);
  
        MultiLineDialog.Line lineDelete = new MultiLineDialog.Line(LINE_DELETE, R.string.menuDialog_delete_line, R.drawable.menu_trash);
        lines.add(lineDelete);
  
        menuDialog.setLines(lines);
        menuDialog.setOnLineClickListener(onMenuDialogLineClickListener);
  
        menuDialog.show();
      
      } else {
        
        BCCard feedItem = getCurrentItem();
        if (feedItem != null) {
          showReportDialog(feedItem);
        }
      
      }
    }
    
  };
  
  /**
   * Ids passed to MultiLineDialog lines and compared by onMenuDialogLineClickListener, so each
   * must be distinct.
   */
  private static final long LINE_REPORT = 1;
  private static final long LINE_BEAUTIFY = 2;
  private static final long LINE_SHARE = 3;
  private static final long LINE_DELETE = 4;
  
}
