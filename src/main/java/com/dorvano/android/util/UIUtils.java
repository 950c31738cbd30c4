/*
 * Static helpers for common UI chores: toggling the action bar's indeterminate progress spinner,
 * showing short toasts, hiding the soft keyboard, and turning a menu item into a queue icon with a
 * click handler and an optional count badge. The progress and toast helpers do nothing when given
 * a null activity or context.
 */
package com.dorvano.android.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorvano.android.BusProvider;
import com.dorvano.android.R;
import com.dorvano.android.ui.audio.event.QueuesIconClickedEvent;
import com.readystatesoftware.viewbadger.BadgeView;

public class UIUtils {
    public static void hideProgress(ActionBarActivity act) {
        if (act!=null){
            act.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    public static void showProgress(ActionBarActivity act) {
        if (act!=null){
            act.setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    public static void showToast(Context context, String message) {
        if (context==null)
            return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int message) {
        if (context==null)
            return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void setQueueIcon(Context context, MenuItem item, int numberOfQueuedTrack) {

        if (item==null)
            return;
        // Setting the action view inflates the queue layout, and the lookups below search that
        // inflated view, so this step must come first.
        MenuItemCompat.setActionView(item, R.layout.layout_menu_item_queue);
        // The click handler and badge are wired only when the inflated layout contains the queue
        // icon view.
        if (MenuItemCompat.getActionView(item).findViewById(R.id.im_queue_icon)!=null){
            FrameLayout layout=(FrameLayout)MenuItemCompat.getActionView(item).findViewById(R.id.layout_icon_queue);

            // The click is not handled here; a queue-icon event is posted on the shared bus for
            // its subscribers.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getBus().post(new QueuesIconClickedEvent());
                }
            });
            // A badge appears only for a positive count and an authorized user. For example, 3
            // queued tracks show "3" at the top right, while 0 shows no badge.
            if(numberOfQueuedTrack>0 && AppUtils.isUserAuthorized(context)) {
                BadgeView badge = new BadgeView(context, layout);
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                badge.setBackgroundResource(R.drawable.badge);
                // The margin is 7 dp on Honeycomb and later and 0 before it, converted to pixels.
                badge.setBadgeMargin(AppUtils.dpToPx(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 7 : 0));
                badge.setTextSize(10);
                badge.setGravity(Gravity.CENTER);
                badge.setTextColor(context.getResources().getColor(android.R.color.black));
                badge.setText(String.valueOf(numberOfQueuedTrack));
                badge.show();
            }
        }



    }
}
