/*
 * Inflates a tutorial page whose layout comes from the "layout" argument, defaulting to
 * alarm_tutorial_fragment; "position" defaults to 0. Arguments must be set before the view is
 * created, because getArguments() is used without a null check.
 */
package com.dalrenor.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrenor.tata.R;

public class ScreenSlidePageTutorial extends Fragment {

    int layout;
    int position;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        layout = args.getInt("layout",R.layout.alarm_tutorial_fragment);
        position = args.getInt("position",0);
        return inflater.inflate(layout, container, false);
    }
}
