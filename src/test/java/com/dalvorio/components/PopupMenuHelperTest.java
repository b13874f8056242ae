/*
 * Builds a dialog through PopupMenuHelper.DialogBuilder with a title, a custom view and an extra
 * neutral button. It checks that the view ends up inside the dialog's window, the extra button
 * gets its label, and the view is given padding.
 */
package com.dalvorio.components;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PopupMenuHelperTest {
    @Test
    public void dialogShowsTheViewGivenToSetView() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        TextView v = new TextView(act);
        v.setText("自定义阅读工具栏");
        // show() returns the dialog already showing, so its buttons and window exist when they are
        // read below.
        AlertDialog d = new PopupMenuHelper.DialogBuilder(act).setTitleId(android.R.string.dialog_alert_title)
                .setView(v).setExtraButton("更多", null).show();
        assertTrue(d.isShowing());
        // The same root as the dialog's decor view means the given view was attached to this
        // dialog's window, not merely stored.
        assertSame(d.getWindow().getDecorView(), v.getRootView());
        assertEquals("更多", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // a narrow view gets the dialog's 28dp padding
        assertTrue(v.getPaddingLeft() > 0);
    }
}
