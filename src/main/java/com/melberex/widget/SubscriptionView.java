/*
 * Lets the user pick keywords, stores, brands and tags in four grids, filled from one
 * "subscribe_info" request and sent together as "subscribe_batch_add". The constructor inflates
 * the layout, creates each list with its adapter, starts the first request and then wires the
 * clicks. A grid tap flips the item's isChecked flag, restyles that cell and calls updateSummary.
 * updateSummary recounts selections over all four lists and rebuilds the comma-prefixed strings
 * that submit sends. Results reach the caller through OnSubscribeListener. A failed load shows a
 * retry panel that reruns the request.
 */
package com.melberex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.SubscriptionProductAdapter;
import com.melberex.adapter.SubscriptionStoreAdapter;
import com.melberex.adapter.SubscriptionTagAdapter;
import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResDiscountPageObject;
import com.melberex.model.res.ResSearchObject;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.SPUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

public class SubscriptionView extends RelativeLayout implements View.OnClickListener {
    Context context;

    /**
     * This is read only when a response arrives, so a listener set right after construction still
     * catches the first load if it is set before that response.
     */
    private OnSubscribeListener subscribeListener;

    private ViewGroup errorLayout, contentLayout, searchLayout, brandLayout, productLayout, storeLayout ;
    private FullGirdView searchGrid, brandGrid, productGrid, storeGrid;
    private SubscriptionTagAdapter keywordAdapter;
    private ArrayList<SubscriptionBrandObject> keywords;
    private SubscriptionStoreAdapter brandAdapter;
    private ArrayList<SubscriptionBrandObject> brands;
    private SubscriptionProductAdapter tagAdapter;
    private ArrayList<SubscriptionBrandObject> tags;
    private SubscriptionStoreAdapter storeAdapter;
    private ArrayList<SubscriptionBrandObject> stores;
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView addButton;
    /**
     * Holds the total checked over all four lists. updateSummary rebuilds it from zero, and a zero
     * count disables the add button.
     */
    int checkedCount = 0;
    /**
     * Each string holds "," plus a value for every checked item in list order. For example,
     * checked ids 7 and 12 give ",7,12". submit strips the leading comma.
     */
    private String keywordNames = "", storeIds = "", brandIds = "", tagIds = "";

    public SubscriptionView(Context context) {
        super(context);
        this.context = context;
        // The order matters. initAdapters needs the grids found by initViews and already sends the
        // request. The click listeners index into the lists that initAdapters creates.
        initViews();
        initAdapters();
        bindListeners();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                submit();
                break;
            case R.id.btnRetry:
                errorLayout.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);
                getData();
                break;
        }
    }

    public void setOnSubscribeListener(OnSubscribeListener subscribeListener) {
        this.subscribeListener = subscribeListener;
    }

    private void initViews() {
        // The layout is inflated without a parent and then added as this RelativeLayout's child,
        // so every lookup below searches that inflated tree.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_subscription, null);

        contentLayout = (ViewGroup) view.findViewById(R.id.layoutContent);
        searchLayout = (ViewGroup) view.findViewById(R.id.layoutSearch);
        storeLayout = (ViewGroup) view.findViewById(R.id.layoutStore);
        brandLayout = (ViewGroup) view.findViewById(R.id.layoutBrand);
        productLayout = (ViewGroup) view.findViewById(R.id.layoutProduct);
        searchGrid = (FullGirdView) view.findViewById(R.id.gvSearchList);
        storeGrid = (FullGirdView) view.findViewById(R.id.gvStoreList);
        brandGrid = (FullGirdView) view.findViewById(R.id.gvBrandList);
        productGrid = (FullGirdView) view.findViewById(R.id.gvProductList);
        addButton = (TextView) view.findViewById(R.id.btnAdd);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        errorLayout = (ViewGroup) view.findViewById(R.id.llNet_common_error);
        retryButton = (Button) view.findViewById(R.id.btnRetry);

        addView(view);
    }

    private void initAdapters() {
        keywords = new ArrayList<>();
        keywordAdapter = new SubscriptionTagAdapter(context, keywords);
        searchGrid.setAdapter(keywordAdapter);

        stores = new ArrayList<>();
        storeAdapter = new SubscriptionStoreAdapter(context, stores);
        storeGrid.setAdapter(storeAdapter);

        brands = new ArrayList<>();
        brandAdapter = new SubscriptionStoreAdapter(context, brands);
        brandAdapter.setCheckable(false);
        brandGrid.setAdapter(brandAdapter);

        tags = new ArrayList<>();
        tagAdapter = new SubscriptionProductAdapter(context, tags);
        tagAdapter.setShowChoose(false);
        productGrid.setAdapter(tagAdapter);

        // No data exists yet, so the count is zero and the button starts disabled with the
        // empty-selection label.
        updateSummary();
        // The request starts inside the constructor, before a caller can attach a listener.
        getData();
    }

    private void bindListeners() {
        addButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        searchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is flipped on the list's own object, and set writes the same reference
                // back. Only the tapped cell's views are restyled, so the grid is not rebuilt.
                SubscriptionBrandObject object = keywords.get(position);
                object.isChecked = !object.isChecked;
                keywords.set(position, object);
                ((TextView)view.findViewById(R.id.tag_btn)).setSelected(object.isChecked);
                ((ImageView)view.findViewById(R.id.ivChoose)).setSelected(object.isChecked);
                updateSummary();
            }
        });
        brandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same toggle as the keyword grid, here marking the cell image and the choose icon
                // as selected.
                SubscriptionBrandObject object = brands.get(position);
                object.isChecked = !object.isChecked;
                brands.set(position, object);
                ((ImageView)view.findViewById(R.id.ivImage)).setSelected(object.isChecked);
                ((ImageView)view.findViewById(R.id.ivChoose)).setSelected(object.isChecked);
                updateSummary();
            }
        });
        storeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubscriptionBrandObject object = stores.get(position);
                object.isChecked = !object.isChecked;
                stores.set(position, object);
                ((ImageView)view.findViewById(R.id.ivImage)).setSelected(object.isChecked);
                ((ImageView)view.findViewById(R.id.ivChoose)).setSelected(object.isChecked);
                updateSummary();
            }
        });
        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tag cells mark their content container as selected instead of an image.
                SubscriptionBrandObject object = tags.get(position);
                object.isChecked = !object.isChecked;
                tags.set(position, object);
                ((ViewGroup)view.findViewById(R.id.layoutContent)).setSelected(object.isChecked);
                ((ImageView)view.findViewById(R.id.ivChoose)).setSelected(object.isChecked);
                updateSummary();
            }
        });
    }

    private void getData() {
        RequestParams params = new RequestParams();
        params.put("action", "subscribe_info");

        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String data) {
                // onCancel fires as soon as this callback runs, before the response is parsed or
                // checked.
                if (subscribeListener != null) {
                    subscribeListener.onCancel();
                }
                progressBar.setVisibility(GONE);
                contentLayout.setVisibility(VISIBLE);
                ResSearchObject obj = JSON.parseObject(data.toString(), ResSearchObject.class);
                // Only a reply with error_code "0" and a data block fills the grids. Any other
                // reply still hides the spinner and shows the content, but leaves the sections and
                // the add button as they were.
                if (obj != null && "0".equals(obj.error_code) && obj.data != null) {
                    if (obj.data.keyword_list != null && obj.data.keyword_list.size() > 0) {
                        // A list is replaced only when the response carries a non-empty one. A
                        // missing or empty list keeps its earlier items and its section's
                        // visibility. clear and addAll change the same list object the adapter was
                        // built with, so notifyDataSetChanged is enough.
                        if (!keywords.isEmpty()) {
                            keywords.clear();
                        }
                        keywords.addAll(obj.data.keyword_list);
                        keywordAdapter.notifyDataSetChanged();
                        searchLayout.setVisibility(VISIBLE);
                    }
                    if (obj.data.store_list != null && obj.data.store_list.size() > 0) {
                        if (!stores.isEmpty()) {
                            stores.clear();
                        }
                        stores.addAll(obj.data.store_list);
                        storeAdapter.notifyDataSetChanged();
                        storeLayout.setVisibility(VISIBLE);
                    }
                    if (obj.data.brand_list != null && obj.data.brand_list.size() > 0) {
                        if (!brands.isEmpty()) {
                            brands.clear();
                        }
                        brands.addAll(obj.data.brand_list);
                        brandAdapter.notifyDataSetChanged();
                        brandLayout.setVisibility(VISIBLE);
                    }
                    if (obj.data.tag_list != null && obj.data.tag_list.size() > 0) {
                        if (!tags.isEmpty()) {
                            tags.clear();
                        }
                        tags.addAll(obj.data.tag_list);
                        tagAdapter.notifyDataSetChanged();
                        productLayout.setVisibility(VISIBLE);
                    }
                    // The add button appears after any accepted load, even when all four lists
                    // came back empty.
                    addButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void getFaileCallBack(String res) {
                // The content stays as it was. btnRetry hides this panel, shows the spinner and
                // calls getData again.
                progressBar.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
            }
        });
    }

    private void updateSummary() {
        // Everything is recomputed from the lists on each call rather than adjusted by the toggled
        // item. A string is reset only while its list has items.
        checkedCount = 0;
        if (keywords != null && keywords.size() > 0) {
            keywordNames = "";
            for (SubscriptionBrandObject object : keywords) {
                if (object.isChecked) {
                    checkedCount++;
                    // Keywords contribute their name and the other lists their id. For example,
                    // checked keywords "shoes" and "bags" give ",shoes,bags".
                    keywordNames += ("," + object.name);
                }
            }
        }
        if (brands != null && brands.size() > 0) {
            brandIds = "";
            for (SubscriptionBrandObject object : brands) {
                if (object.isChecked) {
                    checkedCount++;
                    brandIds += ("," + object.id);
                }
            }
        }
        if (stores != null && stores.size() > 0) {
            storeIds = "";
            for (SubscriptionBrandObject object : stores) {
                if (object.isChecked) {
                    checkedCount++;
                    storeIds += ("," + object.id);
                }
            }
        }
        if (tags != null && tags.size() > 0) {
            tagIds = "";
            for (SubscriptionBrandObject object : tags) {
                if (object.isChecked) {
                    checkedCount++;
                    tagIds += ("," + object.id);
                }
            }
        }
        // subscription_add is used as a format string filled with the count, for example 3 for
        // three checked items. With none checked, the fixed empty label is shown instead.
        addButton.setText(checkedCount > 0 ? String.format(getResources().getString(R.string.subscription_add), checkedCount) : getResources().getString(R.string.subscription_add_empty));
        addButton.setSelected(checkedCount > 0);
        // Disabling the button at zero means submit cannot be reached with nothing selected.
        addButton.setEnabled(checkedCount > 0);
    }

    private void submit() {
        RequestParams params = new RequestParams();
        params.put("action", "subscribe_batch_add");
        // each list starts with a separator comma; drop it
        params.put("keywords", keywordNames.replaceFirst(",",""));
        // For example, ",12,40" becomes "12,40". replaceFirst reads its pattern as a regular
        // expression, in which a comma matches itself.
        params.put("store_ids", storeIds.replaceFirst(",",""));
        params.put("brand_ids", brandIds.replaceFirst(",",""));
        params.put("tag_ids", tagIds.replaceFirst(",",""));

        // Both callbacks close this loading dialog.
        DialogUtils.showLoadingProgress(context, R.string.operating);
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String data) {
                DialogUtils.dismiss();
                ResDiscountPageObject obj = JSON.parseObject(data.toString(), ResDiscountPageObject.class);
                if (obj != null && "0".equals(obj.error_code)) {
                    // Records 1 under "sp_subscription_first" through SPUtils before onSuccess is
                    // called.
                    SPUtils.put(context, "sp_subscription_first", 1);
                    if (subscribeListener != null) {
                        subscribeListener.onSuccess();
                    }
                } else if (obj != null) {
                    ToastUtils.show(context, obj.error_message);
                }
            }

            @Override
            public void getFaileCallBack(String res) {
                DialogUtils.dismiss();
            }
        });
    }

    /**
     * onSuccess follows an accepted submit. onCancel fires whenever the initial data request
     * returns.
     */
    public interface OnSubscribeListener {
        void onSuccess();
        void onCancel();
    }
}
