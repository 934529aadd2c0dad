/*
 * Tests the pad's on-screen controls by sending numbered commands through the pc client and
 * checking both the text answers and the views found in the pad's container. Most tests first
 * build the same seven controls, with ids 1 to 7, through createAll. They then query, change, hide
 * or destroy those controls by id. Events from the pad are awaited with expectEvent, which drops
 * every event before the one it waits for. Two expectEvent calls in a row therefore also check
 * that the two events arrived in that order.
 */
package com.melvevio.phabletsignaturepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

public class ControlsTest extends PadHarness {

    /**
     * The ids given in the create commands are view ids in the container, so a test can fetch the
     * view directly to check its visibility or click it.
     */
    private static View control(int id) {
        return PhabletSignaturePad.theContainer.findViewById(id);
    }

    private void createAll() throws Exception {
        connect();
        // Each command gives the control's left and top, then its id as the fourth word; the
        // places array in the first test lists the same positions. Controls 6 and 7 end with a
        // width and height: 160 by 200 at 200,110 gives the rectangle 200 110 360 310 that is
        // checked below.
        String[] commands = {"7 10 10 1 1 \"Press me\"", "26 10 60 2 1 \"A label\" \"\" 0",
            "24 10 110 3 1 One Two Three", "28 200 10 4 1 \"Check me\"", "30 200 60 5 1 \"Pick me\"",
            "31 200 110 6 1 \"some words that wrap onto more lines\" \"\" 0 160 200", "32 300 10 7 1 \"typed\" \"\" 0 100 40"};
        for (String command : commands) {
            assertEquals("ok", send(command));
        }
    }

    @Test
    public void controlsAreCreatedQueriedMovedResizedAndDestroyed() throws Exception {
        createAll();
        String[] texts = {"Press me", "A label", "One", "Check me", "Pick me", "some words that wrap onto more lines", "typed"};
        String[] places = {"10 10", "10 60", "10 110", "200 10", "200 60", "200 110", "300 10"};
        for (int id = 1; id <= 7; id++) {
            // For the control made by command 24, the text answer is its first item, One.
            assertEquals(texts[id - 1], send("10 23 " + id));
            // "10 19" answers left, top, right and bottom, so only the first two words are known
            // ahead.
            assertTrue(send("10 19 " + id).startsWith(places[id - 1] + " "));
            assertEquals(places[id - 1], send("10 26 " + id));
            assertEquals(4, send("10 24 " + id).split(" ").length);
            assertTrue(Float.valueOf(send("10 28 " + id)) > 0);
        }
        assertEquals("200 110 360 310", send("10 19 6"));
        assertEquals("ok", send("14 26 1 50 60"));
        assertEquals("50 60", send("10 26 1"));
        assertEquals("ok", send("14 19 1 20 30 120 70"));
        assertEquals("20 30 120 70", send("10 19 1"));
        // A create with id 1 already in use still answers ok, and the text then read back for id 1
        // is Again, so the new control is the one found by that id.
        assertEquals("ok", send("7 40 40 1 1 Again"));
        assertEquals(8, PhabletSignaturePad.theContainer.getChildCount());
        assertEquals("Again", send("10 23 1"));
        assertEquals("ok", send("13 1"));
        // After "13 1", a query on id 1 answers with an error text rather than failing.
        assertEquals("The control with id = 1 is not found", send("10 23 1"));
    }

    @Test
    public void controlsHideAndShowAtOnceOrWhenUpdatesShow() throws Exception {
        createAll();
        send("19 1");
        assertEquals(View.INVISIBLE, control(1).getVisibility());
        send("20 1");
        assertEquals(View.VISIBLE, control(1).getVisibility());
        send("21 2:3");
        assertEquals(View.INVISIBLE, control(2).getVisibility());
        assertEquals(View.INVISIBLE, control(3).getVisibility());
        send("22 2:3");
        assertEquals(View.VISIBLE, control(3).getVisibility());
        // With 27 set to 0, the hide of control 4 is held back and the view stays visible; setting
        // 27 back to 1 applies it.
        send("14 27 0");
        send("19 4");
        assertEquals(View.VISIBLE, control(4).getVisibility());
        send("14 27 1");
        assertEquals(View.INVISIBLE, control(4).getVisibility());
    }

    @Test
    public void valuesStatesAndKeystrokesAreSet() throws Exception {
        createAll();
        // Control 3, made by command 24, takes its value as an item text; controls 2 and 7 take a
        // new text.
        assertEquals("ok", send("25 3 Three"));
        assertEquals("Three", send("10 23 3"));
        assertEquals("ok", send("25 2 \"New label\""));
        assertEquals("New label", send("10 23 2"));
        assertEquals("ok", send("25 7 \"set text\""));
        assertEquals("set text", send("10 23 7"));
        assertEquals("ok", send("29 4 1"));
        assertEquals("1", send("10 29 4"));
        // State 1 sends 4 4 and state 0 sends 5 4, the same events that the first and second
        // clicks on control 4 send in the next test.
        expectEvent("4 4");
        assertEquals("ok", send("14 29 4 0"));
        assertEquals("0", send("10 29 4"));
        expectEvent("5 4");
        assertEquals("ok", send("29 5 1"));
        assertEquals("1", send("10 29 5"));
        // Control 1 has no such state and answers -1.
        assertEquals("-1", send("10 29 1"));
        // A key code sent to text box 7 adds its character at the end, so set text with KEYCODE_A
        // becomes set texta; the key event and then 9 7 follow, in that order.
        assertEquals("ok", send("33 7 " + KeyEvent.KEYCODE_A));
        assertEquals("set texta", send("10 23 7"));
        expectEvent("10 7 " + KeyEvent.KEYCODE_A);
        expectEvent("9 7");
    }

    @Test
    public void usingAControlOnTheScreenTellsThePc() throws Exception {
        createAll();
        control(1).performClick();
        expectEvent("4 1");
        control(4).performClick();
        expectEvent("4 4");
        control(4).performClick();
        expectEvent("5 4");
        control(5).performClick();
        expectEvent("4 5");
        ((pkDropDownBox) control(3)).setSelection(2);
        expectEvent("8 3 2");
    }

    @Test
    public void textBoxLinesAreLaidOut() throws Exception {
        createAll();
        // "10 25 6 n" answers line n of text box 6 as laid out in its 160 by 200 box. The first
        // two lines joined by a space must begin the whole text, and a line past the end answers
        // <unknown>.
        String first = send("10 25 6 0");
        String second = send("10 25 6 1");
        assertNotEquals("<unknown>", first);
        assertNotEquals("<unknown>", second);
        assertTrue(first + "/" + second, "some words that wrap onto more lines".startsWith(first + " " + second));
        assertEquals("<unknown>", send("10 25 6 50"));
    }

    @Test
    public void pagesShowTheirOwnControls() throws Exception {
        connect();
        // Controls created after a 34 command belong to that page: 1 and 2 to page 1, and 3 to
        // page 2.
        send("34 \"First\" 1");
        send("7 10 10 1 1 One");
        send("7 10 60 2 1 Two");
        send("34 \"Second\" 2");
        send("7 10 110 3 1 Three");
        // Showing one page hides the controls of the others. For page 9, which was never made, the
        // answer is still ok and control 3 of page 2 is hidden.
        send("35 1 1");
        assertEquals(View.VISIBLE, control(2).getVisibility());
        assertEquals(View.INVISIBLE, control(3).getVisibility());
        send("35 2 1");
        assertEquals(View.INVISIBLE, control(1).getVisibility());
        assertEquals(View.VISIBLE, control(3).getVisibility());
        assertEquals("ok", send("35 9 1"));
        assertEquals(View.INVISIBLE, control(3).getVisibility());
    }
}
