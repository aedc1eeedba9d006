/*
 * Static entry points for changing a card's like or dislike state. setLike starts LikeCardTask and
 * at once posts a LikeUpdated message with the expected state; if the task fails, its callback
 * posts another message built from the card's unchanged fields, which puts the UI back. setDislike
 * only starts DislikeCardTask and logs any failure.
 */
package mobi.fenririx.mobile.model.social.bcam;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.message.Message;
import mobi.fenririx.mobile.common.App;

public abstract class UpdateCardManager {
	// ----------------------------------------------------------------------------
	public static class LikeUpdated extends Message {
		public String cardId;
		public boolean newLikeValue;
		public int newLikeCount;
	}

	// ---------------------------------------------------------------------------
	public static void setLike(BCCard card, boolean newLike, boolean skipFacebookTimeLine) {
		new LikeCardTask(card, newLike, skipFacebookTimeLine, App.getAuthStatic()).execute(likeCardTaskCallback);

		final LikeUpdated likeUpdatedMessage = new LikeUpdated();
		likeUpdatedMessage.cardId = card.id;
		likeUpdatedMessage.newLikeValue = newLike;
		// Predicts the count without waiting for the server: with likesCount 10 and userLike
		// false, liking gives 11; if the card already has the requested state, the count stays at
		// 10.
		if (card.userLike != newLike) {
			likeUpdatedMessage.newLikeCount = newLike ? card.likesCount + 1 : card.likesCount - 1;
		} else {
			likeUpdatedMessage.newLikeCount = card.likesCount;
		}
		likeUpdatedMessage.post();
	}

	// ---------------------------------------------------------------------------
	public static void setDislike(BCCard card) {
		new DislikeCardTask(card.id, App.getAuthStatic()).execute(dislikeCardTaskCallback);
	}

	// ----------------------------------------------------------------------------
	private static CallbackAsyncTask.Callback<Void> likeCardTaskCallback = new CallbackAsyncTask.Callback<Void>() {

		@Override
		public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
			// The card object is never changed here, so its userLike and likesCount still hold the
			// values from before the request and can undo the optimistic message.
			LikeCardTask castedTask = (LikeCardTask) task;
			if (throwable != null) {
				Log.e(throwable);

				final LikeUpdated likeUpdatedMessage = new LikeUpdated();
				likeUpdatedMessage.cardId = castedTask.getCard().id;
				likeUpdatedMessage.newLikeValue = castedTask.getCard().userLike;
				likeUpdatedMessage.newLikeCount = castedTask.getCard().likesCount;
				likeUpdatedMessage.post();
			}
		}
	};

	// ----------------------------------------------------------------------------
	private static CallbackAsyncTask.Callback<Void> dislikeCardTaskCallback = new CallbackAsyncTask.Callback<Void>() {

		@Override
		public void onFinish(CallbackAsyncTask<Void> task, Void result, Throwable throwable) {
			// A failed dislike is only logged; no message is posted.
			if (throwable != null) {
				Log.e(throwable);
			}
		}
	};
}
