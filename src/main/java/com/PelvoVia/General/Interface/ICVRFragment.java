/*
 * Contract for a fragment that lets callers refresh its group data, end its action mode and update
 * its header.
 */
package com.PelvoVia.General.Interface;

@SuppressWarnings("UnusedDeclaration")
public interface ICVRFragment {
    void updateGroupData(Boolean fromActionMode);
    int getTypeFragment();
    void finishActionMode();
    void setContentShownIsAdded(boolean shown);
    void updateHeadActionBar();

}
