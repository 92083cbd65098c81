/*
 * Shows the signed-in user's orders as a paged list of cards and opens detail and tracking dialogs
 * from each card. build() lays out the screen and calls load(), which fetches "orders/list" and
 * rebuilds the whole list inside its callback. Each card comes from orderCard(), which uses
 * restaurantGroups() and flatItems() to read the nested order JSON. "VIEW DETAILS" fetches
 * "orders/details" through loadDetails() and then calls showOrderDialog(). The tracking buttons go
 * either to DeliveryTrackingActivity or to showTrackingDialog(), depending on
 * isLiveTrackingStatus(). The page index is the only state that load() runs share.
 */
package com.melvora.userapp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.ImageLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends BaseActivity {
    /**
     * list stays null until build() runs, and onResume() relies on that to skip loading early.
     * ordersPageIndex is never reset by load(), so a reload keeps the user on the same page;
     * renderOrders clamps it when the list gets shorter.
     */
    LinearLayout list; private int ordersPageIndex = 0;
    /**
     * The screen is built only through the callback passed to requireLogin(), so list and page are
     * not set before that point.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); requireLogin(this::build);} 
    private void build(){ page=root(); setContentView(page); toolbar("My Orders",true); ScrollView s=scroll(); list=vertical(); list.setPadding(dp(14),dp(10),dp(14),dp(26)); s.addView(list); page.addView(s,new LinearLayout.LayoutParams(-1,0,1)); bottomNav(page,3); load(); }
    /**
     * The null check keeps onResume(), which also runs on first launch, from calling load() before
     * build() has created list.
     */
    @Override protected void onResume() { super.onResume(); if (list != null) load(); }
    /**
     * Each realtime tick reloads the list by calling load() through ApiClient.runSilently.
     */
    @Override protected void onRealtimeTick() { ApiClient.runSilently(this::load); }
    /**
     * Everything below runs in the response callback and first clears list, so every reload
     * replaces all of its views. Orders are read from "data" as an array or from "data.orders"; if
     * neither exists, an empty array is used and the "No orders yet" message is shown.
     */
    void load(){ ApiClient.get("orders/list",null,(ok,j,e)->{ list.removeAllViews(); if(!ok){ list.addView(tv("Unable to load orders.\n"+e,14,MUTED)); return;} JSONArray a=j.optJSONArray("data"); if(a==null) a=j.optJSONObject("data")!=null?j.optJSONObject("data").optJSONArray("orders"):null; if(a==null) a=new JSONArray(); if(a.length()==0){ TextView t=tv("No orders yet",23,DARK); t.setTypeface(null,Typeface.BOLD); t.setGravity(Gravity.CENTER); list.addView(t,new LinearLayout.LayoutParams(-1,dp(130))); return;} 
        // Each load() makes a new orders array, box, pager and set of listeners; the closures
        // below capture this call's data and never the data of an earlier call.
        final JSONArray orders=a; final int perPage=15; final LinearLayout ordersBox=vertical(); list.addView(ordersBox,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout pager=new LinearLayout(this); pager.setGravity(Gravity.CENTER); pager.setPadding(0,dp(10),0,dp(10));
        TextView prev=button("PREVIOUS",MUTED,Color.WHITE); TextView next=button("NEXT",ORANGE,Color.WHITE); TextView pageNo=tv("PAGE 1",13,DARK); pageNo.setGravity(Gravity.CENTER); pageNo.setTypeface(null,Typeface.BOLD);
        pager.addView(prev,new LinearLayout.LayoutParams(0,dp(46),1)); pager.addView(pageNo,new LinearLayout.LayoutParams(dp(90),dp(46))); pager.addView(next,new LinearLayout.LayoutParams(0,dp(46),1)); list.addView(pager,new LinearLayout.LayoutParams(-1,dp(66)));
        Runnable renderOrders=()->{
            // pages is a ceiling division with a minimum of one. For example, 31 orders give
            // (31+14)/15 = 3 pages. If a reload shrinks the list to 10 orders while index 2 is
            // shown, pages becomes 1 and the index is clamped to 0.
            ordersBox.removeAllViews(); int total=orders.length(); int pages=Math.max(1,(total+perPage-1)/perPage); if(ordersPageIndex>=pages) ordersPageIndex=pages-1;
            // For 31 orders on index 2, start is 30 and end is min(45,31) = 31, so a single card
            // is drawn.
            int start=ordersPageIndex*perPage; int end=Math.min(start+perPage,total);
            // Null entries in the orders array are skipped, so such a page shows fewer cards.
            for(int i=start;i<end;i++){ JSONObject x=orders.optJSONObject(i); if(x!=null) ordersBox.addView(orderCard(x)); }
            // A button at either edge is disabled and dimmed to 45% alpha, so the index cannot
            // move outside 0 to pages-1.
            pageNo.setText("PAGE "+(ordersPageIndex+1)+" / "+pages); prev.setEnabled(ordersPageIndex>0); prev.setAlpha(ordersPageIndex>0?1f:.45f); next.setEnabled(ordersPageIndex<pages-1); next.setAlpha(ordersPageIndex<pages-1?1f:.45f);
        };
        prev.setOnClickListener(v->{ if(ordersPageIndex>0){ ordersPageIndex--; renderOrders.run(); } });
        // pages is worked out again here with the same formula as in renderOrders, so the bound
        // always matches the captured array.
        next.setOnClickListener(v->{ int pages=Math.max(1,(orders.length()+perPage-1)/perPage); if(ordersPageIndex<pages-1){ ordersPageIndex++; renderOrders.run(); } });
        renderOrders.run(); }); }

    /**
     * Groups are read from "restaurants" and otherwise from "items"; with neither key present an
     * empty array is returned, so callers never get null.
     */
    JSONArray restaurantGroups(JSONObject order){ JSONArray groups=order.optJSONArray("restaurants"); if(groups==null) groups=order.optJSONArray("items"); return groups==null?new JSONArray():groups; }
    /**
     * All groups' "items" arrays are merged into one list. Groups or items that are not objects
     * are skipped, as are groups without an items array.
     */
    JSONArray flatItems(JSONObject order){ JSONArray groups=restaurantGroups(order); JSONArray out=new JSONArray(); for(int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); if(g==null) continue; JSONArray its=g.optJSONArray("items"); if(its==null) continue; for(int k=0;k<its.length();k++){ JSONObject item=its.optJSONObject(k); if(item!=null) out.put(item); } } return out; }
    View orderCard(JSONObject x){ LinearLayout c=card(); LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView id=tv("ORDER #"+x.optString("id"),16,DARK); id.setTypeface(null,Typeface.BOLD); top.addView(id,new LinearLayout.LayoutParams(0,dp(36),1)); String st=x.optString("status","Pending"); TextView chip=tv(st.toUpperCase(Locale.US),10,Color.WHITE); chip.setGravity(Gravity.CENTER); chip.setTypeface(null,Typeface.BOLD); chip.setBackground(rounded(statusBg(st),18)); top.addView(chip,new LinearLayout.LayoutParams(dp(120),dp(34))); c.addView(top);
        // The thumbnail is the first merged item's "image". The logo drawable is used when the
        // order has no items or when that URL is empty.
        JSONArray groups=restaurantGroups(x); JSONArray items=flatItems(x); JSONObject first=items.length()>0?items.optJSONObject(0):null; ImageView im=image(82,82); if(first!=null){ String u=first.optString("image"); if(!u.isEmpty()) ImageLoader.load(u,im); else im.setImageResource(R.drawable.rasoi_mitra_food_logo);} else im.setImageResource(R.drawable.rasoi_mitra_food_logo);
        // Each item adds its "qty", or "quantity" if there is no "qty", with a floor of 1. For
        // example, quantities 2, 0 and a missing value give 2+1+1 = 4.
        LinearLayout info=new LinearLayout(this); info.setGravity(Gravity.CENTER_VERTICAL); info.addView(im,new LinearLayout.LayoutParams(dp(82),dp(82))); LinearLayout mid=vertical(); mid.setPadding(dp(11),0,dp(7),0); int count=0; for(int i=0;i<items.length();i++){ JSONObject q=items.optJSONObject(i); if(q!=null) count+=Math.max(1,q.optInt("qty",q.optInt("quantity",1))); }
        mid.addView(tv(count+" item(s) • "+groups.length()+" restaurant(s)",14,DARK),new LinearLayout.LayoutParams(-1,dp(27))); mid.addView(tv(x.optString("payment","Cash on Delivery"),12,MUTED),new LinearLayout.LayoutParams(-1,dp(24))); TextView total=tv("Total "+CartStore.money(x.optDouble("total",0)),17,ORANGE); total.setTypeface(null,Typeface.BOLD); mid.addView(total,new LinearLayout.LayoutParams(-1,dp(31))); info.addView(mid,new LinearLayout.LayoutParams(0,dp(82),1)); c.addView(info,new LinearLayout.LayoutParams(-1,dp(94)));
        // One summary row is added per restaurant group. A group without its own status shows the
        // order status, and its amount falls back from "total" to "subtotal" to 0.
        if(groups.length()>0){ for(int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); if(g==null) continue; String rn=g.optString("restaurant_name","Restaurant"); String gs=g.optString("status",st); TextView gt=tv(rn+"  •  "+gs+"  •  "+CartStore.money(g.optDouble("total",g.optDouble("subtotal",0))),12,MUTED); gt.setTypeface(null,Typeface.BOLD); gt.setBackground(rounded(0xfff7f4f1,12)); gt.setPadding(dp(10),dp(7),dp(10),dp(7)); c.addView(gt,new LinearLayout.LayoutParams(-1,dp(38))); } }
        // The id is re-read with optInt when tapped; a missing id becomes 0 and is sent to the
        // details request as "0".
        TextView v=button("VIEW DETAILS",ORANGE,Color.WHITE); c.addView(v,new LinearLayout.LayoutParams(-1,dp(50))); v.setOnClickListener(w->loadDetails(x.optInt("id")));
        // The label and the action follow the same isLiveTrackingStatus() test. Picked-up or
        // out-for-delivery orders open live tracking; every other status opens the step dialog.
        TextView tr=button(isLiveTrackingStatus(st) ? "TRACK DELIVERY" : "TRACK ORDER",GREEN,Color.WHITE); LinearLayout.LayoutParams trLp=new LinearLayout.LayoutParams(-1,dp(48)); trLp.setMargins(0,dp(8),0,0); c.addView(tr,trLp); tr.setOnClickListener(w->{ if(isLiveTrackingStatus(st)) openDeliveryTracking(x.optInt("id")); else showTrackingDialog(x.optInt("id"),st); });
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(12)); c.setLayoutParams(lp); return c; }

    /**
     * The checks run in order and the first match wins. "Out for Delivery" contains "deliver" and
     * so turns green before the orange checks are reached. "Ready for pickup" is orange, and any
     * status matching none of the checks is grey.
     */
    int statusBg(String s){ String x=s.toLowerCase(Locale.US); if(x.contains("deliver")) return GREEN; if(x.contains("cancel")) return 0xffd93025; if(x.contains("prepar")||x.contains("confirm")||x.contains("ready")||x.contains("pickup")) return ORANGE; return 0xff77716b; }

    /**
     * The order object is looked for in "data", then in "order", and finally in the whole response
     * if it has an "id" key. A toast is shown if none of these is found.
     */
    void loadDetails(int id){ Map<String,String> p=new HashMap<>(); p.put("id",String.valueOf(id)); ApiClient.get("orders/details",p,(ok,j,e)->{ if(!ok){ toast(e); return; } JSONObject d=j.optJSONObject("data"); if(d==null) d=j.optJSONObject("order"); if(d==null && j.has("id")) d=j; if(d==null){ toast("Order details unavailable."); return; } showOrderDialog(id,d); }); }

    void showOrderDialog(int id, JSONObject d){ Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCancelable(true); LinearLayout root=card(); root.setPadding(dp(14),dp(12),dp(14),dp(14));
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(8),dp(6),dp(6),dp(6)); head.setBackground(rounded(0xfffff1ea,18)); LinearLayout hh=vertical(); TextView small=tv("RASOI MITRA FOOD",11,GREEN); small.setTypeface(null,Typeface.BOLD); hh.addView(small,new LinearLayout.LayoutParams(-1,dp(22))); TextView h=tv("Order #"+id,21,DARK); h.setTypeface(null,Typeface.BOLD); hh.addView(h,new LinearLayout.LayoutParams(-1,dp(34))); head.addView(hh,new LinearLayout.LayoutParams(0,dp(62),1)); ImageView close=icon(R.drawable.ic_close,MUTED,27); head.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44))); root.addView(head);
        // The status chip falls back to "Pending" when the details carry no status. Its colour
        // comes from statusBg().
        String status=d.optString("status","Pending"); TextView st=tv("  "+status.toUpperCase(Locale.US)+"  ",12,Color.WHITE); st.setGravity(Gravity.CENTER); st.setTypeface(null,Typeface.BOLD); st.setBackground(rounded(statusBg(status),16)); LinearLayout.LayoutParams stLp=new LinearLayout.LayoutParams(-2,dp(36)); stLp.gravity=Gravity.CENTER_HORIZONTAL; stLp.setMargins(0,dp(10),0,dp(8)); root.addView(st,stLp);
        ScrollView sc=scroll(); LinearLayout body=vertical(); body.setPadding(dp(2),0,dp(2),dp(4));
        // Each summary row tries a second key before showing a dash: "address" then
        // "delivery_address", and "phone" then "mobile".
        LinearLayout summary=card(); summary.setPadding(dp(10),dp(10),dp(10),dp(10)); summary.setBackground(rounded(0xfff7f4f1,16)); summary.addView(labelValue("Payment",d.optString("payment","—")),new LinearLayout.LayoutParams(-1,dp(48))); summary.addView(labelValue("Delivery address",d.optString("address",d.optString("delivery_address","—"))),new LinearLayout.LayoutParams(-1,dp(56))); summary.addView(labelValue("Customer",d.optString("customer_name","—")),new LinearLayout.LayoutParams(-1,dp(48))); summary.addView(labelValue("Mobile",d.optString("phone",d.optString("mobile","—"))),new LinearLayout.LayoutParams(-1,dp(48))); body.addView(summary,new LinearLayout.LayoutParams(-1,-2)); gap(body,10);
        TextView rh=tv("RESTAURANT-WISE ORDER",14,GREEN); rh.setTypeface(null,Typeface.BOLD); body.addView(rh,new LinearLayout.LayoutParams(-1,dp(30)));
        // Without groups only the empty message appears, and the amounts card still follows.
        JSONArray groups=restaurantGroups(d); if(groups.length()==0){ TextView empty=tv("No restaurant details found.",14,MUTED); body.addView(empty,new LinearLayout.LayoutParams(-1,dp(60))); }
        for(int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); if(g!=null) addRestaurantGroup(body,g); }
        // A delivery charge of zero or less is shown as "FREE" and not as a money amount. The
        // total is the server's "total" field and is not recomputed from the subtotal and
        // delivery.
        LinearLayout amounts=card(); amounts.setPadding(dp(12),dp(10),dp(12),dp(8)); amounts.setBackground(rounded(0xfffff8f3,16)); amounts.addView(labelValue("Subtotal",CartStore.money(d.optDouble("subtotal",0))),new LinearLayout.LayoutParams(-1,dp(48))); amounts.addView(labelValue("Delivery",d.optDouble("delivery",0)<=0?"FREE":CartStore.money(d.optDouble("delivery",0))),new LinearLayout.LayoutParams(-1,dp(48))); TextView tot=tv("TOTAL  "+CartStore.money(d.optDouble("total",0)),20,ORANGE); tot.setTypeface(null,Typeface.BOLD); amounts.addView(tot,new LinearLayout.LayoutParams(-1,dp(42))); body.addView(amounts,new LinearLayout.LayoutParams(-1,-2));
        sc.addView(body); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        TextView t=button(isLiveTrackingStatus(status) ? "TRACK DELIVERY" : "TRACK ORDER",GREEN,Color.WHITE); LinearLayout.LayoutParams tLp=new LinearLayout.LayoutParams(-1,dp(50)); tLp.setMargins(0,dp(10),0,0); root.addView(t,tLp);
        // The window is sized after show(), to full width and to a height of min(720dp, screen
        // height minus 34dp), which keeps the dialog smaller than the screen. Live tracking closes
        // this dialog before starting the activity; the step dialog opens on top of it.
        close.setOnClickListener(v->dialog.dismiss()); t.setOnClickListener(v->{ if(isLiveTrackingStatus(status)){dialog.dismiss(); openDeliveryTracking(id);} else showTrackingDialog(id,status); }); dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(.38f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setLayout(-1, Math.min(dp(720), getResources().getDisplayMetrics().heightPixels-dp(34))); } }

    void addRestaurantGroup(LinearLayout body, JSONObject g){ String name=g.optString("restaurant_name","Restaurant"); String status=g.optString("status","Pending"); LinearLayout box=card(); box.setPadding(dp(10),dp(10),dp(10),dp(10)); box.setBackground(rounded(0xfff7f4f1,16));
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); TextView rn=tv(name,16,DARK); rn.setTypeface(null,Typeface.BOLD); top.addView(rn,new LinearLayout.LayoutParams(0,dp(34),1)); TextView chip=tv(status.toUpperCase(Locale.US),10,Color.WHITE); chip.setGravity(Gravity.CENTER); chip.setTypeface(null,Typeface.BOLD); chip.setBackground(rounded(statusBg(status),16)); top.addView(chip,new LinearLayout.LayoutParams(dp(105),dp(32))); box.addView(top);
        // When "total" is missing it defaults to subtotal plus delivery. For example, subtotal 200
        // and delivery 0 show "FREE" and a total of 200.
        double sub=g.optDouble("subtotal",0), del=g.optDouble("delivery",0), total=g.optDouble("total",sub+del); TextView money=tv("Food  "+CartStore.money(sub)+"    Delivery  "+(del<=0?"FREE":CartStore.money(del))+"    Total  "+CartStore.money(total),12,MUTED); money.setTypeface(null,Typeface.BOLD); box.addView(money,new LinearLayout.LayoutParams(-1,dp(34)));
        // Item fields try several keys before a default: name, product_name, food_name, then
        // "Food"; qty, then quantity, then 1; price, then unit_price, then 0. The line amount is
        // qty times price, so 3 × 40 shows 120.
        JSONArray items=g.optJSONArray("items"); if(items!=null){ for(int i=0;i<items.length();i++){ JSONObject x=items.optJSONObject(i); if(x==null) continue; LinearLayout ir=new LinearLayout(this); ir.setGravity(Gravity.CENTER_VERTICAL); ir.setPadding(dp(4),dp(5),dp(4),dp(5)); ImageView img=image(52,52); String u=x.optString("image",x.optString("image_url","")); if(!u.isEmpty()) ImageLoader.load(u,img); else img.setImageResource(R.drawable.rasoi_mitra_food_logo); ir.addView(img,new LinearLayout.LayoutParams(dp(52),dp(52))); LinearLayout ii=vertical(); ii.setPadding(dp(9),0,dp(4),0); String fn=x.optString("name",x.optString("product_name",x.optString("food_name","Food"))); int qty=x.optInt("qty",x.optInt("quantity",1)); double price=x.optDouble("price",x.optDouble("unit_price",0)); TextView n=tv(fn,14,DARK); n.setTypeface(null,Typeface.BOLD); n.setMaxLines(2); ii.addView(n,new LinearLayout.LayoutParams(-1,dp(30))); ii.addView(tv("Qty: "+qty+"   "+CartStore.money(qty*price),12,MUTED),new LinearLayout.LayoutParams(-1,dp(24))); ir.addView(ii,new LinearLayout.LayoutParams(0,dp(62),1)); box.addView(ir,new LinearLayout.LayoutParams(-1,dp(70))); } }
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(9)); body.addView(box,lp); }

    void showTrackingDialog(int id, String status){ Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCancelable(true); LinearLayout root=card(); root.setPadding(dp(16),dp(14),dp(16),dp(16));
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); TextView h=tv("Track Order #"+id,21,DARK); h.setTypeface(null,Typeface.BOLD); head.addView(h,new LinearLayout.LayoutParams(0,dp(46),1)); ImageView close=icon(R.drawable.ic_close,MUTED,27); head.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44))); root.addView(head);
        TextView current=tv("CURRENT STATUS\n"+status.toUpperCase(Locale.US),12,Color.WHITE); current.setGravity(Gravity.CENTER); current.setTypeface(null,Typeface.BOLD); current.setBackground(rounded(statusBg(status),16)); root.addView(current,new LinearLayout.LayoutParams(-1,dp(58))); gap(root,10);
        // trackingIndex() maps the status onto these seven steps by position. It returns -1 for
        // cancelled orders, which leaves every step not done.
        ScrollView sc=scroll(); LinearLayout body=vertical(); String[] steps={"Pending","Confirmed","Preparing","Ready","Picked Up","Out for Delivery","Delivered"}; int currentStep=trackingIndex(status);
        // A step is done when its index is at most currentStep. A connector is green only when
        // both steps it joins are done (i < currentStep), so the line below the current step stays
        // grey. The last step has no connector.
        for(int i=0;i<steps.length;i++){ boolean done=i<=currentStep; boolean active=i==currentStep; LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.TOP); LinearLayout rail=new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); rail.setGravity(Gravity.CENTER_HORIZONTAL); TextView dot=tv(done?"✓":"",16,Color.WHITE); dot.setGravity(Gravity.CENTER); dot.setTypeface(null,Typeface.BOLD); dot.setBackground(rounded(done?GREEN:0xffd8d2cc,18)); rail.addView(dot,new LinearLayout.LayoutParams(dp(34),dp(34))); if(i<steps.length-1){ View line=new View(this); line.setBackgroundColor(done && i<currentStep?GREEN:0xffe4ded8); rail.addView(line,new LinearLayout.LayoutParams(dp(2),dp(36))); } row.addView(rail,new LinearLayout.LayoutParams(dp(42),dp(70))); LinearLayout txt=vertical(); TextView title=tv(steps[i],16,active?ORANGE:DARK); title.setTypeface(null,Typeface.BOLD); txt.addView(title,new LinearLayout.LayoutParams(-1,dp(30))); TextView sub=tv(active?"Current status":"",12,MUTED); txt.addView(sub,new LinearLayout.LayoutParams(-1,dp(28))); row.addView(txt,new LinearLayout.LayoutParams(0,dp(70),1)); LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(-1,dp(70)); rlp.setMargins(0,0,0,dp(1)); body.addView(row,rlp); }
        sc.addView(body); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        TextView closeBtn=button("CLOSE",ORANGE,Color.WHITE); LinearLayout.LayoutParams cb=new LinearLayout.LayoutParams(-1,dp(50)); cb.setMargins(0,dp(10),0,0); root.addView(closeBtn,cb);
        close.setOnClickListener(v->dialog.dismiss()); closeBtn.setOnClickListener(v->dialog.dismiss()); dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setDimAmount(.38f); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setLayout(-1, Math.min(dp(690), getResources().getDisplayMetrics().heightPixels-dp(34))); } }

    /**
     * All characters other than a–z are removed after lower-casing. So "Picked Up" and
     * "Out-for-Delivery" both match, while "pickup" does not, because it lacks "pickedup".
     */
    boolean isLiveTrackingStatus(String s){ String x = s == null ? "" : s.trim().toLowerCase(Locale.US).replaceAll("[^a-z]", ""); return x.contains("pickedup") || x.contains("outfordelivery"); }
    /**
     * A missing id reaches here as 0 from optInt and is rejected with a toast, so no activity is
     * started.
     */
    void openDeliveryTracking(int id){ if(id<=0){ toast("Order ID unavailable."); return; } Intent in=new Intent(this,DeliveryTrackingActivity.class); in.putExtra("order_id",id); startActivity(in); }
    /**
     * Apart from "cancel", which is matched anywhere in the string, only the listed exact phrases
     * are matched after trimming and collapsing whitespace. Any other text, such as "Order ready",
     * falls through to step 0, Pending.
     */
    int trackingIndex(String s){ String x = s == null ? "" : s.trim().toLowerCase(Locale.US).replaceAll("\\s+"," "); if(x.isEmpty()) return 0; if(x.contains("cancel")) return -1; if(x.equals("delivered") || x.equals("delivery completed") || x.equals("order delivered")) return 6; if(x.equals("out for delivery") || x.equals("out-for-delivery") || x.equals("on the way") || x.equals("on way")) return 5; if(x.equals("picked up") || x.equals("picked-up") || x.equals("pickup") || x.equals("pickedup")) return 4; if(x.equals("ready")) return 3; if(x.equals("preparing") || x.equals("preparation")) return 2; if(x.equals("confirmed") || x.equals("confirm")) return 1; if(x.equals("pending") || x.equals("placed") || x.equals("new")) return 0; return 0; }
    /**
     * The label and value are stacked as two lines in one TextView, which keeps each summary row a
     * single view.
     */
    TextView labelValue(String a,String b){ TextView t=tv(a+"\n"+b,13,DARK); t.setPadding(dp(3),dp(5),dp(3),dp(5)); return t; }
}
