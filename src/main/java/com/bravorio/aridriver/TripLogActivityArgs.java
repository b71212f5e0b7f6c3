/*
 * Holds the trip log activity's two required string arguments, tripLogId and token, in a map keyed
 * by argument name. fromBundle and fromSavedStateHandle accept a source only when both keys are
 * present and non-null, and throw IllegalArgumentException otherwise. toBundle and
 * toSavedStateHandle write back whichever keys the map holds. The Builder assembles or edits a set
 * of arguments, and build() copies its map into a new instance.
 */
package com.bravorio.aridriver;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Converts Nav action to Intent compatible format.
 */
public class TripLogActivityArgs implements NavArgs {
  /**
   * Raw map from argument name to value; the getters cast values back to String.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the factories, which fill the map themselves.
   */
  private TripLogActivityArgs() {
  }

  @SuppressWarnings("unchecked")
  private TripLogActivityArgs(HashMap argumentsMap) {
    // Copies the entries, so later changes to the Builder do not reach an instance already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TripLogActivityArgs fromBundle(@NonNull Bundle bundle) {
    TripLogActivityArgs __result = new TripLogActivityArgs();
    // Sets this class's loader on the Bundle before any value is read from it.
    bundle.setClassLoader(TripLogActivityArgs.class.getClassLoader());
    // tripLogId is checked first, so a source lacking both keys reports tripLogId.
    if (bundle.containsKey("tripLogId")) {
      String tripLogId;
      tripLogId = bundle.getString("tripLogId");
      if (tripLogId == null) {
        throw new IllegalArgumentException("Argument \"tripLogId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tripLogId", tripLogId);
    } else {
      throw new IllegalArgumentException("Required argument \"tripLogId\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("token")) {
      String token;
      token = bundle.getString("token");
      if (token == null) {
        throw new IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("token", token);
    } else {
      throw new IllegalArgumentException("Required argument \"token\" is missing and does not have an android:defaultValue");
    }
    // Reaching here means both keys are present with non-null values.
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TripLogActivityArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    // Same rules as fromBundle, read from a SavedStateHandle instead.
    TripLogActivityArgs __result = new TripLogActivityArgs();
    if (savedStateHandle.contains("tripLogId")) {
      String tripLogId;
      tripLogId = savedStateHandle.get("tripLogId");
      if (tripLogId == null) {
        throw new IllegalArgumentException("Argument \"tripLogId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("tripLogId", tripLogId);
    } else {
      throw new IllegalArgumentException("Required argument \"tripLogId\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("token")) {
      String token;
      token = savedStateHandle.get("token");
      if (token == null) {
        throw new IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("token", token);
    } else {
      throw new IllegalArgumentException("Required argument \"token\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getTripLogId() {
    // Null only if the key is absent, which the factories and the two-string Builder rule out.
    return (String) arguments.get("tripLogId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getToken() {
    return (String) arguments.get("token");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("tripLogId")) {
      String tripLogId = (String) arguments.get("tripLogId");
      __result.putString("tripLogId", tripLogId);
    }
    if (arguments.containsKey("token")) {
      String token = (String) arguments.get("token");
      __result.putString("token", token);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Fresh handle holding just these two entries, readable by fromSavedStateHandle.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("tripLogId")) {
      String tripLogId = (String) arguments.get("tripLogId");
      __result.set("tripLogId", tripLogId);
    }
    if (arguments.containsKey("token")) {
      String token = (String) arguments.get("token");
      __result.set("token", token);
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
    TripLogActivityArgs that = (TripLogActivityArgs) object;
    // Presence is compared first, because an absent key and a null value both read back as null.
    if (arguments.containsKey("tripLogId") != that.arguments.containsKey("tripLogId")) {
      return false;
    }
    if (getTripLogId() != null ? !getTripLogId().equals(that.getTripLogId()) : that.getTripLogId() != null) {
      return false;
    }
    if (arguments.containsKey("token") != that.arguments.containsKey("token")) {
      return false;
    }
    if (getToken() != null ? !getToken().equals(that.getToken()) : that.getToken() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Combines the two values in order, e.g. 31 × (31 × 1 + hash(tripLogId)) + hash(token), with 0
    // standing in for a null value.
    int result = 1;
    result = 31 * result + (getTripLogId() != null ? getTripLogId().hashCode() : 0);
    result = 31 * result + (getToken() != null ? getToken().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "TripLogActivityArgs{"
        + "tripLogId=" + getTripLogId()
        + ", token=" + getToken()
        + "}";
  }

  /**
   * Builds or edits argument sets; build() copies its map, so one Builder can yield several
   * independent instances.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull TripLogActivityArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String tripLogId, @NonNull String token) {
      if (tripLogId == null) {
        throw new IllegalArgumentException("Argument \"tripLogId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tripLogId", tripLogId);
      if (token == null) {
        throw new IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("token", token);
    }

    @NonNull
    public TripLogActivityArgs build() {
      TripLogActivityArgs result = new TripLogActivityArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setTripLogId(@NonNull String tripLogId) {
      if (tripLogId == null) {
        throw new IllegalArgumentException("Argument \"tripLogId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("tripLogId", tripLogId);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setToken(@NonNull String token) {
      if (token == null) {
        throw new IllegalArgumentException("Argument \"token\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("token", token);
      return this;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getTripLogId() {
      return (String) arguments.get("tripLogId");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getToken() {
      return (String) arguments.get("token");
    }
  }
}
