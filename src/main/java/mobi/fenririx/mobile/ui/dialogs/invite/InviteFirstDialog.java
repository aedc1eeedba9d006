/*
 * Builds a fixed-width ListView in onCreate from the activities that answer sendIntent, drops
 * those whose package is not in the sorted greenPackages, and wires one click listener. A click
 * starts the chosen activity with a copy of sendIntent, routes to showFacebookInviteDialog, or
 * opens the full chooser. It then logs to Flurry when flurryEventName is set and dismisses this
 * dialog. showFacebookInviteDialog logs in first when the session is neither opened nor closed,
 * and showFacebookInvite then shows the request dialog.
 */
package mobi.fenririx.mobile.ui.dialogs.invite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.fenririx.common.Log;
import mobi.fenririx.common.Ui;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.social.facebook.FacebookUtils;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;

/**
 * Lists the apps that can send the invite, limited to the messaging apps in greenPackages, with a
 * "more apps" row that opens SendImageIntentChooserDialog. Facebook rows show a Facebook app-request dialog
 * instead of starting the app.
 */
public class InviteFirstDialog extends Dialog {
	
	public static final String[] greenPackages = {
		"com.icq.mobile.client",
		"com.whatsapp",
		"com.facebook.katana",
		"com.viber.voip",
		"jp.naver.line.android",
		"com.kakao.talk",
		"com.skype.raider",
		"com.android.mms",
		"com.google.android.gm"
	};	
	
	// Sorted so that binarySearch can be used for filtering
	static {
		// Arrays.binarySearch in onCreate gives undefined results on an unsorted array, so this
		// sort must run before any lookup, and the order written above does not matter.
		Arrays.sort(greenPackages);
	}

	private final Intent sendIntent;
	/**
	 * Optional; when null, clicks log no Flurry event here and the chooser opened from the extra
	 * row also receives null.
	 */
	private String flurryEventName;
	/**
	 * Kept as an Activity because showLoginDialog receives it, while the rest of the class uses
	 * getContext().
	 */
	private Activity context;
	
	public InviteFirstDialog(Activity context, Intent sendIntent) {
		super(context, R.style.DialogTheme);
		this.context = context;
		this.sendIntent = sendIntent;
		setCanceledOnTouchOutside(true);
	}
	
	public void setFlurryEventName(String flurryEventName) {
		this.flurryEventName = flurryEventName;
	}

	@Override
    public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Clears the window's default dialog background so only the list's own background
		// drawable, set in onCreate, shows around the rows.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ListView list = new ListView(getContext());
		// A zero (transparent) cache color hint stops the list from painting a solid color behind
		// rows while scrolling over its non-opaque background.
		list.setCacheColorHint(0);
		list.setDivider(getContext().getResources().getDrawable(R.drawable.separator_gray));
		list.setSelector(android.R.color.transparent);
		list.setBackgroundResource(R.drawable.background_dialogue_2);
		list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Ui.toPixels(getContext(), 278.0f), FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = Ui.toPixels(getContext(), 20.0f);
		params.bottomMargin = Ui.toPixels(getContext(), 20.0f);
		params.leftMargin = Ui.toPixels(getContext(), 6.0f);
		params.rightMargin = Ui.toPixels(getContext(), 6.0f);
		setContentView(list, params);
		
		// Keep only the supported messaging apps
		PackageManager packageManager = getContext().getPackageManager();
		// The returned list is filtered in place through the iterator, so the adapter receives
		// only matching activities; if none match it receives an empty list.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(sendIntent, 0);
		Iterator<ResolveInfo> it = resolveInfos.iterator();
		while (it.hasNext()) {
			ResolveInfo info = it.next();
			// binarySearch returns a negative insertion point for a missing name, e.g. -1 for a
			// package sorting before every entry, so any negative result means the package is not
			// listed and the entry is removed.
			if (Arrays.binarySearch(greenPackages, info.activityInfo.packageName) < 0) {				
				it.remove();
			}
		}
		InviteAppsAdapter adapter = new InviteAppsAdapter(getContext(), resolveInfos);
		// With this flag set, the click listener treats a null item at the clicked position as the
		// extra row that opens the full chooser.
		adapter.setMoreAppsButton(true);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(onListItemClickListener);
	}

	private final android.widget.AdapterView.OnItemClickListener onListItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// arg0 is the list and arg2 the clicked position; a null item is the extra row handled
			// in the else branch.
			ResolveInfo resolveInfo = (ResolveInfo) arg0.getItemAtPosition(arg2);
			if (resolveInfo != null) {
				String packageName = resolveInfo.activityInfo.packageName;
				// Any package with this prefix goes to the app-request dialog instead of being
				// started; among greenPackages only one entry has it.
				if (packageName.startsWith("com.facebook")) {
					showFacebookInviteDialog();
				} else {	
					// Copies sendIntent so that setClassName does not change the shared intent,
					// which is passed on to SendImageIntentChooserDialog.
					Intent intent = new Intent(sendIntent);
					intent.setClassName(packageName, resolveInfo.activityInfo.name);
					getContext().startActivity(intent);
				}

				// Logged only for real app rows, after the action, with the package name as the
				// single parameter.
				if (flurryEventName != null) {
					HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put("package", packageName);
					FlurryAgent.logEvent(flurryEventName, eventParams);
				}
			} else {
				// "More apps" item: open the full chooser
				SendImageIntentChooserDialog inviteDialog = new SendImageIntentChooserDialog(getContext(), sendIntent);
		        inviteDialog.setFlurryEventName(flurryEventName);
				inviteDialog.show();
			}
			
			// Runs for every click, so this dialog closes while the login, request dialog or
			// chooser it started is still opening.
			dismiss();
		}
	};

	private void showFacebookInviteDialog() {
		Session session = FacebookUtils.getSession(getContext());
		// A session that is neither opened nor closed must log in first; any other session, opened
		// or closed, is passed straight to showFacebookInvite.
		if (!session.isOpened() && !session.isClosed()) {
			FacebookUtils.showLoginDialog(context, new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// The request dialog follows only a login that ends without an exception and
					// with the session opened; exceptions are only logged, and other states do
					// nothing.
					if (exception == null) {
						if (session.isOpened()) {
							showFacebookInvite(session);
						}
					} else {
						Log.d("FB exception " + exception.getMessage());
					}
				}
			});
		} else {
			showFacebookInvite(session);
		}
	}

	private void showFacebookInvite(Session session) {
		Bundle params = new Bundle();
		// Uses the app-requests method with a fixed message and title; nothing from sendIntent is
		// passed on.
		params.putString("method", "apprequests");
        params.putString("message", "be closer to me, get BlissCam");
        params.putString("title", "Invitation");
        
        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(getContext(),
                		session,
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                    	
                        // With no error, the presence of a "request" value tells a sent request
                        // from one the user closed, and both cases are only logged; an explicit
                        // cancel exception or any other error shows a short toast.
                        if (error == null) {
                            final String fbRequestId = values.getString("request");
                            if (fbRequestId != null) {
                                Log.d("Request sent");
                            } else {
                                Log.d("Request cancelled");
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                        	Toast.makeText(getContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                        	Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        requestsDialog.show();
	}

}
