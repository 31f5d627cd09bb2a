/*
 * Lists events of one type from the server, lets the user cancel one and opens AddEventActivity to
 * add another. Each onResume calls tabChanged with TYPE_NOBUS, which calls Api.GetEvents; the
 * response's "s" array becomes stus and its "r" array goes to EventAdapter. The adapter draws each
 * row, turning studentIds into names through stus. Its cancel buttons route to this activity's
 * onClick, which asks for confirmation, calls Api.CancelEvents and reloads. The add button does
 * nothing until a load has set stus.
 */
package com.bratador.wccptms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratador.libs.Utils;
import com.bratador.wccptms.util.Api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//
//三种事件：
// 1. 缺席，需要选择日期范围；
// 2. 接送变更；
// 3. 不坐车，需要选择上午、下午
public class EventActivity extends BaseActivity implements View.OnClickListener {
    public static final int TYPE_ABSE = 1;//缺席
    public static final int TYPE_PICK = 2;//接送变更
    public static final int TYPE_NOBUS = 3;//不坐车

    /**
     * Student list from the last successful load; it is null before then. It is passed to
     * AddEventActivity as a JSON string and used to resolve names in rows.
     */
    private JSONArray stus;
    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        adapter = new EventAdapter(this);
        ((ListView) findViewById(R.id.l_list)).setAdapter(adapter);

        findViewById(R.id.btn_op).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing has loaded yet, so there is no student list to hand over.
                if (stus == null) {
                    return;
                }
                // The form opens with the type currently listed in the adapter.
                startActivity(new Intent(EventActivity.this, AddEventActivity.class)
                        .putExtra(AddEventActivity.EX_TYPE, adapter.type)
                        .putExtra(AddEventActivity.EX_STUS, stus.toString()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes an event saved in AddEventActivity appear on return.
        tabChanged(TYPE_NOBUS, getString(R.string.title_nobus));
    }

    private void tabChanged(final int type, final CharSequence title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title.toString().toUpperCase());
        final ProgressDialog dlg = ProgressDialog.show(this, null,
                getString(R.string.msg_loading), true, false);
        Api.GetEvents(type, new Api.IListener() {
            @Override
            public void onResult(boolean success, String err, Object body) {
                dlg.dismiss();
                // On failure or an empty body, the list and stus keep their previous contents and
                // no message is shown.
                if (success && body != null){
                    JSONObject root = (JSONObject) body;
                    stus = root.optJSONArray("s");
                    adapter.refresh(type, root.optJSONArray("r"));
                }
            }
        });
    }

    /**
     * Turns a comma-separated id string into comma-separated names. If parsing throws, values
     * stays null and the result is "". Each name is written with a leading comma that substring(1)
     * drops. Example: one id with no match leaves just ",", whose length is 1, so "" is returned.
     */
    private String getStudents(String studentIds) {
        List<Integer> values = null;
        try {
            values = Utils.String2List(studentIds, ",", Integer.class, false);
        } catch (Exception e) {
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; values != null && j < values.size(); j++) {
            sb.append(',');
            sb.append(getNameFromId(values.get(j)));
        }
        return sb.length() > 1 ? sb.substring(1) : "";
    }

    /**
     * Linear scan of stus returning the first matching name, or "" when no student has that id.
     */
    private String getNameFromId(int id) {
        for (int j = 0; j < stus.length(); j++) {
            JSONObject stu = stus.optJSONObject(j);
            if (stu.optInt("id") == id) return stu.optString("name");
        }
        return "";
    }

    /**
     * Handles cancel buttons from the list rows; each button's tag holds the event id set in
     * getView.
     */
    @Override
    public void onClick(final View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_title_cancel_confirm)
                .setMessage(R.string.dlg_msg_cancel_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                Api.CancelEvents(adapter.type, (Integer) view.getTag(), new Api.IListener() {
                    @Override
                    public void onResult(boolean success, String err, Object body) {
                        // The list reloads whether or not the cancel succeeded.
                        tabChanged(TYPE_NOBUS, getString(R.string.title_nobus));
                    }
                });
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Row view holder kept in the row's tag so recycled rows skip the findViewById calls.
     */
    private static class ItemViewCache {
        public TextView tv_title;
        public Button btn_cancel;
        public TextView tv_student;
        public View l_pod;
        public TextView tv_pod;
        public TextView tv_comment;
    }

    /**
     * The type field decides how rows are drawn and is also what the add button passes on. It
     * starts as TYPE_NOBUS until the first refresh.
     */
    private class EventAdapter extends BaseAdapter {
        private int type;
        private JSONArray data;
        private Context context;

        EventAdapter(Context context) {
            type = TYPE_NOBUS;
            this.context = context;
        }

        public void refresh(int type, JSONArray data) {
            this.data = data;
            this.type = type;
            // Invalidates the whole list so every row is rebuilt for the new type and data.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Before the first refresh data is null and the list is empty.
            return data == null ? 0 : this.data.length();
        }

        @Override
        public Object getItem(int index) {
            return this.data.optJSONObject(index);
        }

        @Override
        public long getItemId(int index) {
            return this.data.optJSONObject(index).optInt("id");
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            final JSONObject item;
            if (view == null) {
                // Inflation and listener setup happen only for new rows; recycled rows reuse the
                // holder.
                view = LayoutInflater.from(context).inflate(R.layout.list_event_item, null);
                ItemViewCache holder = new ItemViewCache();
                holder.tv_title = view.findViewById(R.id.tv_title);
                holder.btn_cancel = view.findViewById(R.id.btn_cancel);
                holder.tv_student = view.findViewById(R.id.tv_student);
                holder.l_pod = view.findViewById(R.id.l_pod);
                holder.tv_pod = view.findViewById(R.id.tv_pod);
                holder.tv_comment = view.findViewById(R.id.tv_comment);

                holder.btn_cancel.setOnClickListener(EventActivity.this);

                view.setTag(holder);
            }

            item = this.data.optJSONObject(index);
            ItemViewCache holder = (ItemViewCache) view.getTag();

            // Tags are reset on every bind because a recycled button may still carry another
            // event's id.
            holder.btn_cancel.setTag(item.optInt("id"));
            // A null remark, and also an empty one by the next check, shows the "no comment" text.
            holder.tv_comment.setText(item.isNull("remark") ? getString(R.string.no_comment) : item.optString("remark"));
            if (holder.tv_comment.getText().length() == 0) holder.tv_comment.setText(R.string.no_comment);
            holder.tv_student.setText(getStudents(item.optString("studentIds")));

            if (type == TYPE_ABSE) {
                holder.l_pod.setVisibility(View.GONE);
                // A range is shown only when endDate exists and differs from beginDate; otherwise
                // only the start date is shown.
                if (item.has("endDate") && item.optLong("endDate") != item.optLong("beginDate")) {
                    holder.tv_title.setText(String.format("%s - %s",
                            Utils.Date2String("yyyy-MM-dd", item.optLong("beginDate")),Utils.Date2String("yyyy-MM-dd", item.optLong("endDate"))));
                }
                else {
                    holder.tv_title.setText(Utils.Date2String("yyyy-MM-dd", item.optLong("beginDate")));
                }
            } else {
                holder.l_pod.setVisibility(View.VISIBLE);
                holder.tv_title.setText(Utils.Date2String("yyyy-MM-dd", item.optLong("beginDate")));

                // Maps the codes AddEventActivity sends: "1001" is AM, "1002" is PM, and anything
                // else, including "1001,1002", shows AM+PM.
                int res_id = R.string.type_ampm;
                if ("1001".equals(item.optString("type"))) res_id = R.string.type_am;
                else if ("1002".equals(item.optString("type"))) res_id = R.string.type_pm;
                holder.tv_pod.setText(res_id);
            }

            return view;
        }
    }
}
