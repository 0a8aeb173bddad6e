/*
 * Checks the text form opened by DeviceBridge.viewInputFormText: it shows the hint and initial
 * text, sends the typed text cut to the maximum length on OK, sends empty text on cancel, and
 * removes itself. Only one form may be open, and a request made before the previous one's callback
 * has run gets -1.
 */
package com.prirolia.waochi.lib.devicebridge.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.prirolia.waochi.R;
import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.wbits.wbits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTextTest {
    @Test
    public void okSendsTypedTextCutToMaxLength() {
        wbits a = TestApp.start();
        View game = a.getCurrentFocus();
        // Arguments are id, hint, initial text and maximum length.
        assertEquals(0, DeviceBridge.viewInputFormText(3, "Name", "Taro", 10));
        TestApp.idle();
        EditText edit = a.findViewById(R.id.game_input_text_layout_inputtext);
        assertEquals("Name", edit.getHint().toString());
        assertEquals("Taro", edit.getText().toString());
        edit.requestFocus();
        edit.setText("Hanako Yamada");
        a.findViewById(R.id.game_input_text_layout_btn_ok).performClick();
        TestApp.idle();
        // "Hanako Yamada" has 13 characters; cut to 10 it is "Hanako Yam".
        assertEquals("[viewInputFormTextCallback true 3 Hanako Yam]", TestApp.natives().toString());
        assertNull(a.findViewById(R.id.game_input_text_layout_inputtext));
        // Focus goes back to the game view that had it before the form opened.
        assertTrue(game.isFocused());
    }

    @Test
    public void cancelSendsEmptyAndSecondFormIsRefusedWhileOpen() {
        wbits a = TestApp.start();
        // Checks the form can still close when there is no focused view to return to.
        shadowOf(a).setCurrentFocus(null); // no view has focus when the form opens
        DeviceBridge.viewInputFormText(4, "Name", "Taro", 10);
        // Refused before the first form is even shown, since the request already holds the slot.
        assertEquals(-1, DeviceBridge.viewInputFormText(5, "x", "y", 10));
        TestApp.idle();
        a.findViewById(R.id.game_input_text_layout_btn_cancel).performClick();
        // Still -1 after the cancel click, because the callback that frees the slot runs only at
        // the next idle.
        assertEquals(-1, DeviceBridge.viewInputFormText(5, "x", "y", 10));
        TestApp.idle();
        assertEquals("[viewInputFormTextCallback false 4 ]", TestApp.natives().toString());
        // After the callback has run a new form opens; it is cancelled so none is left open.
        assertEquals(0, DeviceBridge.viewInputFormText(6, "x", "y", 10));
        TestApp.idle();
        a.findViewById(R.id.game_input_text_layout_btn_cancel).performClick();
        TestApp.idle();
    }
}
