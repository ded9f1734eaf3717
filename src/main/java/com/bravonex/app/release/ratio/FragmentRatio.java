package com.bravonex.app.release.ratio;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.release.CropResult;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageParams;
import com.bravonex.app.release.RatioInfo;
import com.bravonex.baselib.bitmap.BitmapUtils;

/**
 * The ratio tool's panel (a missing class: the editor's "ratio" tool and RatioTable call for it):
 * one button a ratio of RatioTable. A pick sets the canvas aspect (ImageContainer's proportion
 * and scale, width over height) and lays the canvas out again.
 */
public class FragmentRatio extends Fragment {
    public static final String TAG = "FragmentRatio";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ratio_fragment, container, false);
        LinearLayout list = root.findViewById(R.id.ratio_list);
        for (int ratio = 2; ratio < 20; ratio++) {
            RatioInfo info = RatioTable.INSTANCE.getRatioInfo(ratio);
            TextView button = (TextView) inflater.inflate(R.layout.ratio_item, list, false);
            button.setCompoundDrawablesWithIntrinsicBounds(0, info.getIconRes(), 0, 0);
            button.setText(info.getWidth() > 0 ? formatPart(info.getWidth()) + ":" + formatPart(info.getHeight())
                    : getResources().getResourceEntryName(info.getIconRes()));
            button.setSelected(ratio == ImageContainer.getInstance().getProportion());
            button.setTag(ratio);
            button.setOnClickListener(v -> applyRatio((Integer) v.getTag()));
            list.addView(button);
        }
        return root;
    }

    private static String formatPart(float part) {
        return part == (int) part ? String.valueOf((int) part) : String.valueOf(part);
    }

    /** Sets the canvas to the ratio; one without fixed parts takes the first photo's aspect. */
    void applyRatio(int ratio) {
        if (!(getActivity() instanceof EditorActivity) || ((EditorActivity) getActivity()).isProcessing()) {
            return;
        }
        RatioInfo info = RatioTable.INSTANCE.getRatioInfo(ratio);
        ImageContainer container = ImageContainer.getInstance();
        container.setProportion(ratio);
        ViewGroup list = getView().findViewById(R.id.ratio_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setSelected(list.getChildAt(i).getTag().equals(ratio)); // the panel stays open
        }
        container.setFreeFull(false); // a scrapbook's canvas leaves the full screen for the ratio
        container.setScale(info.getWidth() > 0 && info.getHeight() > 0
                ? info.getWidth() / info.getHeight() : photoAspect(container.getImages()));
        ((EditorActivity) getActivity()).notifyPhotoChanged();
    }

    private static float photoAspect(ImageParams[] images) {
        if (images == null || images.length == 0) {
            return 1f;
        }
        CropResult clip = images[0].isVideo ? images[0].adjustment : null;
        if (clip != null && clip.width > 0 && clip.height > 0) {
            return (float) clip.width / clip.height; // a clip's shown size, as the video grid read it
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = images[0].path != null ? images[0].path : images[0].name;
        BitmapFactory.decodeFile(path, options);
        float aspect = options.outWidth > 0 && options.outHeight > 0 ? (float) options.outWidth / options.outHeight : 1f;
        return BitmapUtils.getInstance().readExifRotation(path) / 90 % 2 == 1 ? 1f / aspect : aspect; // upright, as its EXIF orientation says
    }
}
