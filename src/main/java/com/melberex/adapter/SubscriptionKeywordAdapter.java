/*
 * Binds a list of SubscriptionKeyWordObject entries to rows, each row being the keyword layout
 * nested inside a slide row container. getView builds or reuses a row, shows the keyword text, and
 * marks the phone and email views selected when the matching field is the string "1". Tapping the
 * phone view opens one lazily created CommonDialog, and its right button reports the row position
 * through OnKeywordActionListener.onDelete. Tapping the email view reports onEmailClick. With no
 * listener set, taps do nothing beyond showing the dialog.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.widget.CommonDialog;

import java.util.ArrayList;

public class SubscriptionKeywordAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<SubscriptionKeyWordObject> keyWords;

    /**
     * Caches a row's views so a recycled row skips inflation and findViewById; it is stored as the
     * row's tag and read back on reuse.
     */
    private class KeywordViewHolder {
        ViewGroup layoutContent;
        public TextView nameView;
        public TextView phoneView;
        public TextView emailView;
    }

    /**
     * One dialog shared by every row; it is created on the first phone tap and reused, so each tap
     * replaces its content and its button listener.
     */
    CommonDialog dialog = null;
    /**
     * Optional receiver for row actions; while it is null, deletes and email taps are ignored.
     */
    OnKeywordActionListener listener;

    public void setListener(OnKeywordActionListener listener) {
        this.listener = listener;
    }

    public SubscriptionKeywordAdapter(Context context, ArrayList<SubscriptionKeyWordObject> keyWords) {
        super();
        this.context = context;
        this.keyWords = keyWords;
    }

    @Override
    public int getCount() {
        return this.keyWords.size();
    }

    @Override
    public Object getItem(int position) {
        return this.keyWords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeywordViewHolder holder;
        if (convertView == null) {
            holder = new KeywordViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The outer row comes from item_slide, and the keyword layout is nested into it, so
            // lookups for tvName, tvPhone and tvEmail must go through keywordView.
            convertView = inflater.inflate(R.layout.item_slide,
                    null);

            View keywordView = inflater.inflate(R.layout.item_subscription_keyword, null);

            holder.layoutContent = (ViewGroup) convertView.findViewById(R.id.layoutContent);
            // Puts the keyword layout inside the slide row's content area; this runs once per
            // inflated row, so a recycled row already contains it.
            holder.layoutContent.addView(keywordView);
            holder.nameView = (TextView) keywordView.findViewById(R.id.tvName);
            holder.phoneView = (TextView) keywordView.findViewById(R.id.tvPhone);
            holder.emailView = (TextView) keywordView.findViewById(R.id.tvEmail);

            convertView.setTag(holder);
        } else {
            holder = (KeywordViewHolder) convertView.getTag();
        }
        SubscriptionKeyWordObject keyword = this.keyWords.get(position);
        // A null entry skips binding, so the row keeps whatever a reused view last showed.
        if (keyword != null) {
            holder.nameView.setText(keyword.keyword);
            // Selected state comes from string flags: "1" marks the view selected, anything else
            // clears it.
            holder.phoneView.setSelected(keyword.phone.equals("1"));
            holder.emailView.setSelected(keyword.is_email.equals("1"));
        }
        // Listeners are set on every bind, not only at inflation, so a reused row always reports
        // the position it currently shows.
        holder.phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null) {
                    dialog = new CommonDialog(context);
                }

                TextView contentView = new TextView(context);
                contentView.setPadding(30, 30, 30, 30);
                contentView.setText(R.string.subscription_del_tips);
                // A new TextView is built on each tap and replaces the shared dialog's previous
                // content.
                dialog.setContent(contentView);

                dialog.setListener(new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightClick() {
                        // Passes the position captured when this row was last bound, before the
                        // dialog closes.
                        if(listener != null)
                            listener.onDelete(position);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        holder.emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onEmailClick(position);
            }
        });

        return convertView;
    }

    public interface OnKeywordActionListener {
        void onDelete(int position);
        void onEmailClick(int position);
    }

}
