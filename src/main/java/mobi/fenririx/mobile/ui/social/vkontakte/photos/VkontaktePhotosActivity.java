/*
 * Shows the photos of one VK album in a paged grid and opens a chosen photo in the picture editor.
 * onCreate needs an album extra and a logged-in session, then wires a GridViewAdapter and an
 * AlbumLoader whose pages are appended as they arrive. Scrolling to the bottom asks for the next
 * page. Tapping a photo shows a progress dialog while StorePhotoTask saves the full-size image. On
 * success its CardData goes to EditPictureActivity, and cancelling the dialog abandons the task.
 */
package mobi.fenririx.mobile.ui.social.vkontakte.photos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.vkontakte.Vkontakte;
import mobi.fenririx.mobile.model.social.vkontakte.VkontakteAlbum;
import mobi.fenririx.mobile.model.social.vkontakte.VkontaktePhoto;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.social.common.PhotosActivity;
import mobi.fenririx.valentine.R;

public class VkontaktePhotosActivity extends PhotosActivity  {    
	public static final String EXTRA_ALBUM = "album";
	
	private VkontakteAlbum album;
	private AlbumLoader albumLoader;
	private StorePhotoTask storePhotoTask;
	private GridViewAdapter gridViewAdapter; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either failed check finishes the activity before the adapter or loader exist, so later
		// callbacks must allow albumLoader to be null.
		album = (VkontakteAlbum) getIntent().getSerializableExtra(EXTRA_ALBUM);
		if (album == null) {
			AssertDebug.fail();
			finish();
			return;
		}

		if (!Vkontakte.isLoggedIn()) {
			AssertDebug.fail();
			finish();
			return;
		}

		gridViewAdapter = new GridViewAdapter(this, album.id);
		setGridAdapter(gridViewAdapter);
		
		// updateProgress runs after the first requestNextPage, so the spinner reflects the state
		// of that first request.
		albumLoader = new AlbumLoader(Vkontakte.getUserId(), album.id, Vkontakte.getAccessToken());
		albumLoader.setOnPhotosLoadedListener(onPhotosLoadedListener);
		albumLoader.requestNextPage();
		
		setTitle(album.name);
		updateProgress();
	}
	
	private void updateProgress() {
		// The spinner follows the loader and is refreshed after each loaded page.
		this.getProgress().setVisibility(albumLoader.isLoading() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPictureClick(AdapterView<?> parent, View v, int position, long id) {
		GridViewAdapter gridViewAdapter = (GridViewAdapter)parent.getAdapter();
		// getItem returns the VkontaktePhoto at that grid position.
		final VkontaktePhoto photo = (VkontaktePhoto)gridViewAdapter.getItem(position);

		showDialog(SAVE_CARD_PROGRESS_DIALOG_ID);
		// The task is kept so a dialog cancel can abandon it; a second tap replaces the reference.
		storePhotoTask = new StorePhotoTask(photo);
		storePhotoTask.execute(storePhotoTaskListener);
	}
	
	@Override
	protected void onScrolledToBottom() {
		// albumLoader is null when onCreate returned early.
		if (albumLoader != null)
			albumLoader.requestNextPage();
	}
	
	@Override
	protected void onSaveCardProgressDialogCancel() {
		if (storePhotoTask != null) {
			storePhotoTask.abandon();
			storePhotoTask = null;
		}
	}

	private final AlbumLoader.OnPhotosLoadedListener onPhotosLoadedListener = new AlbumLoader.OnPhotosLoadedListener() {
		@Override
		public void onPageLoaded(List<VkontaktePhoto> photos) {
			gridViewAdapter.addData(photos);
			updateProgress();
		}		
	};

	private final CallbackAsyncTask.Callback<CardData> storePhotoTaskListener = new CallbackAsyncTask.Callback<CardData>() {
		@Override
		public void onFinish(CallbackAsyncTask<CardData> task, CardData result, Throwable exception) {
			// The reference is cleared and the dialog dismissed before the exception check, so
			// both outcomes leave nothing pending.
			storePhotoTask = null;
			dismissDialog(SAVE_CARD_PROGRESS_DIALOG_ID);

			if (exception != null) {
				Toast.makeText(VkontaktePhotosActivity.this, R.string.socialPictures_couldntLoadPhotos, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(VkontaktePhotosActivity.this, EditPictureActivity.class);
			intent.putExtra("card_data", result);
			intent.putExtra("origin", Integer.valueOf(3));
			intent.putExtra("internal_launch", true);
			startActivity(intent);
		}
	};
	
}
