package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;

import java.io.File;

/**
 * The name of a take. A name that the user has typed is handed to the listener when the field
 * loses focus or the keyboard's done key is pressed; names set by the code are not.
 */
public class RecordNameEditText extends EditText {

    public interface OnNameChangeListener {
        void onNameChanged(String name);
    }

    private OnNameChangeListener nameChangeListener;
    private String nameBeforeEdit;

    public RecordNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNameChangeListener(OnNameChangeListener listener) {
        nameChangeListener = listener;
    }

    /**
     * The extension that the take's file gets, shown while the field is empty.
     */
    public void setExtension(String extension) {
        setHint(extension);
    }

    /**
     * The first of base1, base2, ... that no file in the record folder has with this extension.
     */
    public String generateName(String base, String extension) {
        int i = 1;
        while (new File(RecordFolder.recordDir, base + i + extension).exists()) {
            i++;
        }
        return base + i;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        String name = getText().toString().trim();
        if (focused) {
            nameBeforeEdit = name;
        } else if (!name.equals(nameBeforeEdit) && nameChangeListener != null) {
            nameChangeListener.onNameChanged(name);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
        }
    }
}
