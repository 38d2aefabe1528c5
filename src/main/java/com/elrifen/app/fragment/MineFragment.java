/*
 * Picks the "mine" page for the signed-in role: each role's builder, obtained with getInstance for
 * this activity, supplies the view, and an unmatched role gets a plain layout with only the status
 * bar sized. onResume forwards to the builder for the current role, and onDestroy releases every
 * builder.
 */
package com.elrifen.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.utils.WYUtils;

public class MineFragment extends Fragment {
	private BaseActivity thisActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisActivity = (BaseActivity) getActivity();

		View layout;

		UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();

		// The first matching role wins, so the order of these checks decides which page a session
		// that matches several roles sees.
		if (userSessionInfo.isTourist()) {
			layout = UserTouristInfo.getInstance(thisActivity).getView();
		} else if (userSessionInfo.isFriend()) {
			layout = UserFriendInfo.getInstance(thisActivity).getView();
		} else if (userSessionInfo.isPartner()) {
			layout = UserPartnerInfo.getInstance(thisActivity).getView();
		} else if (userSessionInfo.isSeller()) {
			layout = UserSellerInfo.getInstance(thisActivity).getView();
		} else if (userSessionInfo.isManager()) {
			layout = UserManagerInfo.getInstance(thisActivity).getView();
		} else {
			layout = inflater.inflate(R.layout.fragment_mine, container, false);

			AQuery aQuery = new AQuery(layout);
			aQuery.find(R.id.status_bar).height(
					WYUtils.getStatusBarHeight(thisActivity), false);
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		UserSessionInfo userSessionInfo = UserSessionInfo.getInstance();

		// Tourist pages get no resume call; the other roles refresh through their builder each
		// time the tab resumes.
		if (userSessionInfo.isFriend()) {
			UserFriendInfo.getInstance(thisActivity).onResume();
		} else if (userSessionInfo.isPartner()) {
			UserPartnerInfo.getInstance(thisActivity).onResume();
		} else if (userSessionInfo.isSeller()) {
			UserSellerInfo.getInstance(thisActivity).onResume();
		} else if (userSessionInfo.isManager()) {
			UserManagerInfo.getInstance(thisActivity).onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The page builders hold the screen they were built for; they go with it.
		UserTouristInfo.release(thisActivity);
		UserFriendInfo.release(thisActivity);
		UserPartnerInfo.release(thisActivity);
		UserSellerInfo.release(thisActivity);
		UserManagerInfo.release(thisActivity);
	}
}
