/*
 * Builds the home screen list. Each ProductsEntity's id picks one of seven row layouts, and the
 * products shown in table and menu rows come from the map given to setMaps, not from the row
 * entity. getView resolves the type, recycles or inflates the matching holder, and then binds the
 * row. The banner row goes to ProductViewPagerService, the category row wires four tiles to
 * startProductsActivity, types 2 to 5 fill a three-column table through createViews, and type 6
 * fills up to two menu tiles. The list is shared with the superclass, while getCount and getItem
 * read it directly.
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.squareup.picasso.Transformation;
import com.viewpagerindicator.CirclePageIndicator;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.activity.ProductsActivity;
import com.elrifen.app.activity.ProductsDetailActivity;
import com.elrifen.app.activity.ProductsMenuActivity;
import com.elrifen.app.entitys.ProductsEntity;
import com.elrifen.app.service.ProductViewPagerService;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.roundedimageview.RoundedTransformationBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * 首页商品列表。
 */
@SuppressLint("InflateParams")
public class ProductsHomeAdapter extends ArrayAdapter<ProductsEntity> {
	/**
	 * Each constant equals the item id that selects it. TYPE_ITEM_COUNT must stay one above the
	 * largest type.
	 */
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_TEA = 1;
	private static final int TYPE_BOUTIQUE = 2;
	private static final int TYPE_BOUTIQUE2 = 3;
	private static final int TYPE_HOT = 4;
	private static final int TYPE_HOT2 = 5;
	private static final int TYPE_CONTENT = 6;
	private static final int TYPE_ITEM_COUNT = 7;
	
	private List<ProductsEntity> list;
	private LayoutInflater layoutInflater;
	private BaseActivity thisActivity;
	
	/**
	 * Kept for ProductViewPagerService, which receives the fragment on each banner bind.
	 */
	private Fragment thisFragment;
	/**
	 * Despite its name, this holds the side of a type 6 tile, not the full screen width.
	 */
	private int screenWidth = 0;
	
	/**
	 * One rounded-corner transformation, with 8dp corners and no oval, shared by every table
	 * thumbnail.
	 */
	private Transformation mTransformation;
	
	/**
	 * Stays null until setMaps is called.
	 */
	private HashMap<String, List<ProductsEntity>> map;
	
	public ProductsHomeAdapter(Fragment thisFragment, List<ProductsEntity> list) {
		// The fragment must already be attached: getActivity supplies the context, and the cast
		// below requires a BaseActivity.
		super(thisFragment.getActivity(), 0, list);
		this.thisFragment = thisFragment;
		this.list = list;
		thisActivity = (BaseActivity) thisFragment.getActivity();
		layoutInflater = LayoutInflater.from(thisActivity);
		// Side of the square images in type 6 rows: half the screen width minus 14dp. For example,
		// a screen width of 1080 and dip2px(14) of 42 gives 540 - 42 = 498.
		screenWidth = WYUtils.getScreenWidth() / 2 - WYUtils.dip2px(14);
		
		mTransformation = new RoundedTransformationBuilder()
        .cornerRadiusDp(8)
        .oval(false)
        .build();
	}

	/**
	 * Must be set before the first getView of any type 2 to 6 row, since those branches read the
	 * map without a null check.
	 */
	public void setMaps(HashMap<String, List<ProductsEntity>> map) {
		this.map = map;
	}
	
	@Override
	public int getCount() {
		// Reads the same list the superclass holds, so the count follows changes made through
		// either.
		return list.size();
	}

	@Override
	public ProductsEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id, so ids are not tied to the products themselves.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_ITEM_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The entity id doubles as the view type and is parsed as a decimal int, so every id must
		// be one of "0" to "6". A non-numeric id throws NumberFormatException, and a value of 7 or
		// more breaks the recycler, which only allows types below getViewTypeCount().
		return Integer.valueOf(list.get(position).getId());
	}
	
	/* 
	 * 条目 id 即视图类型:
	 0 轮播图;
	 1 分类入口;
	 2、4 带标题的商品表;
	 3、5 商品表;
	 6 菜单条目。
	 
	 hashmap: <id, List<ProductsEntity>>,类型 6 以 position 为键。
	 */

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// itemHolder is final, so every path through the switch, including default, assigns it
		// exactly once.
		final ItemHolder itemHolder;
		TeaViewHolder teaViewHolder;
		BoutiqueHolder boutiqueHolder;
		HotHolder	hotHolder;
		BoutiqueHolder2	boutiqueHolder2;
		HotHolder2	hotHolder2;
		TitleViewHolder titleHolder;
		// The ListView only hands back a convertView inflated for the same view type, so each case
		// can cast the recycled tag to its own holder.
		switch (getItemViewType(position)) {
		case TYPE_TEA:
			if (convertView == null) {
				teaViewHolder = new TeaViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_product_tea, null);
				teaViewHolder.layout1 = convertView.findViewById(R.id.layout1);
				teaViewHolder.layout2 = convertView.findViewById(R.id.layout2);
				teaViewHolder.layout3 = convertView.findViewById(R.id.layout3);
				teaViewHolder.layout4 = convertView.findViewById(R.id.layout4);
				convertView.setTag(teaViewHolder);
			} else {
				teaViewHolder = (TeaViewHolder) convertView.getTag();
			}
			// Every case assigns all seven holders so they are definitely assigned before the
			// branches below. Only the holder matching the current type is non-null.
			boutiqueHolder = null;
			hotHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			itemHolder = null;
			titleHolder = null;
			break;
		case TYPE_BOUTIQUE:
			if (convertView == null) {
				boutiqueHolder = new BoutiqueHolder();
				convertView = layoutInflater.inflate(R.layout.item_product_boutique, null);
				boutiqueHolder.layout = convertView.findViewById(R.id.layout);
				boutiqueHolder.layoutTable = (TableLayout) convertView.findViewById(R.id.layoutTable);
				convertView.setTag(boutiqueHolder);
			} else {
				boutiqueHolder = (BoutiqueHolder) convertView.getTag();
			}
			teaViewHolder = null;
			hotHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			itemHolder = null;
			titleHolder = null;
			break;
		case TYPE_HOT:
			if (convertView == null) {
				hotHolder = new HotHolder();
				convertView = layoutInflater.inflate(R.layout.item_product_hot, null);
				hotHolder.layout = convertView.findViewById(R.id.layout);
				hotHolder.layoutTable = (TableLayout) convertView.findViewById(R.id.layoutTable);
				convertView.setTag(hotHolder);
			} else {
				hotHolder = (HotHolder) convertView.getTag();
			}
			teaViewHolder = null;
			boutiqueHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			itemHolder = null;
			titleHolder = null;
			break;
		case TYPE_HOT2:
			if (convertView == null) {
				hotHolder2 = new HotHolder2();
				convertView = layoutInflater.inflate(R.layout.item_product_hotitem, null);
				hotHolder2.layoutTable = (TableLayout) convertView.findViewById(R.id.layoutTable);
				convertView.setTag(hotHolder2);
			} else {
				hotHolder2 = (HotHolder2) convertView.getTag();
			}
			teaViewHolder = null;
			boutiqueHolder = null;
			boutiqueHolder2 = null;
			hotHolder = null;
			itemHolder = null;
			titleHolder = null;
			break;
		case TYPE_BOUTIQUE2:
			if (convertView == null) {
				boutiqueHolder2 = new BoutiqueHolder2();
				convertView = layoutInflater.inflate(R.layout.item_product_hotitem, null);
				boutiqueHolder2.layoutTable = (TableLayout) convertView.findViewById(R.id.layoutTable);
				convertView.setTag(boutiqueHolder2);
			} else {
				boutiqueHolder2 = (BoutiqueHolder2) convertView.getTag();
			}
			teaViewHolder = null;
			boutiqueHolder = null;
			hotHolder = null;
			hotHolder2 = null;
			itemHolder = null;
			titleHolder = null;
			break;
		case TYPE_CONTENT:
			if (convertView == null) {
				itemHolder = new ItemHolder();
				convertView = layoutInflater.inflate(R.layout.item_product_item, null);
				itemHolder.layout1 = convertView.findViewById(R.id.layout1);
				itemHolder.layout2 = convertView.findViewById(R.id.layout2);
				itemHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
				itemHolder.title2 = (TextView) convertView.findViewById(R.id.title2);
				itemHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
				itemHolder.text2 = (TextView) convertView.findViewById(R.id.text2);
				itemHolder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				itemHolder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			teaViewHolder = null;
			boutiqueHolder = null;
			hotHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			titleHolder = null;
			break;
		case TYPE_TITLE:
			if (convertView == null) {
				titleHolder = new TitleViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_product_title, null);
				titleHolder.mContainer = (RelativeLayout) convertView.findViewById(R.id.container);
				titleHolder.mViewPager = (ViewPager) convertView.findViewById(R.id.pager10);
				titleHolder.mIndicator = (CirclePageIndicator) convertView.findViewById(R.id.indicator10);
				convertView.setTag(titleHolder);
			} else {
				titleHolder = (TitleViewHolder) convertView.getTag();
			}
			teaViewHolder = null;
			boutiqueHolder = null;
			hotHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			itemHolder = null;
			break;
		// Reached only for a type outside the seven constants, in which case every holder stays
		// null.
		default:
			teaViewHolder = null;
			boutiqueHolder = null;
			hotHolder = null;
			boutiqueHolder2 = null;
			hotHolder2 = null;
			itemHolder = null;
			titleHolder = null;
			break;
		}
		
		if (list.size() < position) return null;
		final ProductsEntity product = list.get(position);
		
		// The banner container gets a fixed height of 200dp, and the pager is attached again on
		// every bind.
		if (getItemViewType(position) == TYPE_TITLE) {
			// New params are set on every bind, which gives the banner container its 200dp height
			// even on a recycled row.
			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WYUtils.dip2px(200));
			titleHolder.mContainer.setLayoutParams(layoutParam);
			// The pager and indicator are handed over again on every bind, and the service fills
			// them for this fragment.
			ProductViewPagerService.getInstance().setViewPager(thisFragment, titleHolder.mViewPager, titleHolder.mIndicator);
		} else if (getItemViewType(position) == TYPE_TEA) {
			// Listeners are set on every bind, so a recycled row never keeps handlers from an
			// earlier position. Each tile opens the product list filtered by its type name.
			teaViewHolder.layout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProductsActivity("茶");
				}
			});
			// Like the first tile, each tile passes a fixed type name that ends up in the
			// "typename" extra.
			teaViewHolder.layout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProductsActivity("器");
				}
			});
			teaViewHolder.layout3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProductsActivity("茶食");
				}
			});
			teaViewHolder.layout4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startProductsActivity("茶护");
				}
			});
		} else if (getItemViewType(position) == TYPE_BOUTIQUE) {
			// Types 2 to 5 look up their products by the row's id, so the map keys are "2" to "5".
			createViews(boutiqueHolder.layout, boutiqueHolder.layoutTable, map.get(product.getId()));
		} else if (getItemViewType(position) == TYPE_HOT) {
			// A missing key gives null, and createViews then hides the whole hot section.
			createViews(hotHolder.layout, hotHolder.layoutTable, map.get(product.getId()));
		} else if (getItemViewType(position) == TYPE_BOUTIQUE2) {
			createViews(boutiqueHolder2.layoutTable, map.get(product.getId()));
		} else if (getItemViewType(position) == TYPE_HOT2) {
			createViews(hotHolder2.layoutTable, map.get(product.getId()));
		} else {
			// Type 6 rows are keyed by list position as text. For example, the row at position 7
			// reads map.get("7"). Only the first two entries are shown.
			List<ProductsEntity> productList = map.get(""+position);
			if (productList != null && productList.size() > 0) {
				// Captured as a final local so the click listener opens this entry even after the
				// row is rebound.
				final ProductsEntity product1 = productList.get(0);
				itemHolder.layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(thisActivity, ProductsMenuActivity.class);
						// The entry's memo travels as "menucode" and its id as "menuid".
						i.putExtra("menucode", product1.getMemo());
						i.putExtra("menuid", product1.getId());
						thisActivity.startActivity(i);
					}
				});
				itemHolder.title1.setText(product1.getTitle());
				itemHolder.text1.setText(product1.getContents());
				
				new FileHelper().loadImage(thisActivity, itemHolder.image1, product1.getImgurl(), R.drawable.icon_product_default);
				ViewGroup.LayoutParams layoutParams = itemHolder.image1.getLayoutParams();
				// The image is forced square at the precomputed half-screen side.
				layoutParams.width = screenWidth;
				// Both sides use the same value, so the image is forced square.
				layoutParams.height = screenWidth;
				itemHolder.image1.setLayoutParams(layoutParams);
			}
				
				
			if (productList != null && productList.size() > 1) {
				// Set back to VISIBLE on each bind because a recycled row may have hidden the slot
				// before.
				itemHolder.layout2.setVisibility(View.VISIBLE);
				
				final ProductsEntity product2 = productList.get(1);
				itemHolder.layout2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(thisActivity, ProductsMenuActivity.class);
						i.putExtra("menucode", product2.getMemo());
						i.putExtra("menuid", product2.getId());
						thisActivity.startActivity(i);
					}
				});
				itemHolder.title2.setText(product2.getTitle());
				itemHolder.text2.setText(product2.getContents());
				
				new FileHelper().loadImage(thisActivity, itemHolder.image2, product2.getImgurl(), R.drawable.icon_product_default);
				ViewGroup.LayoutParams layoutParams = itemHolder.image2.getLayoutParams();
				layoutParams.width = screenWidth;
				layoutParams.height = screenWidth;
				itemHolder.image2.setLayoutParams(layoutParams);
			} else {
				// INVISIBLE rather than GONE keeps the empty second slot's space, so the first
				// item stays in the left half.
				itemHolder.layout2.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * 启动商品列表界面。
	 */
	private void startProductsActivity(String type) {
		// type is put in the "typename" extra; the More buttons pass an empty name.
		Intent intent = new Intent(thisActivity, ProductsActivity.class);
		intent.putExtra("typename", type);
		thisActivity.startActivity(intent);
	}

	/**
	 * 构造商品列表。
	 */
	private void createViews(TableLayout tableLayout, List<ProductsEntity> list) {
		// Cleared first so a recycled row does not collect tables from earlier binds.
		tableLayout.removeAllViews();
		
		if (list == null || list.size() == 0) {
			// Only the table is hidden here; the section around it stays visible.
			tableLayout.setVisibility(View.GONE);
			return;
		}
		
		// Set back to VISIBLE because a recycled row may have been hidden before.
		tableLayout.setVisibility(View.VISIBLE);
		
		// Cell image side is a third of the screen minus 15dp. For example, 1080 / 3 = 360, and
		// 360 - 45 = 315 when dip2px(15) is 45.
		int screenWidth = WYUtils.getScreenWidth() / 3 - WYUtils.dip2px(15);
		// The local screenWidth above shadows the field of the same name. tablerow is created on
		// the first pass because i starts at 0.
		TableRow tablerow = null;
		int i = 0;
		for(final ProductsEntity product : list) {
			// Each cell is inflated with no parent, so the layout's root size attributes do not
			// apply.
			View v = LayoutInflater.from(thisActivity).inflate(R.layout.item_home_product, null);
			AQuery q = new AQuery(v);
			ImageView thumbnail = (ImageView) v.findViewById(R.id.ItemImage);
			q.find(R.id.ItemTitle).text(product.getTitle());
			q.find(R.id.ItemText).text("￥" + WYUtils.numberFormat(product.getPrice()));
			
			// This overload also takes the shared transformation, which rounds the thumbnail's
			// corners.
			new FileHelper().loadImage(thisActivity, thumbnail, product.getImgurl(), R.drawable.icon_product_default,
					mTransformation
					);
			
			// The false argument means the computed size is given in pixels, not in dp.
			q.find(R.id.ItemImage).width(screenWidth, false);
			q.find(R.id.ItemImage).height(screenWidth, false);
			
			// A new row starts at every index divisible by 3. Rows that reach three cells are
			// attached when the index leaves remainder 2.
			if (i % 3 == 0) {
				tablerow = new TableRow(thisActivity);
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
					intent.putExtra("id", product.getId());
					thisActivity.startActivity(intent);
				}
			});
			// A cell goes into the current row before that row is attached, so a finished row
			// reaches the table only with all three cells.
			tablerow.addView(v);
			
			if (i % 3 == 2) {
				tableLayout.addView(tablerow);
			}
			i ++;
		}
		// 最后一个商品的下标
		i --;
		// This is always true here, because an empty list returned before the loop.
		if (list.size() > 0) {
			// For example, five products leave i at 4, and 4 % 3 is 1. The loop then adds one
			// blank View at column 2 and attaches the partial row. With three products i is 2, and
			// that row was already attached inside the loop.
			if (i%3 != 2) {
				for(int j=i%3+1; j<3; j++) {
					tablerow.addView(new View(thisActivity));
				}
				tableLayout.addView(tablerow);
			}
		}
	}

	/**
	 * Same three-per-row table as the two-argument form. Here an empty or null list hides the
	 * whole section, header included, instead of just the table.
	 */
	private void createViews(View viewLayout, TableLayout tableLayout, List<ProductsEntity> list) {
		// Cleared first so rows from an earlier bind do not pile up in a recycled row.
		tableLayout.removeAllViews();
		
		// Here a missing list hides the header together with the table.
		if (list == null || list.size() == 0) {
			viewLayout.setVisibility(View.GONE);
			return;
		}
		
		viewLayout.setVisibility(View.VISIBLE);
		
		AQuery q = new AQuery(viewLayout);
		// Both More buttons open the product list with an empty type name.
		q.find(R.id.layoutBMore).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProductsActivity("");
			}
		});
		q.find(R.id.layoutHotMore).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProductsActivity("");
			}
		});
		
		// Same cell size as the two-argument form: a third of the screen minus 15dp, in pixels.
		int screenWidth = WYUtils.getScreenWidth() / 3 - WYUtils.dip2px(15);
		TableRow tablerow = null;
		int i = 0;
		for(final ProductsEntity product : list) {
			View v = LayoutInflater.from(thisActivity).inflate(R.layout.item_home_product, null);
			AQuery aq = new AQuery(v);
			ImageView thumbnail = (ImageView) v.findViewById(R.id.ItemImage);
			aq.find(R.id.ItemTitle).text(product.getTitle());
			aq.find(R.id.ItemText).text("￥" + WYUtils.numberFormat(product.getPrice()));
			
			new FileHelper().loadImage(thisActivity, thumbnail, product.getImgurl(), R.drawable.icon_product_default,
					mTransformation
					);
			
			aq.find(R.id.ItemImage).width(screenWidth, false);
			aq.find(R.id.ItemImage).height(screenWidth, false);
			
			// Rows are built and padded exactly as in the two-argument form: a new row at every
			// third product, with blank Views filling a short last row.
			if (i % 3 == 0) {
				tablerow = new TableRow(thisActivity);
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisActivity, ProductsDetailActivity.class);
					intent.putExtra("id", product.getId());
					thisActivity.startActivity(intent);
				}
			});
			tablerow.addView(v);
			
			if (i % 3 == 2) {
				tableLayout.addView(tablerow);
			}
			i ++;
		}
		// 最后一个商品的下标
		i --;
		// Always true here, since an empty list returned early; the padding below completes a last
		// row of one or two products.
		if (list.size() > 0) {
			if (i%3 != 2) {
				for(int j=i%3+1; j<3; j++) {
					tablerow.addView(new View(thisActivity));
				}
				tableLayout.addView(tablerow);
			}
		}
	}
	
	/**
	 * Holds the banner container and the pager with its indicator, looked up once when the row is
	 * inflated.
	 */
	class TitleViewHolder {
		public RelativeLayout mContainer;
		public CirclePageIndicator mIndicator;
		public ViewPager mViewPager;
	}

	/**
	 * Two side-by-side menu tiles. Slot 2 is hidden with INVISIBLE when the list for the position
	 * has fewer than two entries.
	 */
	class ItemHolder {
		public View layout1;
		public View layout2;
		public TextView title1;
		public TextView title2;
		public TextView text1;
		public TextView text2;
		public ImageView image1;
		public ImageView image2;
	}

	/**
	 * The four category tiles, each clickable through startProductsActivity.
	 */
	class TeaViewHolder {
		public View layout1;
		public View layout2;
		public View layout3;
		public View layout4;
	}
	
	/**
	 * layout is the whole section, which the three-argument createViews hides when its list is
	 * empty.
	 */
	class BoutiqueHolder {
		public View layout;
		public TableLayout layoutTable;
	}
	
	/**
	 * BoutiqueHolder2 and HotHolder2 both inflate item_product_hotitem and differ only in which
	 * view type they belong to.
	 */
	class BoutiqueHolder2 {
		public TableLayout layoutTable;
	}
	
	/**
	 * Same fields as BoutiqueHolder, kept separate so a recycled hot row never casts to the
	 * boutique holder.
	 */
	class HotHolder {
		public View layout;
		public TableLayout layoutTable;
	}
	
	class HotHolder2 {
		public TableLayout layoutTable;
	}
	
	
	
}
