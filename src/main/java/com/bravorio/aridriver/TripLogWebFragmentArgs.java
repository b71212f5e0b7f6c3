/*
 * Holds the trip log fragment's two required string arguments, tripDistance and url, in a map
 * keyed by argument name. The fragment reads them from the start arguments TripLogActivity passes
 * to setGraph. fromBundle and fromSavedStateHandle accept a source only when both keys are present
 * and non-null, and throw IllegalArgumentException otherwise. toBundle and toSavedStateHandle
 * write back whichever keys are held. The Builder assembles or edits a set of arguments, and
 * build() copies its map.
 */
package com.bravorio.aridriver;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class TripLogWebFragmentArgs implements NavArgs {
  /**
   * Raw map from argument name to value; the getters cast values back to String.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the factories, which fill the map themselves.
   */
  private TripLogWebFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private TripLogWebFragmentArgs(HashMap argumentsMap) {
    // Copies the entries, so later changes to the Builder do not reach an instance already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TripLogWebFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TripLogWebFragmentArgs __result = new TripLogWebFragmentArgs();
    // Sets this class's loader on the Bundle before any value is read from it.
    bundle.setClassLoader(TripLogWebFragmentArgs.class.getClassLoader());
    // tripDistance is checked first, so a source lacking both keys reports tripDistance.
    if (bundle.containsKey("tripDistance")) {
      String tripDistance;
      tripDistance = bundle.getString("tripDistance");
      if (tripDistance == null) {
        throw new IllegalArgumentException("Argument \"tripDistance\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tripDistance", tripDistance);
    } else {
      throw new IllegalArgumentException("Required argument \"tripDistance\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    // Reaching here means both keys are present with non-null values.
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TripLogWebFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    // Same rules as fromBundle, read from a SavedStateHandle instead.
    TripLogWebFragmentArgs __result = new TripLogWebFragmentArgs();
    if (savedStateHandle.contains("tripDistance")) {
      String tripDistance;
      tripDistance = savedStateHandle.get("tripDistance");
      if (tripDistance == null) {
        throw new IllegalArgumentException("Argument \"tripDistance\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tripDistance", tripDistance);
    } else {
      throw new IllegalArgumentException("Required argument \"tripDistance\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("url")) {
      String url;
      url = savedStateHandle.get("url");
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTripDistance() {
    // Null only if the key is absent, which the factories and the two-string Builder rule out.
    return (String) arguments.get("tripDistance");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getUrl() {
    return (String) arguments.get("url");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    // Writes only the keys present; TripLogActivity hands this bundle to setGraph as the graph's
    // start arguments.
    Bundle __result = new Bundle();
    if (arguments.containsKey("tripDistance")) {
      String tripDistance = (String) arguments.get("tripDistance");
      __result.putString("tripDistance", tripDistance);
    }
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.putString("url", url);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Fresh handle holding just these two entries, readable by fromSavedStateHandle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("tripDistance")) {
      String tripDistance = (String) arguments.get("tripDistance");
      __result.set("tripDistance", tripDistance);
    }
    if (arguments.containsKey("url")) {
      String url = (String) arguments.get("url");
      __result.set("url", url);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    // Equal only for the same class with the same presence and value of each key.
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    TripLogWebFragmentArgs that = (TripLogWebFragmentArgs) object;
    // Presence is compared first, because an absent key and a null value both read back as null.
    if (arguments.containsKey("tripDistance") != that.arguments.containsKey("tripDistance")) {
      return false;
    }
    if (getTripDistance() != null ? !getTripDistance().equals(that.getTripDistance()) : that.getTripDistance() != null) {
      return false;
    }
    if (arguments.containsKey("url") != that.arguments.containsKey("url")) {
      return false;
    }
    if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the two values in order, e.g. 31 × (31 × 1 + hash(tripDistance)) + hash(url), with
    // 0 standing in for a null value.
    int result = 1;
    result = 31 * result + (getTripDistance() != null ? getTripDistance().hashCode() : 0);
    result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "TripLogWebFragmentArgs{"
        + "tripDistance=" + getTripDistance()
        + ", url=" + getUrl()
        + "}";
  }

  /**
   * Builds or edits argument sets; build() copies its map, so one Builder can yield several
   * independent instances.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull TripLogWebFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String tripDistance, @NonNull String url) {
      if (tripDistance == null) {
        throw new IllegalArgumentException("Argument \"tripDistance\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tripDistance", tripDistance);
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
    }

    @NonNull
    public TripLogWebFragmentArgs build() {
      TripLogWebFragmentArgs result = new TripLogWebFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setTripDistance(@NonNull String tripDistance) {
      if (tripDistance == null) {
        throw new IllegalArgumentException("Argument \"tripDistance\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tripDistance", tripDistance);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setUrl(@NonNull String url) {
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      return this;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getTripDistance() {
      return (String) arguments.get("tripDistance");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getUrl() {
      return (String) arguments.get("url");
    }
  }
}
