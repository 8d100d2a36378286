/*
 * Launches the app the way the home screen would and prints the launched screen's toolbar title,
 * toolbar actions, page count, and the current page's title and caption. launch resolves the
 * launcher intent to its activity class and runs it to the resumed state with the main looper
 * idled. currentPage is shared with GalleryTest to reach the fragment the pager shows.
 */
package com.cylelin.frankfurt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher would, inside Robolectric, and prints what the screen holds
 * (README: the start command). Its name keeps it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the manifest's MAIN/LAUNCHER activity with the launcher's intent. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Turns the component name into a class Robolectric can build; asSubclass fails at once if
        // it is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, and the idle after it runs
        // work posted meanwhile, such as building the pages.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The page that the pager shows. */
    static Fragment currentPage(ViewPager pager) {
        // Relies on instantiateItem returning the fragment already held for the current position,
        // whose view is the one on screen.
        return (Fragment)pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        ViewPager pager = (ViewPager)activity.findViewById(R.id.pager);
        System.out.println("Toolbar title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Action item: " + menu.getItem(i).getTitle());
        }
        // Pages print 1-based: current item 0 prints as page 1.
        System.out.println("Pages: " + pager.getAdapter().getCount() + ", showing page " + (pager.getCurrentItem() + 1));
        TextView title = (TextView)currentPage(pager).getView().findViewById(R.id.photo_title);
        TextView caption = (TextView)currentPage(pager).getView().findViewById(R.id.photo_caption);
        System.out.println("Page title: " + title.getText());
        // isShown is false when the caption or any parent is not visible, as with a hidden caption
        // panel, and then the line ends with (hidden).
        System.out.println("Page caption: " + caption.getText() + (caption.isShown() ? "" : " (hidden)"));
    }
}
