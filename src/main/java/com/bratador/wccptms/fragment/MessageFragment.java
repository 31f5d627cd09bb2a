/*
 * Lists messages fetched through Api and lets the user narrow them by keyword, open one in
 * MsgDetailActivity, delete one from a long-press menu, or tick several and delete them together.
 * The fragment owns one ProgressDialog field, used by both search and reload, and one
 * MessageAdapter. reload() replaces that adapter after each successful fetch, while search only
 * swaps the adapter's data. Select mode lives in the adapter: its checkable flag shows the check
 * boxes, and its selected list holds message ids, which the delete button joins with a comma
 * separator for Api.DelMessage. onResume marks all messages as read, hides MainActivity's badge
 * and reloads.
 */
package com.bratador.wccptms.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratador.libs.Utils;
import com.bratador.wccptms.MainActivity;
import com.bratador.wccptms.MsgDetailActivity;
import com.bratador.wccptms.R;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the message list with keyword search and a multi-select delete mode; the adapter starts
 * empty and is created anew by reload(), which runs on every resume.
 */
public class MessageFragment extends Fragment implements View.OnClickListener {

    private ListView lv;
    private MessageAdapter adapter;
    /**
     * Each search or reload overwrites this field, and onDestroyView dismisses whichever dialog is
     * current.
     */
    private ProgressDialog dlg;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_message, container, false);
        lv = v.findViewById(R.id.lv_message);
        // A long press builds the menu in onCreateContextMenu, and the AdapterContextMenuInfo then
        // carries the row id taken from getItemId.
        registerForContextMenu(lv);
        // Starts with null data, so getCount returns 0 until the first fetch fills it.
        adapter = new MessageAdapter(getActivity(), null);
        lv.setAdapter(adapter);

        final EditText key = v.findViewById(R.id.et_key);
        key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(key.getWindowToken(), 0);

                    // A non-empty keyword is filtered on the server, while an empty keyword falls
                    // back to the full list through reload().
                    if (!TextUtils.isEmpty(key.getText().toString())) {
                        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);

                        Api.FilterMessage(key.getText().toString(), new Api.IListener() {
                            @Override
                            public void onResult(boolean success, String message, Object data) {
                                dlg.dismiss();
                                if (success) {
                                    // Keeps the current adapter and only replaces its data, so the
                                    // checkable flag and the ticked ids carry over into the search
                                    // results.
                                    adapter.setData((JSONArray) data);
                                }
                            }
                        });
                    } else {
                        reload();
                    }
                }
                // Returning false leaves the editor's default action handling in place as well.
                return false;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition returns the JSONObject from getItem, which is handed over as
                // its JSON text under "data".
                startActivity(new Intent(getActivity(), MsgDetailActivity.class)
                        .putExtra("data", adapterView.getItemAtPosition(i).toString()));
            }
        });

        // btn_op is part of the activity's layout rather than this fragment's, so it is looked up
        // through getActivity().
        getActivity().findViewById(R.id.btn_op).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_del).setOnClickListener(this);

        return v;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 deletes the row, while id 0 (cancel) is ignored by onContextItemSelected.
        menu.add(0, 1, 0, R.string.str_msg_del);
        menu.add(0, 0, 1, android.R.string.cancel);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The menu info id comes from getItemId, which is the message's "id" field, sent as a
            // single id string; the list reloads whether or not the delete succeeded.
            Api.DelMessage(Long.toString(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id), new Api.IListener() {
                @Override
                public void onResult(boolean success, String message, Object data) {
                    if (isAdded()) reload();

                }
            });
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Blocks the UI with the dialog, fetches the whole list and installs a new adapter, whose
     * checkable flag starts false and whose selected list starts empty.
     */
    private void reload() {
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);

        Api.GetMessageList(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                // Once the fragment is gone, onDestroyView has closed the dialog.
                if (!isAdded()) return;
                dlg.dismiss();
                if (success) {
                    try {
                        JSONArray results = (JSONArray) data;
                        adapter = new MessageAdapter(getActivity(), results);
                        lv.setAdapter(adapter);
                    } catch (Exception e) {
                    }
                } else {
                    // On failure the old adapter stays, and the server's message is shown as a
                    // toast.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onResume() {
        Api.MarkAllMessage(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                // The badge is hidden only while the fragment is still attached, because
                // getActivity() would be null otherwise.
                if (isAdded()) ((MainActivity)getActivity()).badge.hide();
            }
        });

        super.onResume();
        // Runs on every resume, including the first one, so the list is fetched again after
        // returning from MsgDetailActivity.
        reload();
    }


    @Override
    public void onDestroyView() {
        // Closes a dialog that is still showing when the view goes away while a fetch is pending;
        // the reload callback then returns early through isAdded().
        if (dlg != null) dlg.dismiss();
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_op) {
            getView().findViewById(R.id.l_action).setVisibility(View.VISIBLE);
            // btn_op shows the action bar and the check boxes.
            adapter.checkable = true;
            adapter.notifyDataSetChanged();

        } else if (v.getId() == R.id.btn_cancel) {

            getView().findViewById(R.id.l_action).setVisibility(View.GONE);
            adapter.selected.clear();
            adapter.checkable = false;
            adapter.notifyDataSetChanged();

        } else if (v.getId() == R.id.btn_del) {
            List<Integer> selected = adapter.selected;

            if (selected.size() > 0) {

                // The string is built from the selected ids with a comma as the separator, before
                // the list is cleared below.
                String ids = Utils.List2String(selected, ",", false);
                // Clearing the selection right away means later taps start from an empty list,
                // even while the request is in flight.
                adapter.selected.clear();
                adapter.checkable = false;
                Api.DelMessage(ids, new Api.IListener() {
                    @Override
                    public void onResult(boolean success, String message, Object data) {
                        // Reuses the cancel branch to hide the action bar and leave select mode,
                        // then fetches the list again, while the fragment is still shown.
                        if (!isAdded()) return;
                        onClick(getView().findViewById(R.id.btn_cancel));
                        reload();

                    }
                });

            } else {
                // When nothing is ticked, delete only leaves select mode.
                onClick(getView().findViewById(R.id.btn_cancel));
            }
        }
    }


    /**
     * Holds the views of one inflated row, found once and stored as that row's tag, so recycled
     * rows skip findViewById.
     */
    private static class ItemViewCache {
        public CheckBox check;
        public TextView month;
        public TextView day;
        public TextView message;
        public TextView title;
        public TextView time;
    }

    /**
     * A static class, so it holds no fragment reference; checkable and selected are public so that
     * the fragment can drive select mode.
     */
    private static class MessageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        public boolean checkable;

        private Context context;
        private JSONArray messages;

        /**
         * Message ids appear here at most once, because onCheckedChanged removes an id before it
         * re-adds it.
         */
        public List<Integer> selected = new ArrayList<>();

        public MessageAdapter(Context context, JSONArray objects) {
            this.context = context;
            messages = objects;
        }

        public void setData(JSONArray data) {
            messages = data;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return messages == null ? 0 : messages.length();
        }


        @Override
        public Object getItem(int position) {
            // Returns null when the position is out of range or the entry is not an object.
            return messages.optJSONObject(position);
        }


        @Override
        public long getItemId(int position) {
            // Uses the message's "id" field, with 0 when it is missing; the context-menu delete
            // relies on this value.
            return messages.optJSONObject(position).optInt("id");
        }

        /**
         * Each month array is indexed by Calendar.MONTH, which runs 0 to 11, so index 0 is
         * January.
         */
        private static final String[] monthStrings_cn = {
                "一月", "二月", "三月", "四月",
                "五月", "六月", "七月", "八月",
                "九月", "十月", "十一", "十二",
        };

        private static final String[] monthStrings_ko = {
                "1 월", "2 월", "3 월", "4 월",
                "5 월", "6 월", "7 월", "8 월",
                "9 월", "10 월", "11 월", "12 월",

        };

        private static final String[] monthStrings_en = {
                "Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug",
                "Sep", "Oct", "Nov", "Dec"
        };

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_message_item, null);

                ItemViewCache viewCache = new ItemViewCache();
                viewCache.month = view.findViewById(R.id.item_month);
                viewCache.day= view.findViewById(R.id.item_day);
                viewCache.message = view.findViewById(R.id.item_message_conetnt);
                viewCache.title =  view.findViewById(R.id.item_title);
                viewCache.time =  view.findViewById(R.id.item_time);
                viewCache.check = view.findViewById(R.id.check_select);
                // The adapter itself is the single listener for every row's check box and tells
                // rows apart by the box's tag.
                viewCache.check.setOnCheckedChangeListener(this);
                view.setTag(viewCache);
            } else {
                view = convertView;
            }


            // If binding throws, the row keeps whatever a recycled view last showed.
            try {
                JSONObject object = messages.optJSONObject(position);
                ItemViewCache viewCache = (ItemViewCache) view.getTag();

                String sender;
                // The senderType codes "1002" and "1003" are shown as localized strings, while any
                // other code, or a null senderType, falls back to the sender field.
                if (!object.isNull("senderType")) {
                    if ("1002".equals(object.optString("senderType"))) {
                        sender = context.getString(R.string.str_msgsender_1002);
                    } else if ("1003".equals(object.optString("senderType"))) {
                        sender = context.getString(R.string.str_msgsender_1003);
                    } else {
                        sender = object.optString("sender");
                    }

                } else {
                    sender = object.optString("sender");
                }
                viewCache.title.setText(sender);

                Calendar cal = Calendar.getInstance();
                // The time field is in seconds; multiplying by 1000L makes the product a long, so
                // large second counts don't overflow int.
                cal.setTimeInMillis(object.optInt("time") * 1000L);

                // Defaults to English and switches only when Config.LANGUAGE is "zh" or "ko".
                String[] monthnames = monthStrings_en;
                if ("zh".equals(Config.LANGUAGE)) {
                    monthnames = monthStrings_cn;
                } else if ("ko".equals(Config.LANGUAGE)) {
                    monthnames = monthStrings_ko;
                }
                viewCache.month.setText(monthnames[cal.get(Calendar.MONTH)]);
                viewCache.day.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                viewCache.time.setText(Utils.time2String(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
                viewCache.message.setText(object == null ? "" : object.optString("content"));

                // The tag carries the message id, so onCheckedChanged knows which message was
                // ticked.
                viewCache.check.setTag(object.optInt("id"));
                // Restores the tick on recycled rows; this programmatic change does fire
                // onCheckedChanged, but isPressed() is false there, so selected is left unchanged.
                viewCache.check.setChecked(selected.indexOf(object.optInt("id")) >= 0);
                viewCache.check.setVisibility(checkable ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
            }

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Only changes the user makes by touch update the selection, which ignores the
            // setChecked calls made in getView.
            if (!compoundButton.isPressed()) {
                return;
            }
            Integer id = (Integer) compoundButton.getTag();

            // The cast selects remove(Object) rather than remove(int index): with selected [3, 9],
            // removing id 3 takes out the value 3 and not the fourth element.
            selected.remove((Object) id);
            if (b) {
                selected.add(id);
            }
        }
    }
}
