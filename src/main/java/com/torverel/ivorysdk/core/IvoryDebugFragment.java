package com.torverel.ivorysdk.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The debug overlay: a GL surface that the native core draws the debug screen on.
 */
public class IvoryDebugFragment extends Fragment {
    /**
     * The live overlay, null when none is shown.
     */
    public static IvoryDebugFragment instance = null;

    private View _glSurfaceView = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ivorydebugfragment, container, false);
        _glSurfaceView = view.findViewById(R.id.glSurfaceViewID);
        instance = this;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance == this) {
            instance = null;
        }
        _glSurfaceView = null;
    }

    /**
     * Places the GL surface at (x, y) in pixels and sizes it to w by h.
     */
    public void SetGLSurfaceViewRect(float x, float y, float w, float h) {
        if (_glSurfaceView == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        _glSurfaceView.setLayoutParams(params);
    }
}
