/*
 * Inflates the help page that matches how notifications are read: from API 18, where notification
 * listener services exist, the notification-listener help, otherwise the accessibility-service
 * help.
 */
package com.alredex.clipsmsgreaderplus.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alredex.clipsmsgreaderplus.R;

public class HelpFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	View v = null;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {   //  help for nls-based environment.
    		v = inflater.inflate(R.layout.help_nls_fragment, container, false);
    	} else {  //  help for accessibility based environment as fallback.
    		v = inflater.inflate(R.layout.help_acc_fragment, container, false);
    	}
    	
        return v;
    }
}
