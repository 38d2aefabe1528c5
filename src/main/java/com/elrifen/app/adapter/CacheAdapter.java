/*
 * Lists locally cached files as rows with a title, a creation time and an icon picked by file
 * type, and opens the file when its row is tapped. getImgurl() serves as the file path throughout:
 * it is handed to OpenFileUtils to build the tap intent, tested by the WYUtils type checks to
 * choose the icon, and wrapped in a File so image files can show a thumbnail.
 */
package com.elrifen.app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.utils.OpenFileUtils;
import com.elrifen.app.utils.WYUtils;

import java.io.File;
import java.util.List;

public class CacheAdapter extends ArrayAdapter<NewsEntity> {

    private BaseActivity thisActivity;
    private LayoutInflater layoutInflater;
    private List<NewsEntity> list;

    public CacheAdapter(BaseActivity activity, List<NewsEntity> list) {
        super(activity, 0, list);
        thisActivity = activity;
        this.list = list;
        layoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Reuses the ViewHolder stored in a recycled row's tag, so the child views are looked up only
     * once per inflated row.
     */
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_cache, null);
            holder.ItemContainer = view.findViewById(R.id.ItemContainer);
            holder.ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
            holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
            holder.ItemText = (TextView) view.findViewById(R.id.ItemText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if(list.size() < position)
            return null;

        final NewsEntity news = list.get(position);

        holder.ItemTitle.setText(news.getTitle());
        holder.ItemText.setText(news.getCreatetime());

        holder.ItemContainer.setTag(news.getDesc());
        holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = OpenFileUtils.getInstance(thisActivity).openFile(news.getImgurl());
                // openFile may return null, in which case the tap does nothing.
                if(intent != null)
                    thisActivity.startActivity(intent);
            }
        });

        File fileImage = new File(news.getImgurl());

        // The icon defaults to the zip drawable, and the checks run in the order video, psd, doc,
        // image, so the first match wins; a path none of them accept keeps the zip icon.
        int imageResId = R.drawable.icon_zip;

        if(WYUtils.isVideo(news.getImgurl())){
            imageResId = R.drawable.icon_video;
        } else if(WYUtils.isPsd(news.getImgurl())){
            imageResId = R.drawable.icon_psd;
        }else if(WYUtils.isDoc(news.getImgurl())){
            imageResId = R.drawable.icon_doc;
        }else if(WYUtils.isImages(news.getImgurl())){
            imageResId = R.drawable.icon_images;
        }

        // Only image files get a thumbnail, loaded from the file by Picasso with the image icon as
        // placeholder and as error fallback; other types show their icon directly.
        if(WYUtils.isImages(news.getImgurl())){
            Picasso.with(thisActivity).load(fileImage).placeholder(imageResId).error(imageResId).into(holder.ItemImage);
        }else{
            holder.ItemImage.setImageResource(imageResId);
        }

        return view;
    }

}
