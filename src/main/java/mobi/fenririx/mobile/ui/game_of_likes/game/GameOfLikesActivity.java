/*
 * Runs the like game as a swipeable pager of photo cards that a PhotoFeedLoader supplies page by
 * page, and counts the player's likes against a target that depends on the game mode and on how
 * many games have been finished. Intent extras set the mode, an optional card to show first and an
 * optional card to submit once the target is met. The loader's listener filters each page and adds
 * it to the adapter. onCurrentItemChanged runs after every change of page, data or like; it
 * refreshes the likes label, the avatars and the remembered card, and asks for more pages near the
 * end. Swiping away from a card the player did not like sends a skip for that card.
 */
package mobi.fenririx.mobile.ui.game_of_likes.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.UpdateCardManager;
import mobi.fenririx.mobile.ui.common.PagerGenericAdapter;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.feed.details.FeedAndGameSharedCode;
import mobi.fenririx.mobile.ui.game_of_likes.GameItem;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.mobile.ui.main.MainActivity;
import mobi.fenririx.valentine.R;

public class GameOfLikesActivity extends FeedAndGameSharedCode {

    public static final String EXTRA_CARD_TO_REPOST = "card_to_repost";

    public static final String EXTRA_CARD_TO_REPOST_ID = "card_to_repost_id";

    public static final String EXTRA_GAME_MODE = "game_mode";

    public static final String EXTRA_PRE_INSERT_FEED_ITEM = "pre_insert_feed_item";

    public static final String EXTRA_SHOW_CONFIRM_EXIT_DIALOG = "show_confirm_exit_dialog";

    /**
     * Chosen by the EXTRA_GAME_MODE extra, and loadParams falls back to FROM_START when that extra
     * is absent. getMaxLikes reads a different base like target for each constant.
     */
    public static enum GameMode {
        /**
         * Игра начинается с нуля.
         */
        FROM_START,

        FROM_EDITOR;
    }

    private CardsAdapter cardsAdapter;

    /**
     * Set from the repost card's id or from the id extra. When it is non-null, reaching the like
     * target submits this card and returns to the main screen instead of calling
     * onMaxLikesReached.
     */
    private String cardToRepostId;

    private GameMode gameMode;

    /**
     * Card that was current at the last onCurrentItemChanged call. onPageSelected reads it before
     * updating, so at that point it still refers to the card being swiped away from.
     */
    private BCCard lastSelectedItem;

    private boolean showConfirmExitDialog;

    private static final String ACTIVITY_PREFS = "mobi.fenririx.mobile.ui.game_of_likes.game.GameOfLikesActivity.prefs";

    /**
     * Number of times the intro popup has played, kept across launches in ACTIVITY_PREFS; onCreate
     * stops scheduling the popup once this reaches 2.
     */
    private static final String POPUP_SHOWN_COUNT = "popup_shown_count";

    /**
     * Set in onCreate and cleared by the first onResume, so the popup plays at most once per fresh
     * creation.
     */
    private boolean showPopupOnResume;

    /**
     * Картинка, переданная в интенте для показа первой
     */
    private GameItem preInsertedGameItem;

    /**
     * Была ли удалена переданная в интенте картинка
     */
    private boolean preInsertedItemDeleted;

    /**
     * Both callbacks drop cards that fail validItem and request one more page when a non-empty
     * page was filtered down to nothing. They then refresh the load-more item and the spinner.
     * Only a reload also puts the pre-inserted card back, and it does so only if the player has
     * not removed it.
     */
    private final PhotoFeedLoader.OnPhotoFeedLoadedListener feedLoadedListener = new PhotoFeedLoader.OnPhotoFeedLoadedListener() {
        @Override
        public void onPageReloaded(List<GameItem> photoFeed) {
            if (photoFeed != null) {
                List<GameItem> filteredFeed = new ArrayList<GameItem>();

                for (GameItem gameItem : photoFeed) {
                    if (validItem(gameItem)) {
                        filteredFeed.add(gameItem);
                    }
                }

                if (photoFeed.size() > 0 && filteredFeed.size() == 0) {
                    // В фиде одни фотографии, которые мы уже лайкнули, свои или уже вставленная
                    // Нужно еще раз загрузить фид, надеясь, что бэкенд отдаст новые фотографии.
                    feedLoader.requestNextPage();
                }

                // A reload hands the intent's card to setSingleItem again before the filtered page
                // is added, as onCreate does; removeItem sets preInsertedItemDeleted to stop this
                // once the player removes the card.
                if (preInsertedGameItem != null && !preInsertedItemDeleted) {
                    cardsAdapter.setSingleItem(preInsertedGameItem);
                }
                cardsAdapter.addData(filteredFeed);
                onCurrentItemChanged();
            }

            // Runs even when photoFeed is null, so a failed load still updates the load-more item
            // from hasNextPage and hides the spinner once loading stops.
            cardsAdapter.showLoadMoreItem(feedLoader.hasNextPage());
            updateLoadFeedProgress();
        }

        @Override
        public void onPageLoaded(List<GameItem> photoFeed) {
            if (photoFeed != null) {
                List<GameItem> filteredFeed = new ArrayList<GameItem>();

                for (GameItem gameItem : photoFeed) {
                    if (validItem(gameItem)) {
                        filteredFeed.add(gameItem);
                    }
                }

                if (photoFeed.size() > 0 && filteredFeed.size() == 0) {
                    // В фиде одни фотографии, которые мы уже лайкнули, свои или уже вставленная
                    // Нужно еще раз загрузить фид, надеясь, что бэкенд отдаст новые фотографии.
                    feedLoader.requestNextPage();
                }

                cardsAdapter.addData(filteredFeed);
                onCurrentItemChanged();
            }

            cardsAdapter.showLoadMoreItem(feedLoader.hasNextPage());
            updateLoadFeedProgress();
        }

        // Rejects null cards and feed copies of the pre-inserted card, so that card is not shown
        // twice. A card is kept when the player is logged out or the card has no actor. Otherwise
        // it is kept only if the player has not liked it and did not post it: with user id 42, a
        // card whose actor uid is "42" is dropped, while one with uid "7" and userLike false is
        // kept.
        private boolean validItem(GameItem gameItem) {
            if (gameItem == null ||
                    gameItem.feedItem == null ||
                    (preInsertedGameItem != null && gameItem.feedItem.id.equals(preInsertedGameItem.feedItem.id))) {
                return false;
            }

            Auth auth = App.getAuthStatic();

            // Отсеиваем только то, что уже лайкнули, или свое
            long userId = auth.isLoggedIn() ? auth.getUserId() : -1;
            // -1 marks an unknown id on either side; the actor uid string is parsed as a long so
            // it can be compared with the account id.
            long itemUserId = -1;
            BCCard feedItem = gameItem.feedItem;
            if (feedItem.actor != null) {
                itemUserId = Long.parseLong(feedItem.actor.uid);
            }

            if (userId == -1 || itemUserId == -1) {
                return true;
            }

            return !feedItem.userLike && userId != itemUserId;
        }
    };

    /**
     * Created with the listener above, so every loaded or reloaded page arrives through
     * feedLoadedListener.
     */
    private final PhotoFeedLoader feedLoader = new PhotoFeedLoader(feedLoadedListener);

    private ViewPager.OnPageChangeListener onViewPagerPageChangedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(
                int position,
                float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int newPosition) {
            // lastSelectedItem still holds the card shown before this swipe, because
            // onCurrentItemChanged below replaces it; a card left without a like is reported as
            // skipped.
            if (lastSelectedItem != null && !lastSelectedItem.userLike) {
                skipItem(lastSelectedItem);
            }
            onCurrentItemChanged();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. When the game preferences change and
     * the game is still available, the heart's maximum is recomputed from the new targets. If the
     * game is not available, a dialog offers an update, and its dismiss listener finishes the
     * activity.
     */
    private Handler<GameOfLikes.PreferencesUpdated> gamePreferencesUpdatedHandler = new Handler<GameOfLikes.PreferencesUpdated>(GameOfLikes.PreferencesUpdated.class, false) {
        @Override
        protected void handle(GameOfLikes.PreferencesUpdated message) {

            if (gameOfLikes.isGameAvailable()) {
                heart.setMaxLevel(getMaxLikes() - 1);
            } else {
                AlertDialog updateAppDialog = new AlertDialog(GameOfLikesActivity.this);
                updateAppDialog.setMessage(R.string.gameOfLikes_pleaseUpdateDialog_content);
                updateAppDialog.setPositiveButton(R.string.gameOfLikes_pleaseUpdateDialog_laterButton, null);
                updateAppDialog.setNegativeButton(R.string.gameOfLikes_pleaseUpdateDialog_updateButton, onUpdateAppDialogUpdateClickListener);
                updateAppDialog.setCanceledOnTouchOutside(false);
                updateAppDialog.setOnDismissListener(onUpdateAppDialogDismiss);
                updateAppDialog.show();
            }
        }

    };

    /**
     * Opens the app's market details page through an ACTION_VIEW intent and then dismisses the
     * dialog, which in turn finishes the activity through onUpdateAppDialogDismiss.
     */
    private DialogInterface.OnClickListener onUpdateAppDialogUpdateClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=mobi.fenririx.valentine"));
            startActivity(intent);
            dialog.dismiss();
        }
    };

    private DialogInterface.OnDismissListener onUpdateAppDialogDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // loadParams must run first, because the adapter setup below reads preInsertedGameItem and
        // getMaxLikes reads gameMode, and both are set there.
        loadParams(getIntent());
        gamePreferencesUpdatedHandler.register();
        cardsAdapter = new CardsAdapter(this);

        if (preInsertedGameItem != null) {
            cardsAdapter.setSingleItem(preInsertedGameItem);
        }

        PagerGenericAdapter pagerGenericAdapter = new PagerGenericAdapter(cardsAdapter);
        viewPager.setAdapter(pagerGenericAdapter);
        viewPager.setOnPageChangeListener(onViewPagerPageChangedListener);
        // Runs once before any page arrives, so the label, the avatars and lastSelectedItem start
        // from the pre-inserted card, or from null when there is none.
        onCurrentItemChanged();

        reloadFeedPage();

        heart.setVisibility(View.VISIBLE);
        // The heart's top level is one less than the like target; with a target of 10, levels run
        // from 0 to 9.
        heart.setMaxLevel(getMaxLikes() - 1);
        heart.setLevel(getLikesMadeCount());
        dislike.setVisibility(View.VISIBLE);

        // Checked only on a fresh start, not when state is restored. The popup is scheduled while
        // it has been counted fewer than 2 times, so it appears on the first two launches.
        if (savedInstanceState == null) {
            final SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
            int shown = prefs.getInt(POPUP_SHOWN_COUNT, 0);
            if (shown < 2) {
                showPopupOnResume = true;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        gamePreferencesUpdatedHandler.unRegister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (showPopupOnResume) {
            // Once per creation: later resumes (back from the push dialog, a profile) do not replay it.
            showPopupOnResume = false;
            Animation animPopup = AnimationUtils.loadAnimation(this, R.anim.game_popup_fade_in);
            popup.setVisibility(View.VISIBLE);
            popup.startAnimation(animPopup);
            popup.setVisibility(View.INVISIBLE);

            // Counts this showing in preferences so onCreate stops scheduling the popup after the
            // second time; apply writes the value in the background.
            final SharedPreferences prefs = this.getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
            int shown = prefs.getInt(POPUP_SHOWN_COUNT, 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(POPUP_SHOWN_COUNT, shown + 1);
            prefsEditor.apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Set by EXTRA_SHOW_CONFIRM_EXIT_DIALOG. With it set, the back key only opens the dialog,
        // and leaving happens through onConfirmExitClickListener, which calls finishWithAnimation.
        if (showConfirmExitDialog) {

            final AlertDialog dialog = new AlertDialog(this);
            dialog.setPositiveButton(R.string.dialog_exitButton, onConfirmExitClickListener);
            dialog.setNegativeButton(R.string.dialog_cancelButton, null);
            dialog.setMessage(R.string.gameOfLikes_confirmExitDialog_text);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected BCCard getCurrentItem() {
        int currendPosition = viewPager.getCurrentItem();

        // Returns null when the adapter is not yet created, is empty, or the pager position lies
        // outside it, so callers must handle a missing card.
        return cardsAdapter != null && cardsAdapter.getCount() > 0 && currendPosition >= 0 && currendPosition < cardsAdapter.getCount() ? (BCCard) cardsAdapter.getItem(currendPosition) : null;
    }

    @Override
    protected String getCurrentItemFilePath() {

        int currendPosition = viewPager.getCurrentItem();

        return cardsAdapter != null && cardsAdapter.getCount() > 0 && currendPosition >= 0 && currendPosition < cardsAdapter.getCount() ? cardsAdapter.getItemPhotoPath(currendPosition) : null;
    }

    @Override
    protected boolean isMyPhoto() {
        BCCard currentItem = getCurrentItem();
        return currentItem != null && isMyPhoto(currentItem);
    }

    @Override
    protected void afterLikeClick() {
        // Refreshes the label first so it shows the like just made; a likesToGo() result of zero
        // or below means the target is met.
        onCurrentItemChanged();

        if (likesToGo() <= 0) {
            // Repost path: opens MainActivity's front page over a cleared stack, with the repost
            // card id in an extra, and submits that card. It then resets the like count to 0 and
            // counts one more finished game, which can end the odds reduction in getMaxLikes.
            if (cardToRepostId != null) {

                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivityIntent.putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_FRONT);
                mainActivityIntent.putExtra("mobi.fenririx.mobile.ui.game_of_likes.top.GameTopSegment_show_dialog_item_id", cardToRepostId);
                startActivity(mainActivityIntent);

                SubmitCardManager submitCardManager = new SubmitCardManager();
                submitCardManager.submit(cardToRepostId);
                gameOfLikes.setCount(0);
                gameOfLikes.incrementEndGameReachedCount();

                finish();

            } else {
                onMaxLikesReached();
            }
        }
    }

    @Override
    protected Bitmap getCurrentItemBitmap() {
        int currendPosition = viewPager.getCurrentItem();
        return cardsAdapter.getItemBitmap(currendPosition);
    }

    @Override
    protected int getLikesMadeCount() {
        return gameOfLikes.getCount();
    }

    @Override
    protected void removeItem(int position) {

        BCCard item = (BCCard) cardsAdapter.getItem(position);
        // Flags removal of the intent's card so that later feed reloads do not put it back into
        // the adapter.
        if (!preInsertedItemDeleted && preInsertedGameItem != null && item.id.equals(preInsertedGameItem.feedItem.id)) {
            preInsertedItemDeleted = true;
        }

        cardsAdapter.removeItem(position);
        onCurrentItemChanged();
    }

    @Override
    protected void onDiscardItem() {
        // do nothing
    }

    private void loadParams(Intent intent) {

        // A parcelled card takes precedence over the plain id extra; only the card's id is kept.
        BCCard cardToRepost = intent.getParcelableExtra(EXTRA_CARD_TO_REPOST);

        if (cardToRepost != null) {
            cardToRepostId = cardToRepost.id;
        } else {
            cardToRepostId = intent.getStringExtra(EXTRA_CARD_TO_REPOST_ID);
        }

        gameMode = (GameMode) intent.getSerializableExtra(EXTRA_GAME_MODE);
        if (gameMode == null) {
            gameMode = GameMode.FROM_START;
        }

        // The intent's card is wrapped in a GameItem with position -1. onCreate gives it to the
        // adapter before any feed page, and validItem then keeps feed copies of it out.
        BCCard preInsertFeedItem = intent.getParcelableExtra(EXTRA_PRE_INSERT_FEED_ITEM);
        if (preInsertFeedItem != null) {
            preInsertedGameItem = new GameItem();
            preInsertedGameItem.feedItem = preInsertFeedItem;
            preInsertedGameItem.position = -1;
        }

        showConfirmExitDialog = intent.getBooleanExtra(EXTRA_SHOW_CONFIRM_EXIT_DIALOG, false);
    }

    @Override
    protected void onCurrentItemChanged() {
        super.onCurrentItemChanged();
        BCCard feedItem = getCurrentItem();
        lastSelectedItem = feedItem;

        if (feedItem != null) {
            likesCount.setSelected(feedItem.userLike);

            if (feedItem.likesCount > 0) {
                String likesText = Integer.toString(feedItem.likesCount);
                likesCount.setText(likesText);
                likesCount.setVisibility(View.VISIBLE);
            } else {
                likesCount.setVisibility(View.INVISIBLE);
            }
        } else {
            likesCount.setVisibility(View.INVISIBLE);
        }

        int position = viewPager.getCurrentItem();

        // Подгружаем следующую страницу, когда до конца осталось не больше 5 карточек
        if (cardsAdapter.hasShowLoadMoreItem() && cardsAdapter.getCount() - 1 - position <= 5) {
            // With 20 entries and the pager at position 14, 20 - 1 - 14 = 5, so a page is
            // requested; the request is made again on every later change within that range until
            // hasShowLoadMoreItem turns false.
            feedLoader.requestNextPage();
        }

        if (feedItem != null) {
            avatarsListAdapter.setData(feedItem.likes);
        } else {
            avatarsListAdapter.setData(null);
        }
    }

    /**
     * Сколько лайков нужно сделать в текущем режиме игры.
     */
    @Override
    protected int getMaxLikes() {
        // The target is the mode's base count, lowered by the odds value while the number of
        // finished games is below the number of games that get odds. With likesFromStart 10, odds
        // 3 and odds given 2 times, the target is 7 after 0 or 1 finished games and 10 from the
        // second on.
        int giveOddsThisManyTimes = gameOfLikes.getGiveOddsThisManyTimes();
        int endGameReachedThisManyTimes = gameOfLikes.endGameReachedThisManyTimes();

        int oddsModifier = 0;
        if (endGameReachedThisManyTimes < giveOddsThisManyTimes) {
            // Пользователь еще не исчерпал число прохождений с поблажкой.
            oddsModifier = gameOfLikes.getLikesFromStartOdds();
        }

        int baseMaxLikes = 0;
        switch (gameMode) {
            case FROM_START:
                baseMaxLikes = gameOfLikes.getLikesFromStart();
                break;

            case FROM_EDITOR:
                baseMaxLikes = gameOfLikes.getLikesFromEditor();
                break;
        }

        return baseMaxLikes - oddsModifier;
    }

    /**
     * Sends a like update with false for item.copy() rather than for the adapter's card; a card
     * that is already liked is left alone.
     */
    private void skipItem(BCCard item) {
        if (!item.userLike) {
            BCCard card = item.copy();
            UpdateCardManager.setLike(card, false, true);
        }
    }

    private DialogInterface.OnClickListener onConfirmExitClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishWithAnimation();
        }
    };

    private void reloadFeedPage() {
        feedLoader.reloadFeedPage();
        updateLoadFeedProgress();
    }

    private void updateLoadFeedProgress() {
        // The spinner shows only while a load runs and the adapter has nothing to display; once
        // cards exist, loading goes on without it.
        if (feedLoader.isLoading() && cardsAdapter.isEmpty()) {
            loadFeedProgress.setVisibility(View.VISIBLE);
        } else {
            loadFeedProgress.setVisibility(View.INVISIBLE);
        }
    }

}
