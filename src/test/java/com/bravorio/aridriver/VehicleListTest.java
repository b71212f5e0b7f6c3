/*
 * Puts the default-vehicle adapter in a bare activity with two vehicles and lays the list out at a
 * fixed size. It checks which row shows the default marker, the labels a RENTAL row gets, and the
 * image each row ends up with. It also checks that tapping a row stores that vehicle's number as
 * the trip log's default. With no stored default, the first vehicle is marked and stored.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravorio.aridriver.Adapter.DefaultVehicleAdapter;
import com.bravorio.aridriver.ApplicationModel.DefaultVehicle;
import com.bravorio.aridriver.ApplicationModel.TripLog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The vehicle list that picks the trip log's default vehicle. */
public class VehicleListTest extends AppTestBase {

    private Activity activity;
    private RecyclerView list;

    private void show() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The second field is the number stored as the default; the RENTAL entry with an empty
        // plate exercises the rental labels.
        list.setAdapter(new DefaultVehicleAdapter(activity, Arrays.asList(
                new DefaultVehicle("A1", "V100", "Ford Escape", "ABC123", "https://images.invalid/v100.png", "1200"),
                new DefaultVehicle("A2", "RENTAL", "Rental car", "", "https://images.invalid/rental.png", "0"))));
        activity.setContentView(list);
        relayout();
    }

    /**
     * A RecyclerView creates its rows only during layout, so the list is measured and laid out at
     * 480 by 800 by hand before rows are read.
     */
    private void relayout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * The child index equals the adapter position only because both rows fit on screen without
     * scrolling.
     */
    private View row(int position) {
        return list.getChildAt(position);
    }

    private int marker(int position) {
        return row(position).findViewById(R.id.isDefaultVehicle).getVisibility();
    }

    @Test
    public void theFirstVehicleIsTheDefaultWhenNoneIsStored() throws Exception {
        show();
        assertEquals(View.VISIBLE, marker(0));
        assertEquals("V100", TripLog.getDefaultTripLogVehicleNo(activity));
        // A RENTAL row shows RENTAL instead of its description, and N/A for its empty plate.
        assertEquals("RENTAL", ((TextView) row(1).findViewById(R.id.vehicleDescription)).getText().toString());
        assertEquals("N/A", ((TextView) row(1).findViewById(R.id.licensePlate)).getText().toString());

        ImageView image = row(0).findViewById(R.id.vehicleImage);
        // The image address is on the .invalid domain and cannot resolve, so the test waits for
        // whatever drawable is set and finds the rental resource even on the first row.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(R.drawable.rental, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theStoredDefaultIsMarkedAndATapStoresANewOne() {
        // Storing RENTAL before the adapter exists makes the list start with the second row marked
        // and the first not.
        TripLog.setDefaultTripLogVehicleNo(org.robolectric.RuntimeEnvironment.getApplication(), "RENTAL");
        show();
        assertEquals(View.INVISIBLE, marker(0));
        assertEquals(View.VISIBLE, marker(1));

        // The tap stores V100; idling and laying out again rebinds the rows so the moved marker
        // can be read.
        row(0).performClick();
        ShadowLooper.idleMainLooper();
        relayout();
        assertEquals("V100", TripLog.getDefaultTripLogVehicleNo(activity));
        assertEquals(View.VISIBLE, marker(0));
        assertEquals(View.INVISIBLE, marker(1));
    }
}
