/*
 * Binds NewsEntity records to audit list rows and lets a tap on a row either look up past audit
 * results or submit a new audit decision over the network. getView fills each row and installs a
 * click listener that branches on getWidth(): a positive width calls getAudit, otherwise
 * showEditTextDialog opens an input dialog whose submit buttons call audit. audit and getAudit
 * post to the same endpoint, told apart by an "action" parameter of "update" or "query". Each
 * shows the activity's progress dialog before the request and hides it first in the callback. A
 * reply counts as success only when the HTTP code is 200 and the JSON "code" field is the string
 * "0".
 */
package com.elrifen.app.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.callback.AjaxStatus;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.R;
import com.elrifen.app.activity.BaseActivity;
import com.elrifen.app.entitys.NewsEntity;
import com.elrifen.app.service.NetWorkService;
import com.elrifen.app.utils.JSONHelper;
import com.elrifen.app.utils.WYUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row adapter whose hosting BaseActivity is also used for dialogs, toasts, the progress dialog and
 * hiding the soft keyboard.
 */
public class AuditAdapter extends ArrayAdapter<NewsEntity> {

    private BaseActivity thisActivity;
    private LayoutInflater layoutInflater;
    /**
     * The same list handed to the ArrayAdapter superclass; getView reads entries from it directly
     * by position.
     */
    private List<NewsEntity> list;

    public AuditAdapter(BaseActivity activity, List<NewsEntity> list) {
        super(activity, 0, list);
        thisActivity = activity;
        this.list = list;
        layoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Reuses the ViewHolder kept in a recycled row's tag, so findViewById runs only when a row
     * view is first inflated.
     */
    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_audit, null);
            holder.ItemContainer = view.findViewById(R.id.ItemContainer);
            holder.ItemTitle = (TextView) view.findViewById(R.id.ItemTitle);
            holder.ItemText = (TextView) view.findViewById(R.id.ItemText);
            holder.ItemText2 = (TextView) view.findViewById(R.id.ItemText2);
            holder.ItemText3 = (TextView) view.findViewById(R.id.ItemText3);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (list.size() < position)
            return null;

        final NewsEntity news = list.get(position);

        holder.ItemTitle.setText(news.getTitle());

        // A positive width selects the row style that prefixes the description with the bracketed
        // type, e.g. type "A" and description "x" show "[A]x"; the same test picks the click
        // action below.
        if(news.getWidth() > 0) {
            holder.ItemText.setText("[" + news.getType() + "]" + news.getDesc());
            holder.ItemText2.setText(news.getImgurl());
        }else{
            holder.ItemText.setText(news.getDesc());
            String content = news.getImgurl();
            holder.ItemText2.setText(content);
        }
        // Keeps the first ten characters, e.g. a value like "yyyy-MM-dd HH:mm:ss" becomes
        // "yyyy-MM-dd"; any non-empty value must have at least ten characters for substring(0,10),
        // and an empty one clears the field so a recycled row shows no stale date.
        if(!TextUtils.isEmpty(news.getCreatetime())){
            holder.ItemText3.setText(news.getCreatetime().substring(0,10));
        }else{
            holder.ItemText3.setText("");
        }

        // The id is stored on the container's tag and read back by the listener through
        // view.getTag(); the tag and listener are reset on every bind, so a recycled row acts on
        // its current entity.
        holder.ItemContainer.setTag(news.getId());
        holder.ItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(news.getWidth() > 0){
                    getAudit(view.getTag().toString());
                }else {
                    showEditTextDialog(view.getTag().toString());
                }
            }
        });

        return view;
    }

    /**
     * Opens a text-input dialog with three actions in order: cancel, reject (status 2) and approve
     * (status 1). Neither submit action closes the dialog itself; audit dismisses it only after
     * the server confirms success, so a failed request leaves the typed opinion in place for
     * another try.
     */
    private void showEditTextDialog(final String pid) {
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(thisActivity);
        builder.setTitle("")
                .setPlaceholder("请输入审核意见")
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        thisActivity.hideSoftKeyBoard(builder.getEditText());
                        dialog.dismiss();
                    }
                })
                .addAction("不通过", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // Rejection needs non-empty text, otherwise only a toast is shown and the
                        // dialog stays open; the length is checked before trimming, so input of
                        // only spaces passes and is sent as an empty result.
                        CharSequence text = builder.getEditText().getText();
                        if (text.length() > 0) {
                            thisActivity.hideSoftKeyBoard(builder.getEditText());
                            audit(dialog,pid,2,text.toString().trim());
                        } else {
                            WYUtils.showToast(thisActivity,"请输入审核意见");
                        }
                    }
                })
                .addAction("通过", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        thisActivity.hideSoftKeyBoard(builder.getEditText());
                        // Approval sends whatever was typed, trimmed, including an empty string.
                        CharSequence text = builder.getEditText().getText();
                        audit(dialog,pid,1,text.toString().trim());
                    }
                })
                .show();
    }

    /**
     * Sends pid, the status chosen in the dialog, the opinion text and action "update"; the dialog
     * is passed in so it can be closed only on success.
     */
    private void audit(final Dialog dialog, String pid, int status, String result) {

        Map<String, Object> params = new HashMap<>();

        params.put("pid", pid);
        params.put("status", status);
        params.put("result", result);
        params.put("action", "update");

        thisActivity.showProgressDialog("正在处理...");

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.tea-shop.example/App/ApplyAuditInfo", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                // Hidden before any other step, so the progress dialog closes on every outcome,
                // including a parse exception.
                thisActivity.hideProgressDialog();
                // haveError starts true and is cleared only on a code "0" reply, so a non-200
                // status or an exception ends in the generic failure toast; a non-zero code first
                // shows the server's "text" message and then the generic failure toast as well.
                boolean haveError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {
                            haveError = false;
                            WYUtils.showToast(thisActivity, "处理成功");
                            dialog.dismiss();
                            haveError = false;
                        } else {
                            WYUtils.showToast(thisActivity, JSONHelper.getString(jsonObject, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (haveError) {
                    WYUtils.showToast(thisActivity, "处理失败...");
                }
            }
        });
    }

    /**
     * Fetches the audit records for pid with action "query" and shows them as plain text in a
     * message dialog; error handling follows the same haveError pattern as audit.
     */
    private void getAudit(String pid) {

        Map<String, Object> params = new HashMap<>();

        params.put("pid", pid);
        params.put("action", "query");

        thisActivity.showProgressDialog("正在加载...");

        NetWorkService netWorkService = new NetWorkService(thisActivity);
        netWorkService.ajax("https://app.tea-shop.example/App/ApplyAuditInfo", params, new NetWorkService.Callback() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                thisActivity.hideProgressDialog();
                boolean haveError = true;
                if (status.getCode() == 200) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(response);
                        if ("0".equals(JSONHelper.getString(jsonObject, "code"))) {
                            haveError = false;
                            // The "data" field is read as a string and parsed a second time into a
                            // JSON array.
                            JSONArray jsonArray = JSONArray.parseArray(JSONHelper.getString(jsonObject, "data"));
                            String msg  = "";
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject json = (JSONObject) jsonArray.get(i);
                                // Entries without an id are skipped; each kept entry adds four
                                // lines (status name, user id and name, memo, time), and a newline
                                // follows it unless it sits at the last array index, e.g. two
                                // entries with ids give eight lines.
                                if(!TextUtils.isEmpty(JSONHelper.getString(json, "id"))){
                                    msg += "结果: " + JSONHelper.getString(json, "statusname") + "\n";
                                    msg += "总监: " + JSONHelper.getString(json, "userid") +" , "+JSONHelper.getString(json, "username") +"\n";
                                    msg += "意见: " + JSONHelper.getString(json, "memo") +"\n";
                                    msg += "时间: " + JSONHelper.getString(json, "createtime");
                                    if(i != jsonArray.size() -1){
                                        msg += "\n";
                                    }
                                }
                            }
                            // Shown even when msg is empty, e.g. for an empty data array.
                            new QMUIDialog.MessageDialogBuilder(thisActivity).setTitle("审核结果").setMessage(msg)
                                .addAction("确定", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            haveError = false;
                        } else {
                            WYUtils.showToast(thisActivity, JSONHelper.getString(jsonObject, "text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (haveError) {
                    WYUtils.showToast(thisActivity, "处理失败...");
                }
            }
        });

    }

}
