/*
 * Binds StringRecord news items to rows with an image, a title, a date and a plain text preview,
 * and passes row taps to an optional listener. Each bind converts the HTML content to text, starts
 * an Ion image load and attaches a listener that captures that bind's record. The list is held by
 * reference, so any change to it needs a notify call on the adapter.
 */
package com.valretor.visi.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.valretor.visi.R;
import com.valretor.visi.model.StringRecord;

import java.util.List;

/**
 * News rows: the image from imageUrl, the title from label, the date, and the start of the
 * HTML content from value.
 */
public class ImageItemAdapter extends RecyclerView.Adapter<ImageItemAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, StringRecord data, int position);
    }

    private final Context context;
    private final List<StringRecord> items;
    /**
     * Read only when a row is tapped, so it can be set before or after binding.
     */
    private ClickListener clickListener;

    public ImageItemAdapter(Context context, List<StringRecord> items) {
        this.context = context;
        this.items = items;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final StringRecord data = items.get(position);
        holder.titleView.setText(data.label);
        holder.dateView.setText(data.date);
        // Images in the content leave an object character behind, which a text preview drops.
        holder.contentView.setText(Html.fromHtml(data.value).toString().replace("\uFFFC", "").trim());
        // The empty_news drawable fills the image while it loads and after a failed load, so a row
        // without a usable picture still shows an image.
        Ion.with(holder.imageView)
                .placeholder(R.drawable.empty_news).error(R.drawable.empty_news)
                .load(data.imageUrl);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition gives the row's place at tap time; it can be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    clickListener.onItemClick(view, data, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleView, dateView, contentView;

        /**
         * The four views are found once for each inflated row, so binding does not search the view
         * tree again.
         */
        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.row_news_image);
            titleView = (TextView) itemView.findViewById(R.id.row_news_title);
            dateView = (TextView) itemView.findViewById(R.id.row_news_date);
            contentView = (TextView) itemView.findViewById(R.id.row_news_content);
        }
    }
}
