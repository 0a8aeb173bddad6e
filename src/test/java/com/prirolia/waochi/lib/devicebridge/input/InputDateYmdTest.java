/*
 * Drives the year-month-day picker through DeviceBridge.viewInputFormDateYmd and reads what
 * reaches the game. The show helper asks for the picker, idles the main looper so it appears, and
 * returns the dialog. A pick, a cancel and a back press each end in one
 * viewInputFormDateYmdCallback carrying the id that was shown.
 */
package com.prirolia.waochi.lib.devicebridge.input;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InputDateYmdTest {
    private static DatePickerDialog show(String initial) {
        assertEquals(0, DeviceBridge.viewInputFormDateYmd(7, "Birthday", initial, "Pick a day"));
        TestApp.idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void setSendsThePickedDate() {
        TestApp.start();
        DatePickerDialog dialog = show("2000/01/31");
        assertEquals("Birthday", shadowOf(dialog).getTitle());
        assertEquals("Pick a day", shadowOf(dialog).getMessage());
        DatePicker picker = dialog.getDatePicker();
        // "2000/01/31" shows as month 0, since the picker counts months from 0.
        assertEquals("2000 0 31", picker.getYear() + " " + picker.getMonth() + " " + picker.getDayOfMonth());
        // A second request while the first picker is open is refused.
        assertEquals(-1, DeviceBridge.viewInputFormDateYmd(8, "", "", ""));

        picker.updateDate(2001, 1, 3);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Picker month 1 is sent as 2; the call lists the ok flag, id, year, month and day.
        assertEquals(Arrays.asList("viewInputFormDateYmdCallback true 7 2001 2 3"), TestApp.natives());
    }

    @Test
    public void emptyStartsTodayAndCancelOrBackSendNoDate() {
        TestApp.start();
        DatePickerDialog dialog = show("");
        Calendar today = Calendar.getInstance();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        // Cancelling ends the picker, so after the idle the next show below gets 0 again.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        TestApp.idle();

        show("2000/01/31").onBackPressed();
        TestApp.idle();
        // Cancel and back both send false with three empty fields, leaving only spaces after the
        // id.
        String none = "viewInputFormDateYmdCallback false 7   ";
        assertEquals(Arrays.asList(none, none), TestApp.natives());
    }
}
