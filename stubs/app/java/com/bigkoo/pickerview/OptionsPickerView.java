// Stand-in for the Android-PickerView library's OptionsPickerView, a one-column list picker. It
// hands on to android.widget.NumberPicker in a dialog: the submit button reports the chosen index
// as options1 (options2 and options3 are always 0), the cancel button reports nothing.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.List;

public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private String title;
        private String submitText;
        private String cancelText;
        private int selected;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        /** Only the first column exists; the other two are ignored. */
        public Builder setSelectOptions(int option1, int option2, int option3) {
            this.selected = option1;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Builder builder;
    private String[] items = new String[0];

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    public void setPicker(List<?> options) {
        items = new String[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(options.get(i));
        }
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(builder.context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        if (items.length > 0) {
            picker.setDisplayedValues(items);
            picker.setMaxValue(items.length - 1);
            // An index outside the list (say -1 for a value not in it) opens on the nearest end.
            picker.setValue(Math.max(0, Math.min(builder.selected, items.length - 1)));
        }
        picker.setWrapSelectorWheel(false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context).setView(picker);
        if (builder.title != null) {
            dialog.setTitle(builder.title);
        }
        DialogInterface.OnClickListener submit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (items.length > 0) {
                    builder.listener.onOptionsSelect(picker.getValue(), 0, 0, picker);
                }
            }
        };
        if (builder.submitText != null) {
            dialog.setPositiveButton(builder.submitText, submit);
        } else {
            dialog.setPositiveButton(android.R.string.ok, submit);
        }
        if (builder.cancelText != null) {
            dialog.setNegativeButton(builder.cancelText, null);
        } else {
            dialog.setNegativeButton(android.R.string.cancel, null);
        }
        dialog.show();
    }
}
