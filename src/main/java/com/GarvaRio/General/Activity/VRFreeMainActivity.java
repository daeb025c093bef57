/*
 * Adapts the inherited main screen: after a completed creation it sets the power flag of the
 * settings from CallRecSettings to false, and it hides the menu_SwitchMode item.
 */
package com.GarvaRio.General.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.PelvoVia.General.Activity.MainFreeActivity;
import com.GarvaRio.R;

public class VRFreeMainActivity extends MainFreeActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isInterruptedCreateActivity()){
            getDataHelper().CallRecSettings().setPower(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_SwitchMode);
        // The null check lets a menu without this item pass through unchanged.
        if (item != null) item.setVisible(false);
        return result;
    }
}
