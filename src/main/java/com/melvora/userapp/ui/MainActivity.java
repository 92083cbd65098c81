/*
 * Home screen that builds its view in code and sends the user onward. onCreate builds the page
 * first, then, if launched with a category id, stacks the products screen for that category on
 * top. For a signed-in user it starts the order status service. On Android 13 and later it also
 * asks, at most once per process, for permission to post notifications. The search row passes the
 * trimmed query and a matching title to the products screen; the other buttons open their screens
 * without extras.
 */
package com.melvora.userapp.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.util.OrderStatusService;
import com.melvora.userapp.util.SessionManager;

/**
 * Launcher and home. Search, all food, restaurants and categories lead on; a "category_id" extra
 * opens that category's foods. When signed in it starts the order-status monitor.
 */
public class MainActivity extends BaseActivity {
    private static final int NOTIFICATION_REQUEST = 3301;
    /**
     * Static, so the request is made at most once while the process lives, even if home is
     * recreated after the user declines.
     */
    private static boolean askedForNotifications = false;

    /**
     * build runs before the category jump, so home lies under the products screen in the back
     * stack.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); build(); String category=getIntent().getStringExtra("category_id"); if(category!=null){ Intent i=new Intent(this,ProductsActivity.class); i.putExtra("category_id",category); startActivity(i); }
        if(SessionManager.get().logged()){ OrderStatusService.start(this);
            // The notification permission is requested at runtime only from API 33; the check
            // skips the prompt when it is already granted.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&!askedForNotifications&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ askedForNotifications=true; requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFICATION_REQUEST); } } }

    private void build(){ page=root(); setContentView(page); toolbar(getString(R.string.app_name),false); ScrollView s=scroll(); LinearLayout c=vertical(); c.setPadding(dp(16),dp(14),dp(16),dp(24));
        ImageView logo=image(120,120); logo.setImageResource(R.drawable.rasoi_mitra_food_logo); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); logo.setBackgroundColor(Color.TRANSPARENT); c.addView(logo,new LinearLayout.LayoutParams(-1,dp(120)));
        TextView h=title("What would you like to eat?"); c.addView(h,new LinearLayout.LayoutParams(-1,dp(48)));
        LinearLayout row=new LinearLayout(this); EditText q=input("Search food"); row.addView(q,new LinearLayout.LayoutParams(0,dp(52),1)); TextView go=button("SEARCH",ORANGE,Color.WHITE); LinearLayout.LayoutParams glp=new LinearLayout.LayoutParams(dp(104),dp(52)); glp.setMargins(dp(8),0,0,0); row.addView(go,glp); c.addView(row); gap(c,18);
        // An empty query still opens products, with search "" and title "All Food"; e.g. "  rice "
        // gives search "rice" and title "Search: rice".
        go.setOnClickListener(v->{ String text=q.getText().toString().trim(); Intent i=new Intent(this,ProductsActivity.class); i.putExtra("search",text); i.putExtra("title",text.isEmpty()?"All Food":"Search: "+text); startActivity(i); });
        TextView all=button("ALL FOOD",ORANGE,Color.WHITE); c.addView(all,new LinearLayout.LayoutParams(-1,dp(54))); all.setOnClickListener(v->open(ProductsActivity.class)); gap(c,10);
        TextView rest=outline("RESTAURANTS"); c.addView(rest,new LinearLayout.LayoutParams(-1,dp(52))); rest.setOnClickListener(v->open(RestaurantsActivity.class)); gap(c,10);
        TextView cats=outline("CATEGORIES"); c.addView(cats,new LinearLayout.LayoutParams(-1,dp(52))); cats.setOnClickListener(v->open(CategoriesActivity.class));
        // Weight 1 gives the scroll view all leftover height and keeps the bottom bar at the
        // bottom; index 0 marks the Home tab.
        s.addView(c); page.addView(s,new LinearLayout.LayoutParams(-1,0,1)); bottomNav(page,0); }
}
