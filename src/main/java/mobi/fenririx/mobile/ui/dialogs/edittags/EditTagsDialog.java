/*
 * Keeps two lists: tags, every tag the list shows, with new ones put at the top, and selected, the
 * ticked ones, never more than MAX_TAGS. A row tap toggles its tag, the edit field adds a typed
 * tag, and setTags ticks tags from a stored string; each change calls notifyDataSetChanged so the
 * checkboxes follow selected. The ok button only closes the dialog, so the caller reads
 * getTagsString afterwards.
 */
package mobi.fenririx.mobile.ui.dialogs.edittags;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.common.CustomToast;
import mobi.fenririx.mobile.ui.common.TagUiUtils;

/**
 * Picks up to three tags for a card: the known tags are listed to tick, and a tag of one's own can
 * be typed in (it joins the list, ticked). getTagsString gives the ticked tags, comma-joined, or
 * null for none.
 */
public class EditTagsDialog extends Dialog {
    public static final int MAX_TAGS = 3;

    private final TagUiUtils tagUiUtils = new TagUiUtils();
    /**
     * Filled after tagUiUtils because fields initialize in declaration order; typed and stored
     * tags are inserted at index 0.
     */
    private final List<String> tags = tagUiUtils.getTagsInDefaultOrder();
    private final List<String> selected = new ArrayList<String>();
    private final TagsAdapter adapter = new TagsAdapter();

    public EditTagsDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.edit_tags_dialog);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String tag = tags.get(position);
                // Unticking is always allowed; ticking goes through select, which keeps the limit.
                if (selected.contains(tag)) {
                    selected.remove(tag);
                    adapter.notifyDataSetChanged();
                } else {
                    select(tag);
                }
            }
        });

        final EditText editText = (EditText) findViewById(R.id.edittext);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME_NULL comes from the Enter key of a hardware keyboard, so both Done and Enter
                // add the tag; returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    // Strips every # and comma, trims and lowercases, e.g. " #Cats,Dogs " becomes
                    // "catsdogs"; with no commas the tag cannot split in two when the joined
                    // string is read back by setTags.
                    String tag = editText.getText().toString().replace("#", "").replace(",", "").trim().toLowerCase();
                    if (tag.length() > 0) {
                        if (!tags.contains(tag)) {
                            // A new tag joins the list even when it cannot be ticked because three
                            // are already selected; the field is cleared then too.
                            tags.add(0, tag);
                        }
                        if (!selected.contains(tag)) {
                            select(tag);
                        }
                        editText.setText(null);
                    }
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void select(String tag) {
        // At the limit the tag stays unticked and a toast says so; the notify runs either way.
        if (selected.size() >= MAX_TAGS) {
            CustomToast.create(getContext(), R.string.edit_tags_already_3_selected_toast).show();
        } else {
            selected.add(tag);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Ticks the tags of a comma-joined list (null or empty: none); tags not known join the list.
     */
    public void setTags(String commaJoined) {
        selected.clear();
        if (commaJoined != null) {
            // split drops trailing empty pieces and empty middle ones are skipped, so "a,,b,"
            // ticks a and b. Stored tags are trimmed but not lowercased, and past the third
            // distinct tag the rest are ignored: "a,b,a,c,d" ticks a, b and c.
            for (String tag : commaJoined.split(",")) {
                tag = tag.trim();
                if (tag.length() > 0 && !selected.contains(tag) && selected.size() < MAX_TAGS) {
                    if (!tags.contains(tag)) {
                        tags.add(0, tag);
                    }
                    selected.add(tag);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public String getTagsString() {
        List<String> ticked = new ArrayList<String>();
        // Walks tags rather than selected, so the output follows list order, not tick order: with
        // tags [x, y, z] and z ticked before x, the result is "x,z".
        for (String tag : tags) {
            if (selected.contains(tag)) {
                ticked.add(tag);
            }
        }
        return ticked.isEmpty() ? null : TextUtils.join(",", ticked);
    }

    private class TagsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.edit_tags_list_item, parent, false);
            String tag = tags.get(position);
            int icon = tagUiUtils.getSmallIcon(tag);
            ImageView tagIcon = (ImageView) view.findViewById(R.id.tagIcon);
            tagIcon.setImageResource(icon);
            // INVISIBLE rather than GONE keeps the space, so names line up whether or not the tag
            // has an icon.
            tagIcon.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
            ((TextView) view.findViewById(R.id.tagName)).setText(tag);
            ((CheckBox) view.findViewById(R.id.checkBox)).setChecked(selected.contains(tag));
            return view;
        }
    }
}
