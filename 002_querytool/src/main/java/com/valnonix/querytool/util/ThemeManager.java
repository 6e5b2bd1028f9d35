/*
 * Keeps a "dark-theme" style class on a scene root or dialog pane in step with a flag stored in
 * the session. Both applyTheme overloads read the session and add or remove the class. toggleTheme
 * flips the class, swaps the icon glyph, then saves the new state so later applyTheme calls match
 * it.
 */
package com.valnonix.querytool.util;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;

public class ThemeManager {

  public static void applyTheme(Scene scene) {
    if (scene == null || scene.getRoot() == null)
      return;
    SessionManager.SessionData session = SessionManager.loadSession();
    // A missing session counts as the light theme.
    boolean isDark = session != null && session.isDarkTheme();
    if (isDark) {
      // The contains check keeps the class from being added twice, since a style class list
      // accepts duplicates.
      if (!scene.getRoot().getStyleClass().contains("dark-theme")) {
        scene.getRoot().getStyleClass().add("dark-theme");
      }
    } else {
      scene.getRoot().getStyleClass().remove("dark-theme");
    }
  }

  public static void applyTheme(DialogPane dialogPane) {
    if (dialogPane == null)
      return;
    SessionManager.SessionData session = SessionManager.loadSession();
    boolean isDark = session != null && session.isDarkTheme();
    if (isDark) {
      if (!dialogPane.getStyleClass().contains("dark-theme")) {
        dialogPane.getStyleClass().add("dark-theme");
      }
    } else {
      dialogPane.getStyleClass().remove("dark-theme");
    }
  }

  public static void toggleTheme(Scene scene, FontAwesomeIconView themeIcon) {
    if (scene == null || scene.getRoot() == null)
      return;

    // The new state comes from the root's current classes, not the session.
    boolean isDark = !scene.getRoot().getStyleClass().contains("dark-theme");

    if (isDark) {
      scene.getRoot().getStyleClass().add("dark-theme");
      if (themeIcon != null) {
        themeIcon.setGlyphName("SUN_ALT");
      }
    } else {
      scene.getRoot().getStyleClass().remove("dark-theme");
      if (themeIcon != null) {
        themeIcon.setGlyphName("MOON_ALT");
      }
    }

    SessionManager.SessionData session = SessionManager.loadSession();
    if (session == null) {
      // With no stored session, a fresh one is created so the choice is still saved.
      session = new SessionManager.SessionData();
    }
    session.setDarkTheme(isDark);
    SessionManager.saveSession(session);
  }
}
