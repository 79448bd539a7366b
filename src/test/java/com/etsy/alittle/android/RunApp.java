/*
 * Single manual-run entry point rather than a check: it asserts nothing and passes unless an
 * exception is thrown, leaving its output on the console and in target/screenshot.png.
 */
package com.etsy.alittle.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.airbnb.deeplinkdispatch.DeepLinkActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's run command: starts the app from its launcher (or opens the link given as
 * -Dlink=alm://... through the app's dispatcher) against the replacement server, lets the screen
 * settle, writes target/screenshot.png and prints the texts the window shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp extends AppTestBase {

    @Test
    public void run() throws IOException {
        // An empty default means no link was given, which selects the launcher path.
        String link = System.getProperty("link", "");
        Activity activity;
        if (link.isEmpty()) {
            activity = home();
        } else {
            // The VIEW intent is handed to DeepLinkActivity, and next returns the activity it
            // started; null means the link opened nothing.
            Activity dispatcher = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            activity = next(dispatcher);
            if (activity == null) {
                System.out.println("No screen opened for " + link);
                return;
            }
        }
        // The settle time can be overridden with -Dsettle; it defaults to 4000.
        settle(Long.getLong("settle", 4000));
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only because of the Config qualifiers: 360dp by 640dp at
        // xhdpi's 2x density gives a 720 by 1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw produce real pixels instead of a blank bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", screenshot: " + out.getAbsolutePath());
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
    }
}
