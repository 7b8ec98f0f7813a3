/*
 * Stand-in for the EG service's screens (not rebuilt): a plain screen that names itself and has
 * one OK button, which finishes the screen and so answers its flow.
 */
package com.rensara.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensara.sdk.activity.NewMainDialogActivity;
import com.rensara.sdk.api.EGSDKImpl;

public class BaseFragment extends Fragment {

    public static BaseFragment newInstance(int screenId) {
        BaseFragment fragment = new BaseFragment();
        Bundle args = new Bundle();
        args.putInt("screen", screenId);
        fragment.setArguments(args);
        return fragment;
    }

    public int getScreenId() {
        return getArguments().getInt("screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setTextColor(Color.WHITE);
        title.setText("EG screen " + getScreenId());
        Button ok = new Button(getActivity());
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGSDKImpl.getInstance().finishScreen((NewMainDialogActivity) getActivity());
            }
        });
        layout.addView(title);
        layout.addView(ok);
        return layout;
    }
}
