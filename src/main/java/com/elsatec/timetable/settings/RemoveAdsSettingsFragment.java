/*
 * Shows the remove-ads settings page, with one row that shows a short toast and another that opens
 * a donation web page.
 */
package com.elsatec.timetable.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elsatec.timetable.R;

public class RemoveAdsSettingsFragment extends Fragment {

    LinearLayout removeAdsLayout;
    LinearLayout donateLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the container adds the returned view itself.
        View root = inflater.inflate(R.layout.fragment_settings_remove_ads, container, false);
        removeAdsLayout = root.findViewById(R.id.settings_remove_ads_remove);
        removeAdsLayout.setOnClickListener(view -> Toast.makeText(getContext(), "In progress", Toast.LENGTH_SHORT).show());
        donateLayout = root.findViewById(R.id.settings_remove_ads_donate);
        donateLayout.setOnClickListener(view -> {
            // ACTION_VIEW lets whichever app handles web addresses, usually a browser, open the
            // page.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/ExampleDonee/"));
            startActivity(browserIntent);
        });
        return root;
    }
}
