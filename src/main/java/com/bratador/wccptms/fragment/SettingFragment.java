/*
 * Builds the settings screen: it inflates the layout, asks Api.GetStudents for the student list
 * and adds one clickable row per student, then wires the rows for language, update check, password
 * change, contacts, feedback, logout and the message-receive toggle. The toggle starts from bit
 * 0x0001 of the saved user's msgSign, and push delivery is resumed or stopped to match. A click
 * changes push state first, then sends the new sign to the server, and only on success writes it
 * into Config.User and saves it. The msgSign field carries the value from the click to that server
 * callback.
 */
package com.bratador.wccptms.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratador.libs.Updater;
import com.bratador.wccptms.ChangePasswordActivity;
import com.bratador.wccptms.ContactsActivity;
import com.bratador.wccptms.FeedbackActivity;
import com.bratador.wccptms.LoginActivity;
import com.bratador.wccptms.R;
import com.bratador.wccptms.StudentInfoActivity;
import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingFragment extends Fragment {
    /**
     * Kept as a field so the click listener can read the checked state that the toggle has just
     * switched to.
     */
    private ToggleButton checkbutton;
    /**
     * Sign sent by the latest toggle click: 0x0001 when receiving is on, 0 when off. The
     * SaveMsgSign callback reads this field when the response arrives, not at click time.
     */
    private int msgSign = 0;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.main_setting, container, false);

        final LinearLayout ll = v.findViewById(R.id.l_content);

        // The dialog is indeterminate and not cancelable, so it stays up until the GetStudents
        // callback dismisses it.
        final ProgressDialog dlg = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading), true, false);
        Api.GetStudents(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                // Dismissed before any other check, so the dialog closes on failure and when the
                // fragment has been detached.
                dlg.dismiss();
                // The response can arrive after the fragment has left its activity, when getString
                // and getActivity would no longer work, so nothing is built then.
                if (!isAdded()) return;
                // On failure or empty data no rows are added and no message is shown.
                if (!success || data == null) return;
                JSONArray students = (JSONArray) data;
                for (int i = 0; i < students.length(); i++) {
                    final JSONObject obj = students.optJSONObject(i);
                    // Inflated without a parent, so the row gets its LinearLayout layout params
                    // only when ll.addView adds it.
                    View subview = inflater.inflate(R.layout.list_student_item, null);
                    // Only the first row gets the top-cell background; the others keep the one
                    // from the layout.
                    if (i == 0) subview.setBackgroundResource(R.drawable.selector_cell_bg_top);
                    subview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent toinfo = new Intent(getActivity(), StudentInfoActivity.class);
                            // The whole student JSON object goes to the info screen as a string
                            // extra named "student".
                            toinfo.putExtra("student", obj.toString());
                            startActivity(toinfo);
                        }
                    });
                    subview.setClickable(true);
                    subview.setFocusable(true);

                    // photoSig goes into the URL's v query, so a new signature gives a new URL and
                    // Glide does not reuse the cached image. For example, rollNo "A1", schoolType
                    // "2" and photoSig 3 give the path /StuPhoto/2/A1.jpg?v=3.
                    Glide.with(SettingFragment.this)
                            .load(Api.GetPhotoUrl(obj.optString("rollNo"), obj.optString("schoolType"), obj.optInt("photoSig")))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into((ImageView) subview.findViewById(R.id.img_photo));

                    ((ImageView) subview.findViewById(R.id.iv_sex)).setImageResource(obj.optBoolean("male") ? R.drawable.ic_boy : R.drawable.ic_girl);
                    ((TextView) subview.findViewById(R.id.tv_name)).setText(obj.optString("name"));
                    ((TextView) subview.findViewById(R.id.tv_address)).setText(getString(R.string.setting_rollno, obj.optString("rollNo")));

                    // After addView the parent has set LinearLayout.LayoutParams, so the cast is
                    // valid here. The one-pixel bottom margin leaves a gap between rows.
                    ll.addView(subview);
                    ((LinearLayout.LayoutParams) subview.getLayoutParams()).bottomMargin = 1;
                }
            }
        });

        ((TextView) v.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
        ((TextView) v.findViewById(R.id.tv_version)).setText(Config.APP_VERSION);
        v.findViewById(R.id.l_lang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_lang)
                        .setItems(R.array.arr_lang, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in arr_lang, so arr_lang and arr_lang_code
                                // must list languages in the same order.
                                Config.SetLanguage(getResources().getStringArray(R.array.arr_lang_code)[which]);
                                ((TextView) v.findViewById(R.id.tv_lang)).setText(getLanguageName(Config.LANGUAGE));
                                Toast.makeText(getActivity(), R.string.tip_lang_restart, Toast.LENGTH_SHORT).show();
                                //重启界面，进行语言等修改的同步
                                getActivity().finish();
                                // The host activity is finished and started again with its own
                                // intent so its views reload in the new language.
                                getActivity().startActivity(getActivity().getIntent());
                            }
                        })
                        .show();

            }
        });

        //检查更新
        v.findViewById(R.id.ly_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A new Updater is created on each click and given the current language.
                Updater u = new Updater(getActivity(), null, false, Config.LANGUAGE);
                u.checkUpdateWithPermission();
            }
        });

        //修改密码
        v.findViewById(R.id.ly_resetpassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });

        //联系我们
        v.findViewById(R.id.l_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //意见反馈
        v.findViewById(R.id.ly_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });

        //退出
        v.findViewById(R.id.btnlogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The logout request has no listener, so its result is ignored and the local
                // sign-out below runs whatever the server answers.
                Api.Logout(null);
                // If any step throws, the remaining steps are skipped and the user stays on this
                // screen.
                try {
                    Config.Exit(getActivity());
                    JPushInterface.stopPush(getActivity());
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                    // Finishing the host activity removes it from the back stack, so Back from the
                    // login screen does not return here.
                    getActivity().finish();
                } catch (Exception e) {
                }
            }
        });

        //接收信息
        checkbutton = v.findViewById(R.id.tBtn_receive);
        // GetMsgSign returns 0 when no user is saved, which counts as receiving off.
        int msgsign = Api.GetMsgSign();
        // -1 means on; any other value is on only if bit 0 is set. For example, 3 gives 3 & 1 = 1,
        // so on; 2 gives 0, so off.
        boolean isChecked = msgsign == -1 || (msgsign & 0x0001) > 0;

        if (isChecked) {
            checkbutton.setChecked(true);
            // Push state is brought in line with the saved setting each time the view is created.
            JPushInterface.resumePush(getActivity());
        } else {
            checkbutton.setChecked(false);
            JPushInterface.stopPush(getActivity());
        }
        try {
            checkbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset on every click so a switch to off sends 0.
                    msgSign = 0;

                    // A ToggleButton flips its checked state before calling the click listener, so
                    // this is already the new state.
                    if (checkbutton.isChecked()) {
                        JPushInterface.resumePush(getActivity());
                        // Turning on registers the user's aid as the push alias with sequence 1;
                        // turning off deletes that alias before stopping push.
                        JPushInterface.setAlias(getActivity().getApplicationContext(), 1, Api.GetAid());
                        msgSign = 0x0001;

                    } else {
                        JPushInterface.deleteAlias(getActivity().getApplicationContext(), 1);
                        JPushInterface.stopPush(getActivity());
                    }

                    // The server is told after push has already changed locally. A failed save
                    // leaves push changed and the stored sign unchanged.
                    Api.SaveMsgSign(msgSign, new Api.IListener() {
                        @Override
                        public void onResult(boolean success, String message, Object data) {
                            if (success) {
                                try {
                                    // The nested user object is updated and saved, so GetMsgSign
                                    // returns the new value the next time this screen is built.
                                    Config.User.optJSONObject("user").put("msgSign", msgSign);
                                    Config.Save(getActivity(), Config.User);
                                } catch (JSONException ex) {
                                }
                            }
                        }
                    });

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;

    }

    /**
     * Returns the display name whose code is the first prefix of lang; the first match wins, so
     * order matters when one code is a prefix of another. For example, with codes {"a","b"}, lang
     * "b_X" gives index 1, and a lang matching no code gives index 0.
     */
    public String getLanguageName(String lang) {
        String[] langcodes = getResources().getStringArray(R.array.arr_lang_code);
        // 未匹配时默认第一种语言
        int index = 0;
        for (int i = 0; i < langcodes.length; ++i) {
            if (lang.startsWith(langcodes[i])) {
                index = i;
                break;
            }
        }
        return getResources().getStringArray(R.array.arr_lang)[index];
    }

    /**
     * Only forwards to the base class; this fragment handles no permission results itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
