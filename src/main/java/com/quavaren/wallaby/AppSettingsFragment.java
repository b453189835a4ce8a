/*
 * Shows the settings of an AppSettings as a list, one row per setting with its name, its
 * description and, for on/off settings, a checkbox showing a stored boolean. Tapping an on/off row
 * flips that boolean, redraws the list and broadcasts the change through AppSettings; tapping any
 * other row does nothing. The AppSettings must be supplied through newInstance or setAppSettings
 * before onActivityCreated, which builds the adapter from it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.Locale;

/**
 * Lists the settings of an AppSettings feature. On/off settings are kept in the "app_settings"
 * preferences under their lower-cased name; toggling one broadcasts the change.
 */
public class AppSettingsFragment extends ListFragment {

    private AppSettings _appSettings;

    public static AppSettingsFragment newInstance(AppSettings appSettings) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        fragment._appSettings = appSettings;
        // Retained across configuration changes so _appSettings, which is kept in no Bundle,
        // survives a rotation. After the process ends it is null until setAppSettings is called.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setAppSettings(AppSettings appSettings) {
        _appSettings = appSettings;
    }

    private static String key(AppSettings.SettingType setting) {
        // An enum constant such as SOME_SETTING is stored as "some_setting"; Locale.US keeps the
        // key the same whatever the device locale is.
        return setting.name().toLowerCase(Locale.US);
    }

    private SharedPreferences preferences() {
        return getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<AppSettings.SettingType>(getActivity(), R.layout.app_settings_row,
                _appSettings.getSettingsList((FeatureSupportInterface) getActivity())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list supplies one.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.app_settings_row, parent, false);
                AppSettings.SettingType setting = getItem(position);
                ((TextView) row.findViewById(R.id.setting_name)).setText(setting.getNameId());
                ((TextView) row.findViewById(R.id.setting_description)).setText(setting.getDescriptionId());
                CheckBox value = row.findViewById(R.id.setting_value);
                value.setVisibility(setting.isOnOff() ? View.VISIBLE : View.GONE);
                // A setting that was never stored reads as on, the same default that
                // onListItemClick uses.
                value.setChecked(preferences().getBoolean(key(setting), true));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AppSettings.SettingType setting = (AppSettings.SettingType) l.getItemAtPosition(position);
        if (setting.isOnOff()) {
            // The first tap on a never-stored setting stores false, since the default is true.
            boolean value = !preferences().getBoolean(key(setting), true);
            preferences().edit().putBoolean(key(setting), value).apply();
            ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
            AppSettings.broadcastSettingChange(getActivity(), setting, value);
        }
    }
}
