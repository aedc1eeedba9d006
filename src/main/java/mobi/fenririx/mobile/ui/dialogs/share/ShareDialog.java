/*
 * Builds the share menu from the share_dialog layout and wires each line to one
 * ShareDialogController call. Plain lines go through onLine, which closes the dialog and then
 * calls the controller. Link lines go through onLinkLine, which first passes the chosen timer
 * entry to controller.setTimeout as seconds. After the wiring, the constructor hides lines with
 * showLine, and the public setShow methods let the owner toggle lines later through the same
 * helper. Every line and timer must exist in the layout, since each helper looks it up with
 * findViewById right after setContentView.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.ui.common.widget.DropDownList;

/**
 * The share menu: one line per way to share, each handing over to the controller and closing the
 * menu. The link shares have a timer each, choosing how long the link stays valid. Posting to
 * Facebook shows only for a Facebook log-in; the app, game and gallery lines can be switched off
 * and on (by default the app and gallery lines show, the game line does not).
 */
public class ShareDialog extends Dialog {
    /**
     * Link lifetimes, in seconds, of the timer entries (R.array.timer_dropdownList); 0: no limit.
     */
    private static final int[] TIMEOUTS = {0, 5, 10, 20, 60, 3600, 86400, 604800};

    /**
     * Receives every line's action and, for link lines, the timeout just before it.
     */
    private final ShareDialogController controller;

    public ShareDialog(Activity activity, Auth auth, ShareDialogController controller) {
        super(activity, R.style.DialogTheme);
        this.controller = controller;
        setCanceledOnTouchOutside(true);
        // Has to come before the helpers below, which find the lines in this content view.
        setContentView(R.layout.share_dialog);

        onLine(R.id.text_bcam, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onBcamShare();
            }
        });
        onLine(R.id.text_game, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onGameShare();
            }
        });
        onLine(R.id.text_fb, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onFacebookShare();
            }
        });
        onLine(R.id.text_icq, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onICQShare();
            }
        });
        onLine(R.id.text_instagram, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onInstagramShare();
            }
        });
        onLine(R.id.text_other, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onExternalShare();
            }
        });
        onLine(R.id.text_gallery, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onSaveToGallery();
            }
        });
        // Link lines take the same close-and-call path, preceded by the lifetime read from the
        // line's own timer.
        onLinkLine(R.id.text_fb_messenger, R.id.timer_fb_messenger, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onFacebookChatShare();
            }
        });
        onLinkLine(R.id.text_whatsapp, R.id.timer_whatsapp, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onWhatsappShare();
            }
        });
        onLinkLine(R.id.text_sendlink, R.id.timer_sendlink, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onSendlinkShare();
            }
        });
        onLinkLine(R.id.text_sms, R.id.timer_sms, new Runnable() {
            public void run() {
                ShareDialog.this.controller.onSmsShare();
            }
        });

        // With no auth, or any log-in type but Facebook, the Facebook line and its separator are
        // hidden.
        boolean facebook = auth != null && auth.getLoginType() == Auth.LoginType.FACEBOOK;
        showLine(R.id.text_fb, R.id.separator_fb, facebook);
        setShowGameButton(false);
    }

    private void onLine(int lineId, final Runnable share) {
        findViewById(lineId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the menu is already closed whatever the controller call then
                // does or throws.
                dismiss();
                share.run();
            }
        });
    }

    private void onLinkLine(int lineId, int timerId, final Runnable share) {
        final DropDownList timer = (DropDownList) findViewById(timerId);
        timer.setDrawableIds(R.array.timer_dropdownList);
        // Each timer starts on entry 0, which TIMEOUTS maps to no limit.
        timer.setCurrentItemIndex(0);
        findViewById(lineId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = timer.getCurrentItemIndex();
                // The lifetime is read at tap time, not when the timer changes. For example, entry
                // 5 gives setTimeout(3600), and an index outside TIMEOUTS (such as -1) falls back
                // to 0.
                controller.setTimeout(index >= 0 && index < TIMEOUTS.length ? TIMEOUTS[index] : 0);
                dismiss();
                share.run();
            }
        });
    }

    private void showLine(int lineId, int separatorId, boolean show) {
        findViewById(lineId).setVisibility(show ? View.VISIBLE : View.GONE);
        // A separatorId of 0 means the line has no separator, as for the gallery line.
        if (separatorId != 0) {
            findViewById(separatorId).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowSendToBcamButton(boolean show) {
        showLine(R.id.text_bcam, R.id.separator_bcam, show);
    }

    public void setShowGameButton(boolean show) {
        showLine(R.id.text_game, R.id.separator_game, show);
    }

    public void setShowGallery(boolean show) {
        showLine(R.id.text_gallery, 0, show);
    }
}
