package com.bravonex.app.release;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bravonex.app.R;
import com.bravonex.app.watermark.TextItemFactoryKt;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.app.watermark.viewmodel.WaterMarkUIViewModel;

import java.util.Arrays;

/**
 * The editor's text tool. "text" puts a new text on the canvas and opens the text box
 * (FragmentTextEditNew) on it; when typing ends, an empty text is taken off the canvas again and a
 * typed one stays selected with the text menu: edit, colour (the background tool's list in text
 * mode), font, stroke, shadow, alignment, curve, path, and the text templates and recent texts
 * (FragmentTextTemplate), as the text box's own (hidden) template and recent buttons would.
 */
public class EditorTextTool implements FragmentTextEditNew.TextEditCallback {
    /** The tools of a selected text. */
    static final String[] MENU = {"edit", "color", "font", "stroke", "shadow", "align", "curve", "path", "template", "recent"};
    static final String TAG_FONT = "FragmentTextFont";
    static final String TAG_ALIGN = "FragmentTextAlign";
    static final String TAG_CURVE = "FragmentTextCurve";
    static final String TAG_PATH = "FragmentTextPath";

    private final EditorActivity editor;
    private boolean active;
    private String savedText = "";
    private Layout.Alignment savedAlignment;

    EditorTextTool(EditorActivity editor) {
        this.editor = editor;
    }

    /** The editor's text view model of the watermarks, shared with the watermark tool. */
    private WaterMarkUIViewModel watermarkText() {
        return new ViewModelProvider(editor).get(WaterMarkUIViewModel.class);
    }

    /** True while a text is selected with the text menu shown. */
    boolean isActive() {
        return active;
    }

    private PhotoView photoView() {
        return editor.getPhotoView();
    }

    private TextItem selectedText() {
        BaseItem item = photoView().getSelectedItem();
        return item instanceof TextItem ? (TextItem) item : null;
    }

    /** Adds a new empty text in the middle of the canvas and opens the text box on it. */
    void addText() {
        TextItem item = TextItemFactoryKt.createTextItemFromView(editor, editor);
        if (item == null) {
            return;
        }
        // a new text starts from the spacing last set in the align and path panels and the size last set in the path panel
        SharedPreferences prefs = editor.getSharedPreferences(editor.getPackageName(), Context.MODE_PRIVATE);
        item.setLetterSpacing(prefs.getFloat("REE_TEXT_LETTER_SPACE", 0f), false);
        // the align panel's line bar at 0 applies 0.02 but stores 0: the next text takes 0.02 too
        item.setLineSpacing(Math.max(0.02f, prefs.getFloat("REE_TEXT_LINE_SPACE", 1f)), true);
        if (prefs.contains("REE_PATH_TEXT_SIZE")) { // the path panel's size bar at 0 applies 0.6 but stores 0: the next text takes 0.6
            item.keepingCenter(() -> item.setTextSize(Math.max(0.6f, prefs.getFloat("REE_PATH_TEXT_SIZE", 0f))));
        }
        photoView().addItem(item);
        photoView().bringItemToFront(item);
        editor.onResult(item, new int[] {-1}, false); // the new text is the one selected now
        edit(item);
    }

    /** Opens the text box on item. */
    void edit(TextItem item) {
        editor.closeFragment(editor.currentFragment);
        item.setEditMode(true);
        setEditMode(true);
        FragmentTextEditNew box = FragmentTextEditNew.create(item, null, true, Mode.Enabled.INSTANCE);
        editor.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, box, FragmentTextEditNew.getTAG())
                .commitNowAllowingStateLoss();
    }

    void setEditMode(boolean editing) {
        if (editing) {
            active = false;
        }
        photoView().invalidate();
    }

    /** The text box closed on item: an empty text leaves the canvas, a typed one gets the menu. */
    private void onEditEnded(TextItem item) {
        // a box another tool asked for (a watermark's name) edits a text off the canvas: that tool takes it
        if (item == null || !photoView().itemsContains(item)) {
            return;
        }
        item.setEditMode(false);
        if (TextUtils.isEmpty(item.getText())) {
            photoView().delTextItem(item, false);
            active = false;
        } else {
            photoView().bringItemToSelect(item);
            active = true;
        }
        editor.refreshMenus();
    }

    /** Ends typing (a template or a recent text was chosen). */
    void finishEdit() {
        editor.closeFragment(FragmentTextEditNew.getTAG());
    }

    /** Opens a tool of the text menu; false for a tool that is not one of them. */
    boolean openTool(String tool) {
        if (!Arrays.asList(MENU).contains(tool)) {
            return false;
        }
        TextItem item = selectedText();
        if (item == null) {
            deselect();
            return true;
        }
        switch (tool) {
            case "edit":
                onEvent(1, item);
                break;
            case "color": {
                FragmentBgList colours = new FragmentBgList();
                colours.configure(true, true, true, FragmentBgList.MODE_TEXT);
                togglePanel(colours, FragmentBgList.TAG);
                break;
            }
            case "font":
                togglePanel(new FragmentTextFont(), TAG_FONT);
                break;
            case "align":
                togglePanel(new FragmentTextAlign(), TAG_ALIGN);
                break;
            case "curve":
                togglePanel(new FragmentTextCurve(), TAG_CURVE);
                break;
            case "path":
                togglePanel(new FragmentTextPath(), TAG_PATH);
                break;
            case "stroke":
                if (item.getStrokeEnabled()) {
                    item.clearStroke();
                } else {
                    item.setStrokeWidth(item.getTextSize() * editor.getResources().getDisplayMetrics().density / 10f);
                }
                photoView().invalidate();
                break;
            case "shadow":
                item.setShadowed(!item.isShadowEnabled());
                photoView().invalidate();
                break;
            case "template":
            case "recent":
                onEvent("recent".equals(tool) ? 8 : 7);
                break;
            default:
                break;
        }
        return true;
    }

    private void togglePanel(Fragment panel, String tag) {
        closeList();
        if (editor.isFragmentShown(tag)) {
            editor.closeFragment(tag);
        } else {
            editor.showFragment(R.id.fragment_popup, panel, tag);
        }
    }

    private void deselect() {
        closeList();
        active = false;
        photoView().clearSelectedStatus();
        editor.closeFragment(editor.currentFragment);
        editor.refreshMenus();
    }

    /** Another item was picked on the canvas: the text menu ends, that item staying selected. */
    void endMenu() {
        closeList();
        active = false;
        editor.closeFragment(editor.currentFragment);
        editor.refreshMenus();
    }

    /**
     * The screen turns: the template or recent list and the text menu's open panel close, as they
     * would come back with no text to act on (the menu does not come back).
     */
    void closeOnTurn() {
        closeList();
        if (active) {
            editor.closeFragment(editor.currentFragment);
        }
    }

    /** Closes the template or recent list, which takes the place of the text menu's panels; the one closed, or null. */
    private Fragment closeList() {
        Fragment open = editor.getSupportFragmentManager().findFragmentByTag(FragmentTextTemplate.TAG);
        if (!(open instanceof FragmentTextTemplate)) {
            return null;
        }
        ((FragmentTextTemplate) open).close();
        return open;
    }

    /** The PhotoView's and the text box's events for texts; false for others. */
    boolean onEvent(int what, Object... params) {
        Object item = params.length > 0 ? params[0] : null;
        switch (what) {
            case 1: // the edit button of a selected text
                if (item instanceof WaterMarkNameItem) {
                    watermarkText().startNameItemTextEditor((WaterMarkNameItem) item, editor);
                } else if (item instanceof WaterMarkSocialItem) {
                    watermarkText().startSocialItemTextEditor((WaterMarkSocialItem) item, editor);
                } else if (item instanceof TextItem) {
                    edit((TextItem) item);
                }
                return true;
            case 2: // the copy button of a selected text
                if (item instanceof TextItem) {
                    Status result = ParcelCopier.addWatermarkItem((TextItem) item, Mode.Enabled.INSTANCE, editor, true);
                    if (result instanceof Status.Valued) { // at the limit of texts nothing is copied
                        Toast.makeText(editor, R.string.photo_timil_xam_kramretaw, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case 3: // nothing is selected any more
                if (active) {
                    deselect();
                }
                return false;
            case 7: // the text box's template button
            case 8: // the text box's recent texts button
                Fragment open = closeList(); // one list at a time: a second tap closes it
                if (open != null && open.requireArguments().getBoolean(FragmentTextTemplate.ARG_RECENT) == (what == 8)) {
                    return true;
                }
                editor.closeFragment(editor.currentFragment); // the open panel would go on showing the old text's values
                editor.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_popup2, FragmentTextTemplate.newInstance(what == 8), FragmentTextTemplate.TAG)
                        .commitNowAllowingStateLoss();
                return true;
            case 8193: // the text box closed
                onEditEnded(item instanceof TextItem ? (TextItem) item : null);
                return true;
            case 8194: // the text box changed the alignment
                photoView().invalidate();
                return true;
            default:
                return false;
        }
    }

    /** The back key: closes the template list, then the text box, then a panel of the text menu, then the menu; false when none is open. */
    boolean onBackPressed() {
        FragmentManager fm = editor.getSupportFragmentManager();
        Fragment templates = fm.findFragmentByTag(FragmentTextTemplate.TAG);
        Fragment box = fm.findFragmentByTag(FragmentTextEditNew.getTAG());
        if (box instanceof FragmentTextEditNew && ((FragmentTextEditNew) box).onBackPressed()) {
            return true;
        }
        if (templates instanceof FragmentTextTemplate) {
            ((FragmentTextTemplate) templates).close();
            return true;
        }
        if (box != null) {
            if (!((FragmentTextEditNew) box).isClosing()) { // closing on confirm, the new alignment stays
                ((FragmentTextEditNew) box).restoreAlignment(); // Back drops the typed text, as Cancel does
            }
            finishEdit();
            return true;
        }
        if (active) {
            if (editor.currentFragment != null) {
                editor.closeFragment(editor.currentFragment); // a panel of the text menu first
            } else {
                deselect();
            }
            return true;
        }
        return false;
    }

    // ---- what the text box keeps while the template list is open

    @Override
    public Layout.Alignment getAlignment() {
        return savedAlignment;
    }

    @Override
    public String getText() {
        return savedText;
    }

    @Override
    public void setAlignment(Layout.Alignment alignment) {
        savedAlignment = alignment;
    }

    @Override
    public void setText(String text) {
        savedText = text == null ? "" : text;
    }
}
