/*
 * Shows the photos bundled as assets in a swipeable pager, with captions that can be toggled,
 * sharing through a content-provider URI, and a "set as wallpaper" action. onCreate builds a
 * PhotoPagerAdapter whose fragments come from three parallel string arrays: files, titles and
 * captions. The activity-wide captionsVisible flag is pushed into live fragments by the
 * page-change callbacks and by the captions menu item, which reaches them through the adapter's
 * weak-reference cache. Wallpaper requests go from a menu or context item to
 * ensureStoragePermission, then to setWallpaper, either directly or after
 * onRequestPermissionsResult with code 2. For stream-based sets, wallpaperPending lets
 * WallpaperReceiver show one success toast when the system reports the change.
 */
package com.cylelin.frankfurt;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylelin.frankfurt.ads.AdType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery202600 extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares it; here it only decides whether the
     * parent is reachable under the "material" style.
     */
    private static AndromoActivity.StyleHelper styleHelper = new AndromoActivity.StyleHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedIndex = -1;

    /**
     * When true, onCreate jumps to the page given by the "index_position" extra; while it stays
     * false the pager opens on its default first page.
     */
    private boolean openAtIndex = false;
    /**
     * Gates the wallpaper menu item, the wallpaper context item and every branch of setWallpaper,
     * just as shareEnabled gates each sharing path.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    private boolean captionsDefault = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a WallpaperManager stream write and cleared on IOException or once
     * WallpaperReceiver has shown its toast, so wallpaper changes made by other apps produce no
     * toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * One caption state for all pages; getItem passes it to each new fragment and
     * onSaveInstanceState stores it under "CaptionState".
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Filled in onCreate before the adapter exists, because getItem hands this store to every
     * fragment it creates.
     */
    private CaptionStore captionStore = null;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return styleHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart, e.g.
        // DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage; any other id from
        // the superclass is returned unchanged.
        int styleResId = super.getDetailOverridesResId();
        if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery202600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery202600_activity_title);

        if (savedInstanceState != null) {
            // A restored bundle without the key falls back to true, whereas a fresh start uses
            // captionsDefault.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }
        captionStore = CaptionStore.getInstance(this);
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life and unregistered in onDestroy; the two calls
        // must stay paired, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(wallpaperReceiver, wallpaperChangedFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen density, e.g. 32 px at density 2.0,
        // truncated to an int.
        int pageMarginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMarginPx);
        viewPager.setAdapter(pagerAdapter);
        // The activity itself listens so that scrolling and selection can reapply the caption
        // state to the pages that come into view.
        viewPager.setOnPageChangeListener(this);

        if (openAtIndex) {
            int startIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            // -1 means no usable extra was given; otherwise the pager jumps to that page without a
            // scroll animation.
            if (startIndex != -1) {
                viewPager.setCurrentItem(startIndex, false);
            }
        }

        LinearLayout parentView = findViewById(R.id.contentAdLayout);
        // The same content ad load is repeated in onDelayedAdLoad, both times into the
        // contentAdLayout container.
        AdLoader.loadAd(this, parentView, AdType.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parentView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parentView, AdType.CONTENT);
    }

    /**
     * Returns a chooser that wraps an ACTION_SEND image/jpeg intent whose stream is the
     * FileAssetProvider authority plus the asset path, e.g. index 0 with file "a.jpg" gives
     * ".../FileAssetProvider/Gallery202600/gallery_973981_504518_202600/a.jpg". It returns null
     * when sharing is off or getPhotoPath yields an empty path.
     */
    private Intent createShareIntent(int photoIndex) {
        if (shareEnabled) {
            Intent shareIntent = null;
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String asset = getPhotoPath(photoIndex);
                // getPhotoPath returns its initial empty literal when the index is out of range,
                // so no share intent is built.
                if (asset == "") {
                    shareIntent = null;
                } else {
                    Uri providerUri = Uri.parse("content://com.cylelin.frankfurt.provider.FileAssetProvider/" + asset);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, providerUri);
                }
            }

            if (shareIntent != null) {
                String chooserTitle = getString(R.string.share_using);
                return Intent.createChooser(shareIntent, chooserTitle);
            }
        }

        return null;
    }

    /**
     * Builds an asset-relative path by prefixing the fixed gallery folder to the entry in the
     * photo_files array; any negative or too-large index leaves the result empty.
     */
    private String getPhotoPath(int photoIndex) {
        String filePath = "";
        String folder = "Gallery202600/gallery_973981_504518_202600/";
        String[] fileNames = getResources().getStringArray(R.array.Gallery202600_photo_files);

        if (photoIndex >= 0 && photoIndex < fileNames.length) {
            String fileName = fileNames[photoIndex];
            if (fileName != "") {
                filePath = folder + fileName;
            }
        }

        return filePath;
    }

    /**
     * instantiateItem returns the fragment already attached at that position or creates one, and
     * refreshes the adapter's cache either way. The bounds check drops positions past the end:
     * with 5 photos, a scroll on page 4 also asks for page 5, which is skipped.
     */
    private void applyFragmentState(int position, boolean showCaptions, boolean animateCaptions) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animateCaptions);
            }
        }
    }

    @Override
    public final void onPageScrolled(int page, float pageOffset, int pageOffsetPixels) {
        // The page in view and its right-hand neighbour both get the current state, so the page
        // sliding in already matches before it is selected.
        applyFragmentState(page, captionsVisible, false);
        applyFragmentState(page + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int page) {
        viewPager.pageState = null;
        applyFragmentState(page, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions item survives only when captionsDefault is true, and the wallpaper item
            // only when wallpaperEnabled is true.
            if (!captionsDefault) menu.removeItem(R.id.captions);
            if (!wallpaperEnabled) menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            // Added in code with the R.id.share id so that onOptionsItemSelected routes it to the
            // share case; it is pinned to the toolbar with its own icon.
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.captions: {
                // Only the current page animates. The other pages still alive are updated through
                // the weak cache without animation, and pages created later take the new state
                // from getItem.
                captionsVisible = !captionsVisible;
                int currentIndex = viewPager.getCurrentItem();
                applyFragmentState(currentIndex, captionsVisible, true);
                // Update the captions of the other pages that are still alive
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentCache.get(i);
                    if (fragmentRef != null) {
                        cachedFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
                    if (i != currentIndex) {
                        if (fragment != null) fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
            } return true;

            case R.id.share: {
                    // Shares whichever page the pager shows at the moment the item is tapped.
                    startActivity(createShareIntent(viewPager.getCurrentItem()));
                } return true;

            case R.id.set_as_wallpaper: {
                    // The permission check leads on to setWallpaper, either immediately or from
                    // the permission callback.
                    ensureStoragePermission();
                } return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void ensureStoragePermission() {
        // Set before the rationale dialog is built, because the dialog's listener reads this field
        // when it requests the permission; onRequestPermissionsResult matches the same value 2.
        storagePermissionRequestCode = 2;
        int permissionExternalStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is already granted, the method skips both branches and calls
        // setWallpaper at once. Otherwise it either explains the request in a dialog or asks
        // directly, and the answer arrives in onRequestPermissionsResult.
        if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive (OK) button asks; cancelling does nothing.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery202600.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                    }
                };
                AlertDialog.Builder permissionRequestDialogBuilder = new AlertDialog.Builder(this);
                permissionRequestDialogBuilder.setMessage(permissionRequestMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);

                AlertDialog wallpaperFileSaveDialog = permissionRequestDialogBuilder.create();
                wallpaperFileSaveDialog.show();
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }

        setWallpaper(viewPager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes other than the storage request go to the superclass untouched.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as on a cancelled request, or a denial leaves the wallpaper unset
        // without any message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group id carries the action and every item id is 0: group 1 sets the wallpaper and
        // group 3 shares, matching the switch in onContextItemSelected.
        if (wallpaperEnabled) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled) menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPage = viewPager.getCurrentItem();
        if (currentPage != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    break;

                // Group 2 is consumed without doing anything.
                case 2:
                    break;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentPage);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Takes one of two routes. On builds before Gingerbread that fail the DeviceInfo device check,
     * it writes the asset stream straight to WallpaperManager. Otherwise it copies the photo into
     * Pictures, finds or creates its media store row and offers it to an ATTACH_DATA chooser, with
     * further fallbacks when no activity handles that chooser.
     */
    private void setWallpaper(int photoIndex) {

        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !DeviceInfo.isNook()) {
                String selectedPhotoPath = getPhotoPath(photoIndex);

                if (selectedPhotoPath != "") {

                    try {
                        // Marked before the write so that the ACTION_WALLPAPER_CHANGED broadcast
                        // it triggers shows the success toast.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(selectedPhotoPath);
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (wallpaperEnabled) {

                String selectedPhotoPath = getPhotoPath(photoIndex);
                if (selectedPhotoPath != "") {
                    // The copy is named "wallpaper" plus the asset's extension, e.g.
                    // wallpaper.jpg, or wallpaper1.jpg if that name is already taken.
                    Uri filePath = copyPhotoToPictures(photoIndex, wallpaperEnabled);
                    File f = new File(filePath.getPath());
                    Uri contentUri = null;
                    String absoluteFilePath = f.getAbsolutePath();
                    ContentResolver cr = getContentResolver();
                    // Reuse the media store entry of the copied file, or register it
                    Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[] {MediaStore.Images.ImageColumns._ID},
                            "_data=? ",
                                        new String[] {absoluteFilePath},
                                        null);
                    if (c != null && c.moveToFirst()) {
                        int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                        Uri baseUri = Uri.parse("content://media/external/images/media");
                        contentUri = Uri.withAppendedPath(baseUri,
                                                          "" + id);
                    } else {
                        if (f.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absoluteFilePath);
                            contentUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }

                    if (contentUri != null) {
                        Intent wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        wallpaperIntent.setDataAndType(contentUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // The grant flags let whichever app the user picks read the media URI;
                        // NEW_TASK on the chooser starts it in its own task.
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent theChooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                        theChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(theChooser);
                            // A successful launch ends here; ActivityNotFoundException falls
                            // through to the fallbacks below.
                            return;
                        } catch (ActivityNotFoundException exception) {
                        }

                        // No app handles "set as": fall back to a device specific action or set the wallpaper directly
                        if (DeviceInfo.isNook() || DeviceInfo.supportsSetWallpaperAction()) {
                            if (this != null) {
                                Intent fallbackIntent = new Intent();
                                // The device-specific action takes precedence over SET_WALLPAPER,
                                // and neither fallback intent carries the photo URI.
                                if (DeviceInfo.isNook()) {
                                    fallbackIntent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                                } else if (DeviceInfo.supportsSetWallpaperAction()) {
                                    fallbackIntent.setAction("android.intent.action.SET_WALLPAPER");
                                }
                                try {
                                    startActivity(fallbackIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            try {
                                if (selectedPhotoPath != "") {
                                    try {
                                        // Same direct stream write as the pre-Gingerbread route,
                                        // including the pending flag for the success toast.
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(selectedPhotoPath);
                                        WallpaperManager.getInstance(this).setStream(is);
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri copyPhotoToPictures(int photoIndex, boolean generateFilenameForWallpaper) {
        Uri filePathUri = null;

        String selectedPhotoPath = getPhotoPath(photoIndex);
        if (selectedPhotoPath != "") {
            Uri selectedPhotoUri = Uri.parse(selectedPhotoPath);
            if (selectedPhotoUri != null) {
                String fileName = selectedPhotoUri.getLastPathSegment();
                // The extension is taken from the last dot onward, e.g. "photo.png" gives ".png".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String newFilename;
                String newFileExtension;
                if (generateFilenameForWallpaper) {
                    newFilename = "wallpaper";
                    if (fileName != null && !"".equals(fileName)) {
                        newFileExtension = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        newFileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        newFilename = "image";
                        newFileExtension = ".jpg";
                    } else {
                        newFilename = fileName;
                        newFileExtension = fileExtension;
                    }
                }

                File extDir = null;
                // From Froyo on, the public Pictures directory comes from the platform; older
                // builds assemble the same kind of path under the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    extDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Frankfurt Tourist Map Offline");
                }
                else {
                    extDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Frankfurt Tourist Map Offline");
                }
                if (!extDir.exists()) {
                    extDir.mkdirs();
                }
                String extDirPath = extDir.getAbsolutePath();
                if (extDirPath != null) {
                    extDirPath = uniqueFileUri(extDirPath, newFilename, newFileExtension);
                }
                if (extDirPath != null) {
                    filePathUri = Uri.parse(extDirPath);
                }
                File copyTo = (filePathUri != null) ? new File(filePathUri.getPath()) : null;
                if (copyTo != null) {
                    AssetManager assets = getResources().getAssets();
                    try {
                        AssetFileDescriptor assetFd = assets.openFd(selectedPhotoPath);
                        copyAssetToFile(assetFd, copyTo);
                        // Asks the media scanner to index the new file; setWallpaper still queries
                        // and inserts the media row itself, so it does not wait on this scan.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, filePathUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        // The URI is still returned after a failed copy, since filePathUri is set
                        // before the copy is attempted.
                        e.printStackTrace();
                    }
                }
            }
        }

        return filePathUri;
    }

    /**
     * Runs on every wallpaper change while the activity is registered, but only shows a toast when
     * a set from this screen is pending; clearing the flag limits it to one toast per set.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // Appends a counter to the name until no file with that name exists
    private static String uniqueFileUri(String directory, String filename, String extension) {
        String finalName = filename.concat(extension);
        File file = new File(directory, finalName);
        // With "photo" and ".jpg", and photo.jpg and photo1.jpg already present, the loop ends at
        // photo2.jpg.
        int i = 0;
        while (file.exists()) {
            finalName = filename.concat(Integer.toString(++i)).concat(extension);
            file = new File(directory, finalName);
        }
        return "file://" + directory + File.separator + finalName;
    }

    /**
     * Copies through an 8 KiB buffer until read returns -1. An IOException is printed and rethrown
     * to the caller, and the finally block closes the input stream before the output stream.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            byte[] buffer = new byte[8 * 1024];
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            int numRead = 0;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } catch (IOException e) {

            e.printStackTrace();
            throw e;
        } finally {
            try {

                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Page fragments are saved and destroyed by FragmentStatePagerAdapter. fragmentCache maps each
     * position to a weak reference to its last instantiated fragment, so caption toggles can reach
     * live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentCache = new HashMap();
        }

        @Override
        public final int getCount() {
            // Re-read from resources on every call, so the page count always equals the length of
            // the photo_files array.
            return getResources().getStringArray(R.array.Gallery202600_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment frag = null;
            Resources resources = getResources();
            if (resources != null) {
                String folder = "Gallery202600/gallery_973981_504518_202600/";
                // All three arrays are indexed with the same position, so titles and captions must
                // each be at least as long as files or this throws ArrayIndexOutOfBoundsException.
                String[] files = resources.getStringArray(R.array.Gallery202600_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery202600_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery202600_photo_captions);

                if (files != null && titles != null && captions != null) {
                    String assetPath = folder + files[position];
                    frag = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsVisible, captionStore);
                }
            }

            return frag;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The weak reference is cleared but its map entry stays; the next instantiateItem for
            // that position replaces it.
            WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                // Every page fragment is assumed to be a PhotoViewerFragment, since getItem
                // creates no other type.
                PhotoViewerFragment thisFragment = (PhotoViewerFragment)fragment;
                WeakReference<Fragment> oldFragmentRef = fragmentCache.get(position);
                if (oldFragmentRef != null) {
                    oldFragmentRef.clear();
                }
                fragmentCache.put(position, new WeakReference(thisFragment));
            }

            return fragment;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back both in onCreate and in onRestoreInstanceState under the same key.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onStart and sets the flag again from the same key before the superclass
            // restores view state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Given its value 2 in ensureStoragePermission before the rationale dialog can read it.
     */
    private int storagePermissionRequestCode;
}
