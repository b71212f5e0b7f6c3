/*
 * Keeps three boolean flags, each false at start, and three title strings, null at start; as a
 * ViewModel this state outlives configuration changes such as rotation.
 */
package com.bravorio.aridriver.ApplicationModel.ViewModel;

import androidx.lifecycle.ViewModel;

public class AppActivityViewModel extends ViewModel {
    public boolean isInResourcesWeb = false;
    public boolean isInHelpWeb = false;
    public boolean isInMileageWeb = false;

    public String resourceTitle;
    public String helpTitle;
    public String mileageTitle;
}
