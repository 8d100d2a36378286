/*
 * Robolectric tests that launch the app through Start.launch and drive its gallery screen:
 * browsing pages, the photo decode, ad requests, caption toggling across recreation, sharing
 * through the asset provider, the photo's context menu and the wallpaper permission flow. The
 * helpers select a page by moving the pager and idling the main looper, then read that page's
 * views. loadedPhoto polls because Glide finishes off the main thread. assertSharedChooser takes
 * the next started activity from the queue, so it must follow the action that started the chooser.
 */
package com.cylelin.frankfurt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the gallery photos; a shared uri is PROVIDER, then this folder, then the
     * file name, which the provider maps back to the same asset.
     */
    private static final String FOLDER = "Gallery202600/gallery_973981_504518_202600/";
    private static final String PROVIDER = "content://com.cylelin.frankfurt.provider.FileAssetProvider/";

    /**
     * The cast expects the launcher activity to be the gallery and fails if the manifest launches
     * another screen.
     */
    private static Gallery202600 launch() throws Exception {
        return (Gallery202600)Start.launch().get();
    }

    private static ViewPager pager(Gallery202600 gallery) {
        return (ViewPager)gallery.findViewById(R.id.pager);
    }

    private static View page(Gallery202600 gallery, int position) {
        ViewPager pager = pager(gallery);
        // Only moves and idles when needed; idling runs the work the page change posts, so the new
        // page's view exists before Start.currentPage reads it.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Start.currentPage(pager).getView();
    }

    private static String text(View page, int id) {
        return ((TextView)page.findViewById(id)).getText().toString();
    }

    private static boolean captionsShown(View page) {
        return page.findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    /** Glide decodes on its own threads: idles the main looper until the photo is set, at most 5 s. */
    private static Bitmap loadedPhoto(View page) throws InterruptedException {
        ImageView photo = (ImageView)page.findViewById(R.id.photo);
        // Each round idles the looper so Glide's result, delivered on the main thread, can reach
        // the view; the loop ends as soon as a drawable is set.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("photo not loaded", photo.getDrawable());
        // The cast ties the test to the drawable type that Glide sets for a decoded bitmap.
        return ((GlideBitmapDrawable)photo.getDrawable()).getBitmap();
    }

    /**
     * The finally block closes the stream even when reading throws.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Checks that a chooser titled share_using was started for ACTION_SEND of the photo's uri. */
    private static void assertSharedChooser(Gallery202600 gallery, String fileName) {
        // getNextStartedActivity removes the activity it returns, so a later call sees the next
        // one started.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream uri is built the way the provider reads it back: folder plus file name after
        // the provider prefix.
        assertEquals(Uri.parse(PROVIDER + FOLDER + fileName), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void browse() throws Exception {
        Gallery202600 gallery = launch();
        assertEquals(gallery.getString(R.string.Gallery202600_activity_title), ((Toolbar)gallery.findViewById(R.id.toolbar)).getTitle());
        // The gallery has three pages, positions 0 to 2.
        assertEquals(3, pager(gallery).getAdapter().getCount());
        // The page margin is 16 dp in pixels, rounded: at density 2.0 that is 32.
        assertEquals(Math.round(16 * gallery.getResources().getDisplayMetrics().density), pager(gallery).getPageMargin());

        View first = page(gallery, 0);
        assertEquals("Red", text(first, R.id.photo_title));
        assertEquals("A red placeholder photo", text(first, R.id.photo_caption));
        Bitmap photo = loadedPhoto(first);
        // red.jpg is 64x48 and green.jpg 48x64: the fitted bitmap keeps the aspect of its file.
        assertTrue(photo.getWidth() > photo.getHeight());

        View second = page(gallery, 1);
        assertEquals("Green", text(second, R.id.photo_title));
        assertEquals("A green placeholder photo", text(second, R.id.photo_caption));
        photo = loadedPhoto(second);
        assertTrue(photo.getWidth() < photo.getHeight());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        assertEquals(Bitmap.Config.ARGB_8888, loadedPhoto(page(launch(), 0)).getConfig());
    }

    @Test
    public void contentAdIsRequestedOnCreateAndOnDelayedLoad() throws Exception {
        Gallery202600 gallery = launch();
        assertNotNull(gallery.findViewById(R.id.contentAdLayout));
        // One AdLoader log line per ad request: launch makes one, each onDelayedAdLoad call one
        // more, and the second line names the CONTENT type.
        assertEquals(1, ShadowLog.getLogsForTag("AdLoader").size());
        gallery.onDelayedAdLoad();
        assertEquals(2, ShadowLog.getLogsForTag("AdLoader").size());
        assertTrue(ShadowLog.getLogsForTag("AdLoader").get(1).msg.endsWith("CONTENT"));
    }

    @Test
    public void captionsToggleOnLivePagesAndSurviveRecreation() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Gallery202600 gallery = (Gallery202600)controller.get();
        // Captions start hidden.
        assertFalse(captionsShown(page(gallery, 0)));
        // Caption markup is shown as styled text.
        Spanned caption = (Spanned)((TextView)page(gallery, 0).findViewById(R.id.photo_caption)).getText();
        // Expects the first StyleSpan to be bold and to cover exactly the word red.
        StyleSpan[] spans = caption.getSpans(0, caption.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("red", caption.subSequence(caption.getSpanStart(spans[0]), caption.getSpanEnd(spans[0])).toString());

        // Toggling must reach the current page and the neighbour the pager already keeps alive,
        // whose fragment instantiateItem hands back.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertTrue(captionsShown(page(gallery, 0)));
        View liveNeighbour = ((Fragment)pager(gallery).getAdapter().instantiateItem(pager(gallery), 1)).getView();
        assertTrue(captionsShown(liveNeighbour));
        // The last page was not alive when the captions were toggled.
        assertTrue(captionsShown(page(gallery, 2)));

        // After recreate, page 2 must still show captions, and a second toggle must then hide them
        // on that page.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        gallery = (Gallery202600)controller.get();
        assertTrue(captionsShown(page(gallery, 2)));

        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertFalse(captionsShown(page(gallery, 2)));
    }

    @Test
    public void shareActionSendsThePhotoThroughTheProvider() throws Exception {
        Gallery202600 gallery = launch();
        // Moves to the green page so the share uses that photo.
        page(gallery, 1);
        Menu menu = ((Toolbar)gallery.findViewById(R.id.toolbar)).getMenu();
        MenuItem share = menu.findItem(R.id.share);
        assertNotNull(share.getIcon());
        // The toolbar menu holds share with an icon but has no captions or set_as_wallpaper item.
        assertNull(menu.findItem(R.id.captions));
        assertNull(menu.findItem(R.id.set_as_wallpaper));

        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertSharedChooser(gallery, "green.jpg");

        Uri uri = Uri.parse(PROVIDER + FOLDER + "green.jpg");
        // Resolver calls go through the provider: the type is image/jpeg and the streamed bytes
        // equal the asset's bytes.
        assertEquals("image/jpeg", gallery.getContentResolver().getType(uri));
        assertArrayEquals(readAll(gallery.getAssets().open(FOLDER + "green.jpg")),
                readAll(gallery.getContentResolver().openInputStream(uri)));
        try {
            // A path with no asset must fail with FileNotFoundException rather than return a
            // stream.
            gallery.getContentResolver().openInputStream(Uri.parse(PROVIDER + FOLDER + "missing.jpg"));
            fail("a missing asset opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void longPressOnPhotoOpensContextMenuWithShare() throws Exception {
        Gallery202600 gallery = launch();
        // Long-pressing the photo on page 2 (blue.jpg) opens the context menu as a dialog with a
        // single share item.
        assertTrue(page(gallery, 2).findViewById(R.id.photo).performLongClick());
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
        ListView items = menu.getListView();
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), items.getAdapter().getItem(0).toString());

        // Choosing the item and idling shares the photo of the page the menu was opened on.
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSharedChooser(gallery, "blue.jpg");
    }

    @Test
    public void wallpaperPermissionFlowSetsNothingWhileSwitchedOff() throws Exception {
        Gallery202600 gallery = launch();
        // Makes the app show its rationale dialog before asking for the permission.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView)rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 marks the wallpaper request; the same code is fed back to
        // onRequestPermissionsResult below.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Cleared so the check below sees only what the grant starts.
        shadowOf(gallery).clearNextStartedActivities();

        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Even with the permission granted, no activity is started.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
