/*
 * Shows a short notification banner as a popup window over an activity. showFor builds a fresh
 * instance and configures it in a fixed order: the type picks the layout, the layout is inflated,
 * the matching message view is filled, and the duration decides whether the cancel area is hidden
 * or closes the popup when tapped. The popup is then shown on a posted runnable at the top of the
 * activity's content view, after which a positive duration schedules an automatic dismiss; show
 * uses two seconds.
 */
package app.ui.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telberia.apps_android_furygan_ui.R;

public class NotificationPopup {

    /**
     * Logging tag taken from the runtime class name.
     */
    private String tag = getClass().getName();
    private RelativeLayout cancelLayout;
    /**
     * Zero or less means no automatic dismiss; the cancel area then closes the popup instead.
     */
    private int durationMs = 0;
    /**
     * Not reassigned anywhere here, so the popup always shows at the top.
     */
    private int gravity = Gravity.TOP;
    private int layoutRes;
    private PopupWindow popup;
    private NotificationType type;
    private View view;

    private NotificationPopup() {
    }

    private void attachPopup(PopupWindow window) {
        this.popup = window;
        // The animation is chosen for the top position, not from the gravity field.
        window.setAnimationStyle(animationStyle(Gravity.TOP));
    }

    private int animationStyle(int gravity) {
        // Any gravity other than TOP gets the bottom animation.
        return gravity == Gravity.TOP ? R.style.topAnimation : R.style.bottomAnimation;
    }

    private void inflateLayout(Activity activity) {
        // applyType must run first to set layoutRes; the view is inflated without a parent
        // container.
        this.view = ((LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutRes, null);
        // setupCancel dereferences this view, so every notification layout needs an rlCancel view.
        this.cancelLayout = this.view.findViewById(R.id.rlCancel);
    }

    private void applyType(NotificationType type) {
        this.type = type;
        int layoutID;
        switch (type) {
            case SUCCESS:
                layoutID = R.layout.notif_success;
                break;
            case WARNING:
                layoutID = R.layout.notif_warning;
                break;
            case ERROR:
                layoutID = R.layout.notif_error;
                break;
            // INFO and any other value fall back to the info layout.
            default:
                layoutID = R.layout.notif_info;
                break;
        }
        this.layoutRes = layoutID;
    }

    private void setMessage(String message) {
        TextView messageTextView;
        // Reads the stored type, so applyType and inflateLayout must have run; each message id
        // must exist in the layout chosen for the same type.
        switch (this.type) {
            case SUCCESS:
                messageTextView = this.view.findViewById(R.id.success_message);
                break;
            case WARNING:
                messageTextView = this.view.findViewById(R.id.warning_message);
                break;
            case ERROR:
                messageTextView = this.view.findViewById(R.id.error_message);
                break;
            default:
                messageTextView = this.view.findViewById(R.id.info_message);
                break;
        }
        messageTextView.setText(message);
    }

    private void setupCancel() {
        // A timed popup hides the cancel area while it keeps its space; an untimed popup instead
        // closes when that area is tapped.
        if (this.durationMs > 0) {
            this.cancelLayout.setVisibility(View.INVISIBLE);
        } else {
            this.cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the popup set later by attachPopup; a tap can only arrive once the
                    // popup is shown.
                    NotificationPopup.this.popup.dismiss();
                }
            });
        }
    }

    private void setDuration(int durationMs) {
        this.durationMs = durationMs;
    }

    private void scheduleDismiss(int milliseconds) {
        if (milliseconds > 0) {
            // Handler() binds to the calling thread's looper, here the anchor's UI thread, since
            // this runs inside the posted runnable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationPopup.this.dismissPopup();
                }
            }, milliseconds);
        }
    }

    private void dismissPopup() {
        // Any exception from dismiss, for example after the window's activity has gone, is logged
        // rather than propagated.
        try {
            this.popup.dismiss();
        } catch (Exception e) {
            Log.e(this.tag, e.toString());
        }
    }

    public static void show(Activity context, NotificationType type, String text) {
        // With 2000 ms the popup closes by itself after two seconds and its cancel area is hidden.
        showFor(context, type, text, 2000);
    }

    public static void showFor(final Activity activity, NotificationType type, String text, int duration) {
        // Each call builds a new instance; the steps below must keep this order because each reads
        // fields set by the one before.
        final NotificationPopup notification = new NotificationPopup();
        notification.applyType(type);
        notification.inflateLayout(activity);
        notification.setMessage(text);
        // The duration is set before setupCancel, which reads it to choose the cancel area's
        // behavior.
        notification.setDuration(duration);
        notification.setupCancel();
        // The activity's root content view anchors the popup.
        final View anchor = activity.findViewById(android.R.id.content);
        // The popup is not focusable.
        notification.attachPopup(new PopupWindow(notification.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false));
        // Showing is deferred until the anchor's message queue runs this runnable, rather than
        // happening inside showFor.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                // Offsets of zero with TOP gravity place the popup at the top edge of the anchor's
                // window.
                notification.popup.showAtLocation(anchor, notification.gravity, 0, 0);
                // The timer starts only after the popup is shown, so a 2000 ms duration counts
                // from display.
                notification.scheduleDismiss(notification.durationMs);
            }
        });
    }
}
