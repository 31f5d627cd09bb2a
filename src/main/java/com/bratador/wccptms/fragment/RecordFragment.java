/*
 * Fetches records once when the view is created and shows them in a list with sticky headers, one
 * header per calendar day. The response holds a students array, kept in a field, and an sri array
 * of records; each row looks up its student by studentId to show the photo, sex icon and name.
 * Tapping a row opens RecordMapActivity with the record and its student as JSON text, but only
 * when both are found and the record's longitude is above 1.
 */
package com.bratador.wccptms.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratador.libs.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.bratador.wccptms.R;
import com.bratador.wccptms.RecordMapActivity;
import com.bratador.wccptms.util.Api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordFragment extends Fragment {
    /**
     * Set only by the GetRecord callback, which also installs the adapter, so rows and taps exist
     * only after this is set.
     */
    private JSONArray students;
    private ProgressDialog dlg;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_record, container, false);
        StickyListHeadersListView lv = v.findViewById(R.id.lv_record);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                JSONObject object = (JSONObject) lv.getAdapter().getItem(position);
                JSONObject student = getStudent(object.optInt("studentId"));


                // optDouble returns NaN when longitude is missing, and NaN > 1 is false, so such
                // records never open the map.
                if (object != null && student != null && object.optDouble("longitude") > 1) {
                    startActivity(new Intent(getActivity(), RecordMapActivity.class)
                            .putExtra("object", object.toString()).putExtra("student", student.toString()));
                }

            }
        });

        // The dialog stays up until the GetRecord callback dismisses it.
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);
        Api.GetRecord(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                dlg.dismiss();
                if (success && data != null) {
                    JSONObject result = (JSONObject) data;
                    students = result.optJSONArray("students");

                    JSONArray sri = result.optJSONArray("sri");
                    // When sri is missing or empty, the list gets no adapter and stays blank.
                    if (sri != null && sri.length() > 0) {
                        List<JSONObject> objects = new ArrayList<>();
                        for (int i = 0; i < sri.length(); i++) {
                            try {
                                // Entries that are not JSON objects are skipped.
                                objects.add(sri.getJSONObject(i));
                            } catch (Exception e) {
                            }
                        }
                        RecordAdapter adapter = new RecordAdapter(getActivity(), objects);

                        lv.setAdapter(adapter);
                    }
                }
            }
        });

        return v;
    }


    /**
     * Returns the first student whose "id" matches, found by a linear scan, or null when none
     * does; optInt gives 0 for a missing id.
     */
    private JSONObject getStudent(int sid) {
        for (int i = 0; i < students.length(); i++) {

            JSONObject object = students.optJSONObject(i);
            if (object.optInt("id") == sid) {
                return object;
            }
        }
        return null;
    }


    private static class ItemViewCache {
        public ImageView iv_photo;
        public ImageView iv_sex;
        public ImageView iv_up;
        public TextView tv_name;
        public TextView tv_rollno;
        public TextView tv_time;
        public ImageView iv_replaced;
        public TextView tv_line;
    }

    private static class HeaderViewHolder {
        TextView text;
    }


    /**
     * Not static, because getView calls the fragment's getStudent and getString.
     */
    private class RecordAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private List<JSONObject> data;
        private Context context;

        public RecordAdapter(Context c, List<JSONObject> data) {
            context = c;
            this.data = data;
        }


        public void setData(List<JSONObject> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since records have no stable id of their own
            // here.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_record_item, null);

                ItemViewCache viewCache = new ItemViewCache();
                viewCache.iv_photo = view.findViewById(R.id.iv_photo);
                viewCache.iv_sex = view.findViewById(R.id.iv_sex);
                viewCache.tv_name = view.findViewById(R.id.tv_name);
                viewCache.tv_rollno = view.findViewById(R.id.tv_rollno);
                viewCache.tv_time = view.findViewById(R.id.tv_time);
                viewCache.iv_up = view.findViewById(R.id.iv_up);
                viewCache.iv_replaced = view.findViewById(R.id.byayi);
                viewCache.tv_line = view.findViewById(R.id.tv_line);
                view.setTag(viewCache);
            } else {
                view = convertView;
            }


            JSONObject object = data.get(position);
            JSONObject student = getStudent(object.optInt("studentId"));
            // A record of a child missing from the list shows no name or photo.
            if (student == null) student = new JSONObject();
            JSONObject station = object.optJSONObject("station");

            ItemViewCache viewCache = (ItemViewCache) view.getTag();


            //处理背景
            if (position == data.size() - 1) {
                // The last row of the whole list, and the last row of each day, gets the bottom
                // cell background, while other rows get the middle one; the end-of-list check
                // comes first so getHeaderId(position + 1) is never called past the end.
                view.setBackgroundResource(R.drawable.selector_cell_bg_bot);
            } else if (getHeaderId(position) != getHeaderId(position + 1)) {
                view.setBackgroundResource(R.drawable.selector_cell_bg_bot);
            } else {
                view.setBackgroundResource(R.drawable.selector_cell_bg_mid);
            }


            // The photo URL is built from rollNo, schoolType and photoSig, and Glide caches both
            // the source and the resized image on disk.
            Glide.with(context)
                    .load(Api.GetPhotoUrl(student.optString("rollNo"),
                            student.optString("schoolType"),
                            student.optInt("photoSig")))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewCache.iv_photo);

            viewCache.iv_sex.setImageResource(student.optBoolean("male") ? R.drawable.ic_boy : R.drawable.ic_girl);

            viewCache.tv_name.setText(student.optString("name"));


            if (object.optBoolean("replaced", false)) {
                viewCache.iv_replaced.setVisibility(View.VISIBLE);
            } else {
                viewCache.iv_replaced.setVisibility(View.GONE);
            }

            String addr = object.optString("address");
            // optString returns "" rather than null for a missing key, so an empty address falls
            // back to the station name when a station exists.
            if ((addr == null || "".equals(addr)) && station != null) {
                addr = String.format("%s", station.optString("name"));
            }
            viewCache.tv_rollno.setText(addr);
            viewCache.tv_time.setText(Utils.Date2String("MM-dd HH:mm", object.optLong("time")));
            viewCache.iv_up.setImageResource(object.optBoolean("up") ? R.drawable.ic_up : R.drawable.ic_down);

            // The line name follows the str_line_name label with no separator added.
            viewCache.tv_line.setText(String.format("%s%s", getString(R.string.str_line_name), object.optString("lineName")));

            return view;
        }


        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_record_hdr, parent, false);
                holder.text = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // The header shows the date of the row at the start of its day's group.
            String headerText = Utils.Date2String("yyyy-MM-dd", data.get(position).optLong("time"));
            holder.text.setText(headerText);
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Unlike the message list, the time here is already in milliseconds, and the day
            // boundary follows the device's default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(data.get(position).optLong("time"));

            // Day of year is at most 366, so year*1000+dayOfYear is unique per day: day 45 of year
            // Y gives Y*1000+45, and consecutive rows with equal ids share one header.
            return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR);
        }
    }
}
