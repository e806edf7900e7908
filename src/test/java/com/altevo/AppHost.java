/*
 * Launches StartActivity under Robolectric and follows it to the screen it routes to. It then
 * prints the visible texts of that screen's view tree and writes a PNG of the drawn decor view to
 * target/start.png. AppTestCase's setup has already pointed the app at the StubServer before start
 * runs, so the routing and the screen's content come from that server.
 */
package com.altevo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start on this machine, where Robolectric is its host: starts the stand-in server,
 * launches StartActivity, opens the screen it routes to, prints that screen's texts and saves a
 * picture of it to target/start.png. Run by the README's start command; not part of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestCase {

    @Test
    public void start() throws IOException {
        // setup() runs StartActivity through create, start and resume; follow then builds whatever
        // activity it started last, so if StartActivity started none there is no intent to launch
        // and the run fails.
        Activity screen = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + " (stand-in server at " + server.apiBaseUrl() + ")");
        View root = screen.getWindow().getDecorView();
        print(root);
        // A decor view with zero width or height would make createBitmap throw, so the screen must
        // already be laid out with a real size under native graphics.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        // The relative path resolves against the working directory, so a target folder must exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with their whole subtree, so only what a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, e.g. an empty field with hint
            // Email prints [Email]; with no hint it prints [null].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
