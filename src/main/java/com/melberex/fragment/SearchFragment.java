package com.melberex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberex.app.BrandOrStoreListActivity;
import com.melberex.app.DiscountSearchActivity;
import com.melberex.app.R;

/**
 * The search tab: the entry to the deal search and to the brand and store indexes.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.tab_search);
        view.findViewById(R.id.tvSearch).setOnClickListener(this);
        view.findViewById(R.id.tvBrand).setOnClickListener(this);
        view.findViewById(R.id.tvStore).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSearch) {
            startActivity(new Intent(getActivity(), DiscountSearchActivity.class));
        } else {
            startActivity(new Intent(getActivity(), BrandOrStoreListActivity.class)
                    .putExtra("type", v.getId() == R.id.tvBrand ? "brand" : "store")
                    .putExtra("subscribe", false));
        }
    }
}
