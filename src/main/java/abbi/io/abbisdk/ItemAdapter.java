/*
 * Shows a StepIdSequence's two-dimensional grid of GridItems in a RecyclerView, one cell per
 * adapter position. A position maps to grid[position % columns][position / columns], so the first
 * index is the column and the second is the row. getItemViewType gives type 0 for RatingItem cells
 * and 1 for TextValue cells. onCreateViewHolder builds a RatingItemView or TextItemView for that
 * type, and onBindViewHolder hands the cell object to the view. The listener and the interactive
 * flag are passed into each view it creates.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public StepIdSequence dataSource;
    public RatingItemView.ItemListener listener;
    public boolean interactive;

    public static class RatingViewHolder extends RecyclerView.ViewHolder {
        public RatingItemView view;
        public RatingViewHolder(RatingItemView itemView) {
            super(itemView);
            view = itemView;
        }
        public RatingItemView getView() {
            return view;
        }
    }
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextItemView view;
        public ItemViewHolder(TextItemView itemView) {
            super(itemView);
            view = itemView;
        }
        public TextItemView getView() {
            return view;
        }
    }

    public ItemAdapter(Context ctx, StepIdSequence dataSource, RatingItemView.ItemListener listener, boolean interactive) {
        this.context = ctx;
        this.dataSource = dataSource;
        this.listener = listener;
        this.interactive = interactive;
    }

    @Override
    public int getItemCount() {
        // A null data source gives zero items, so RecyclerView asks for no types or bindings.
        int count = 0;
        if (dataSource != null) {
            count = dataSource.getCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        // Relies on a non-null data source, which holds whenever getItemCount returned more than
        // zero; columns must be non-zero because it divides the position.
        int columns = dataSource.getColumnCount();
        GridItem item = null;
        if (dataSource.getGrid() != null) {
            // With 3 columns, position 7 reads grid[1][2], which is column 1 of row 2.
            item = dataSource.getGrid()[(position % columns)][(position / columns)];
        }
        // Empty cells and GridItem kinds other than the two below fall back to type 0, a rating
        // view.
        if (item != null) {
            if (item instanceof RatingItem) {
                viewType = 0;
            } else if (item instanceof TextValue) {
                viewType = 1;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (dataSource != null) {
            int columns = dataSource.getColumnCount();
            GridItem item = null;
            GridItem[][] grid = dataSource.getGrid();
            if (grid != null) {
                // Same position-to-cell mapping as getItemViewType, so the holder created for this
                // position matches the cell's kind.
                item = grid[(position % columns)][(position / columns)];
            }
            // An empty cell shows nothing, not a recycled view's earlier content.
            holder.itemView.setVisibility(item != null ? View.VISIBLE : View.INVISIBLE);

            // Both the item and the holder are type-checked; a mismatched pair leaves the view
            // unbound, and it is still visible.
            if (item != null) {
                if (item instanceof RatingItem) {
                    RatingItem r = (RatingItem)item;
                    if (holder instanceof RatingViewHolder) {
                        ((RatingViewHolder) holder).getView().setObject(r);
                    }
                }
                if (item instanceof TextValue) {
                    if (holder instanceof ItemViewHolder) {
                        ((ItemViewHolder) holder).getView().setCurrentObject((TextValue)item);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 2, 3 and any other value also build a rating view; only type 1 builds a text view.
        switch(viewType) {
            case 0:
                RatingItemView view = new RatingItemView(context, listener, interactive);
                return new RatingViewHolder(view);
            case 1:
                TextItemView view2 = new TextItemView(context, listener);
                return new ItemViewHolder(view2);
            case 2:
                RatingItemView view3 = new RatingItemView(context, listener, interactive);
                return new RatingViewHolder(view3);
            case 3: {
                RatingItemView view4 = new RatingItemView(context, listener, interactive);
                return new RatingViewHolder(view4);
            }
            default: {
                RatingItemView view5 = new RatingItemView(context, listener, interactive);
                return new RatingViewHolder(view5);
            }
        }
    }
}
