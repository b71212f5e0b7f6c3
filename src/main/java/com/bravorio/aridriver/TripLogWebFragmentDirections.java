/*
 * Builds the navigation action that leaves the trip-log web screen for the app activity, carrying
 * one required string argument, fragToCall. A caller gets the action from the static factory, may
 * replace the argument with setFragToCall, and passes it to the Navigation component, which reads
 * getActionId and getArguments. The argument sits in a map keyed by its name and is copied into a
 * new Bundle on each getArguments call.
 */
package com.bravorio.aridriver;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class TripLogWebFragmentDirections {
  private TripLogWebFragmentDirections() {
  }

  @NonNull
  public static ActionTripLogWebFragmentToAppActivity actionTripLogWebFragmentToAppActivity(
      @NonNull String fragToCall) {
    return new ActionTripLogWebFragmentToAppActivity(fragToCall);
  }

  public static class ActionTripLogWebFragmentToAppActivity implements NavDirections {
    /**
     * Holds argument values by name; both the constructor and the setter put fragToCall, so every
     * instance has that key and the containsKey checks below hold.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionTripLogWebFragmentToAppActivity(@NonNull String fragToCall) {
      // Null is rejected at runtime because @NonNull alone is not enforced; this keeps
      // getFragToCall from returning null despite its annotation.
      if (fragToCall == null) {
        throw new IllegalArgumentException("Argument \"fragToCall\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("fragToCall", fragToCall);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionTripLogWebFragmentToAppActivity setFragToCall(@NonNull String fragToCall) {
      if (fragToCall == null) {
        throw new IllegalArgumentException("Argument \"fragToCall\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("fragToCall", fragToCall);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("fragToCall")) {
        String fragToCall = (String) arguments.get("fragToCall");
        __result.putString("fragToCall", fragToCall);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      return R.id.action_tripLogWebFragment_to_appActivity;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getFragToCall() {
      return (String) arguments.get("fragToCall");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionTripLogWebFragmentToAppActivity that = (ActionTripLogWebFragmentToAppActivity) object;
      // Two actions are equal when their key presence, argument value and action id match, so two
      // instances built with the same fragToCall string compare equal.
      if (arguments.containsKey("fragToCall") != that.arguments.containsKey("fragToCall")) {
        return false;
      }
      if (getFragToCall() != null ? !getFragToCall().equals(that.getFragToCall()) : that.getFragToCall() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Uses the same two values as equals, so equal actions get equal hash codes.
      result = 31 * result + (getFragToCall() != null ? getFragToCall().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTripLogWebFragmentToAppActivity(actionId=" + getActionId() + "){"
          + "fragToCall=" + getFragToCall()
          + "}";
    }
  }
}
