/*
 * Full-screen order-status popup built entirely in code from intent extras. The status extra is
 * normalized once and drives the title, message, icon, colour and a five-step timeline, while
 * other extras fill a summary card. An optional JSON array extra adds per-restaurant status rows
 * to that card. onCreate and onNewIntent both set window flags and rebuild the whole view from the
 * current intent, so a newer intent replaces what is shown. The window is set up to appear over
 * the lock screen and turn the screen on, and the buttons either open OrdersActivity for the order
 * or just close.
 */
package com.melvora.userapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;

import java.util.Locale;

public class OrderDeliveredActivity extends Activity {

    /**
     * Palette for this screen; RED marks only a cancelled status and GREEN every other status.
     */
    private static final int WHITE=Color.WHITE;
    private static final int ORANGE=Color.rgb(244,81,30);
    private static final int ORANGE2=Color.rgb(255,122,0);
    private static final int GREEN=Color.rgb(22,138,68);
    private static final int RED=Color.rgb(211,70,55);
    private static final int DARK=Color.rgb(38,35,33);
    private static final int MUTED=Color.rgb(120,113,108);
    private static final int CREAM=Color.rgb(255,248,242);

    /**
     * Converts dp to pixels, rounding to nearest; at density 1.5, 7dp gives 10.5+0.5 = 11 px.
     */
    private int dp(int v){return (int)(getResources().getDisplayMetrics().density*v+.5f);}

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        preparePopupWindow();
        setContentView(buildUi());
    }

    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent is what makes buildUi, which reads getIntent(), show the new
        // extras instead of the first ones.
        setIntent(intent);
        preparePopupWindow();
        setContentView(buildUi());
    }

    // Full-screen popup that shows over the lock screen and wakes the device
    private void preparePopupWindow(){
        Window w=getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(CREAM);
        // These window flags cover older releases; the block below uses the activity methods
        // available from API 27.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Any exception from keep-screen-on is swallowed so the popup still opens.
            try{w.getDecorView().setKeepScreenOn(true);}catch(Exception ignored){}
        }
    }

    private View buildUi(){
        // The order ID stays nullable so the VIEW ORDER handler can omit the extra; for display it
        // goes through safe with an empty fallback.
        String orderId=getIntent().getStringExtra("order_id");
        // safe trims each string and swaps null or blank for the fallback, so later code can call
        // isEmpty() without null checks; a missing status becomes "updated", which matches no
        // known status and yields the generic texts.
        String status=safe(getIntent().getStringExtra("status"),"updated");
        String oldStatus=safe(getIntent().getStringExtra("old_status"),"");
        String restaurant=safe(getIntent().getStringExtra("restaurant"),"Your Restaurant");
        String total=safe(getIntent().getStringExtra("total"),"");
        String payment=safe(getIntent().getStringExtra("payment"),"");
        String address=safe(getIntent().getStringExtra("address"),"");
        String city=safe(getIntent().getStringExtra("city"),"");
        String pin=safe(getIntent().getStringExtra("pin"),"");
        String createdAt=safe(getIntent().getStringExtra("created_at"),"");
        int itemCount=getIntent().getIntExtra("item_count",0);

        // Normalized form is lowercase with underscores and runs of whitespace turned into single
        // spaces, e.g. "OUT_FOR_DELIVERY" becomes "out for delivery", the form every status lookup
        // below compares against.
        String s=normalize(status);
        boolean cancelled="cancelled".equals(s);
        int statusColor=cancelled?RED:GREEN;
        String title=statusTitle(s);
        String message=statusMessage(s);
        String icon=statusIcon(s);

        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CREAM);

        LinearLayout topCard=new LinearLayout(this);
        topCard.setOrientation(LinearLayout.VERTICAL);
        topCard.setGravity(Gravity.CENTER_HORIZONTAL);
        topCard.setPadding(dp(24),dp(22),dp(24),dp(18));
        topCard.setBackground(gradient(ORANGE,ORANGE2));

        ImageView logo=new ImageView(this);
        logo.setImageResource(R.drawable.rasoi_mitra_food_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        topCard.addView(logo,new LinearLayout.LayoutParams(dp(150),dp(60)));

        TextView tagline=text("Your Food, Our Priority ♥",14,WHITE,false);
        tagline.setGravity(Gravity.CENTER);
        topCard.addView(tagline,new LinearLayout.LayoutParams(-1,dp(26)));

        TextView deco=text("✦  ✨  ✦  🎉  ✦  ✨  ✦",18,WHITE,false);
        deco.setGravity(Gravity.CENTER);
        topCard.addView(deco,new LinearLayout.LayoutParams(-1,dp(34)));

        root.addView(topCard,new LinearLayout.LayoutParams(-1,dp(145)));

        ScrollView sc=new ScrollView(this);
        sc.setFillViewport(true);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content=new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(18),dp(18),dp(18),dp(26));

        TextView iconView=text(icon,42,WHITE,true);
        iconView.setGravity(Gravity.CENTER);
        iconView.setBackground(circle(statusColor));
        iconView.setElevation(dp(7));
        content.addView(iconView,new LinearLayout.LayoutParams(dp(104),dp(104)));

        TextView titleView=text(title,28,statusColor,true);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView,new LinearLayout.LayoutParams(-1,dp(52)));

        TextView sub=text(message,16,DARK,false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(dp(8),0,dp(8),0);
        content.addView(sub,new LinearLayout.LayoutParams(-1,dp(62)));

        LinearLayout orderPill=new LinearLayout(this);
        orderPill.setGravity(Gravity.CENTER);
        orderPill.setPadding(dp(14),dp(8),dp(14),dp(8));
        orderPill.setBackground(round(0xffffe9db,30));
        TextView orderTxt=text("Order #"+safe(orderId,""),17,ORANGE,true);
        orderTxt.setGravity(Gravity.CENTER);
        orderPill.addView(orderTxt,new LinearLayout.LayoutParams(-1,dp(40)));
        content.addView(orderPill,new LinearLayout.LayoutParams(-1,dp(56)));

        // The old to new row shows only when the old status differs after normalizing, e.g.
        // "PREPARING" then "ready" gives "Preparing  →  Ready".
        if(!oldStatus.isEmpty() && !normalize(oldStatus).equals(s)){
            TextView transition=text(pretty(oldStatus)+"  →  "+pretty(status),14,statusColor,true);
            transition.setGravity(Gravity.CENTER);
            transition.setBackground(round(0xfff1eee9,18));
            LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,dp(44));
            tp.setMargins(0,dp(10),0,0);
            content.addView(transition,tp);
        }

        addTimeline(content,s,statusColor);

        LinearLayout card=new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16),dp(16),dp(16),dp(16));
        card.setBackground(round(WHITE,22));
        card.setElevation(dp(2));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);
        cp.setMargins(0,dp(16),0,0);
        content.addView(card,cp);

        TextView summary=text("Order Summary",19,DARK,true);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(summary,new LinearLayout.LayoutParams(-1,dp(32)));


        // Each object in the array adds one row; non-object elements are skipped, and malformed
        // JSON is ignored so the rest of the card still renders.
        String updatesJson=getIntent().getStringExtra("restaurant_updates");
        if(updatesJson!=null && !updatesJson.trim().isEmpty()){
            try{
                org.json.JSONArray updates=new org.json.JSONArray(updatesJson);
                if(updates.length()>0){
                    TextView updateTitle=text("Restaurant Status Updates",16,ORANGE,true);
                    updateTitle.setPadding(0,dp(6),0,dp(6));
                    card.addView(updateTitle,new LinearLayout.LayoutParams(-1,dp(34)));
                    for(int i=0;i<updates.length();i++){
                        org.json.JSONObject u=updates.optJSONObject(i);
                        if(u==null) continue;
                        String rest=safe(u.optString("restaurant_name","Restaurant"),"Restaurant");
                        String os=pretty(u.optString("old_status",""));
                        String ns=pretty(u.optString("status",""));
                        // ns is already title-cased, but statusColorFor normalizes again, so
                        // "Delivered" still maps to GREEN.
                        addInfoRow(card,"\ud83c\udf7d\ufe0f "+rest,os+"  →  "+ns,statusColorFor(ns));
                    }
                }
            }catch(Exception ignored){}
        }
        addInfoRow(card,"Restaurant",restaurant,ORANGE);
        // item_count defaults to 0, which shows a dash instead of "0 items".
        addInfoRow(card,"Items",itemCount>0?itemCount+" items":"—",GREEN);
        if(!total.isEmpty())addInfoRow(card,"Total Amount","₹"+total,GREEN);
        if(!payment.isEmpty())addInfoRow(card,"Payment",payment,DARK);
        String fullAddress=joinAddress(address,city,pin);
        if(!fullAddress.isEmpty())addInfoRow(card,"Delivery To",fullAddress,DARK);
        if(!createdAt.isEmpty())addInfoRow(card,"Order Time",createdAt,MUTED);

        TextView thanks=text("Thank you for choosing TASTY BITES! ♥",15,DARK,true);
        thanks.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,dp(52));
        tp.setMargins(0,dp(14),0,dp(6));
        content.addView(thanks,tp);

        TextView viewOrder=text("VIEW ORDER  〉",16,WHITE,true);
        viewOrder.setGravity(Gravity.CENTER);
        viewOrder.setBackground(round(ORANGE,18));
        viewOrder.setClickable(true);
        viewOrder.setFocusable(true);
        // CLEAR_TOP with SINGLE_TOP reuses an OrdersActivity already on the stack, and finish()
        // removes this popup so Back does not return to it.
        viewOrder.setOnClickListener(v->{
            Intent i=new Intent(this,OrdersActivity.class);
            if(orderId!=null)i.putExtra("notification_order_id",orderId);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,dp(54));
        bp.setMargins(0,dp(4),0,dp(10));
        content.addView(viewOrder,bp);

        TextView close=text("CLOSE",14,ORANGE,true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(round(0xfffff1e8,18));
        close.setClickable(true);
        close.setOnClickListener(v->finish());
        content.addView(close,new LinearLayout.LayoutParams(-1,dp(50)));

        // ScrollView lays out its child with FrameLayout parameters; height -2 lets the content
        // grow past the screen and scroll.
        sc.addView(content,new FrameLayout.LayoutParams(-1,-2));
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));

        // The root fades and scales up from 97% while the icon pops from 35% with overshoot; the
        // start values must be set before animate() or nothing visibly moves.
        root.setAlpha(0f);
        root.setScaleX(.97f);
        root.setScaleY(.97f);
        root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420).start();
        iconView.setScaleX(.35f);
        iconView.setScaleY(.35f);
        iconView.animate().scaleX(1f).scaleY(1f).setDuration(520).setInterpolator(new android.view.animation.OvershootInterpolator()).start();

        return root;
    }

    /**
     * Draws five labelled dots joined by short lines; dot i is ticked and coloured when i+1 is at
     * most the step, and a cancelled order shows only the first step, in red.
     */
    private void addTimeline(LinearLayout parent,String status,int activeColor){
        LinearLayout wrap=new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(4),dp(12),dp(4),dp(4));

        String[] labels={"Placed","Preparing","Ready","On Way","Delivered"};
        int step=statusStep(status);
        if("cancelled".equals(status))step=1;

        for(int i=0;i<labels.length;i++){
            LinearLayout item=new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);

            boolean active=(i+1)<=step;
            TextView dot=text(active?"✓":"•",16,WHITE,true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(circle(active?activeColor:Color.rgb(210,204,198)));
            item.addView(dot,new LinearLayout.LayoutParams(dp(34),dp(34)));

            TextView tv=text(labels[i],10,active?activeColor:MUTED,true);
            tv.setGravity(Gravity.CENTER);
            item.addView(tv,new LinearLayout.LayoutParams(dp(54),dp(26)));

            wrap.addView(item,new LinearLayout.LayoutParams(0,dp(64),1));

            // A connector follows every dot but the last and is coloured only when both neighbours
            // are active; for "ready" (step 3) the first two lines are coloured and the line from
            // Ready to On Way stays grey.
            if(i<labels.length-1){
                View line=new View(this);
                line.setBackgroundColor((i+1)<step?activeColor:Color.rgb(228,221,214));
                wrap.addView(line,new LinearLayout.LayoutParams(dp(14),dp(3)));
            }
        }
        parent.addView(wrap,new LinearLayout.LayoutParams(-1,dp(82)));
    }

    /**
     * Maps a normalized status to timeline steps 1 to 5; the three courier stages all share step
     * 4, and any unknown value, blank or "cancelled" falls back to 1.
     */
    private int statusStep(String s){
        if("confirmed".equals(s))return 1;
        if("preparing".equals(s))return 2;
        if("ready".equals(s))return 3;
        if("accepted".equals(s)||"picked up".equals(s)||"out for delivery".equals(s))return 4;
        if("delivered".equals(s))return 5;
        return 1;
    }

    /**
     * statusTitle, statusMessage and statusIcon all take the normalized form; an unmatched value
     * gets the generic text or a tick.
     */
    private String statusTitle(String s){
        if("confirmed".equals(s))return "ORDER CONFIRMED!";
        if("preparing".equals(s))return "ORDER PREPARING!";
        if("ready".equals(s))return "ORDER READY!";
        if("accepted".equals(s))return "ORDER ACCEPTED!";
        if("picked up".equals(s))return "ORDER PICKED UP!";
        if("out for delivery".equals(s))return "OUT FOR DELIVERY!";
        if("delivered".equals(s))return "ORDER DELIVERED!";
        if("cancelled".equals(s))return "ORDER CANCELLED";
        return "ORDER UPDATED!";
    }

    private String statusMessage(String s){
        if("confirmed".equals(s))return "Thank you for your order. Your restaurant has confirmed it.";
        if("preparing".equals(s))return "Your delicious food is now being prepared with care.";
        if("ready".equals(s))return "Your food is ready and waiting for the next delivery step.";
        if("accepted".equals(s))return "A delivery partner has accepted your order.";
        if("picked up".equals(s))return "Your food has been picked up from the restaurant.";
        if("out for delivery".equals(s))return "Your delicious food is on the way to you!";
        if("delivered".equals(s))return "Your delicious food has arrived. Enjoy your meal! ♥";
        if("cancelled".equals(s))return "This order has been cancelled.";
        return "Your order status has been updated.";
    }

    private String statusIcon(String s){
        if("delivered".equals(s))return "✓";
        if("cancelled".equals(s))return "×";
        if("preparing".equals(s))return "♨";
        if("ready".equals(s))return "✓";
        if("picked up".equals(s)||"out for delivery".equals(s))return "➜";
        if("accepted".equals(s))return "✓";
        return "✓";
    }

    /**
     * Null becomes an empty string; Locale.US keeps lowercasing the same whatever the device
     * language is.
     */
    private String normalize(String s){
        return s==null ? "" : s.trim().replace('_',' ').replaceAll("\\s+"," ").toLowerCase(Locale.US);
    }

    /**
     * Title-cases each word of the normalized text, e.g. "picked_up" becomes "Picked Up"; an empty
     * or null input gives "Updated".
     */
    private String pretty(String s){
        s=normalize(s);
        if(s.isEmpty())return "Updated";
        String[]parts=s.split(" ");
        StringBuilder sb=new StringBuilder();
        for(String p:parts){
            if(p.isEmpty())continue;
            if(sb.length()>0)sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Label takes a fixed 118dp and the value fills the rest, right-aligned; up to three lines are
     * allowed but the value view stays 34dp tall.
     */
    private void addInfoRow(LinearLayout parent,String label,String value,int valueColor){
        LinearLayout row=new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0,dp(7),0,dp(7));
        TextView l=text(label,13,MUTED,false);
        l.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        row.addView(l,new LinearLayout.LayoutParams(dp(118),dp(34)));
        TextView v=text(value,14,valueColor,true);
        v.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        v.setMaxLines(3);
        row.addView(v,new LinearLayout.LayoutParams(0,dp(34),1));
        parent.addView(row,new LinearLayout.LayoutParams(-1,dp(48)));
    }

    /**
     * Size is in sp, and bold or normal is applied on the default typeface.
     */
    private TextView text(String s,float sp,int color,boolean bold){
        TextView t=new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL);
        t.setFontFeatureSettings("kern");
        return t;
    }

    /**
     * The corner radius is given in dp and converted here.
     */
    private GradientDrawable round(int color,int r){
        GradientDrawable g=new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(r));
        return g;
    }

    private GradientDrawable circle(int color){
        GradientDrawable g=new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    private GradientDrawable gradient(int start,int end){
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{start,end});
    }

    /**
     * Returns the trimmed text, or the fallback when the input is null or only whitespace.
     */
    private String safe(String s,String fallback){
        return s!=null&&!s.trim().isEmpty()?s.trim():fallback;
    }

    /**
     * Normalizes first, so both raw and prettified status text match; preparing gets violet, and
     * anything besides delivered or cancelled gets orange.
     */
    private int statusColorFor(String status){
        String s=normalize(status);
        if("delivered".equals(s))return GREEN;
        if("cancelled".equals(s))return RED;
        if("preparing".equals(s))return Color.rgb(108,87,208);
        return ORANGE;
    }

    /**
     * A separator is added only when text already precedes it: ", " before the city and " - "
     * before the PIN, so ("12 Main St", "", "560001") gives "12 Main St - 560001". Inputs must be
     * non-null, which safe guarantees.
     */
    private String joinAddress(String address,String city,String pin){
        StringBuilder sb=new StringBuilder();
        if(!address.isEmpty())sb.append(address);
        if(!city.isEmpty()){
            if(sb.length()>0)sb.append(", ");
            sb.append(city);
        }
        if(!pin.isEmpty()){
            if(sb.length()>0)sb.append(" - ");
            sb.append(pin);
        }
        return sb.toString();
    }
}
