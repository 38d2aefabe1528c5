/*
 * Adapts a list of ContextMenuEntity items to menu rows, each with an HTML-formatted label and an
 * optional icon. add, remove, getCount and getItem all work directly on the list passed to the
 * constructor, the same list given to ArrayAdapter, so changes made through them are seen by both.
 * None of these methods call notifyDataSetChanged.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrifen.app.R;
import com.elrifen.app.entitys.ContextMenuEntity;

import java.util.List;

public class ContextMenuAdapter extends ArrayAdapter<ContextMenuEntity> {
    /**
     * Resources of the constructing activity, used to decode icon drawables in getView.
     */
    Resources res;
    private List<ContextMenuEntity> list;
    private LayoutInflater layoutInflater;

    public ContextMenuAdapter(Activity activity, int textViewResourceId, List<ContextMenuEntity> objects) {
        super(activity, textViewResourceId, objects);
        list = objects;
        res = activity.getResources();
        layoutInflater = LayoutInflater.from(activity);
    }

    public void add(ContextMenuEntity entity) {
        this.list.add(entity);
    }

    public void remove(int index) {
        this.list.remove(index);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public ContextMenuEntity getItem(int index) {
        return this.list.get(index);
    }

    /**
     * Every item reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_contextmenu, null);
            holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
            holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ContextMenuEntity contextMenuEntity = list.get(position);
        holder.ItemTitle.setText(Html.fromHtml(contextMenuEntity.getText()));
        // An image resource id of 0 means no icon: the view is set to GONE so the label takes its
        // space; otherwise the icon is set and made VISIBLE again, which matters when a recycled
        // row had it hidden.
        if (contextMenuEntity.getImageResId() == 0) {
            holder.ItemImage.setVisibility(View.GONE);
        } else {
            // Decodes a new Bitmap from the resource on every bind instead of caching it.
            Bitmap bitmapOrg = BitmapFactory.decodeResource(res, contextMenuEntity.getImageResId());
            holder.ItemImage.setImageBitmap(bitmapOrg);
            holder.ItemImage.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
