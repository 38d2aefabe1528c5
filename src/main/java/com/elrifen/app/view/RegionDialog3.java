/*
 * Shows a bottom sheet for picking a region down a chain of levels 2, 3 and 4. It uses three
 * stacked grids, and a scrollable tab strip switches between them so that one grid is visible at a
 * time. The constructor reads the starting region from RegionService, marks that region and its
 * ancestors checked, and adds one tab and one filled grid for each level of that chain. Each tap
 * in a grid, handled by ThisAdapter, marks the tapped entry, refills the next grid with its
 * children and moves the tabs forward. A tap on a level-4 region reports its id and title through
 * onCallback and closes the sheet, so setOnCallback must be called before that tap for the result
 * to be delivered.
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

public class RegionDialog3 {
    private Activity thisActivity;
    private QMUIBottomSheet dialog;
    /**
     * Receives the final level-4 pick; it may be null, and then the sheet just closes.
     */
    private onCallback callback;
    /**
     * Grids for tab positions 0, 1 and 2. Tab selection and the click handler look rows up in them
     * by tag.
     */
    private GridView listView;
    private GridView listView2;
    private GridView listView3;
    private TabLayout indicator;

    public void setOnCallback(onCallback callback) {
        this.callback = callback;
    }

    public void show() {
        if (dialog != null) dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * regionId may name no region, which yields the same single placeholder tab as a level-2 id.
     */
    public RegionDialog3(Activity thisActivity, final String regionId) {
        RegionService das = new RegionService();
        // This runs before any region of the starting chain is marked, so the updateChecked(id,
        // true) calls below come after it.
        das.updateChecked(false);
        this.thisActivity = thisActivity;

        dialog = new QMUIBottomSheet(thisActivity);
        final View view = LayoutInflater.from(thisActivity).inflate(R.layout.item_region_selector3, null);
        listView = view.findViewById(R.id.listView);
        listView2 = view.findViewById(R.id.listView2);
        listView3 = view.findViewById(R.id.listView3);
        indicator = view.findViewById(R.id.indicator);
        // Scrollable mode lets long region names in three tabs fit without squeezing.
        indicator.setTabMode(TabLayout.MODE_SCROLLABLE);

        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 2 and above all show the third grid.
                if (tab.getPosition() == 0) {
                    listView.setVisibility(View.VISIBLE);
                    listView2.setVisibility(View.GONE);
                    listView3.setVisibility(View.GONE);
                }else if (tab.getPosition() == 1) {
                    listView.setVisibility(View.GONE);
                    listView2.setVisibility(View.VISIBLE);
                    listView3.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    listView2.setVisibility(View.GONE);
                    listView3.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The sheet's content is 70% of the screen height; on a 1920-pixel-tall display that is
        // 1920 * 70 / 100 = 1344 pixels.
        dialog.addContentView(view, new QMUIPriorityLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.thisActivity.getResources().getDisplayMetrics().heightPixels * 70 / 100));

        // The first grid starts visible even before any tab selection fires.
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.GONE);
        listView3.setVisibility(View.GONE);

        RegionService regionService = new RegionService();
        RegionEntity region = regionService.getRegion(regionId);
        // Tabs are rebuilt from the starting region, so tab positions line up with the grid
        // positions used by the listener above.
        indicator.removeAllTabs();
        if (region != null && region.getLevel() != 2) {
            // For a level-3 start, tab 0 shows the parent with all level-2 regions in grid 1, and
            // tab 1 shows the region with its siblings (the parent's children) in grid 2.
            if (region.getLevel() == 3) {
                regionService.updateChecked(region.getId(), true);
                RegionEntity region2 = regionService.getRegion(region.getParentid());
                if (region2 != null) {
                    regionService.updateChecked(region2.getId(), true);

                    indicator.addTab(indicator.newTab().setText(region2.getName()).setTag(region2.getId()));
                    List<RegionEntity> regions = regionService.getRegionByLevel(2);
                    listView.setAdapter(new ThisAdapter(regions));

                    indicator.addTab(indicator.newTab().setText(region.getName()).setTag(region.getId()));
                    List<RegionEntity> regions2 = regionService.getFromDB(region2.getId());
                    listView2.setAdapter(new ThisAdapter(regions2));
                }
            }
            // For a level-4 start, the chain is region, parent (region2) and grandparent
            // (region3). Tab 0 shows the grandparent with all level-2 regions, tab 1 shows the
            // parent with the grandparent's children, and tab 2 shows the region with the parent's
            // children.
            if (region.getLevel() == 4) {
                regionService.updateChecked(region.getId(), true);
                RegionEntity region2 = regionService.getRegion(region.getParentid());
                if (region2 != null) {
                    regionService.updateChecked(region2.getId(), true);
                    RegionEntity region3 = regionService.getRegion(region2.getParentid());
                    if (region3 != null) {
                        regionService.updateChecked(region3.getId(), true);

                        indicator.addTab(indicator.newTab().setText(region3.getName()).setTag(region3.getId()));
                        List<RegionEntity> regions = regionService.getRegionByLevel(2);
                        listView.setAdapter(new ThisAdapter(regions));
                    }

                    // If the grandparent lookup returns null, its tab is skipped, and the parent's
                    // tab then sits at position 0.
                    indicator.addTab(indicator.newTab().setText(region2.getName()).setTag(region2.getId()));
                    List<RegionEntity> regions2 = regionService.getFromDB(region2.getParentid());
                    listView2.setAdapter(new ThisAdapter(regions2));

                    indicator.addTab(indicator.newTab().setText(region.getName()).setTag(region.getId()));
                    List<RegionEntity> regions3 = regionService.getFromDB(region2.getId());
                    listView3.setAdapter(new ThisAdapter(regions3));
                }
            }
        } else {
            if (region != null)
                regionService.updateChecked(region.getId(), true);

            // For a null or level-2 start there is one untagged placeholder tab, and only the top
            // grid is filled.
            indicator.addTab(indicator.newTab().setText("请选择"));
            List<RegionEntity> regions = regionService.getRegionByLevel(2);
            listView.setAdapter(new ThisAdapter(regions));
        }
    }

    /**
     * Binds RegionEntity rows to item_region and handles taps. The list is kept so the click
     * handler can clear the marks of every entry in the same grid.
     */
    private class ThisAdapter extends ArrayAdapter<RegionEntity> {
        private List<RegionEntity> list;

        public ThisAdapter(List<RegionEntity> list) {
            // Resource 0 is passed because getView inflates its own layout.
            super(thisActivity, 0, list);
            this.list = list;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder; new rows inflate the layout and store a holder
            // in the view's tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(thisActivity).inflate(R.layout.item_region, null);
                holder.ItemContainer = view.findViewById(R.id.ItemContainer);
                holder.ItemTitle = view.findViewById(R.id.ItemTitle);
                holder.ItemImage = view.findViewById(R.id.ItemImage);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final RegionEntity item = list.get(position);

            holder.ItemTitle.setText(item.getName());
            // Tags are reset on every bind because recycled rows would otherwise keep a previous
            // entry's tags. The container carries the entity, which onClick reads back.
            holder.ItemContainer.setTag(item);
            // The "img_" + id tag lets findViewWithTag locate an entry's check mark in any grid.
            // An id of 12, for example, gives the tag "img_12".
            holder.ItemImage.setTag("img_" + item.getId());

            if (item.isChecked())
                holder.ItemImage.setVisibility(View.VISIBLE);
            else
                holder.ItemImage.setVisibility(View.GONE);
            holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegionService regionService = new RegionService();
                    RegionEntity region = (RegionEntity) v.getTag();
                    // The choice is saved through the service before the on-screen marks change.
                    regionService.updateChecked(region.getId(), true);

                    // findViewWithTag only finds rows currently attached to a grid, so entries
                    // scrolled off screen keep their checked flag until rebound.
                    for (RegionEntity entity: list) {
                        View checkedView = listView.findViewWithTag("img_" + entity.getId());
                        if (checkedView != null) {
                            entity.setChecked(false);
                            checkedView.setVisibility(View.GONE);
                        }

                        View checkedView2 = listView2.findViewWithTag("img_" + entity.getId());
                        if (checkedView2 != null) {
                            entity.setChecked(false);
                            checkedView2.setVisibility(View.GONE);
                        }

                        View checkedView3 = listView3.findViewWithTag("img_" + entity.getId());
                        if (checkedView3 != null) {
                            entity.setChecked(false);
                            checkedView3.setVisibility(View.GONE);
                        }
                    }
                    // item and region refer to the same entry here, because the container's tag
                    // was set to item when the row was bound.
                    item.setChecked(true);
                    // The search runs inside the tapped container, where the image view was found
                    // when the holder was built.
                    View img = v.findViewWithTag("img_" + region.getId());
                    img.setVisibility(View.VISIBLE);

                    // The chosen tab's tag holds the parent id, and the next tab's tag holds the
                    // chosen id. Choosing a level-2 region refills grid 2 with its children and
                    // moves to tab 1, creating that tab if needed; the old chain's level-3 tab goes.
                    if (region.getLevel() == 2) {
                        indicator.getTabAt(0).setText(region.getName()).setTag(region.getParentid());
                        if (indicator.getTabCount() < 2)
                            indicator.addTab(indicator.newTab().setText("请选择").setTag(region.getId()), true);
                        else
                            indicator.getTabAt(1).setText("请选择").setTag(region.getId()).select();
                        // This drops any level-3 tab left over from an earlier chain, so a new
                        // level-2 pick leaves exactly two tabs.
                        if (indicator.getTabCount() > 2)
                            indicator.removeTabAt(2);

                        List<RegionEntity> regions2 = regionService.getFromDB(region.getId());
                        listView2.setAdapter(new ThisAdapter(regions2));
                    } else if (region.getLevel() == 3) {
                        // Picking level 3 renames tab 1 and moves to tab 2, creating it if needed.
                        // Adding or selecting a tab triggers the listener, which shows grid 3.
                        indicator.getTabAt(1).setText(region.getName()).setTag(region.getParentid());
                        if (indicator.getTabCount() < 3)
                            indicator.addTab(indicator.newTab().setText("请选择").setTag(region.getId()), true);
                        else
                            indicator.getTabAt(2).setText("请选择").setTag(region.getId()).select();

                        List<RegionEntity> regions3 = regionService.getFromDB(region.getId());
                        listView3.setAdapter(new ThisAdapter(regions3));
                    } else if (region.getLevel() == 4) {
                        // A level-4 pick ends the flow; the third tab just shows the name before
                        // the sheet closes.
                        indicator.getTabAt(2).setText(region.getName());
                        if (callback != null)
                            callback.callback(region.getId(), region.getTitle());
                        dismiss();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Implemented by callers to receive the chosen region's id and title.
     */
    public interface onCallback {
        void callback(String Id, String Title);
    }
}
