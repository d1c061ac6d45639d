/*
 * Fills a store grid from one store_list request per created view, keeping at most STORES_SHOWN
 * stores plus one appended new object as the last cell. A cell with an empty img is handled like
 * the store index entry, and other cells open that store's deal list. The three header entries all
 * go through onClick.
 */
package com.melberex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.StoreSearchAdapter;
import com.melberex.app.BrandOrStoreListActivity;
import com.melberex.app.DiscountListActivity;
import com.melberex.app.DiscountSearchActivity;
import com.melberex.app.R;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.res.ResBrandPageObject;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

/**
 * The search tab: the entry to the deal search, the brand and store indexes, and a grid of
 * stores whose last "more" cell opens the store index.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {

    private static final int STORES_SHOWN = 7;
    /**
     * Kept by the fragment and shared with the adapter, which reads it again on
     * notifyDataSetChanged.
     */
    private final ArrayList<SubscriptionBrandObject> stores = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.tab_search);
        view.findViewById(R.id.tvSearch).setOnClickListener(this);
        view.findViewById(R.id.tvBrand).setOnClickListener(this);
        view.findViewById(R.id.tvStore).setOnClickListener(this);
        GridView grid = (GridView) view.findViewById(R.id.gvStore);
        final StoreSearchAdapter adapter = new StoreSearchAdapter(getActivity(), stores);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
                // A cell with an empty img reuses onClick with the store entry's view, so it opens
                // the store index.
                if ("".equals(stores.get(position).img)) {
                    onClick(getView().findViewById(R.id.tvStore));
                } else {
                    startActivity(new Intent(getActivity(), DiscountListActivity.class)
                            .putExtra("type", "store").putExtra("object", stores.get(position)));
                }
            }
        });
        RequestParams params = new RequestParams();
        params.put("action", "store_list");
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                ResBrandPageObject page = JSON.parseObject(result, ResBrandPageObject.class);
                // A reply that comes after the fragment has left its activity changes nothing, and
                // a reply without a list keeps the grid as it was.
                if ("0".equals(page.error_code) && page.data != null && page.data.list != null && isAdded()) {
                    // Cleared first because a recreated view sends the request again into this
                    // same list.
                    stores.clear();
                    // A list of 20 keeps stores 0 to 6, and the extra cell makes 8 cells; a list
                    // of 3 keeps all 3, making 4.
                    stores.addAll(page.data.list.subList(0, Math.min(STORES_SHOWN, page.data.list.size())));
                    stores.add(new SubscriptionBrandObject());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void getFaileCallBack(String error) {
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSearch) {
            startActivity(new Intent(getActivity(), DiscountSearchActivity.class));
        } else {
            // Any id other than tvSearch or tvBrand is treated as the store entry, and the index
            // opens with subscribe false.
            startActivity(new Intent(getActivity(), BrandOrStoreListActivity.class)
                    .putExtra("type", v.getId() == R.id.tvBrand ? "brand" : "store")
                    .putExtra("subscribe", false));
        }
    }
}
