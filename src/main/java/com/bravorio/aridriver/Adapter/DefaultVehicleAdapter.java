/*
 * Lists the driver's vehicles in a RecyclerView and shows a marker on the row whose vehicle number
 * matches the stored default trip-log vehicle. The default number is cached in a field and
 * compared against each row's number while binding. Tapping a row saves that row's number as the
 * new default and rebinds every row so the marker moves. Each bind starts an ImageDownloader,
 * which reports back through processFinish with the bitmap and the row's ImageView. When no
 * default is stored, the first row is marked and its number is written to preferences.
 */
package com.bravorio.aridriver.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravorio.aridriver.ApplicationModel.DefaultVehicle;
import com.bravorio.aridriver.ApplicationModel.TripLog;
import com.bravorio.aridriver.Constant.PrefKey;
import com.bravorio.aridriver.R;
import com.bravorio.aridriver.Utils.ImageDownloader;
import com.bravorio.aridriver.Utils.SharePreferences;

import java.util.List;

public class DefaultVehicleAdapter extends RecyclerView.Adapter<DefaultVehicleAdapter.ViewHolder> implements ImageDownloader.AsyncResponse {


    private Context mContext;
    private List<DefaultVehicle> mDefaultVehicles;
    /**
     * Default vehicle number that each row is compared against; loaded in onCreateViewHolder and
     * overwritten directly by the click handler.
     */
    private String defaultVehicleNo;

    private Context getContext() {
        return mContext;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView vehicleDescription;
        public ImageView vehicleImage;
        public TextView vehicleNo;
        public TextView licensePlate;
        public LinearLayout isDefaultVehicle;


        public ViewHolder(View itemView) {
            super(itemView);
            vehicleDescription = itemView.findViewById(R.id.vehicleDescription);
            vehicleImage = itemView.findViewById(R.id.vehicleImage);
            vehicleNo = itemView.findViewById(R.id.vehicleNo);
            licensePlate = itemView.findViewById(R.id.licensePlate);
            isDefaultVehicle = itemView.findViewById(R.id.isDefaultVehicle);
        }

    }

    public DefaultVehicleAdapter(Context context, List<DefaultVehicle> defaultVehicles) {
        mDefaultVehicles = defaultVehicles;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default is reloaded only when a new holder is created, not on every bind, so the
        // click handler must update the field itself before rebinding.
        defaultVehicleNo = TripLog.getDefaultTripLogVehicleNo(getContext());

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.default_vehicle_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        DefaultVehicle defaultVehicle = mDefaultVehicles.get(position);
        viewHolder.vehicleDescription.setText(defaultVehicle.getVehicleDescription());
        // A new downloader per bind; the result goes to processFinish together with this row's
        // ImageView, so the bitmap lands in the right row.
        ImageDownloader imageDownloader = new ImageDownloader(this, viewHolder.vehicleImage);
        imageDownloader.execute(defaultVehicle.getVehicleImageUrl());
        viewHolder.vehicleNo.setText(defaultVehicle.getVehicleNo());
        viewHolder.licensePlate.setText(defaultVehicle.getLicensePlate());
        LinearLayout defaultVehicleBtn = viewHolder.isDefaultVehicle;

        // A null or empty stored number takes the else branch, which treats the list as having no
        // default yet.
        if(defaultVehicleNo != null && !defaultVehicleNo.equals("")) {
            if(defaultVehicle.getVehicleNo().equals(defaultVehicleNo)) {
                defaultVehicleBtn.setVisibility(View.VISIBLE);
            } else {
                defaultVehicleBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            //set first vehicle in vehicle list to default vehicle
            if(position == 0){
                defaultVehicleBtn.setVisibility(View.VISIBLE);
                SharePreferences.saveToPrefs(getContext(), PrefKey.DEFAULT_TRIPLOG_VEHICLE_NO, defaultVehicle.getVehicleNo());
            }
        }
        viewHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the number back from the tapped row's vehicleNo TextView, i.e. the
                        // text bound from getVehicleNo, rather than from the model list.
                        defaultVehicleNo = ((TextView) v.findViewById(R.id.vehicleNo)).getText().toString();
                        defaultVehicleBtn.setVisibility(View.VISIBLE);
                        TripLog.setDefaultTripLogVehicleNo(getContext(), defaultVehicleNo);
                        // Rebinding all rows makes each one take the match branch against the new
                        // non-empty number, so only the tapped vehicle shows the marker, e.g.
                        // tapping row 2 hides it on row 0.
                        notifyDataSetChanged();
                    }
                }
        );

    }

    @Override
    public int getItemCount() {
        return mDefaultVehicles.size();
    }


    /**
     * The view passed back is always a row's ImageView; a null bitmap shows the rental drawable
     * instead.
     */
    @Override
    public void processFinish(Bitmap output, View view) {
        if(output == null){
            ((ImageView) view).setImageResource(R.drawable.rental);
        } else {
            ((ImageView) view).setImageBitmap(output);
        }

    }
}
