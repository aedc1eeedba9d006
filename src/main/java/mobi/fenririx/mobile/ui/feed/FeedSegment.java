/*
 * Shows a paged feed of photo cards in a pull-to-refresh list, pulling pages from PhotoFeedLoader
 * into FeedListAdapter, which ListAdapter combines with a PostPhotoListAdapter. Login state drives
 * the list: onLoginStateChanged clears the feed and then either reloads it or cancels the loader,
 * and the scroll listener asks for further pages only while logged in. Item callbacks open either
 * a share dialog or a per-item menu, whose lines lead to edit, delete or report flows. A finished
 * delete or a handled upload message triggers a refresh without the offline prompt. Views and
 * adapters are bound in onViewCreated, and most listeners touch them, so they rely on that having
 * run.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.common.Log;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.async.CallbackAsyncTask.Callback;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.UiSegment;
import mobi.fenririx.mobile.common.App;
import mobi.fenririx.mobile.model.ShareLinkService;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.social.bcam.BCCard;
import mobi.fenririx.mobile.model.social.bcam.ReportCardTask;
import mobi.fenririx.mobile.ui.common.Activities;
import mobi.fenririx.mobile.ui.common.OriginalImageShareAdapterCustomImplementation;
import mobi.fenririx.mobile.ui.common.list.OnItemClickListener;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;
import mobi.fenririx.mobile.ui.dialogs.MultiLineDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteFirstDialog;
import mobi.fenririx.mobile.ui.dialogs.invite.InviteUtils;
import mobi.fenririx.mobile.ui.dialogs.share.OriginalImageShareAdapter;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.HideShowPanelController;
import mobi.fenririx.mobile.ui.profile.DeletePhotoTask;
import mobi.fenririx.valentine.R;

public final class FeedSegment extends UiSegment {
	/**
	 * Ids for the item menu lines; onMenuDialogLineClickListener matches on them, so they must
	 * stay distinct.
	 */
	private static final long	REPORT_LINE	= 1;
	private static final long	DELETE_LINE	= 2;
	private static final long	EDIT_LINE	= 3;

	private PullToRefreshListView	pullToRefresh;
	private View					connectionLostLayout;
	private View					feedLoadingProgress;

	private FeedListAdapter	feedAdapter;
	/**
	 * Its loading flag is set true when a page request starts and set false by feedLoadedListener
	 * when the loader reports back.
	 */
	private ListAdapter		listAdapter;

	/**
	 * Optional outside listener; onScrollListener forwards every scroll event to it after its own
	 * paging check.
	 */
	private AbsListView.OnScrollListener	onListScrollListener;
	private View.OnClickListener			onLogInBannerClickListener;

	public void setOnListScrollListener(AbsListView.OnScrollListener onListScrollListener) {
		this.onListScrollListener = onListScrollListener;
	}

	/**
	 * Positive button of the offline dialog built in doRefresh; it opens the system wireless
	 * settings.
	 */
	private DialogInterface.OnClickListener onConfirmOpenSettingsListener	= new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int buttonPressed) {
																			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
																			getActivity().startActivity(intent);
																			dialog.dismiss();
																		}
																	};

	private final Handler<PostPhotoListAdapter.PicturesUploadedMessage>	postPhotoProgressHandler	= new Handler<PostPhotoListAdapter.PicturesUploadedMessage>(
																												PostPhotoListAdapter.PicturesUploadedMessage.class) {
																										@Override
																										protected void handle(
																												PostPhotoListAdapter.PicturesUploadedMessage message) {
																											// feedAdapter is only set in onViewCreated, so a
																											// message arriving before the view exists is ignored
																											// rather than refreshed.
																											if (feedAdapter != null) doRefresh(false);
																										}
																									};
	private View																		loginBanner;

	/**
	 * Both callbacks end every loading indicator first. A null page counts as a failed load:
	 * existing items stay on screen and the connection-lost layout appears only when the list is
	 * empty. onPageLoaded appends a page, while onPageReloaded replaces the whole feed.
	 */
	private final PhotoFeedLoader.OnPhotoFeedLoadedListener	feedLoadedListener	= new PhotoFeedLoader.OnPhotoFeedLoadedListener() {
										@Override
										public void onPageLoaded(List<BCCard> photoFeed) {
											feedLoadingProgress.setVisibility(View.GONE);
											pullToRefresh.onRefreshComplete();
											listAdapter.setLoading(false);

											if (photoFeed != null) feedAdapter.addData(photoFeed);
											else if (feedAdapter.getCount() == 0) connectionLostLayout.setVisibility(View.VISIBLE);

											// onLoginStateChanged disables pulling while the first
											// page loads; it is turned back on here, but only for
											// a logged-in user.
											if (pullToRefresh.getMode() == Mode.DISABLED && auth.isLoggedIn()) pullToRefresh.setMode(Mode.PULL_FROM_START);
										}

										@Override
										public void onPageReloaded(List<BCCard> photoFeed) {
											feedLoadingProgress.setVisibility(View.GONE);
											pullToRefresh.onRefreshComplete();
											listAdapter.setLoading(false);

											if (photoFeed != null) feedAdapter.setData(photoFeed);
											else if (feedAdapter.getCount() == 0) connectionLostLayout.setVisibility(View.VISIBLE);

											if (pullToRefresh.getMode() == Mode.DISABLED && auth.isLoggedIn()) pullToRefresh.setMode(Mode.PULL_FROM_START);
										}
									};

	private final AbsListView.OnScrollListener	onScrollListener	= new OnScrollListener() {
										@Override
										public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
											// Requests the next page when the last visible row
											// reaches the second-to-last item, e.g. with 20 items,
											// first 15 and 4 visible gives 19 >= 19. The isLoading
											// check keeps the repeated onScroll calls from queuing
											// duplicate requests, and visibleItemCount > 0 skips
											// calls made before any row is laid out.
											if (auth.isLoggedIn() && visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 1) && !photoFeedLoader.isLoading()
													&& photoFeedLoader.hasNextPage()) {
												listAdapter.setLoading(true);
												photoFeedLoader.requestNextPage();
											}

											if (onListScrollListener != null) {
												onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
											}

											if (hideShowPanelController != null) {
												hideShowPanelController.interpretListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
											}
										}

										@Override
										public void onScrollStateChanged(AbsListView view, int scrollState) {
											if (onListScrollListener != null) {
												onListScrollListener.onScrollStateChanged(view, scrollState);
											}
										}
									};

	/**
	 * A user pull goes through doRefresh(true), so an offline user sees the settings prompt.
	 */
	private OnRefreshListener<ListView>						onPullToRefreshListener	= new OnRefreshListener<ListView>() {
										@Override
										public void onRefresh(PullToRefreshBase<ListView> refreshView) {
											doRefresh(true);
										}
									};

	private final View.OnClickListener							retryClickListener		= new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											doRefresh(true);
										}
									};

	/**
	 * Taken once when the segment is constructed and then reused by every listener below.
	 */
	private final Auth											auth					= App.getAuthStatic();
	private final Handler<StateChanged>							authStateChangedhandler	= new Handler<StateChanged>(StateChanged.class) {

											@Override
											protected void handle(StateChanged message) {
												onLoginStateChanged();
											}
										};

	private View.OnClickListener								onInviteButtonClickListener	= new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The invite intent carries the current user id as a
											// decimal string.
											InviteFirstDialog inviteFirstDialog = new InviteFirstDialog(getActivity(),
													InviteUtils.createInviteIntent(getActivity(), Long.toString(App.getAuthStatic().getUserId())));
											inviteFirstDialog.setFlurryEventName("Invite");
											inviteFirstDialog.show();
										}
									};
	private HideShowPanelController								hideShowPanelController;
	/**
	 * A single share adapter and dialog are reused across items: the first click builds the
	 * adapter around the file Uri, and later clicks swap in the new Uri and tags. If the local
	 * file is missing or unreadable, it only logs and returns, so no dialog appears. Tags are
	 * comma-joined, e.g. ["a","b"] gives "a,b"; null tags pass null.
	 */
	private final OnItemClickListener							onShareListItemClickListener=new OnItemClickListener() {
										
										@Override
										public void onItemClick(Object item) {
											//show or prepare share dialog
											FeedItemData itemData = (FeedItemData) item;
											BCCard feedItem = itemData.feedItem;
											String filePath = itemData.filePath;
											String tagsString = null;
											if(feedItem.tags!=null){
												tagsString = TextUtils.join(",", feedItem.tags);
											}
											if (shareAdapter==null){
												File pictureFile = new File(filePath);
												if (!pictureFile.exists() || !pictureFile.canRead()) {
													Log.d("Can't read file: " + filePath);
													return;
												} else {
													Uri uri = Uri.fromFile(pictureFile);
													shareAdapter = new OriginalImageShareAdapterCustomImplementation(uri,getActivity(),ShareLinkService.class);
													shareAdapter.setTags(tagsString);
												}
											}else{
												File pictureFile = new File(filePath);
												if (!pictureFile.exists() || !pictureFile.canRead()) {
													Log.d("Can't read file: " + filePath);
													return;
												} else {
													Uri uri = Uri.fromFile(pictureFile);
													shareAdapter.setUriToShare(uri);
													shareAdapter.setTags(tagsString);
												}
											}
											// Built once around shareAdapter; because that adapter
											// is updated in place, later shows use the current
											// item.
											if (shareDialog==null){
												shareDialog = new ShareDialog(getActivity(),App.getAuthStatic(),shareAdapter);
												shareDialog.setShowSendToBcamButton(false);
												shareDialog.setShowGameButton(true);
											}
											shareDialog.show();
										}
									};
	private ShareDialog												shareDialog;
	private OriginalImageShareAdapter			shareAdapter;
	/**
	 * Ownership compares the card actor's uid with the signed-in user id as a string. Own cards
	 * offer edit and delete; any other card offers only report. The item is attached to the dialog
	 * so onMenuDialogLineClickListener can read it back.
	 */
	private OnItemClickListener								onMenuClickListener		= new OnItemClickListener() {
																						@Override
																						public void onItemClick(Object item) {
																							FeedItemData itemData = (FeedItemData) item;

																							MultiLineDialog multiLineDialog = new MultiLineDialog(getActivity());

																							List<MultiLineDialog.Line> lines = new ArrayList<MultiLineDialog.Line>();
																							MultiLineDialog.Line editLine = new MultiLineDialog.Line(EDIT_LINE, R.string.menuDialog_beautify_line,
																									R.drawable.menu_redacktor_icons);
																							MultiLineDialog.Line reportLine = new MultiLineDialog.Line(REPORT_LINE,
																									R.string.menuDialog_report_line, R.drawable.menu_report);
																							MultiLineDialog.Line deleteLine = new MultiLineDialog.Line(DELETE_LINE,
																									R.string.menuDialog_delete_line, R.drawable.menu_trash_icons);
																							String me = Long.toString(App.getAuthStatic().getUserId());
																							if (itemData.feedItem.actor.uid.equals(me)) {
																								lines.add(editLine);
																								lines.add(deleteLine);
																							} else {
																								lines.add(reportLine);
																							}
																							multiLineDialog.setLines(lines);
																							multiLineDialog.setOnLineClickListener(onMenuDialogLineClickListener);
																							multiLineDialog.setAttachment(itemData);
																							multiLineDialog.show();
																						}
																					};

	private MultiLineDialog.OnLineClickListener									onMenuDialogLineClickListener= new MultiLineDialog.OnLineClickListener() {
																						@Override
																						public void onLineClick(MultiLineDialog dialog, long lineId) {
																							FeedItemData itemData = (FeedItemData) dialog.getAttachment();
																							if (lineId == DELETE_LINE) {
																								showDeleteDialog(itemData);
																							} else if (lineId == REPORT_LINE) {
																								showReportDialog(itemData);
																							} else if (lineId == EDIT_LINE) {
																								startEditActivity(itemData);
																							} else {
																								// Reached only for an id not among the three line
																								// constants.
																								AssertDebug.fail();
																							}
																						}
																					};

	private DialogInterface.OnClickListener											onReportClickListener=new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(DialogInterface iDialog, int buttonPressed) {
																							AlertDialog dialog = (AlertDialog) iDialog;
																							// The attachment is the BCCard that showReportDialog
																							// stored on the dialog.
																							BCCard feedItem = (BCCard) dialog.getAttachment();
																							new ReportCardTask(feedItem).execute();
																						}
																					};

	private DialogInterface.OnClickListener											onDeleteClickListener	= new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(DialogInterface iDialog, int buttonPressed) {
																							AlertDialog dialog = (AlertDialog) iDialog;
																							BCCard feedItem = (BCCard) dialog.getAttachment();
																							new DeletePhotoTask(feedItem.id).execute(deleteTaskListener);
																						}
																					};

	/**
	 * After a successful delete the feed reloads without the offline prompt; on failure the error
	 * is only logged and the list is left as it was.
	 */
	private Callback<Integer>									deleteTaskListener		= new Callback<Integer>() {
																						@Override
																						public void onFinish(CallbackAsyncTask<Integer> task, Integer result,
																								Throwable throwable) {
																							if (throwable == null) doRefresh(false);
																							else Log.e(throwable);
																						}
																					};

	private final PhotoFeedLoader												photoFeedLoader;


	public FeedSegment() {
		// The loader keeps feedLoadedListener for the segment's whole lifetime; the listener's
		// view fields are filled later in onViewCreated.
		photoFeedLoader = new PhotoFeedLoader(feedLoadedListener);
	}

	@Override
	protected View onCreateView(Context context, LayoutInflater layoutInflater, ViewGroup parent) {
		View root = layoutInflater.inflate(R.layout.feed_segment, null);
		return root;
	}

	@Override
	protected void onViewCreated(Context context, View view) {

		pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.feed_pullToRefresh);
		pullToRefresh.setOnRefreshListener(onPullToRefreshListener);

		ListView list = pullToRefresh.getRefreshableView();
		// A zero cache colour hint, no divider and a transparent selector stop the list drawing
		// its own background, separators or highlight over the cards.
		list.setCacheColorHint(0);
		list.setDivider(null);
		list.setSelector(android.R.color.transparent);
		list.setScrollingCacheEnabled(false);

		Adapter postedPhotosAdapter = new PostPhotoListAdapter(getActivity());
		feedAdapter = new FeedListAdapter(getActivity());
		feedAdapter.setOnShareItemClickListener(onShareListItemClickListener);
		feedAdapter.setOnMenuClickListener(onMenuClickListener);
		// Posted photos and feed cards appear in one list through this combined adapter.
		listAdapter = new ListAdapter(context, postedPhotosAdapter, feedAdapter);
		list.setAdapter(listAdapter);

		feedLoadingProgress = view.findViewById(R.id.progressLayout);

		connectionLostLayout = view.findViewById(R.id.connectionLostLayout);
		connectionLostLayout.setOnClickListener(retryClickListener);

		list.setOnScrollListener(onScrollListener);
		loginBanner = view.findViewById(R.id.login_banner);
		// The listener is read from the field at this moment, so setOnLogInBannerClickListener
		// must be called before the view is created for the banner to use it.
		loginBanner.setOnClickListener(onLogInBannerClickListener);

		// Runs only after the banner, adapters, progress view and pull view are bound, since it
		// touches all of them.
		onLoginStateChanged();

		View inviteButton = view.findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(onInviteButtonClickListener);
		// Scroll events from onScrollListener drive this controller, which moves the invite button
		// downward.
		hideShowPanelController = new HideShowPanelController(inviteButton, HideShowPanelController.Direction.DOWN);
	}

	public void setOnLogInBannerClickListener(View.OnClickListener onClickListener) {
		onLogInBannerClickListener = onClickListener;
	}

	private void onLoginStateChanged() {
		// Without a view none of the bound fields are usable, so nothing changes until
		// onViewCreated calls this again.
		if (getView() == null) return;
		if (auth.isLoggedIn()) loginBanner.setVisibility(View.GONE);
		else {
			loginBanner.setVisibility(View.VISIBLE);
			// While a login is in progress the banner shows a spinner in place of the login
			// button.
			if (App.getAuthStatic().isLoggingIn()) {
				loginBanner.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				loginBanner.findViewById(R.id.loginButton).setVisibility(View.INVISIBLE);
			} else {
				loginBanner.findViewById(R.id.progress).setVisibility(View.GONE);
				loginBanner.findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
			}
		}

		// Both states disable pulling and empty the feed. Logged in, a full reload starts behind
		// the full-screen progress; logged out, the loader is cancelled and the indicators are
		// reset here, because no loader callback will arrive to clear them.
		if (auth.isLoggedIn()) {
			feedLoadingProgress.setVisibility(View.VISIBLE);
			pullToRefresh.setMode(Mode.DISABLED);
			feedAdapter.setData(null);
			photoFeedLoader.reloadFeedPage();
		} else {
			feedLoadingProgress.setVisibility(View.GONE);
			pullToRefresh.setMode(Mode.DISABLED);
			feedAdapter.setData(null);
			photoFeedLoader.cancel();
			pullToRefresh.onRefreshComplete();
			listAdapter.setLoading(false);
		}
	}

	private void doRefresh(boolean fromUser) {
		// The offline prompt appears only for user-started refreshes, and the reload below is
		// still attempted afterwards.
		if (fromUser && !App.context().isOnline()) {
			AlertDialog dialog = new AlertDialog(getActivity());
			dialog.setMessage(R.string.connectionLost);
			dialog.setPositiveButton(R.string.dialog_openSettingsButton, onConfirmOpenSettingsListener);
			dialog.setNegativeButton(R.string.dialog_cancelButton, null);
			dialog.show();
		}

		// With no cards on screen the full-screen progress replaces the connection-lost layout;
		// when cards exist they stay visible during the reload.
		if (feedAdapter.getCount() < 1) {
			connectionLostLayout.setVisibility(View.INVISIBLE);
			feedLoadingProgress.setVisibility(View.VISIBLE);
		}

		// If a load is already running only the visibility above changes, and that load's callback
		// will clear the indicators.
		if (!photoFeedLoader.isLoading()) {
			// The library's setRefreshing(false) puts the pull header into its refreshing state
			// without scrolling to it.
			if (fromUser) pullToRefresh.setRefreshing(false);
			listAdapter.setLoading(true);
			photoFeedLoader.reloadFeedPage();
		}
	}

	private void showReportDialog(FeedItemData itemData) {
		BCCard feedItem = itemData.feedItem;

		AlertDialog dialog = new AlertDialog(getActivity());
		dialog.setMessage(R.string.reportFeedItemDialog_message);
		dialog.setPositiveButton(R.string.dialog_cancelButton, null);
		// The cancel label sits on the positive button and the send action on the negative one,
		// which is the button onReportClickListener is attached to.
		dialog.setNegativeButton(R.string.dialog_sendButton, onReportClickListener);
		dialog.setAttachment(feedItem);
		dialog.show();
	}

	private void showDeleteDialog(FeedItemData itemData) {
		BCCard feedItem = itemData.feedItem;

		AlertDialog dialog = new AlertDialog(getActivity());
		dialog.setMessage(R.string.deletePhotoDialog_message);
		dialog.setPositiveButton(R.string.dialog_cancelButton, null);
		// As in showReportDialog, the delete action is on the negative button and the card travels
		// as the dialog attachment.
		dialog.setNegativeButton(R.string.dialog_deleteButton, onDeleteClickListener);
		dialog.setAttachment(feedItem);
		dialog.show();
	}

	private void startEditActivity(FeedItemData itemData) {
		CardData card = new CardData();
		// The local file path is parsed as a Uri; tags are joined with commas only when present,
		// otherwise card.tags is left unset.
		card.source = Uri.parse(itemData.filePath);
		ArrayList<String> tags = itemData.feedItem.tags;
		if (tags != null && tags.size() > 0) card.tags = TextUtils.join(",", tags);

		Intent intent = new Intent(getActivity(), EditPictureActivity.class);
		intent.putExtra("card_data", card);
		intent.putExtra("internal_launch", true);
		intent.putExtra("origin", Integer.valueOf(6));

		Activities.startActivity(getActivity(), intent);
	}
}
