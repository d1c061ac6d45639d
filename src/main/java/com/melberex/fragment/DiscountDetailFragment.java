/*
 * Shows one deal fetched by id. onCreateView binds the views and click handlers, then loadDeal
 * sends two posts: deals_info, whose reply fills the page through showDeal, and comment_list,
 * whose reply fills the comment list. Until the deal arrives info stays null, and onClick ignores
 * everything but the back button. Likes go to the server and are mirrored locally. Favourites are
 * kept through FavDB and announced by a change_broadcast, and comments and photo shows go through
 * send, whose RESULT_OK answer reloads the whole page. The grids map clicks back to the lists in
 * detail, with the photo show grid shifted by its add cell.
 */
package com.melberex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.BlueprintAdapter;
import com.melberex.adapter.CommentAdapter;
import com.melberex.adapter.DiscountRecommendAdapter;
import com.melberex.adapter.SubscriptionTagButtonAdapter;
import com.melberex.app.BluePrintActivity;
import com.melberex.app.DiscountDetailActivity;
import com.melberex.app.DiscountListActivity;
import com.melberex.app.HtAppcation;
import com.melberex.app.LoginActivity;
import com.melberex.app.R;
import com.melberex.app.SendCommentsActivity;
import com.melberex.app.WebActivity;
import com.melberex.db.FavDB;
import com.melberex.model.BlueprintObject;
import com.melberex.model.DiscountDetailObject;
import com.melberex.model.DiscountObject;
import com.melberex.model.res.ResCommentPageObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ShareUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.widget.FullGirdView;
import com.melberex.widget.FullListView;

import java.util.ArrayList;

import lib.http.client.core.RequestParams;

/**
 * One deal's page in DiscountDetailActivity's pager: the deal from deals_info with its like,
 * favourite, share and buy actions, its comments, photo shows, recommended deals and tags.
 */
public class DiscountDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private String dealId;
    private View titleBar;
    private ImageView image, agreeIcon;
    private TextView titleText, priceText, contentText, agreeText, favText;
    private FullListView commentList;
    private FullGirdView blueprintGrid, recommendGrid, tagGrid;
    /**
     * The whole deals_info payload, kept so that grid clicks can look up share, recommend and tag
     * entries by position.
     */
    private DiscountDetailObject detail;
    /** The shown deal; null until deals_info has answered. */
    private DiscountObject info;

    /**
     * deal_id and is_push travel in the arguments, so the fragment keeps them when the system
     * recreates it; is_push is only forwarded to deals_info.
     */
    public static DiscountDetailFragment newInstance(String dealId, String isPush) {
        DiscountDetailFragment fragment = new DiscountDetailFragment();
        Bundle args = new Bundle();
        args.putString("deal_id", dealId);
        args.putString("is_push", isPush);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        dealId = getArguments().getString("deal_id");
        View view = inflater.inflate(R.layout.fragment_discount_detail, container, false);
        titleBar = view.findViewById(R.id.layoutTop);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.detail_title);
        ImageView shareButton = (ImageView) view.findViewById(R.id.btnRight);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnLeft).setVisibility(View.VISIBLE);
        image = (ImageView) view.findViewById(R.id.ivImage);
        titleText = (TextView) view.findViewById(R.id.tvDealTitle);
        priceText = (TextView) view.findViewById(R.id.tvPrice);
        contentText = (TextView) view.findViewById(R.id.tvContent);
        agreeIcon = (ImageView) view.findViewById(R.id.ivAgree);
        agreeText = (TextView) view.findViewById(R.id.tvAgree);
        favText = (TextView) view.findViewById(R.id.tvFav);
        commentList = (FullListView) view.findViewById(R.id.lvComment);
        blueprintGrid = (FullGirdView) view.findViewById(R.id.gvBlueprint);
        recommendGrid = (FullGirdView) view.findViewById(R.id.gvRecommend);
        tagGrid = (FullGirdView) view.findViewById(R.id.gvTag);
        // One listener handles all six views; onClick tells them apart by id.
        for (int id : new int[] {R.id.btnLeft, R.id.btnRight, R.id.layoutAgree, R.id.tvFav, R.id.tvBuy, R.id.tvComment}) {
            view.findViewById(id).setOnClickListener(this);
        }
        blueprintGrid.setOnItemClickListener(this);
        recommendGrid.setOnItemClickListener(this);
        tagGrid.setOnItemClickListener(this);
        // Both requests go out each time the view is created, and their replies land on the views
        // bound above.
        loadDeal();
        return view;
    }

    /**
     * Fires both requests independently. A failing deals_info toasts, while a failing comment list
     * is silent and leaves the previous adapter in place. onActivityResult reuses this method to
     * refresh everything.
     */
    private void loadDeal() {
        RequestParams params = new RequestParams();
        params.put("action", "deals_info");
        params.put("deal_id", dealId);
        params.put("is_push", getArguments().getString("is_push"));
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                ResDiscountObject res = JSON.parseObject(result, ResDiscountObject.class);
                // Success needs error_code "0" and a payload; otherwise the server's message is
                // toasted and the page keeps its previous content, or stays empty with info null.
                if ("0".equals(res.error_code) && res.data != null) {
                    showDeal(res.data);
                } else {
                    ToastUtils.show(context, res.error_message);
                }
            }

            @Override
            public void getFaileCallBack(String error) {
                ToastUtils.show(context, R.string.network_error);
            }
        });
        params = new RequestParams();
        params.put("action", "comment_list");
        params.put("type", "0");
        params.put("type_value", dealId);
        params.put("page", "1");
        // Only the first 50 comments are asked for; no further page is loaded.
        params.put("limit", "50");
        XUtilsPost.doPost(params, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                ResCommentPageObject res = JSON.parseObject(result, ResCommentPageObject.class);
                if ("0".equals(res.error_code) && res.data != null) {
                    commentList.setAdapter(new CommentAdapter(context, res.data.list));
                }
            }

            @Override
            public void getFaileCallBack(String error) {
            }
        });
    }

    private void showDeal(DiscountDetailObject data) {
        detail = data;
        // info is what FavDB.get gives back for the server's deal, and the labels, like state and
        // favourite state below are all read from it.
        info = FavDB.get(data.info);
        titleText.setText(info.title);
        priceText.setText(info.price);
        contentText.setText(Html.fromHtml(info.body));
        new FinalBitmapUtils().finalBitmapShow(context, image, info.img);
        CommonUtil.animAgree(context, agreeIcon, agreeText, info);
        showFav();
        // Cell 0 is the adapter's "add a photo show" cell.
        ArrayList<BlueprintObject> shows = new ArrayList<BlueprintObject>();
        // The null placeholder shifts every photo show by one: grid position 3 shows
        // share_list.get(2), which onItemClick relies on.
        shows.add(null);
        shows.addAll(data.share_list);
        blueprintGrid.setAdapter(new BlueprintAdapter(context, shows));
        recommendGrid.setAdapter(new DiscountRecommendAdapter(context, data.recommend_list));
        tagGrid.setAdapter(new SubscriptionTagButtonAdapter(context, data.tag_list));
    }

    private void showFav() {
        // is_collect "1" selects the label and switches its text; any other value counts as not
        // favourited.
        favText.setSelected("1".equals(info.is_collect));
        favText.setText(favText.isSelected() ? R.string.subscription_fav_success : R.string.detail_fav);
    }

    /** Comments and photo shows need a signed-in user; others are sent to the login first. */
    private void send(String type) {
        // Signed out, the same extras go to LoginActivity, so this fragment still gets a result
        // for request code 1.
        Intent intent = new Intent(context, UserSession.getInstance().isLoggedIn() ? SendCommentsActivity.class : LoginActivity.class);
        startActivityForResult(intent.putExtra("type", type).putExtra("id", dealId), 1);
    }

    /** A sent comment or photo show, or a login, changes what the page shows. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK, whatever the request code, refetches both the deal and its comments;
        // other results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            loadDeal();
        }
    }

    @Override
    public void onClick(View v) {
        // Back is handled before the null check so it works while the deal is still loading; the
        // switch below has no case for it.
        if (v.getId() == R.id.btnLeft) {
            getActivity().finish();
        }
        if (info == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.btnRight:
            ShareUtils.showSharePopuWindow(context, titleBar, info.title,
                    getString(R.string.detail_share_content, info.title, info.deal_url), info.deal_url, info.img, 0);
            break;
        case R.id.layoutAgree:
            // Captured so the reply updates the object that was liked, even if a reload has
            // replaced info in the meantime.
            final DiscountObject liked = info;
            HtAppcation.likeDiscount(context, liked, new IOAuthCallBack() {
                @Override
                public void getIOAuthCallBack(String result) {
                    ResDiscountObject res = JSON.parseObject(result, ResDiscountObject.class);
                    if (!"0".equals(res.error_code)) {
                        ToastUtils.show(context, res.error_message);
                        return;
                    }
                    // An empty like_count counts as 0, and the count moves against the old state:
                    // like_count "5" with is_like "0" becomes "6" and "1", while un-liking at "0"
                    // stays "0" through Math.max.
                    int count = liked.like_count.equals("") ? 0 : Integer.parseInt(liked.like_count);
                    liked.like_count = String.valueOf(Math.max(0, count + ("1".equals(liked.is_like) ? -1 : 1)));
                    liked.is_like = "1".equals(liked.is_like) ? "0" : "1";
                    CommonUtil.animAgree(context, agreeIcon, agreeText, liked);
                }

                @Override
                public void getFaileCallBack(String error) {
                    ToastUtils.show(context, R.string.network_error);
                }
            });
            break;
        case R.id.tvFav:
            // The local FavDB record decides favourites here; no request goes to the server.
            if ("1".equals(info.is_collect)) {
                FavDB.delete(info);
            } else {
                FavDB.save(info);
            }
            FavDB.get(info);
            showFav();
            // Screens listening for change_broadcast can refresh their favourites; MeFragment's
            // receiver on the same action ignores this type.
            context.sendBroadcast(new Intent("change_broadcast").putExtra("type", "deal_fav"));
            break;
        case R.id.tvBuy:
            // The buy page gets the deal itself as "object" besides its URL and title.
            startActivity(new Intent(context, WebActivity.class).putExtra("web_url", info.buy_url)
                    .putExtra("title", info.title).putExtra("object", info));
            break;
        case R.id.tvComment:
            // Type "0" marks a plain comment; the photo show grid sends "bluePrint" instead.
            send("0");
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == blueprintGrid) {
            // Cell 0 is the add cell from showDeal and leads to send; any other cell opens the
            // show at position - 1.
            if (position == 0) {
                send("bluePrint");
            } else {
                startActivity(new Intent(context, BluePrintActivity.class).putExtra("type", "blueprint")
                        .putExtra("object", detail.share_list.get(position - 1)));
            }
        } else if (parent == recommendGrid) {
            // Recommended deals open a new detail screen by deal_id rather than paging within this
            // one.
            startActivity(new Intent(context, DiscountDetailActivity.class)
                    .putExtra("id", detail.recommend_list.get(position).deal_id));
        } else {
            // Any other grid is the tag grid, whose tag opens the product deal list.
            startActivity(new Intent(context, DiscountListActivity.class).putExtra("type", "product")
                    .putExtra("object", detail.tag_list.get(position)));
        }
    }
}
