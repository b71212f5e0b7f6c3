/*
 * Keeps the trip data, token and trip log id across configuration changes, and builds the save
 * address from the entry route and the id.
 */
package com.bravorio.aridriver.ApplicationModel.ViewModel;

import androidx.lifecycle.ViewModel;

import com.bravorio.aridriver.Constant.ServiceUrl;

public class TripLogViewModel extends ViewModel {

  public String tripData;
  public String token;
  public String tripLogId;

  /**
   * Joins the React entry route and tripLogId with a slash. For example, id 42 gives
   * ENVIRONMENT_BASE + /reactmobile/?m=app&q=entry/42. In %1s the 1 is a minimum width, not an
   * argument index, so the arguments are used in order and a non-empty value is not padded.
   */
  public String getSaveTripLogUrl() {
    return String.format("%1s/%2s", ServiceUrl.TRIP_LOG_ENTRY_REACT_ROUTER_PATH, tripLogId);
  }
}
