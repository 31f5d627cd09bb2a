/*
 * Collects one event for a student (a date or date range, a morning/afternoon/both choice and a
 * comment) and sends it to the server with Api.SaveEvent. onCreate reads the event type and a JSON
 * student list from the intent extras and hides the fields that type does not use. The date,
 * student and part-of-day handlers each store the user's choice as an Integer tag on their
 * TextView. onSubmitClicked reads those tags back, checks them in a fixed order and closes the
 * screen once the save succeeds.
 */
package com.bratador.wccptms;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratador.wccptms.util.Api;

import java.util.Calendar;

import org.json.JSONArray;

public class AddEventActivity extends BaseActivity {
    /**
     * Intent extra keys: EX_TYPE carries one of EventActivity's TYPE_ constants, and EX_STUS
     * carries the student array as a JSON string whose entries have "name" and "id" fields.
     */
    public static final String EX_TYPE = "type";
    public static final String EX_STUS = "stus";

    private int type;
    private JSONArray stus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addevent);

        // A missing type extra falls back to the absence form.
        type = getIntent().getIntExtra(EX_TYPE, EventActivity.TYPE_ABSE);
        // If the extra is missing or is not a valid JSON array, the catch falls back to an empty
        // list; then no student can be picked and submit stops at the student check.
        try {
            stus = new JSONArray(getIntent().getStringExtra(EX_STUS));
        }
        catch (Exception e) {
            stus = new JSONArray();
        }

        ((TextView) findViewById(R.id.tv_title)).setText(type == EventActivity.TYPE_ABSE ? R.string.title_absence : (type == EventActivity.TYPE_PICK ? R.string.title_selfpick : R.string.title_nobus));
        // Absence keeps both the start and end date rows but hides the part-of-day row; the other
        // two types keep part of day, hide the end date and relabel the start row as a single
        // date.
        if (type == EventActivity.TYPE_ABSE) {
            findViewById(R.id.l_pod).setVisibility(View.GONE);
        }
        else if (type == EventActivity.TYPE_PICK) {
            findViewById(R.id.l_enddate).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_lab_startdate)).setText(R.string.event_lab_date);
        }
        else {
            findViewById(R.id.l_enddate).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_lab_startdate)).setText(R.string.event_lab_date);
        }
        // With exactly one student, index 0 is preselected, the picker arrow is removed and the
        // row stops reacting to taps.
        if (stus.length() == 1) {
            findViewById(R.id.tv_student).setTag(0);
            ((TextView) findViewById(R.id.tv_student)).setCompoundDrawables(null, null, null, null);
            ((TextView) findViewById(R.id.tv_student)).setText(stus.optJSONObject(0).optString("name"));
            findViewById(R.id.l_student).setClickable(false);
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //--- default PoD = AM + PM
        TextView tv = findViewById(R.id.tv_pod);
        // Tag 2 is the index of AM+PM in onPodClicked's item list, so submit sends "1001,1002"
        // unless the user changes it.
        tv.setTag(2);
        tv.setText(getString(R.string.type_ampm));
    }

    /**
     * The tapped row holds either tv_startdate or tv_enddate, so one handler serves both. Dates
     * are kept in the tag as the integer year*10000 + month*100 + day, with a 1-based month.
     */
    public void onDateClicked(View view) {
        TextView _dest = view.findViewById(R.id.tv_startdate);
        if (_dest == null) _dest = view.findViewById(R.id.tv_enddate);
        final TextView dest = _dest;
        int mYear, mMonth, mDay;
        if (dest.getTag() == null) {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            // Calendar months are 0-based; +1 puts them on the same 1-based scale as the tag, and
            // the dialog call below subtracts 1 again.
            mMonth = c.get(Calendar.MONTH) + 1;
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }
        else {
            // Decodes the tag: the last two digits are the day, the next two the month and the
            // rest the year.
            Integer value = (Integer) dest.getTag();

            mDay = value % 100;
            value = value / 100;

            mMonth = value % 100;
            value = value / 100;

            mYear = value;
        }
        DatePickerDialog dlg = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        // The picker's monthOfYear is 0-based, hence the +1 before encoding and
                        // formatting.
                        int date = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
                        dest.setTag(date);
                        dest.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                    }
                }, mYear, mMonth - 1, mDay);
        dlg.show();
    }

    public void onStudentClicked(View view) {

        final TextView tv = view.findViewById(R.id.tv_student);
        // -1 tells setSingleChoiceItems to show nothing checked when no student has been chosen
        // yet.
        int value = tv.getTag() == null ? -1 : (Integer) tv.getTag();

        // Names are listed in stus order, so the chosen list position is also the index into stus
        // that submit uses.
        String[] items = new String[stus.length()];
        for (int j = 0; j < stus.length(); j++) {
            items[j] = stus.optJSONObject(j).optString("name");
        }

        // A one-element array because the anonymous listeners can only capture final variables;
        // it starts on the current choice, so OK without a tap keeps it.
        final Integer[] sel = new Integer[]{(Integer) tv.getTag()};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.event_sel_student)
                .setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sel[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // With nothing chosen yet and no tap, sel stays null and submit
                                // reports that no student is chosen.
                                tv.setTag(sel[0]);
                                if (sel[0] != null) {
                                    // The tag keeps the index rather than the name, so submit can
                                    // look up the student's "id".
                                    tv.setText(stus.optJSONObject(sel[0]).optString("name"));
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

    public void onPodClicked(View view) {
        final TextView tv = view.findViewById(R.id.tv_pod);
        // Falls back to 2 (AM+PM) when no tag is set.
        int value = tv.getTag() == null ? 2 : (Integer) tv.getTag();

        // The order of the items fixes the codes submit sends: 0 is "1001", 1 is "1002" and 2 is
        // "1001,1002".
        final String[] items = {getString(R.string.type_am), getString(R.string.type_pm), getString(R.string.type_ampm)};

        final Integer[] sel = new Integer[]{value};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.event_lab_pod)
                .setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sel[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                tv.setTag(sel[0]);
                                if (sel[0] != null) {
                                    tv.setText(items[sel[0]]);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

    /**
     * Checks run in this order and stop at the first failure with a toast: start date, then for
     * absence the end date and its order, then student, then part of day for pickup and no-bus.
     */
    public void onSubmitClicked(View view) {
        Integer date_start = (Integer) findViewById(R.id.tv_startdate).getTag();
        Integer date_end = (Integer) findViewById(R.id.tv_enddate).getTag();
        Integer student_index = (Integer) findViewById(R.id.tv_student).getTag();
        Integer pod_index = (Integer) findViewById(R.id.tv_pod).getTag();
        Editable et_comment = ((EditText) findViewById(R.id.et_comment)).getText();

        if (date_start == null) {
            // Absence names the missing field "start date"; the other types have only one date
            // field.
            Toast.makeText(this, type == EventActivity.TYPE_ABSE ? R.string.event_err_startdate : R.string.event_err_date, Toast.LENGTH_SHORT).show();
            return;
        } else if (type == EventActivity.TYPE_ABSE && date_end == null) {
            Toast.makeText(this, R.string.event_err_enddate, Toast.LENGTH_SHORT).show();
            return;
        } else if (type == EventActivity.TYPE_ABSE && date_start > date_end) {
            Toast.makeText(this, R.string.event_err_daterange, Toast.LENGTH_SHORT).show();
            return;
        } else if (student_index == null) {
            Toast.makeText(this, R.string.event_err_student, Toast.LENGTH_SHORT).show();
            return;
        } else if ((type == EventActivity.TYPE_PICK || type == EventActivity.TYPE_NOBUS) && pod_index == null) {
            Toast.makeText(this, R.string.event_err_pod, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Absence sends no part of day, so pod stays null for it.
            String pod = null;
            if (type == EventActivity.TYPE_PICK || type == EventActivity.TYPE_NOBUS) {
                pod = "1001,1002";
                if (pod_index == 0) pod = "1001";
                else if (pod_index == 1) pod = "1002";
            }

            // The progress dialog cannot be cancelled, which blocks repeat taps until the callback
            // dismisses it.
            final ProgressDialog dialog = ProgressDialog.show(this, null,
                    getString(R.string.msg_loading), true, false);
            // For pickup and no-bus, date_end is whatever the hidden end row holds, normally null.
            // The student goes to the server as its "id" field, not its list index.
            Api.SaveEvent(type, date_start, date_end,
                    stus.optJSONObject(student_index).optString("id"),
                    pod,
                    et_comment != null ? et_comment.toString() : null,
                    new Api.IListener() {
                        @Override
                        public void onResult(boolean success, String err, Object body) {
                            dialog.dismiss();
                            // On success a toast is shown and the screen closes; on failure the
                            // server's error text is shown and the form stays filled in.
                            if (success) {
                                Toast.makeText(AddEventActivity.this, getString(R.string.event_save_succ), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(AddEventActivity.this, err, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
