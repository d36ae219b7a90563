package com.brilevan.yksmartplug.business;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class DHomePrefs_
    extends SharedPreferencesHelper
{


    public DHomePrefs_(Context context) {
        // File name and key strings must match the interface, or stored values are read from a
        // different place.
        super(context.getSharedPreferences("DHomePrefs", Context.MODE_PRIVATE));
    }

    public DHomePrefsEditor_ edit() {
        return new DHomePrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField recieveMsg() {
        // The default here must stay equal to the @DefaultBoolean value in DHomePrefs.
        return booleanField("recieveMsg", false);
    }

    public BooleanPrefField ringMsg() {
        return booleanField("ringMsg", false);
    }

    public BooleanPrefField vibrationMsg() {
        return booleanField("vibrationMsg", false);
    }

    /**
     * Field calls only stage changes; nothing is stored until the editor is applied.
     */
    public static final class DHomePrefsEditor_
        extends EditorHelper<DHomePrefsEditor_>
    {

        DHomePrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<DHomePrefsEditor_> recieveMsg() {
            return booleanField("recieveMsg");
        }

        public BooleanPrefEditorField<DHomePrefsEditor_> ringMsg() {
            return booleanField("ringMsg");
        }

        public BooleanPrefEditorField<DHomePrefsEditor_> vibrationMsg() {
            return booleanField("vibrationMsg");
        }

    }

}
