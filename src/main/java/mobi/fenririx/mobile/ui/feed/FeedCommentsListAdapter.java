/*
 * Keeps one CommentItemAdapter per comment, all sharing a single PictureLoader, and hands them to
 * the list by position; each row is inflated from the feed_comment layout.
 */
package mobi.fenririx.mobile.ui.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.model.social.facebook.FacebookComment;
import mobi.fenririx.mobile.ui.common.PictureLoader;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.valentine.R;

class FeedCommentsListAdapter extends mobi.fenririx.mobile.ui.common.list.ListAdapter
{
	private List<CommentItemAdapter> adapters = new ArrayList<CommentItemAdapter>();

	private final PictureLoader pictureLoader;


	public FeedCommentsListAdapter(Context context)
	{
		super(context);
		pictureLoader = new PictureLoader(context, 16, 1);
	}

	@Override
	public int getCount()
	{
		// adapters is set at construction and never reassigned, so this returns the number of
		// comments.
		return (adapters != null) ? adapters.size() : 1;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	protected ListItemAdapter getAdapter(int position) {
		return adapters.get(position);
	}

	@Override
	protected View createView(LayoutInflater layoutInflater, int position, ViewGroup parent)
	{
		View feedItemView = layoutInflater.inflate(R.layout.feed_comment, null);
		return feedItemView;
	}

	/**
	 * Appends one row and refreshes the list without touching existing rows.
	 */
	public void addItem(FacebookComment comment) {

		adapters.add(new CommentItemAdapter(pictureLoader, comment));

		notifyDataSetChanged();
	}

	public void setData(List<FacebookComment> commentsList)
	{
		adapters.clear();
		// Replaces every row; commentsList must not be null, and the activity checks for that
		// before calling.
		for (FacebookComment comment : commentsList)
			adapters.add(new CommentItemAdapter(pictureLoader, comment));

		notifyDataSetChanged();
	}
}
