/*
 * Lists food products fetched from the foods/products endpoint, optionally filtered by the
 * intent's category_id and search extras. It shows them twenty per page in two-column rows. load()
 * fills the products list and resets to page 1; render() draws the current slice and updates the
 * pager. The previous/next listeners and the realtime tick feed back into render() and load()
 * respectively. Tapping a card opens ProductActivity with that product's JSON, and its ADD button
 * puts one unit in the cart after login.
 */
package com.melvora.userapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsActivity extends BaseActivity {
    /**
     * Page length used by both totalPages() and render(). The "20 products per page" header text
     * is a literal and does not follow this value.
     */
    private static final int PAGE_SIZE = 20;

    private LinearLayout list, pagerBox;
    private TextView pageInfo, previous, next;
    /**
     * Holds the whole result of the last fetch. Paging only slices this list and never asks the
     * server for a page.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Page number starting at 1. load() resets it to 1 after every successful fetch, so each
     * realtime refresh returns the user to the first page.
     */
    private int currentPage = 1;
    private String title = "All Food";

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        title = getIntent().getStringExtra("title");
        // Falls back to "All Food" when the extra is absent or blank. The toolbar shows this
        // value, while the in-page heading always reads "All products".
        if (title == null || title.trim().isEmpty()) title = "All Food";
        build();
    }

    private void build() {
        page = root();
        setContentView(page);
        toolbar(title, true);

        ScrollView s = scroll();
        LinearLayout c = vertical();
        c.setPadding(dp(14), dp(10), dp(14), dp(28));

        LinearLayout head = vertical();
        TextView h = title("All products");
        head.addView(h, new LinearLayout.LayoutParams(-1, dp(40)));
        head.addView(tv("20 products per page", 13, MUTED), new LinearLayout.LayoutParams(-1, dp(30)));
        c.addView(head);

        list = vertical();
        c.addView(list, new LinearLayout.LayoutParams(-1, -2));

        pagerBox = vertical();
        pagerBox.setPadding(0, dp(10), 0, dp(2));
        previous = button("PREVIOUS", Color.WHITE, ORANGE);
        previous.setBackground(getDrawable(R.drawable.bg_outline_button));
        next = button("NEXT", ORANGE, Color.WHITE);
        pageInfo = tv("", 13, MUTED);
        pageInfo.setGravity(Gravity.CENTER);
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.addView(pageInfo, new LinearLayout.LayoutParams(dp(105), dp(48)));
        controls.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        pagerBox.addView(controls, new LinearLayout.LayoutParams(-1, dp(52)));
        c.addView(pagerBox, new LinearLayout.LayoutParams(-1, dp(70)));

        s.addView(c);
        page.addView(s, new LinearLayout.LayoutParams(-1, 0, 1));
        bottomNav(page, 0);

        // Both pager buttons check their bounds again before moving. render() also disables them
        // at the ends, so this check only guards against a stray click.
        previous.setOnClickListener(v -> {
            if (currentPage > 1) {
                currentPage--;
                render();
            }
        });
        next.setOnClickListener(v -> {
            if (currentPage < totalPages()) {
                currentPage++;
                render();
            }
        });

        // The first fetch starts only after list, pagerBox and the pager views exist, because the
        // response callback touches them.
        load();
    }

    /**
     * Ceiling division with a floor of 1. For example, 45 products gives (45+19)/20 = 3 pages, and
     * 0 products gives max(1, 0) = 1, so currentPage never needs to drop below 1.
     */
    private int totalPages() { return Math.max(1, (products.size() + PAGE_SIZE - 1) / PAGE_SIZE); }

    @Override
    protected void onRealtimeTick() { ApiClient.runSilently(this::load); }

    private void load() {
        Map<String, String> params = new HashMap<>();
        // Filters are read from the intent on every call, so the realtime refresh repeats the same
        // query. Blank values are left out of the parameters entirely.
        String category = getIntent().getStringExtra("category_id");
        String search = getIntent().getStringExtra("search");
        if (category != null && !category.trim().isEmpty()) params.put("category_id", category);
        if (search != null && !search.trim().isEmpty()) params.put("search", search);

        ApiClient.get("foods/products", params, (ok, j, e) -> {
            // Old rows and data are cleared before the ok check, so a failed refresh replaces the
            // visible list with the error text instead of keeping stale products.
            list.removeAllViews();
            products.clear();
            if (!ok) {
                showInfo("Unable to load products.\n" + e);
                return;
            }
            JSONArray a = arrayData(j);
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.optJSONObject(i);
                // Array entries that are not JSON objects are skipped, so every item in products
                // can be passed to productCard.
                if (x != null) products.add(x);
            }
            currentPage = 1;
            render();
        });
    }

    /**
     * Accepts three response shapes: data as an array, data.items, or data.products. Anything else
     * becomes an empty array, which render() reports as "No products found."
     */
    private JSONArray arrayData(JSONObject j) {
        JSONArray a = j.optJSONArray("data");
        if (a != null) return a;
        JSONObject d = j.optJSONObject("data");
        if (d != null) {
            a = d.optJSONArray("items");
            if (a == null) a = d.optJSONArray("products");
        }
        return a == null ? new JSONArray() : a;
    }

    private void render() {
        list.removeAllViews();
        if (products.isEmpty()) {
            showInfo("No products found.");
            pagerBox.setVisibility(View.GONE);
            return;
        }
        // Pager is shown only when there is more than one page. With exactly 20 products it stays
        // hidden.
        pagerBox.setVisibility(products.size() > PAGE_SIZE ? View.VISIBLE : View.GONE);
        int pages = totalPages();
        // Clamps a page that is no longer valid after the list shrinks.
        if (currentPage > pages) currentPage = pages;
        int from = (currentPage - 1) * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, products.size());
        // Steps two items at a time. For example, page 2 of 45 products covers indexes 20–39,
        // giving 10 rows.
        for (int i = from; i < to; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (int j = i; j < i + 2; j++) {
                if (j < to) {
                    View card = productCard(products.get(j));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                    lp.setMargins(dp(4), dp(5), dp(4), dp(5));
                    row.addView(card, lp);
                } else {
                    Space sp = new Space(this);
                    row.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        pageInfo.setText(currentPage + " / " + pages);
        previous.setEnabled(currentPage > 1);
        next.setEnabled(currentPage < pages);
        previous.setAlpha(currentPage > 1 ? 1f : 0.45f);
        next.setAlpha(currentPage < pages ? 1f : 0.45f);
    }

    /**
     * Builds one grid card. The card click and the ADD button each capture this product object x.
     */
    private View productCard(JSONObject x) {
        LinearLayout c = card();
        c.setPadding(dp(8), dp(8), dp(8), dp(10));
        ImageView im = image(0, 0);
        String url = x.optString("image");
        if (!url.isEmpty()) ImageLoader.load(url, im); else im.setImageResource(R.drawable.rasoi_mitra_food_logo);
        c.addView(im, new LinearLayout.LayoutParams(-1, dp(132)));

        TextView n = tv(x.optString("name", "Food"), 15, DARK);
        n.setTypeface(null, Typeface.BOLD);
        n.setMaxLines(2);
        c.addView(n, new LinearLayout.LayoutParams(-1, dp(41)));

        TextView rn = tv(x.optString("restaurant_name", "Restaurant"), 11, MUTED);
        rn.setMaxLines(1);
        c.addView(rn, new LinearLayout.LayoutParams(-1, dp(24)));

        TextView price = tv(CartStore.money(x.optDouble("price", 0)), 16, ORANGE);
        price.setTypeface(null, Typeface.BOLD);
        c.addView(price, new LinearLayout.LayoutParams(-1, dp(27)));

        TextView add = button("ADD", ORANGE, Color.WHITE);
        add.setTextSize(13);
        c.addView(add, new LinearLayout.LayoutParams(-1, dp(42)));

        add.setOnClickListener(v -> requireLogin(() -> {
            CartStore.add(x, 1);
            toast(x.optString("name", "Food") + " added to cart");
        }));
        // The whole card opens the detail screen, handing over the product serialized as the
        // "product" string that ProductActivity parses.
        c.setOnClickListener(v -> {
            Intent in = new Intent(this, ProductActivity.class);
            in.putExtra("product", x.toString());
            startActivity(in);
        });
        return c;
    }

    private void showInfo(String text) {
        list.removeAllViews();
        TextView t = tv(text, 14, MUTED);
        t.setGravity(Gravity.CENTER);
        list.addView(t, new LinearLayout.LayoutParams(-1, dp(120)));
    }
}
