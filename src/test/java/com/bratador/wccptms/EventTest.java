/*
 * Drives the event screens under Robolectric against the stub backend: the event list, the
 * add-event form in its no-bus and absence modes, and the student card. Each test signs in first,
 * then works the screens through their own click handlers and dialogs. It checks both what the
 * views show and what the stub server stored. pickDate and choose act as a user finishing a date
 * picker or a single-choice list, and each idles the main looper so the dialog's callbacks have
 * landed before the next assertion.
 */
package com.bratador.wccptms;

import static com.bratador.wccptms.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Two students passed to the form as its EX_STUS extra; chooser positions 0 and 1 stand for
     * ids 1 and 2, so choosing item 1 later saves studentIds "2".
     */
    private static final String STUDENTS = "[{\"id\":1,\"name\":\"Amy Lin\"},{\"id\":2,\"name\":\"Ben Lin\"}]";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can read what the app sent through server.data().
        server = server();
        signIn();
    }

    /**
     * Builds and starts the add-event screen the way EventActivity opens it: the type extra picks
     * the form's mode and the student JSON fills its chooser.
     */
    private static AddEventActivity addEvent(int type) {
        return Robolectric.buildActivity(AddEventActivity.class, new Intent()
                .putExtra(AddEventActivity.EX_TYPE, type).putExtra(AddEventActivity.EX_STUS, STUDENTS)).setup().get();
    }

    /**
     * Opens the date picker for the given row and confirms a date; month is 1-based here and
     * DatePickerDialog wants 0-based, so December is passed as 12 and becomes 11.
     */
    private static void pickDate(AddEventActivity add, int row, int year, int month, int day) {
        add.onDateClicked(add.findViewById(row));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the dialog posted to the main looper run before the caller checks
        // the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a choice list and presses OK, after choosing the item, or none when it is -1. */
    private static void choose(Runnable open, int item) {
        open.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0) dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eventsListCancelAndAdd() throws Exception {
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        ListView list = events.findViewById(R.id.l_list);
        // The list fills from the stub's events after a request, so the test waits for its single
        // row instead of reading it at once.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amy Lin,Ben Lin", ((TextView) row.findViewById(R.id.tv_student)).getText().toString());
        assertEquals("AM", ((TextView) row.findViewById(R.id.tv_pod)).getText().toString());
        assertEquals("Family trip", ((TextView) row.findViewById(R.id.tv_comment)).getText().toString());

        events.findViewById(R.id.btn_op).performClick();
        Intent add = shadowOf(events).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        // The add button hands over the no-bus type and both students as a JSON array.
        assertEquals(EventActivity.TYPE_NOBUS, add.getIntExtra(AddEventActivity.EX_TYPE, 0));
        assertEquals(2, new JSONArray(add.getStringExtra(AddEventActivity.EX_STUS)).length());

        // Cancelling asks for confirmation; only the dialog's positive button sends the delete,
        // after which the list and the server's events array are both empty.
        row.findViewById(R.id.btn_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, server.data().getJSONArray("events").length());
    }

    @Test
    public void addNoBusEventChecksEachChoiceThenSaves() throws Exception {
        AddEventActivity add = addEvent(EventActivity.TYPE_NOBUS);
        assertEquals(View.GONE, add.findViewById(R.id.l_enddate).getVisibility());
        // Validation reports one missing field per submit, in the order date then student, so each
        // later toast appears only once the earlier field is filled.
        add.onSubmitClicked(null);
        assertEquals("Please choose the date", toast());
        pickDate(add, R.id.l_startdate, 2026, 12, 21);
        assertEquals("2026-12-21", ((TextView) add.findViewById(R.id.tv_startdate)).getText().toString());
        add.onSubmitClicked(null);
        assertEquals("Please choose a student", toast());
        choose(() -> add.onStudentClicked(add.findViewById(R.id.l_student)), 1);
        assertEquals("Ben Lin", ((TextView) add.findViewById(R.id.tv_student)).getText().toString());
        // reopening a list and pressing OK without a tap keeps the choice it shows
        choose(() -> add.onStudentClicked(add.findViewById(R.id.l_student)), -1);
        choose(() -> add.onPodClicked(add.findViewById(R.id.l_pod)), 1);
        choose(() -> add.onPodClicked(add.findViewById(R.id.l_pod)), -1);
        ((TextView) add.findViewById(R.id.et_comment)).setText("Dentist");
        add.onSubmitClicked(null);
        waitUntil(add::isFinishing);
        assertEquals("Saved", toast());

        // Index 1: the new event follows the single entry the stub data holds from the start, the
        // same row the list test shows.
        JSONObject saved = server.data().getJSONArray("events").getJSONObject(1);
        // No-bus records carry t 3, and the second period choice is saved as code 1002; beginDate
        // is a time value, so it is formatted back to yyyy-MM-dd to compare with the picked day.
        assertEquals(3, saved.getInt("t"));
        assertEquals("2", saved.getString("studentIds"));
        assertEquals("1002", saved.getString("type"));
        assertEquals("Dentist", saved.getString("remark"));
        assertEquals("2026-12-21", com.bratador.libs.Utils.Date2String("yyyy-MM-dd", saved.getLong("beginDate")));
        // A no-bus event takes a single date, matching its hidden end-date row.
        assertFalse(saved.has("endDate"));
    }

    @Test
    public void periodOfDayCodes() throws Exception {
        // Position-to-code table checked below: 0 gives 1001, 1 gives 1002 and 2 gives both,
        // joined by a comma.
        String[] codes = {"1001", "1002", "1001,1002"};
        for (int pod = 0; pod < 3; pod++) {
            // A fresh form on each pass; every save appends, so the newest event is read from the
            // end of the array.
            AddEventActivity add = addEvent(EventActivity.TYPE_NOBUS);
            pickDate(add, R.id.l_startdate, 2026, 12, 22);
            choose(() -> add.onStudentClicked(add.findViewById(R.id.l_student)), 0);
            choose(() -> add.onPodClicked(add.findViewById(R.id.l_pod)), pod);
            add.onSubmitClicked(null);
            waitUntil(add::isFinishing);
            JSONArray events = server.data().getJSONArray("events");
            assertEquals(codes[pod], events.getJSONObject(events.length() - 1).getString("type"));
        }
    }

    @Test
    public void absenceNeedsAnOrderedDateRange() throws Exception {
        AddEventActivity add = addEvent(EventActivity.TYPE_ABSE);
        // Absence mode hides the period row and needs a range: start, then end, then end not
        // before start, each refused with its own toast in that order.
        assertEquals(View.GONE, add.findViewById(R.id.l_pod).getVisibility());
        add.onSubmitClicked(null);
        assertEquals("Please choose the start date", toast());
        pickDate(add, R.id.l_startdate, 2026, 12, 22);
        add.onSubmitClicked(null);
        assertEquals("Please choose the end date", toast());
        // The 20th is before the 22nd, so this submit is refused; picking the 23rd next replaces
        // the end date and lets the save through.
        pickDate(add, R.id.l_enddate, 2026, 12, 20);
        add.onSubmitClicked(null);
        assertEquals("The end date is before the start date", toast());
        pickDate(add, R.id.l_enddate, 2026, 12, 23);
        choose(() -> add.onStudentClicked(add.findViewById(R.id.l_student)), 0);
        add.onSubmitClicked(null);
        waitUntil(add::isFinishing);
        JSONObject saved = server.data().getJSONArray("events").getJSONObject(1);
        // Absence records carry t 1 and keep endDate, unlike the no-bus record.
        assertEquals(1, saved.getInt("t"));
        assertEquals("2026-12-23", com.bratador.libs.Utils.Date2String("yyyy-MM-dd", saved.getLong("endDate")));
    }

    @Test
    public void studentCardShowsDetailsAndStations() throws Exception {
        // One pickup and no returns; the station time 440 is shown as 07:20, that is 7 × 60 + 20
        // minutes.
        JSONObject student = new JSONObject().put("id", 1).put("name", "Amy Lin").put("rollNo", "S001").put("grade", "P3")
                .put("address", "8 Garden Street").put("phoneM", "555-0201").put("phoneF", "555-0202")
                .put("pickups", new JSONArray().put(new JSONObject().put("line", new JSONObject().put("name", "Route 10"))
                        .put("station", new JSONObject().put("name", "Park Gate").put("time", 440))))
                .put("returns", new JSONArray());
        StudentActivity card = Robolectric.buildActivity(StudentActivity.class,
                new Intent().putExtra(StudentActivity.TAG_STUDENT, student.toString())).setup().get();
        assertEquals("Amy Lin", ((TextView) card.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("P3", ((TextView) card.findViewById(R.id.txtgrade)).getText().toString());
        assertEquals("555-0202", ((TextView) card.findViewById(R.id.txtphonef)).getText().toString());
        ViewGroup pickups = card.findViewById(R.id.l_pickups);
        assertEquals(1, pickups.getChildCount());
        assertEquals("Park Gate(07:20)", ((TextView) pickups.getChildAt(0).findViewById(R.id.tv_station)).getText().toString());
        // An empty returns array hides the whole return section rather than showing an empty one.
        assertEquals(View.GONE, card.findViewById(R.id.l_return).getVisibility());
    }
}
