/*
 * Lets a view holder report whether it displays an item or a group.
 */
package com.PelvoVia.General.Interface;

public interface IViewHolder {
    enum TypeView {
        ITEM,
        GROUP
    }

    TypeView getTypeView();
}
