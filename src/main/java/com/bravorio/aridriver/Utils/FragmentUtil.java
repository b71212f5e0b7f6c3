package com.bravorio.aridriver.Utils;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FragmentUtil {

    /**
     * This method checks if the current destination id matches the current fragment destination.
     * @param currentDestinationId The id of the destination from which the navigation to said destination is called from.
     * @param fragment The fragment from which to use the context to search for the currently available navigation controller.
     * **/
    public static boolean canNavigate(Fragment fragment,int currentDestinationId){
        // Returns false on a null fragment, no current destination, or any exception, so callers
        // never navigate on doubt.
        try {
            if(fragment != null) {
                NavController navController = NavHostFragment.findNavController(fragment);
                NavDestination destination = navController.getCurrentDestination();
                if (destination != null) {
                    return destination.getId() == currentDestinationId;
                }
            }
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }
}
