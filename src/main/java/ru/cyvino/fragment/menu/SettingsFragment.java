/*
 * Lets the user choose between two camera options, two barcode options and two compression levels
 * using radio groups. Camera and barcode choices are stored as index 0 or 1 in the default
 * SharedPreferences under CAMERA_PREFERENCES and BARCODE_PREFERENCES, and compression is stored as
 * 75 or 100 through User. Paired helper methods map radio button ids to stored values and back.
 * Each listener saves on every change of selection.
 */
package ru.cyvino.fragment.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.fragment.BaseFragment;

public class SettingsFragment extends BaseFragment {

    public static final String CAMERA_PREFERENCES = "camera_prefs";
    public static final String BARCODE_PREFERENCES = "barcode_prefs";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_layout, container, false);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        RadioGroup group = (RadioGroup) root.findViewById(R.id.camera_prefs_radio);
        RadioButton first = (RadioButton) root.findViewById(R.id.camera_prefs_first);
        RadioButton second = (RadioButton) root.findViewById(R.id.camera_prefs_second);
        first.setText(getString(R.string.camera_prefs_first));
        second.setText(getString(R.string.camera_prefs_second));
        // A missing entry reads as 0, the first camera option.
        final int cameraId = preferences.getInt(CAMERA_PREFERENCES, 0);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // commit() writes the preference synchronously on the UI thread.
                preferences.edit().putInt(CAMERA_PREFERENCES, idToIndex(checkedId)).commit();
            }
        });
        // The listener is attached before check(), so if check() changes the selection, the
        // normalized value is written back. For example, a stored 5 selects the second button and
        // is saved as 1.
        group.check(indexToId(cameraId));
        RadioGroup barrcodeGroup = (RadioGroup) root.findViewById(R.id.barcode_prefs_radio);
        RadioButton defaultBarcode = (RadioButton) root.findViewById(R.id.barcode_default);
        RadioButton additionalBarcode = (RadioButton) root.findViewById(R.id.barcode_additional);
        defaultBarcode.setText(getString(R.string.barcode_default));
        additionalBarcode.setText(getString(R.string.barcode_optional));
        final int barcodeIndex = preferences.getInt(BARCODE_PREFERENCES, 0);
        barrcodeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                preferences.edit().putInt(BARCODE_PREFERENCES, barcodeIdToIndex(checkedId)).commit();
            }
        });
        barrcodeGroup.check(barcodeIndexToId(barcodeIndex));
        RadioGroup compressValueGroup = (RadioGroup) root.findViewById(R.id.compress_prefs_radio);
        RadioButton defaultCompress = (RadioButton) root.findViewById(R.id.compress_default);
        RadioButton additionalCompress = (RadioButton) root.findViewById(R.id.compress_additional);
        defaultCompress.setText(getString(R.string.compress_default));
        additionalCompress.setText(getString(R.string.compress_additional));
        // A stored value other than 75 or 100 selects the default button, which saves 75 if the
        // selection changes.
        final int compressValue = User.getInstance().getCompressValue(getActivity());
        compressValueGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                User.getInstance().setCompressValue(getActivity(), compressIdToValue(checkedId));
            }
        });

        compressValueGroup.check(compressValueToId(compressValue));

        return root;
    }

    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).configureSettings();
        }
    }

    /**
     * Unknown ids fall back to 0, the same index as the default barcode button.
     */
    private int barcodeIdToIndex(int checkedId) {
        switch (checkedId) {
        case R.id.barcode_default:
            return 0;
        case R.id.barcode_additional:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Only 0 maps to the default button; any other index, including a negative one, selects the
     * additional button.
     */
    private int barcodeIndexToId(int index) {
        switch (index) {
        case 0:
            return R.id.barcode_default;
        default:
            return R.id.barcode_additional;
        }
    }

    /**
     * The default and additional buttons store 75 and 100; an unknown id gives 75.
     */
    private int compressIdToValue(int checkedId) {
        switch (checkedId) {
        case R.id.compress_default:
            return 75;
        case R.id.compress_additional:
            return 100;
        default:
            return 75;
        }
    }

    /**
     * Inverse of compressIdToValue; any value other than 75 and 100 shows the default button.
     */
    private int compressValueToId(int value) {
        switch (value) {
        case 75:
            return R.id.compress_default;
        case 100:
            return R.id.compress_additional;
        default:
            return R.id.compress_default;
        }
    }

    /**
     * Any id other than the two camera buttons maps to 0.
     */
    private int idToIndex(int checkedId) {
        switch (checkedId) {
        case R.id.camera_prefs_first:
            return 0;
        case R.id.camera_prefs_second:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Index 0 selects the first camera button and every other index the second. So
     * idToIndex(indexToId(i)) is 0 for i = 0 and 1 for all other i.
     */
    private int indexToId(int index) {
        switch (index) {
        case 0:
            return R.id.camera_prefs_first;
        default:
            return R.id.camera_prefs_second;
        }
    }
}
