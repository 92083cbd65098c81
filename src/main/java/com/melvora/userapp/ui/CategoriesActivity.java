/*
 * Loads food categories from the server and lays them out two per row as tappable cards. Tapping a
 * card opens MainActivity with that category's id. The request runs when the page is built and
 * again on each realtime tick. Every reply clears the grid before redrawing it.
 */
package com.melvora.userapp.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesActivity extends BaseActivity {
    LinearLayout grid;

    @Override public void onCreate(Bundle b){ super.onCreate(b); build(); }

    private void build(){
        page=root(); setContentView(page); toolbar("Categories",true);
        ScrollView s=scroll(); LinearLayout wrap=vertical(); wrap.setPadding(dp(14),dp(10),dp(14),dp(28));
        TextView intro=title("Explore by Category"); wrap.addView(intro,new LinearLayout.LayoutParams(-1,dp(42)));
        wrap.addView(tv("Choose a category and discover matching food.",13,MUTED),new LinearLayout.LayoutParams(-1,dp(28)));
        gap(wrap,8);
        grid=vertical(); wrap.addView(grid); s.addView(wrap); page.addView(s,new LinearLayout.LayoutParams(-1,0,1));
        bottomNav(page,1); load();
    }

    /**
     * load() is passed to ApiClient.runSilently rather than called directly.
     */
    @Override protected void onRealtimeTick() {
        // Silently reload the category grid on each realtime tick.
        ApiClient.runSilently(this::load);
    }

    void load(){
        // Every reply, including a failure, clears the grid first, so cards never pile up over
        // repeated ticks.
        ApiClient.get("foods/categories", null,(ok,res,err)->{
            grid.removeAllViews();
            if(!ok){ grid.addView(tv("Unable to load categories.\n"+err,14,MUTED)); return; }
            // Accepts "data" as either the category array itself or an object holding
            // "categories"; anything else gives an empty grid.
            JSONArray cats=res.optJSONArray("data"); if(cats==null){ JSONObject d=res.optJSONObject("data"); if(d!=null) cats=d.optJSONArray("categories"); } if(cats==null) cats=new JSONArray();
            // Steps two at a time, one row per pair. For 5 categories, rows start at 0, 2 and 4,
            // and the last row gets one card plus a spacer.
            for(int i=0;i<cats.length();i+=2){
                LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER);
                for(int k=0;k<2;k++){
                    int idx=i+k;
                    if(idx<cats.length()){
                        // A non-object entry leaves its slot empty with no spacer, so the other
                        // card in that row takes the whole width.
                        JSONObject x=cats.optJSONObject(idx); if(x==null) continue;
                        LinearLayout c=card(); c.setGravity(Gravity.CENTER); c.setPadding(dp(10),dp(12),dp(10),dp(12));
                        // An empty image string shows the bundled logo instead of loading from the
                        // network.
                        String img=x.optString("image"); ImageView ic=image(92,92); if(!img.isEmpty()) ImageLoader.load(img,ic); else ic.setImageResource(R.drawable.rasoi_mitra_food_logo); c.addView(ic,new LinearLayout.LayoutParams(-1,dp(92)));
                        TextView n=tv(x.optString("name","Food"),14,DARK); n.setGravity(Gravity.CENTER); n.setTypeface(null,Typeface.BOLD); c.addView(n,new LinearLayout.LayoutParams(-1,dp(38)));
                        // Only whether "items_count" is empty is used, to choose between the two
                        // labels; the count itself is not shown.
                        TextView count=tv(x.optString("items_count","").isEmpty()?"Explore":"Explore now",11,GREEN); count.setGravity(Gravity.CENTER); c.addView(count,new LinearLayout.LayoutParams(-1,dp(22)));
                        // The id is sent as a String extra named "category_id"; a missing id
                        // becomes 0.
                        int id=x.optInt("id"); c.setOnClickListener(v->{ Intent in=new Intent(this,MainActivity.class); in.putExtra("category_id",String.valueOf(id)); startActivity(in); });
                        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(172),1); lp.setMargins(dp(6),dp(6),dp(6),dp(8)); row.addView(c,lp);
                    } else spaceFill(row);
                }
                grid.addView(row,new LinearLayout.LayoutParams(-1,dp(186)));
            }
        }); }
    /**
     * An empty view with weight 1 takes the missing card's half, so a lone last card stays the
     * same width as the others.
     */
    private void spaceFill(LinearLayout row){ View v=new View(this); row.addView(v,new LinearLayout.LayoutParams(0,1,1)); }
}
