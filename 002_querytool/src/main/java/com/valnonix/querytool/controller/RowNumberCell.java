/*
 * Table cell that ignores its item and shows its row's 1-based position, so index 0 shows 1. Empty
 * cells show nothing.
 */
package com.valnonix.querytool.controller;

import java.util.Map;

import javafx.scene.control.TableCell;

class RowNumberCell extends TableCell<Map<String, Object>, String> {

    @Override
    protected void updateItem(String item, boolean empty) {

        super.updateItem(item, empty);
        if (!empty && getTableRow() != null) {
            setText(String.valueOf(getTableRow().getIndex() + 1));
        } else {
            setText(null);
        }
    }

}
