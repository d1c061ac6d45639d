/*
 * Supplies the cells of one page of an emoji grid: emojisPerPage emoji icons taken from the
 * application's emoji map, followed by a delete key. The page index chosen at construction selects
 * which slice of the resource ids the page shows.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberex.app.HtAppcation;
import com.melberex.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionAdapter extends BaseAdapter {

    private Map<String, Integer> expressions;
    private LayoutInflater inflater;
    private int pageIndex = 0;
    /**
     * Resource ids copied from the emoji map's values in the map's iteration order, so that order
     * decides which emoji appears on which page.
     */
    private List<Integer> resIds = new ArrayList<Integer>();

    public ExpressionAdapter(Context context, int pageIndex) {
        inflater = LayoutInflater.from(context);
        this.pageIndex = pageIndex;
        this.expressions = HtAppcation.getInstance().getEmojiMap();
        loadResIds();
    }

    private void loadResIds() {
        for (Map.Entry<String, Integer> entry : expressions.entrySet()) {
            resIds.add(entry.getValue());
        }
    }

    @Override
    public int getCount() {
        // Each page reports the same count, emojisPerPage emoji cells plus the delete key,
        // including the final page.
        return HtAppcation.emojisPerPage + 1;
    }

    @Override
    public Object getItem(int position) {
        // Indexes resIds by the page-local position, without the page offset that getView adds.
        return resIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressionHolder holder = null;
        if (convertView == null) {
            holder = new ExpressionHolder();
            convertView = inflater.inflate(R.layout.item_expression, null, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivImage);
            convertView.setTag(holder);
        } else
            holder = (ExpressionHolder) convertView.getTag();

        // The last cell of each page is the delete key.
        if (position == HtAppcation.emojisPerPage) {
            holder.icon.setImageResource(R.drawable.ic_emoji_delete);
            holder.icon.setBackgroundDrawable(null);
        } else {
            // Page offset plus cell position: with 20 emoji per page, cell 5 of page 2 reads id
            // 45. Setting a null drawable for out-of-range cells clears an icon left in a recycled
            // cell.
            int pos = HtAppcation.emojisPerPage * pageIndex + position;
            // Cells at or past the HtAppcation.emojiCount bound are left blank, which pads the
            // final page.
            if (pos < HtAppcation.emojiCount)
                holder.icon.setImageResource(resIds.get(pos));
            else
                holder.icon.setImageDrawable(null);
        }
        return convertView;
    }

    public static class ExpressionHolder {
        ImageView icon;
    }

}
