/*
 * Abstract Fragment base whose subclasses must report an integer fragment type.
 */
package com.PelvoVia.General.OtherClasses;

import android.app.Fragment;

public abstract class ABSClassTest extends Fragment {

    public abstract int getTypeFragment();

}
