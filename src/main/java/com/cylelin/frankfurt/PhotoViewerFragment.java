/*
 * Builds one gallery page as a fragment. newInstance packs the page's values into the arguments
 * Bundle and hands over the CaptionStore directly. onCreateView reads those arguments to load the
 * asset photo with Glide, fill in the title and the styled caption, and apply the captions flag.
 * The arguments Bundle is the page's lasting state: setCaptionsVisible writes the flag there as
 * well as to any live view, so a view built later starts in the right state.
 */
package com.cylelin.frankfurt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** One page of the gallery: a photo from the assets, with its title and caption below it. */
public class PhotoViewerFragment extends Fragment {
    /**
     * The arguments Bundle is kept and restored with the fragment, so values stored under these
     * keys, including a changed captions flag, outlive a recreation that drops plain fields.
     */
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    /**
     * Only newInstance sets this; a fragment the system rebuilds comes through the no-argument
     * constructor, so it stays null until onCreateView fetches the shared store.
     */
    private CaptionStore captionStore;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, CaptionStore captionStore) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        fragment.captionStore = captionStore;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        Bundle args = getArguments();
        if (captionStore == null) {
            // A page that the pager restores after recreation was not handed the store.
            captionStore = CaptionStore.getInstance(getActivity());
        }
        ImageView photo = view.findViewById(R.id.photo);
        Glide.with(this).load("file:///android_asset/" + args.getString(ARG_ASSET_PATH)).into(photo);
        // Registering on the activity makes a long press on the photo open the activity's context
        // menu.
        getActivity().registerForContextMenu(photo);
        ((TextView)view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView)view.findViewById(R.id.photo_caption)).setText(captionStore.getCaption(args.getString(ARG_CAPTION)));
        // The first state is applied without a fade, so a page created during a swipe appears
        // already in its final state.
        showCaptions(view, args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        return view;
    }

    /** Shows or hides the caption panel, fading when animate is set; without a view yet it only keeps the flag. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // The flag is stored before the view check, so a page that has no view yet, or is rebuilt
        // later, picks it up in onCreateView.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (getView() != null) {
            showCaptions(getView(), visible, animate);
        }
    }

    private void showCaptions(View view, boolean visible, boolean animate) {
        View panel = view.findViewById(R.id.caption_panel);
        // Fades only when the state really changes: a hidden panel asked to show runs fade_in,
        // while asking a shown panel to show again skips the animation.
        if (animate && visible != (panel.getVisibility() == View.VISIBLE)) {
            panel.startAnimation(AnimationUtils.loadAnimation(view.getContext(), visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        // INVISIBLE rather than GONE keeps the panel's space in the layout while it is hidden.
        panel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
