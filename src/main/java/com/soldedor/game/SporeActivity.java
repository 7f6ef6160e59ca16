package com.soldedor.game;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.widget.RelativeLayout;

import org.libsdl.app.SDLActivity;
import org.lorvolin.port135782.Entry;

/** The start: the game surface with the controls layer and the stick over it. */
public class SporeActivity extends SDLActivity {

    private SporeSurface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        surface = new SporeSurface(this);
        // The surface is in the layout first: the controls size it for the Screen setting.
        layout.addView(surface, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        SporeControls controls = new SporeControls(this);
        SporeStick stick = new SporeStick(this);
        controls.setStick(stick);
        layout.addView(controls, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        layout.addView(stick, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(layout);
        // Hardware keys reach the controls, which pass them on to the game.
        controls.setFocusableInTouchMode(true);
        controls.requestFocus();
        Entry.show(this);
    }

    SporeSurface surface() {
        return surface;
    }

    @Override
    public void onBackPressed() {
        SporeControls.onBack(this);
    }
}
