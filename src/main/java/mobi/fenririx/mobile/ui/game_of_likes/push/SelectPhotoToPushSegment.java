/*
 * A selection segment that shows up to three of the logged-in user's public cards, plus camera,
 * gift and Instagram entries, and reports the user's choice to an ActionsListener. Once the view
 * exists, refresh starts LoadUserCardsTask for the current user and shows progress. The task's
 * callback filters the result and only then builds the three-column adapter. Tapping a card
 * reports onPhotoSelected, the gift line reports onGiftSelected, and camera taps launch
 * CameraActivity with a reserved temp file for its output. A CardPosted message reloads the list
 * while the view exists.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.FileDir;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.camera.CameraActivity;
import mobi.fenririx.mobile.ui.common.ThreeColumnsAdapter;
import mobi.fenririx.mobile.ui.common.widget.AntiBlinkProgressController;
import mobi.fenririx.valentine.R;

public class SelectPhotoToPushSegment extends UiSegment {
    private ListView list;
    private UserPhotosAdapter listAdapter;
    private TextView topText;
    private AntiBlinkProgressController antiBlinkProgressController;
    private View cameraButton;
    private ActionsListener actionsListener;
    private View.OnClickListener onInstagramClickListener;
    
    public void setActionsListener(ActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }
    
    public void setOnInstagramClickListener(View.OnClickListener onInstagramClickListener) {
        this.onInstagramClickListener = onInstagramClickListener;
    }
    
    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.game_select_photo_to_push_segment, container, false); 
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        list = (ListView)view.findViewById(R.id.list);
        cameraButton = view.findViewById(R.id.camera);
        topText = (TextView) view.findViewById(R.id.top_text);
        view.findViewById(R.id.gift_line).setOnClickListener(onGiftLikeClickListener);
        cameraButton.setOnClickListener(onCameraButtonClickListener); 
        antiBlinkProgressController = new AntiBlinkProgressController(view, R.id.progress);
        // The Instagram listener is read only here, so setOnInstagramClickListener must be called
        // before the view is created; the actions listener, by contrast, is read at click time.
        findViewById(R.id.instagram).setOnClickListener(onInstagramClickListener);
        // First load of the user's cards, started as soon as the views are bound.
        refresh();
    }
    
    private void setupListAdapter() {
        // A cell is 74.34 dp and the gap is 14 dp, both converted to pixels; the same cell size is
        // passed to the photo adapter as its estimated picture size.
        int cellSize = Ui.toPixels(getActivity(), 74.34f);
        int padding = Ui.toPixels(getActivity(), 14f);
        ThreeColumnsAdapter wrapperAdapter = new ThreeColumnsAdapter(getActivity(), cellSize, padding);
        wrapperAdapter.setEdgesPadding(0);
        
        // A new adapter is built on each load that finds public cards, replacing the list's
        // previous adapter.
        listAdapter = new UserPhotosAdapter(getActivity()); 
        listAdapter.setEstimatedPictureSize(cellSize);
        listAdapter.setOnItemClickListener(onItemClickListener);
        
        wrapperAdapter.setSourceAdapter(listAdapter);
        list.setAdapter(wrapperAdapter);
    }
    
    private CallbackAsyncTask.Callback<List<BCCard>> loadUserCardsTaskCallback = new CallbackAsyncTask.Callback<List<BCCard>>() {
        public void onFinish(CallbackAsyncTask<List<BCCard>> task, List<BCCard> result, Throwable throwable) {
            // Progress is hidden on success and on failure alike.
            antiBlinkProgressController.hideProgress();
            if (throwable == null) {
                // Show at most three public cards
                List<BCCard> items = new ArrayList<BCCard>(3);
                for (BCCard card: result) {
                    // Cards of any other privacy are skipped, and the loop stops at the third kept
                    // card; for example private, public, public, public, public keeps the first
                    // three public ones.
                    if(card.privacy != BCCard.Privacy.PRIVACY_PUBLIC) continue;
                    items.add(card);
                    if(items.size() == 3) break;
                }
                // With no public card, no adapter is set and the top text is left unchanged, so
                // the list keeps whatever it showed before (nothing on the first load).
                if(items.size() > 0) {
                    setupListAdapter();
                    listAdapter.setData(items);
                    topText.setText(R.string.gameOfLikesPush_line1);
                }
                
            } else {
                // A failed load is only logged, and the list stays as it was.
                Log.e(throwable);
            }
        }
    };
    
    private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
        @Override
        protected void handle(CardPosted message) {
            // A message can arrive when there is no view, and refresh needs the view's progress
            // controller.
            if (getView() != null) {
                refresh();
            }
        }
    };
    
    private View.OnClickListener onCameraButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startCameraActivity(getActivity());
        }
    };
    
    private View.OnClickListener onGiftLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(actionsListener != null) actionsListener.onGiftSelected();
        }
    };
    
    private UserPhotosAdapter.OnItemClickListener onItemClickListener = new UserPhotosAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BCCard photo, String fileName) {
            // A click that carries no card opens the camera, as the camera button does.
            if (photo != null) {
                if(actionsListener != null) actionsListener.onPhotoSelected(photo);
            } else {
                startCameraActivity(getActivity());
            }
        }
    };
    
    /**
     * Reserves a temp file in the cache directory for the shot and passes its file URI as
     * MediaStore.EXTRA_OUTPUT. If reserving the file fails, the error is logged and nothing
     * starts. The camera is started without asking for a result.
     */
    public void startCameraActivity(Activity activity) {
        File tmpCameraFile;
        try {
            tmpCameraFile = Utils.reserveTempFile(FileDir.cache(), null);
        } catch (IOException e) {
            Log.e(e);
            return;
        }
        Uri capturedImageUri = Uri.fromFile(tmpCameraFile);

        Intent intent = new Intent(activity, CameraActivity.class);
        intent.setAction(CameraActivity.ACTION_SEND_TO_GAME);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        activity.startActivity(intent);
    }
    
    private void refresh() {
        Auth auth = App.getAuthStatic();
        // When no user is logged in, no load runs, progress is hidden and the list stays empty.
        if (auth.isLoggedIn()) {
            long userId = App.getAuthStatic().getUserId();
            LoadUserCardsTask loadUserCardsTask = new LoadUserCardsTask(userId);
            loadUserCardsTask.execute(loadUserCardsTaskCallback);
            antiBlinkProgressController.showProgress();
        } else {
            antiBlinkProgressController.hideProgress();
        }        
    }
    
    /**
     * Implemented by SelectPhotoToPushActivity, which submits the chosen card or sends the gift
     * and then switches to a confirmation screen.
     */
    public interface ActionsListener {
        public void onPhotoSelected(BCCard bcCard);
        public void onGiftSelected();
    }
}
