/*
 * Two static helpers. showAd finds the AdView with id adView inside the given view, makes it
 * visible and loads a default AdRequest. On Android 6.0 (API 23) and later, checkSmsPermissions
 * checks six runtime permissions in a fixed order and requests only the first one missing. It
 * returns true only when all six are granted or the device is older than API 23. Each call asks
 * for at most one permission, so granting all six takes repeated calls.
 */
package com.alredex.clipsmsgreaderplus.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alredex.clipsmsgreaderplus.R;

public class AdsHelper {

    public static void showAd (View v) {
        // v must contain a view with id adView; otherwise findViewById returns null and the next
        // line throws NullPointerException.
        final AdView mAdView = (AdView) v.findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);
    }

    public static boolean checkSmsPermissions(AppCompatActivity mainActivity) {
        // Here, mainActivity is the current activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (mainActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous: the answer arrives later in the activity's
                // permission callback with request code 100. Returning false tells the caller that
                // not everything is granted yet.
                mainActivity.requestPermissions( new String[]{Manifest.permission.READ_PHONE_STATE},
                        100);
                return false;
            }

            if (mainActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // For example, if phone state is granted but contacts are not, this requests
                // contacts with code 101 and returns false without checking the SMS permissions.
                mainActivity.requestPermissions( new String[]{Manifest.permission.READ_CONTACTS},
                        101);

                return false;
            }

            if (mainActivity.checkSelfPermission(Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                mainActivity.requestPermissions( new String[]{Manifest.permission.READ_SMS},
                        102);
                return false;
            }

            if (mainActivity.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                mainActivity.requestPermissions( new String[]{Manifest.permission.RECEIVE_SMS},
                        103);

                return false;
            }

            if (mainActivity.checkSelfPermission(Manifest.permission.RECEIVE_MMS)
                    != PackageManager.PERMISSION_GRANTED) {

                mainActivity.requestPermissions( new String[]{Manifest.permission.RECEIVE_MMS},
                        104);

                return false;
            }

            if (mainActivity.checkSelfPermission(Manifest.permission.RECEIVE_WAP_PUSH)
                    != PackageManager.PERMISSION_GRANTED) {

                mainActivity.requestPermissions( new String[]{Manifest.permission.RECEIVE_WAP_PUSH},
                        105);

                return false;
            }


        }
        // Reached only when every check passed or the device is older than API 23.
        return true;
    }

}
