/*
 * Builds the personal tab once per view: the title with a settings action, the user header, and a
 * child pager of three pages titled from the me_tabs array. showUser fills the header at creation,
 * again when a change_broadcast of type login_status arrives, and after any return from the avatar
 * editor. The receiver is registered with the activity in onCreateView and removed in
 * onDestroyView.
 */
package com.melberex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.adapter.FragmentListAdapter;
import com.melberex.app.ChangeAvatarActivity;
import com.melberex.app.LoginActivity;
import com.melberex.app.R;
import com.melberex.app.SettingActivity;
import com.melberex.app.SubscriptionActivity;
import com.melberex.model.UserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.FinalBitmapUtils;

import java.util.ArrayList;

/**
 * The personal tab: the user's avatar and name (or a login prompt), the ways to the settings and
 * the subscription management, and pages of the user's favourites, comments and photo shows.
 */
public class MeFragment extends Fragment implements View.OnClickListener {

    private ImageView avatarImage;
    private TextView nameText;

    /**
     * Other broadcast types on the same action, such as deal_fav from the deal page, are ignored.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("login_status".equals(intent.getStringExtra("type"))) {
                showUser();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.tab_me);
        TextView settingText = (TextView) view.findViewById(R.id.tvRight);
        settingText.setText(R.string.setting_title);
        settingText.setVisibility(View.VISIBLE);
        settingText.setOnClickListener(this);
        avatarImage = (ImageView) view.findViewById(R.id.ivAvatar);
        avatarImage.setOnClickListener(this);
        nameText = (TextView) view.findViewById(R.id.tvName);
        nameText.setOnClickListener(this);
        view.findViewById(R.id.tvSubscription).setOnClickListener(this);

        ArrayList<Fragment> pages = new ArrayList<Fragment>();
        // The arguments 0, 1 and 2 match each page's place in the pager, and titles[position]
        // needs me_tabs to hold at least three entries.
        pages.add(CollectFragment.newInstance(0));
        pages.add(CommentFragment.newInstance(1));
        pages.add(BlueprintFragment.newInstance(2));
        final String[] titles = getResources().getStringArray(R.array.me_tabs);
        ((ViewPager) view.findViewById(R.id.vpMe)).setAdapter(new FragmentListAdapter(getChildFragmentManager(), pages) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        showUser();
        // Paired with the unregister in onDestroyView; a view created again registers again.
        getActivity().registerReceiver(loginReceiver, new IntentFilter("change_broadcast"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(loginReceiver);
    }

    private void showUser() {
        UserObject user = UserSession.getInstance().getUser();
        boolean loggedIn = UserSession.getInstance().isLoggedIn();
        // user is read only when signed in; signed out, the name shows the login prompt and the
        // avatar gets a null URL.
        nameText.setText(loggedIn ? user.user_name : getString(R.string.me_login));
        new FinalBitmapUtils().finalBitmapShow(getActivity(), avatarImage, loggedIn ? user.avatar : null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tvRight:
            startActivity(new Intent(getActivity(), SettingActivity.class));
            break;
        case R.id.tvSubscription:
            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
            break;
        default:
            // The avatar or the name: signed out both lead to the login; signed in the avatar
            // opens the avatar editor.
            if (!UserSession.getInstance().isLoggedIn()) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            } else if (v == avatarImage) {
                startActivityForResult(new Intent(getActivity(), ChangeAvatarActivity.class), 0);
            }
        }
    }

    /** ChangeAvatarActivity stores a new avatar in the session without a broadcast. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes for any result, including a cancel.
        showUser();
    }
}
