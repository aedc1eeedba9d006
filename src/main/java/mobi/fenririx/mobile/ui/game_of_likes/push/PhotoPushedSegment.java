/*
 * Shows a pushed card's photo, with continue-playing and go-to-top buttons forwarded to an
 * optional listener. updateImage first shows the thumbnail of the card given to setItem, fetched
 * through a PictureLoader created on first use. When a CardPosted message matches the request key,
 * the segment submits the posted card, updates GameOfLikes state and records the local file. The
 * later Submited message for that card makes updateImage decode that file instead. Calls made
 * before the view exists only store state, because updateImage does nothing until imageView is
 * set.
 */
package mobi.fenririx.mobile.ui.game_of_likes.push;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.card.post.CardPosted;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.ui.common.LoadPictureFromUrlCallable;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.game_of_likes.GameOfLikes;
import mobi.fenririx.mobile.ui.game_of_likes.SubmitCardManager;
import mobi.fenririx.valentine.R;

public class PhotoPushedSegment extends UiSegment {

	private onButtonClickListener onButtonClickListener;
	private ImageView imageView; 
	private PictureLoader pictureLoader;
	/**
	 * URL currently shown. The load listener uses it to ignore bitmaps for any other URL.
	 */
	private String imageUrl; 
	/**
	 * Local file of the posted card. Once set, it takes priority over imageUrl.
	 */
	private String imageFileName;
	private BCCard item;
	private String pushedPhotoRequestKey;
	private String pushedCardId;

	public static interface onButtonClickListener {
		void onContinuePlayingClick();
		void onGoToTheTopClick();
	}

	private PictureLoader.OnPictureLoadedListener onPictureLoadedListener = new PictureLoader.OnPictureLoadedListener() {

		@Override
		public void onPictureLoaded(String url, Bitmap bitmap) {
			if (url.equals(imageUrl)) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};
	
	public void setOnButtonClickListener(onButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}
	
	private OnClickListener onContinuePlayingClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onButtonClickListener != null) {
				onButtonClickListener.onContinuePlayingClick();
			}
		}
	};
	
	private OnClickListener onGoToTopClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onButtonClickListener != null) {
				onButtonClickListener.onGoToTheTopClick();
			}
		}
	};

	@Override
	protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.game_photo_pushed_segment, container, false);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		findViewById(R.id.continue_playing).setOnClickListener(onContinuePlayingClickListener);
		findViewById(R.id.go_to_top).setOnClickListener(onGoToTopClickListener);
		imageView = (ImageView)findViewById(R.id.image);
		updateImage();
	}

	private Handler<CardPosted> cardPostedHandler = new Handler<CardPosted>(CardPosted.class) {
		@Override
		protected void handle(CardPosted message) {
			// Messages arriving before a request key is set cannot belong to this segment.
			if (pushedPhotoRequestKey == null)
				return;
			
			if (message.requestKey.equals(pushedPhotoRequestKey)) {
				
				pushedCardId = message.postedCardId;
				new SubmitCardManager().submit(pushedCardId);//submit card to game_of_likes

				GameOfLikes gameOfLikes = GameOfLikes.getInstance(App.context());
				gameOfLikes.setCount(0);
				gameOfLikes.incrementEndGameReachedCount();
				
				Activity activity = getActivity();
				if (activity != null) {
					// The hosting activity, if still attached, reports RESULT_OK to its caller.
					activity.setResult(Activity.RESULT_OK);
				}
				
				// The image does not switch to this file yet; that happens when the matching
				// Submited message calls updateImage.
				imageFileName = message.fileName;
			}
		}
	};

	private Handler<SubmitCardManager.Submited> cardSubmitedHandler = new Handler<SubmitCardManager.Submited> (SubmitCardManager.Submited.class) {

		@Override
		protected void handle(SubmitCardManager.Submited message) {
			// pushedCardId is null until a matching CardPosted message arrives, so earlier
			// Submited messages do not match a non-null cardId.
			if (message.cardId.equals(pushedCardId)) {
				updateImage();
			}
		}
		
	};
	
	public void setItem(BCCard card) {
		this.item = card;
		updateImage();
	}
	
	public void setPushedPhotoRequestKey(String requestKey) {
		this.pushedPhotoRequestKey = requestKey;
	}
	
	private void updateImage() {
		if (imageView != null) {
			imageUrl = item != null ? item.getThumbnail() : null;

			if (imageFileName != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFileName);
				imageView.setImageBitmap(bitmap);
			} else if (imageUrl != null) {
				// The loader is built from getActivity on first need, and the listener is added
				// only once, together with it.
				if (pictureLoader == null) {
					pictureLoader = PictureLoader.defaultFromActivity(getActivity());
					pictureLoader.addOnPictureLoadedListener(onPictureLoadedListener);
				}
				LoadPictureFromUrlCallable loadPictureCallable = new LoadPictureFromUrlCallable(imageUrl, App.getHttpClient());
				pictureLoader.requestPhoto(imageUrl, loadPictureCallable);
			} 
			else {
				imageView.setImageBitmap(null);
			}
		}
	}


}
