/*
 * Opens the trip log. It reads the trip log id and token from the intent and puts them, with the
 * trip data extra, into an activity-scoped TripLogViewModel that the fragment reads. It then
 * starts the trip log graph, whose start arguments come from the distance extra and the view
 * model's save URL. The view model fields are filled before setGraph, which creates the fragment.
 */
package com.bravorio.aridriver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;

import com.bravorio.aridriver.ApplicationModel.ViewModel.TripLogViewModel;

public class TripLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_log);

        // fromBundle throws IllegalArgumentException when tripLogId or token is missing or null.
        String tripLogId = TripLogActivityArgs.fromBundle(getIntent().getExtras()).getTripLogId();
        String token =  TripLogActivityArgs.fromBundle(getIntent().getExtras()).getToken();

        TripLogViewModel model = ViewModelProviders.of(this).get(TripLogViewModel.class);
        model.tripLogId = tripLogId;
        model.token = token;
        // May be null when the extra is absent; the fragment passes it on as given.
        model.tripData = getIntent().getStringExtra("tripData");

        // The trip's entry page and its distance are the start arguments of the trip log graph.
        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.trip_log_nav_host);
        // The Builder throws if the distance extra or the save URL is null.
        navHost.getNavController().setGraph(R.navigation.trip_log_navigation,
                new TripLogWebFragmentArgs.Builder(getIntent().getStringExtra("tripDistance"), model.getSaveTripLogUrl()).build().toBundle());
    }

}
