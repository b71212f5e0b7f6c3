/*
 * Reads the arguments the navigation graph passes to ResourcesWebFragment out of a Bundle and
 * keeps them in a map for the typed getters. fromBundle is the only way to get an instance, and it
 * checks each key before storing it.
 */
package com.bravorio.aridriver;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Holds ResourcesWebFragment's arguments: the required url and title, and appAction, which
 * defaults to "".
 */
public class ResourcesWebFragmentArgs implements NavArgs {
  /**
   * Filled only by fromBundle, so once it returns all three keys hold non-null strings.
   */
  private final HashMap arguments = new HashMap();

  private ResourcesWebFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ResourcesWebFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ResourcesWebFragmentArgs __result = new ResourcesWebFragmentArgs();
    // Set before the reads so that values in the bundle resolve with the app's class loader.
    bundle.setClassLoader(ResourcesWebFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      // A key that is present with a null value is refused just as an absent one is.
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      // url and title have no default, so a bundle without either one fails here instead of
      // yielding a half-filled instance.
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("title")) {
      String title;
      title = bundle.getString("title");
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("title", title);
    } else {
      throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("appAction")) {
      String appAction;
      appAction = bundle.getString("appAction");
      if (appAction == null) {
        throw new IllegalArgumentException("Argument \"appAction\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("appAction", appAction);
    } else {
      // A bundle with only url and title gives getAppAction() an empty string, never null.
      __result.arguments.put("appAction", "");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getUrl() {
    // The cast holds because fromBundle stores only Strings.
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getAppAction() {
    return (String) arguments.get("appAction");
  }
}
