/*
 * Shows a connection in the ComboBox by its name, or null when nothing is selected; text typed
 * back is never turned into a connection and yields null.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.Connection;

import javafx.util.StringConverter;

class ConnectionStringConverter extends StringConverter<Connection> {
    
    @Override
    public String toString(Connection connection) {
        return connection == null ? null : connection.getName();
    }
    
    @Override
    public Connection fromString(String string) {
        return null; // Not needed for ComboBox
    }
}
