/*
 * Shows a bottom sheet for picking a region in two levels: a grid of level-2 regions and, after
 * one is picked, a grid of its level-3 children. The constructor builds the sheet and reflects an
 * optional default region in the tabs and grids. Tab selection switches which grid is visible.
 * Tapping a level-2 cell loads its children and moves to the second tab. Tapping a level-3 cell
 * reports its id and title to the registered callback, then closes the sheet.
 */
package com.elrifen.app.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qmuiteam.qmui.layout.QMUIPriorityLinearLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ViewHolder;
import com.elrifen.app.entitys.RegionEntity;
import com.elrifen.app.service.RegionService;

import java.util.List;

public class RegionDialog {
    private QMUIBottomSheet dialog;
    private Activity thisActivity;
    private GridView listView;
    private GridView listView2;
    private TabLayout indicator;
    private onCallback callback;
    public RegionDialog(Activity activity, String defaultRegionId) {
        RegionService regionService = new RegionService();
        // This runs before any region is marked checked below, so the marks for the default region
        // are applied after it.
        regionService.updateChecked(false);
        thisActivity = activity;
        dialog = new QMUIBottomSheet(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.item_region_selector,null);
        listView = (GridView) dialogView.findViewById(R.id.listView);
        listView2 = (GridView) dialogView.findViewById(R.id.listView2);
        indicator = (TabLayout) dialogView.findViewById(R.id.indicator);
        // Scrollable mode lets the tabs take their labels' widths instead of being squeezed to
        // equal shares.
        indicator.setTabMode(TabLayout.MODE_SCROLLABLE);
        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 always shows the level-2 grid and any later tab shows the level-3 grid, so
                // tab positions and grids must stay in step.
                if (tab.getPosition() == 0) {
                    listView.setVisibility(View.VISIBLE);
                    listView2.setVisibility(View.GONE);
                }
                else {
                    listView.setVisibility(View.GONE);
                    listView2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The sheet is 70% of the screen height, using integer maths: a 2000 px display gives 2000
        // * 70 / 100 = 1400 px.
        dialog.addContentView(dialogView, new QMUIPriorityLinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels * 70 / 100));
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.GONE);
        RegionService service = new RegionService();
        RegionEntity defaultRegion = service.getRegion(defaultRegionId);
        indicator.removeAllTabs();
        // With no usable default, or a level-2 default, only the level-2 grid is filled, under one
        // placeholder tab. A level-3 default opens both levels. A default at any other level, or a
        // level-3 one whose parent is not found, leaves both the tabs and the grids empty.
        if (defaultRegion == null || defaultRegion.getLevel() == 2) {
             if (defaultRegion != null) {
                 service.updateChecked(defaultRegion.getId(), true);
             }
            indicator.addTab(indicator.newTab().setText("请选择"));
            List<RegionEntity> list1 = service.getRegionByLevel(2);
            listView.setAdapter(new ThisAdapter(list1));
        }
       else if (defaultRegion.getLevel() == 3) {
           service.updateChecked(defaultRegion.getId(), true);
           RegionEntity cityFullData = service.getRegion(defaultRegion.getParentid());
           if (cityFullData != null) {
               service.updateChecked(cityFullData.getId(), true);
               // Adding a tab to an empty TabLayout selects it, so the selection listener shows
               // the level-2 grid first.
               indicator.addTab(indicator.newTab().setText(cityFullData.getName()).setTag(cityFullData.getId()));
               List<RegionEntity> list1 = service.getRegionByLevel(2);
               listView.setAdapter(new ThisAdapter(list1));
               indicator.addTab(indicator.newTab().setText(defaultRegion.getName()).setTag(defaultRegion.getId()));
               // The second grid lists the siblings of the default region, which are the children
               // of its parent.
               List<RegionEntity> list2 = service.getFromDB(cityFullData.getId());
               listView2.setAdapter(new ThisAdapter(list2));
           }
        }
    }
    public void setOnCallback(onCallback callback) {
        this.callback = callback;
    }
    public void show(){
        if (dialog!=null) {
            dialog.show();
        }
    }
    public void dismiss(){
        if (dialog!=null) {
            dialog.dismiss();
        }
    }
    /**
     * One adapter type serves both grids. The click handler reads `list`, so each instance handles
     * only the entries it was built with.
     */
    private class ThisAdapter extends ArrayAdapter<RegionEntity> {
        private List<RegionEntity> list;
        public ThisAdapter(List<RegionEntity> data) {
            super(thisActivity, 0, data);
            this.list = data;

        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            // Reuses the recycled row and its holder when the grid offers one, and inflates and
            // tags a new row only on first use.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.item_region, null);
                holder.ItemContainer = convertView.findViewById(R.id.ItemContainer);
                holder.ItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.ItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            final RegionEntity item = list.get(position);
            holder.ItemTitle.setText(item.getName());
            holder.ItemContainer.setTag(item);
            // The image tag is derived from the region id, for example "img_" plus id, so click
            // handlers can find a row's check mark with findViewWithTag.
            holder.ItemImage.setTag("img_" + item.getId());
            if (item.isChecked()) {
                holder.ItemImage.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.ItemImage.setVisibility(View.GONE);
            }
            // The listener is set again on every bind, so a recycled row never keeps the listener
            // of an earlier item.
            holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegionService service = new RegionService();
                    RegionEntity entity = (RegionEntity) v.getTag();
                    service.updateChecked(entity.getId(), true);
                    // Check marks are cleared only on rows currently attached to either grid.
                    // Entries whose rows have been scrolled away keep their in-memory checked
                    // flag.
                    for (RegionEntity item2 : list) {
                        ImageView imgChecked = listView.findViewWithTag("img_" + item2.getId());
                        if (imgChecked != null) {
                            item2.setChecked(false);
                            imgChecked.setVisibility(View.GONE);
                        }
                        ImageView imgChecked2 = listView2.findViewWithTag("img_" + item2.getId());
                        if (imgChecked2 != null) {
                            item2.setChecked(false);
                            imgChecked2.setVisibility(View.GONE);
                        }
                    }
                     item.setChecked(true);
                    // v is the container, and the check image must be inside it for this lookup to
                    // succeed.
                    v.findViewWithTag("img_" + entity.getId()).setVisibility(View.VISIBLE);
                    if (entity.getLevel() == 2) {
                        // Keeps tab 0 and removes the rest. The loop always removes index 1: with
                        // 2 tabs it runs once, leaving only tab 0.
                        indicator.getTabAt(0).setText(entity.getName()).setTag(entity.getParentid());
                        final int size = indicator.getTabCount();
                        for (int i = 1; i < size; i++) {
                            indicator.removeTabAt(1);
                        }
                        // Passing true selects the new tab, which makes the listener hide the
                        // level-2 grid and show the children loaded next.
                        indicator.addTab(indicator.newTab().setText("请选择").setTag(entity.getId()), true);
                        List<RegionEntity> data = service.getFromDB(entity.getId());
                        listView2.setAdapter(new ThisAdapter(data));
                    }
                    else
                    if (entity.getLevel() == 3) {
                        // A level-3 grid is filled only after a second tab exists, so index 1 is
                        // present here.
                        indicator.getTabAt(1).setText(entity.getName());
                        if (callback!=null) {
                            // The title sent back comes from getTitle, while the tabs and rows
                            // display getName.
                            callback.callback(entity.getId(),entity.getTitle());
                        }
                        RegionDialog.this.dismiss();
                    }
                }
            });
            return convertView;
        }
    }
    /**
     * The callback fires only for a level-3 pick, just before the sheet is dismissed.
     */
    public interface onCallback {
        public void callback(String id, String title);
    }
}
