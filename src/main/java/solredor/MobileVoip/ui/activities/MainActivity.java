/*
 * Launcher activity that records itself in a static field when created, and rebuilds its call-type
 * list from CallTypeList each time it resumes, after BaseActivity has already marked it as the
 * current activity. The list starts empty and stays empty until the first resume.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.NonWidgets.CallTypeList;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * The launcher activity: it offers the call types the user can make.
 */
public class MainActivity extends BaseActivity
{
    public static MainActivity instance;

    public ArrayList<CallTypeItem> callTypes = new ArrayList<CallTypeItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        callTypes = CallTypeList.getInstance().buildCallTypes(this, false);
    }

    public MobileApplication getMobileApplication()
    {
        return (MobileApplication) getApplication();
    }
}
