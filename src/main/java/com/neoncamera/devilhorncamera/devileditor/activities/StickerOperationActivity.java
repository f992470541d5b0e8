/*
 * Runs the sticker screen: onCreate fills one horizontal list with every asset under the stickers
 * folder and another with the sticker_colors array, and a tap on an item calls addSticker or
 * selectColor. addSticker decodes the asset, puts a new StickerView on the container, makes it
 * currentSticker and shows the option panels, while selectColor tints currentSticker. Both lists
 * use one adapter class that reads selectedStickerPath or selectedColor to frame the selected
 * item, so each change of those fields is followed by notifyDataSetChanged. The opacity seek bar
 * writes to currentSticker, and updateStickerOptions writes a sticker's opacity back into the seek
 * bar.
 */
package com.neoncamera.devilhorncamera.devileditor.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.neoncamera.devilhorncamera.devileditor.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DisplayUtils;
import unnamed.ResourceUtils;
import unnamed.StickerView;

/**
 * The sticker screen: a container for the stickers, the sticker list from the assets, and, for the
 * current sticker, the colour list and its options.
 */
public class StickerOperationActivity extends Activity {
    /**
     * Asset folder listed in onCreate; each list entry is this name, a slash and the file name,
     * such as stickers/circle.png, which loadSticker opens as it stands.
     */
    public static final String STICKER_FOLDER = "stickers";

    public RelativeLayout stickerContainer;
    public RecyclerView stickerRecyclerView;
    public RecyclerView colorRecyclerView;
    public ItemAdapter stickerAdapter;
    public ItemAdapter colorAdapter;
    public LinearLayout stickerOptionsLayout;
    public LinearLayout toolOptionsLayout;
    public SeekBar opacitySeekBar;
    public ImageView stickerButton;
    /**
     * The sticker that the colour list and the opacity seek bar act on; null until the first
     * addSticker.
     */
    public StickerView currentSticker;
    // "aa" and "11" mean that no sticker and no colour is selected.
    public String selectedStickerPath = "aa";
    public String selectedColor = "11";
    public String previousStickerPath;
    public StickerOperationListener stickerOperationListener = new StickerOperationListener();

    // Handed to each sticker, so that deleting it can reset this screen.
    public static class StickerOperationListener implements StickerView.OperationListener {
        /**
         * Back-reference to the screen, filled in by onCreate.
         */
        public StickerOperationActivity activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_operation);
        // Must be set before any sticker exists, since addSticker hands this one listener to every
        // new sticker.
        stickerOperationListener.activity = this;
        stickerContainer = findViewById(R.id.sticker_container);
        stickerRecyclerView = findViewById(R.id.sticker_recycler_view);
        colorRecyclerView = findViewById(R.id.color_recycler_view);
        stickerOptionsLayout = findViewById(R.id.sticker_options_layout);
        toolOptionsLayout = findViewById(R.id.tool_options_layout);
        opacitySeekBar = findViewById(R.id.opacity_seek_bar);
        stickerButton = findViewById(R.id.sticker_button);

        List<String> stickerPaths = new ArrayList<>();
        try {
            for (String name : getAssets().list(STICKER_FOLDER)) {
                stickerPaths.add(STICKER_FOLDER + "/" + name);
            }
        } catch (IOException e) {
            // On IOException the list keeps whatever was added so far, possibly nothing, and the
            // screen still opens.
            e.printStackTrace();
        }
        // false marks the sticker list, so items are drawn as decoded assets and a tap calls
        // addSticker.
        stickerAdapter = new ItemAdapter(stickerPaths, false);
        stickerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecyclerView.setAdapter(stickerAdapter);

        // true marks the colour list: each entry goes through Color.parseColor when bound, and a
        // tap calls selectColor.
        colorAdapter = new ItemAdapter(Arrays.asList(getResources().getStringArray(R.array.sticker_colors)), true);
        colorRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorRecyclerView.setAdapter(colorAdapter);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar can move before any sticker is picked, so a null currentSticker is
                // skipped; progress 40 becomes opacity 0.4.
                if (currentSticker != null) {
                    currentSticker.setOpacity(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Decodes the asset at a path relative to the assets root; a failure to open becomes an
     * IllegalStateException, while data BitmapFactory can't decode yields null. Used by addSticker
     * and by every bind of a sticker item.
     */
    public Bitmap loadSticker(String path) {
        try (InputStream in = getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Puts a new sticker for the picked asset on the container and makes it the current one.
    public void addSticker(String path) {
        // The view gets a freshly generated id and its asset path, so the path can be read back
        // from the sticker later.
        StickerView sticker = new StickerView(this, loadSticker(path));
        sticker.setId(View.generateViewId());
        sticker.setPath(path);
        sticker.setOperationListener(stickerOperationListener);
        stickerContainer.addView(sticker);
        currentSticker = sticker;
        selectedStickerPath = path;
        // A new sticker starts untinted, so the colour selection is cleared along with it.
        selectedColor = "11";
        // Rebinding both lists moves the accent frame to the new sticker's entry and off every
        // colour.
        stickerAdapter.notifyDataSetChanged();
        colorAdapter.notifyDataSetChanged();
        toolOptionsLayout.setVisibility(View.VISIBLE);
        stickerOptionsLayout.setVisibility(View.VISIBLE);
        colorRecyclerView.setVisibility(View.VISIBLE);
        // Setting the seek bar from the new sticker calls onProgressChanged when the value
        // changes, which writes the rounded value back to currentSticker.
        updateStickerOptions(sticker);
    }

    public void selectColor(String color) {
        // Relies on currentSticker being set; the colour string is passed as listed, for example
        // #808080.
        currentSticker.tint(color);
        selectedColor = color;
        colorAdapter.notifyDataSetChanged();
    }

    public void updateStickerOptions(StickerView sticker) {
        // Opacity 0.7 gives progress 70; rounding keeps a value such as 0.699 from becoming 69.
        opacitySeekBar.setProgress(Math.round(sticker.getOpacity() * 100));
    }

    public void resetToolButtons() {
        // Removes whatever colour filter marks the sticker button.
        stickerButton.clearColorFilter();
    }

    /**
     * The sticker list (asset paths) or the colour list (#RRGGBB), one square item each; the
     * selected item is framed in colorAccent.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Searched by getSelectedPosition on every bind.
         */
        public List<String> items;
        public boolean colors;

        public ItemAdapter(List<String> items, boolean colors) {
            this.items = items;
            this.colors = colors;
        }

        public int getSelectedPosition() {
            // indexOf gives the first equal entry or -1, so with no match no item is framed and
            // among duplicates only the first is.
            return items.indexOf(colors ? selectedColor : selectedStickerPath);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView item = new ImageView(parent.getContext());
            // A 48 dp square; at density 2 that is 96 px with 8 px of padding on each side.
            int size = DisplayUtils.dpToPx(48);
            item.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            item.setPadding(size / 12, size / 12, size / 12, size / 12);
            item.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the image
            // view.
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String value = items.get(position);
            ImageView item = (ImageView) holder.itemView;
            if (colors) {
                item.setImageDrawable(new ColorDrawable(Color.parseColor(value)));
            } else {
                // The asset is decoded again on each bind.
                item.setImageBitmap(loadSticker(value));
            }
            // Each bind compares its own position with the current selection, which is why a
            // selection change notifies the whole list.
            item.setBackgroundColor(position == getSelectedPosition()
                    ? ResourceUtils.getColor(StickerOperationActivity.this, R.color.colorAccent) : Color.TRANSPARENT);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (colors) {
                        selectColor(value);
                    } else {
                        addSticker(value);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
