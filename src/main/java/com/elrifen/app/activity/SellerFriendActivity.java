/*
 * Shows a paged, pull-to-refresh list of members, lets the user search it, and lets the user
 * freeze, unfreeze or rename a member. On open, a counts header is fetched and added to the list,
 * and only then is the first page loaded. Each page arrives in a network callback that fills
 * currentData and posts a message to mHandler, which attaches or refreshes the adapter and picks
 * the pull modes. Row actions in ThisAdapter post a change, then refetch that one member and patch
 * its entity in place. isLoading, pageIndex and pageCount are shared by the pull listeners, the
 * search dialog and loadData.
 */
package com.elrifen.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.adapter.ViewHolder;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.entitys.MessageEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.service.NewsService;
import com.elrifen.app.utils.DateTime;
import com.elrifen.app.utils.FileHelper;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;
import com.elrifen.app.view.DragView;
import com.elrifen.app.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state: currentData is the list the adapter shows, while currentDataTemp holds each parsed
 * page until it is merged.
 */
public class SellerFriendActivity extends BaseActivity {

	/**
	 * The list view supplies both the pull-down and pull-up gestures, and its mode decides which
	 * of them are enabled.
	 */
	private PullToRefreshListView listView;
	/**
	 * The 1-based page to request next; it is rolled back by one when a request fails.
	 */
	private int pageIndex = 1; // 当前页码
	private int pageSize = 10; // 每页数量
	/**
	 * Comes from the last successful response and is compared with pageIndex to turn off pull-up
	 * on the final page.
	 */
	private int pageCount = 0; // 总页数
	/**
	 * Set true while a member-page request is in flight, so that loadData and the pull listeners
	 * do not start a second one.
	 */
	private boolean isLoading = false;

	/** 消息内容填充 */
	private List<MessageEntity> currentData = new ArrayList<>();
	/**
	 * Cleared at the start of every successful parse, so it holds just one page and is then
	 * appended to currentData.
	 */
	private List<MessageEntity> currentDataTemp = new ArrayList<>();
	private ThisAdapter adapter;
	/**
	 * Sent as "searchkey" with every page request; it stays in force for later refreshes and pages
	 * until a new search replaces it.
	 */
	private String searchKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seller_friend);

		// 列表数据
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// Sizes the status-bar spacer view to the device's status bar height so the top bar sits
		// below it.
		aQuery.find(R.id.status_bar).height(WYUtils.getStatusBarHeight(thisActivity), false);

		// 上下拉刷新
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// A pull while a page is in flight waits for that page instead of moving pageIndex.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Blanks the library's last-updated text on each pull-down.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
				if (!isLoading) {
					pageIndex = 1;
					loadData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
					pageIndex++;
					loadData();
				}
			}
		});

		// Manager sessions get a different colour on the status-bar spacer and the top bar; other
		// sessions keep the layout's colours.
		if (UserSessionInfo.getInstance().isManager()) {
			aQuery.find(R.id.status_bar).background(R.color.colorManager);
			aQuery.find(R.id.topBar).background(R.color.colorManager);
		}

		// 返回
		aQuery.find(R.id.buttonBack).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 回到顶部
		aQuery.find(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title jumps to the first list row; the header view, when present,
				// sits above it.
				listView.getRefreshableView().setSelection(0);
			}
		});

		// 搜索
		aQuery.find(R.id.txtSearch).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog();
			}
		});

		// Starts the chain header -> first page; loadData is reached from the header callback, not
		// from here.
		loadHeader();
	}

	// 消息响应
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// This Handler has no Looper argument, so it binds to the thread that creates the activity
		// and runs these UI updates there.
		@Override
		public void handleMessage(Message msg) {
			// 取消下拉刷新、上拉加载
			listView.onRefreshComplete();

			// -1 is posted by loadData on any failure and 0 on a parsed page; other values are
			// ignored.
			switch (msg.what) {
			case -1:
				WYUtils.showToast(thisActivity, "数据加载失败...");
				break;
			case 0:
				// The first successful page creates the adapter over currentData itself, so later
				// pages only need a notify.
				if (adapter == null) {
					adapter = new ThisAdapter(thisActivity, currentData);
					listView.setAdapter(adapter);
				} else {
					// An empty result (for example a search with no match) invalidates the list
					// instead of reporting a change.
					if (currentData.size() == 0) {
						adapter.notifyDataSetInvalidated();
					} else {
						adapter.notifyDataSetChanged();
					}
				}

				// Example: pageIndex 2 with pageCount 2 leaves pull-down only; pageIndex 1 with
				// pageCount 3 allows both; pageCount 0 also disables pull-up.
				if (pageIndex >= pageCount)
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				else
					listView.setMode(PullToRefreshBase.Mode.BOTH);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 加载头部
	 */
	private void loadHeader() {
		// The dialog shown here is hidden in loadData's callback, after the first page has been
		// requested and answered.
		showProgressDialog("正在加载...");

		final Map<String, Object> argument = new HashMap<>();
		// 数据提交
		new NetWorkService(thisActivity).ajax("https://app.teashop.example/App/GetOrdersCount", argument, new NetWorkService.Callback() {

			@Override
			public void callback(String url, String result, AjaxStatus status) {
				// Header failures are swallowed: a bad status, a non-"0" code or a parse error
				// just means no header is added.
				if (status.getCode() == 200) {
					try {
						JSONObject json = JSON.parseObject(result);
						if ("0".equals(JSONHelper.getString(json, "code"))) {
							// 加载
							View header = LayoutInflater.from(thisActivity).inflate(R.layout.activity_seller_friend_header, null);
							AQuery aq = new AQuery(header);
							aq.find(R.id.textFriend).text("" + JSONHelper.getInt(json, "friend"));
							aq.find(R.id.textFriends).text("全国星茶友总数：" + JSONHelper.getInt(json, "friendtotal") + "人");
							aq.find(R.id.textFriend100).text("所属区域星茶友人数占全国" + JSONHelper.getInt(json, "friend_100") + "%");
							RoundProgressBar roundProgressBar = (RoundProgressBar) header.findViewById(R.id.roundProgressBar101);
							roundProgressBar.setProgress(JSONHelper.getInt(json, "friend_100"));
							listView.getRefreshableView().addHeaderView(header);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs whatever the header outcome, so the list still loads; the header is
				// therefore added before mHandler first attaches the adapter.
				loadData();
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// A call made while a page is loading is dropped, including one from a new search.
		if (isLoading == true)
			return;

		isLoading = true;
		// 当前页数为0的话，设置为1，不填默认为1
		if (pageIndex < 1) {
			// Recovers from the rollback at the end of the callback: a failed first page leaves
			// pageIndex at 0, and the next load asks for page 1.
			pageIndex = 1;
		}

		Map<String, Object> argument = new HashMap<>();
		argument.put("pageindex", pageIndex);
		argument.put("pagesize", pageSize);
		// Status 1 is sent on every list request.
		argument.put("status", 1);
		argument.put("searchkey", searchKey);

		// 数据提交
		NetWorkService net = new NetWorkService(thisActivity);
		net.ajax("https://app.teashop.example/App/GetMembers", argument, new NetWorkService.Callback() {

			@Override
			public void callback(String url, String result, AjaxStatus status) {
				hideProgressDialog();
				listView.onRefreshComplete();
				// Cleared before the response is parsed, so a pull right after a failure can try
				// again.
				isLoading = false;

				// 结果处理
				boolean isError = true;
				if (status.getCode() == 200) {
					try {
						JSONObject json = JSON.parseObject(result);
						if ("0".equals(JSONHelper.getString(json, "code"))) {
							// The total comes from the response through NewsService with the same
							// page size, and it drives the mode choice in mHandler.
							pageCount = NewsService.getPageCount(json, pageSize);
							String data = JSONHelper.getString(json, "data");
							currentDataTemp.clear();

							JSONArray array = JSONArray.parseArray(data);
							for (int p = 0; p < array.size(); p++) {
								JSONObject item = (JSONObject) array.get(p);
								String memberId = JSONHelper.getString(item, "id");
								// Items without an id are skipped, so a page can add fewer than
								// pageSize rows.
								if (!TextUtils.isEmpty(memberId)) {
									MessageEntity entity = new MessageEntity();
									entity.setId(memberId);
									entity.setTitle(JSONHelper.getString(item, "username"));
									entity.setCreatetime(JSONHelper.getString(item, "createtime"));
									entity.setUserid(JSONHelper.getString(item, "userid"));
									entity.setImgurl(JSONHelper.getString(item, "imgurl"));
									entity.setTitle2(JSONHelper.getString(item, "nickname"));
									entity.setTypename(JSONHelper.getString(item, "regionname"));
									// The row entity reuses general fields: sortindex holds the
									// member status and parentid the mobile number;
									// updateMemberInfo must map fields the same way.
									entity.setSortindex(JSONHelper.getInt(item, "status"));
									entity.setParentid(JSONHelper.getString(item, "mobile"));
									currentDataTemp.add(entity);
								}
							}

							// Page 1 (a pull-down, a search or the first load) replaces the list;
							// any later page is appended to it.
							if (pageIndex == 1) {
								currentData.clear();
							}
							currentData.addAll(currentDataTemp);

							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);

							isError = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (isError == true) {
					// Example: if loading page 3 fails, pageIndex returns to 2, so the next
					// pull-up asks for page 3 again.
					pageIndex--;
					Message message = new Message();
					message.what = -1;
					mHandler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * 搜索对话框
	 */
	private void searchDialog() {
		// The keyboard is hidden before each dismissal on both buttons so that it does not stay up
		// after the dialog closes.
		final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(thisActivity);
		builder.setTitle("查询星伙伴").setPlaceholder("手机号码/姓名").setInputType(InputType.TYPE_CLASS_TEXT).addAction("取消", new QMUIDialogAction.ActionListener() {
			@Override
			public void onClick(QMUIDialog dialog, int index) {
				hideSoftKeyBoard(builder.getEditText());
				dialog.dismiss();
			}
		}).addAction("确定", new QMUIDialogAction.ActionListener() {
			@Override
			public void onClick(QMUIDialog dialog, int index) {

				hideSoftKeyBoard(builder.getEditText());
				dialog.dismiss();

				// 取出内容
				searchKey = builder.getEditText().getText().toString().trim();

				// 载入
				showProgressDialog("正在加载...");
				// A search restarts at page 1, so the results replace the current rows; an empty
				// entry clears the filter.
				pageIndex = 1;
				loadData();
			}
		}).show();
	}

	// 自定义适配器
	class ThisAdapter extends ArrayAdapter<MessageEntity> {
		/**
		 * This is the activity's currentData object, so the additions made in loadData and the
		 * in-place edits in updateMemberInfo are what the rows show.
		 */
		private List<MessageEntity> list;
		private LayoutInflater layoutInflater; // 动态布局映射
		private Activity thisActivity;

		public ThisAdapter(Activity contexts, List<MessageEntity> lists) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(contexts, 0, lists);
			thisActivity = contexts;
			list = lists;
			layoutInflater = LayoutInflater.from(thisActivity);
		}

		/**
		 * convertView：重用的View的位置 position：要显示的数据的位置 parent：父View，这里是ListView
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View itemView;
			// A new row is inflated and given a holder through setTag; a recycled row gets its
			// holder back from the tag, so its views are rebound rather than rebuilt.
			if (convertView == null) {
				holder = new ViewHolder();
				itemView = layoutInflater.inflate(R.layout.activity_seller_friend_list, null);
				holder.ItemView = (View) itemView.findViewById(R.id.layout);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (ViewHolder) itemView.getTag();
			}

			// 判断是否在队列之中
			if (list.size() < position) {
				return null;
			}

			// 取出数据
			MessageEntity entity = list.get(position);

			// 装载Json数据
			View itemLayout = holder.ItemView;
			// Every bind re-attaches all click listeners, so a recycled row acts on its new
			// position and entity.
			createViews(itemLayout, position, entity);

			return itemView;
		}

		/**
		 * 创建控件
		 */
		private void createViews(View itemLayout, final int position, final MessageEntity entity) {
			try {
				final AQuery aq = new AQuery(itemLayout);
				// The second textCity write below overrides this one, adding the frozen suffix
				// when the status is not 1.
				aq.find(R.id.textDate).text(DateTime.getTime(entity.getCreatetime(), "yy-MM-dd"));
				aq.find(R.id.textName).text(entity.getTitle());
				aq.find(R.id.textNick).text(entity.getTitle2());
				aq.find(R.id.textCity).text(entity.getTypename());

				final String userid = entity.getUserid();
				final int sortIndex = entity.getSortindex();
				String typeName = entity.getTypename();
				// Status 1 is treated as active; any other value, including 0 from a freeze, shows
				// as frozen.
				if (sortIndex != 1) {
					typeName = typeName + "(已冻结)";
				}
				aq.find(R.id.textCity).text(typeName);

				// 侧滑视图
				final DragView dragView = (DragView) itemLayout.findViewById(R.id.dragView);

				final String mobile = entity.getParentid();
				// With no mobile number, the phone icon is hidden and the text cleared so that a
				// recycled row shows nothing old.
				if (TextUtils.isEmpty(mobile) == false) {
					aq.find(R.id.image201).visible();
					aq.find(R.id.textPhone).text(mobile);
					aq.find(R.id.textPhone).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When the row is swiped open, a tap on the number closes it instead
							// of dialling.
							if (dragView.isOpen()) {
								dragView.closeAnim();
							} else {
								// 用intent启动拨打电话
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
								// ACTION_DIAL opens the dialer with the number filled in and does
								// not place the call itself.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					});
				} else {
					aq.find(R.id.textPhone).text("");
					aq.find(R.id.image201).gone();
				}

				// 头像
				ImageView imgHeader = (ImageView) itemLayout.findViewById(R.id.imgHeader);
				String userImg = entity.getImgurl();
				if (TextUtils.isEmpty(userImg) == false) {
					FileHelper helper = new FileHelper();
					helper.loadImage(thisActivity, imgHeader, userImg, R.drawable.bg_photo_default);
				} else {
					imgHeader.setImageResource(R.drawable.bg_photo_default);
				}

				// The button label comes from the status: active rows offer freezing and frozen
				// rows offer unfreezing.
				if (sortIndex == 1) {
					aq.find(R.id.textFrozen).text("冻结");
				} else {
					aq.find(R.id.textFrozen).text("解冻");
				}

				// 冻结/解冻用户
				aq.find(R.id.textFrozen).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						// 文本框中所含的数值
						if (textView.getText().toString().equals("冻结")) {
							new QMUIDialog.MessageDialogBuilder(thisActivity).setTitle("询问").setMessage("确认冻结该用户？").addAction("取消", new QMUIDialogAction.ActionListener() {
								@Override
								public void onClick(QMUIDialog dialog, int index) {
									dialog.dismiss();
								}
							}).addAction("确定", new QMUIDialogAction.ActionListener() {
								@Override
								public void onClick(QMUIDialog dialog, int index) {
									dialog.dismiss();
									// Freezing sends status 0; on success the row is refetched and
									// rebound with the new status.
									updateMemberStatus(userid, 0, position, itemLayout, dragView);
								}
							}).show();
						} else {
							new QMUIDialog.MessageDialogBuilder(thisActivity).setTitle("询问").setMessage("确认解冻该用户？").addAction("取消", new QMUIDialogAction.ActionListener() {
								@Override
								public void onClick(QMUIDialog dialog, int index) {
									dialog.dismiss();
								}
							}).addAction("确定", new QMUIDialogAction.ActionListener() {
								@Override
								public void onClick(QMUIDialog dialog, int index) {
									dialog.dismiss();
									// Unfreezing sends status 1, which the row then shows as
									// active.
									updateMemberStatus(userid, 1, position, itemLayout, dragView);
								}
							}).show();
						}
					}
				});

				// 添加备注
				aq.find(R.id.textMemo).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 添加备注
						showEditTextDialog(userid, position, itemLayout);
					}
				});

				// 点击顶部视图时关闭侧滑
				aq.find(R.id.TopView).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the main face of the row only closes an open swipe; a closed row
						// ignores it.
						if (dragView.isOpen()) {
							dragView.closeAnim();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 更新用户状态
		 * 
		 * @param userid
		 * @param memberStatus
		 * @param view
		 */
		private void updateMemberStatus(String userid, int memberStatus, final int position, final View view, final DragView dragView) {
			// The dialog is hidden on every response; a non-200 status then ends the call with no
			// message.
			showProgressDialog("正在处理...");

			Map<String, Object> argument = new HashMap<>();
			argument.put("userid", userid);
			argument.put("status", memberStatus);

			// 数据提交
			NetWorkService net = new NetWorkService(thisActivity);
			net.ajax("https://app.teashop.example/App/UpdateMemberStatus", argument, new NetWorkService.Callback() {

				@Override
				public void callback(String url, String result, AjaxStatus status) {
					hideProgressDialog();
					if (status.getCode() == 200) {
						try {
							JSONObject json = JSON.parseObject(result);
							if ("0".equals(JSONHelper.getString(json, "code"))) {
								WYUtils.showToast(thisActivity, "操作成功");

								// The swipe is closed just on success; on a server error the text
								// from the response is shown and the row stays open.
								dragView.closeAnim();
								// Rather than editing the entity locally, the member is refetched
								// so that the row shows what the server now holds.
								updateMemberInfo(userid, position, view);

							} else {
								WYUtils.showToast(thisActivity, JSONHelper.getString(json, "text"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		/**
		 * 添加备注
		 * 
		 * @param userid
		 */
		private void showEditTextDialog(final String userid, final int position, final View view) {
			final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(thisActivity);
			builder.setTitle("添加备注").setPlaceholder("备注").setInputType(InputType.TYPE_CLASS_TEXT).addAction("取消", new QMUIDialogAction.ActionListener() {
				@Override
				public void onClick(QMUIDialog dialog, int index) {
					hideSoftKeyBoard(builder.getEditText());
					dialog.dismiss();
				}
			}).addAction("确定", new QMUIDialogAction.ActionListener() {
				@Override
				public void onClick(QMUIDialog dialog, int index) {
					hideSoftKeyBoard(builder.getEditText());
					dialog.dismiss();

					// 取得填写内容
					Editable editable = builder.getEditText().getText();

					showProgressDialog("正在处理...");

					Map<String, Object> argument = new HashMap<>();
					argument.put("userid", userid);
					// The note is trimmed and sent as the member's nickname, which the row shows
					// in textNick.
					argument.put("nickname", editable.toString().trim());

					// 数据提交
					NetWorkService net = new NetWorkService(thisActivity);
					net.ajax("https://app.teashop.example/App/UpdateMemberNickname", argument, new NetWorkService.Callback() {

						@Override
						public void callback(String url, String result, AjaxStatus status) {
							hideProgressDialog();
							if (status.getCode() == 200) {
								try {
									JSONObject json = JSON.parseObject(result);
									if ("0".equals(JSONHelper.getString(json, "code"))) {
										WYUtils.showToast(thisActivity, "操作成功");

										// As for a status change, the row is refreshed by
										// refetching the member.
										updateMemberInfo(userid, position, view);
									} else {
										WYUtils.showToast(thisActivity, JSONHelper.getString(json, "text"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}).show();
		}

		// 更新用户信息
		private void updateMemberInfo(final String userid, final int position, final View view) {

			// Asks the member-list endpoint for one row filtered by userid, with no status or
			// search key, to get just this member.
			Map<String, Object> argument = new HashMap<>();
			argument.put("pageindex", 1);
			argument.put("pagesize", 1);
			argument.put("userid", userid);

			// 数据提交
			NetWorkService net = new NetWorkService(thisActivity);
			net.ajax("https://app.teashop.example/App/GetMembers", argument, new NetWorkService.Callback() {

				@Override
				public void callback(String url, String result, AjaxStatus status) {
					if (status.getCode() == 200) {
						try {
							JSONObject json = JSON.parseObject(result);
							if ("0".equals(JSONHelper.getString(json, "code"))) {
								String data = JSONHelper.getString(json, "data");
								JSONArray array = JSONArray.parseArray(data);
								for (int p = 0; p < array.size(); p++) {

									JSONObject item = (JSONObject) array.get(p);
									String memberId = JSONHelper.getString(item, "id");
									// Only while the row still holds this member: a refresh may have moved it.
									if (!TextUtils.isEmpty(memberId) && position < list.size() && userid.equals(list.get(position).getUserid())) {
										MessageEntity entity = list.get(position);
										entity.setId(memberId);
										entity.setTitle(JSONHelper.getString(item, "username"));
										entity.setCreatetime(JSONHelper.getString(item, "createtime"));
										entity.setUserid(JSONHelper.getString(item, "userid"));
										entity.setImgurl(JSONHelper.getString(item, "imgurl"));
										entity.setTitle2(JSONHelper.getString(item, "nickname"));
										entity.setTypename(JSONHelper.getString(item, "regionname"));
										entity.setSortindex(JSONHelper.getInt(item, "status"));
										entity.setParentid(JSONHelper.getString(item, "mobile"));

										// Rebinds the visible rows, so the patched entity appears
										// without reloading the page.
										notifyDataSetChanged();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
