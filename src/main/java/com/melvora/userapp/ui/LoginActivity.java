/*
 * Login screen that skips itself when a session already exists and otherwise builds its form in
 * code with the BaseActivity view helpers. The LOGIN button reads the two fields and posts them
 * with a fixed customer role to auth/login. A token in the reply is stored with the profile in
 * SessionManager, and MainActivity then starts in a fresh task. CREATE NEW ACCOUNT opens
 * RegisterActivity instead.
 */
package com.melvora.userapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    EditText user,pass;
    @Override public void onCreate(Bundle b){ super.onCreate(b);
        // With an existing session, MainActivity starts in a cleared task so Back cannot return
        // here, and the early return keeps the form from being built at all.
        if(SessionManager.get().logged()){ Intent i=new Intent(this,MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); return; }
        page=root(); setContentView(page); ScrollView sc=scroll(); LinearLayout c=vertical(); c.setPadding(dp(24),dp(28),dp(24),dp(34));
        ImageView img=image(170,170); img.setImageResource(R.drawable.rasoi_mitra_food_logo); img.setScaleType(ImageView.ScaleType.CENTER_INSIDE); img.setBackgroundColor(Color.TRANSPARENT); c.addView(img,new LinearLayout.LayoutParams(-1,dp(165)));
        TextView t=tv("Welcome back",29,DARK); t.setTypeface(null,Typeface.BOLD); t.setGravity(Gravity.CENTER); c.addView(t,new LinearLayout.LayoutParams(-1,dp(48)));
        TextView s=tv("Sign in and order your favourite food",14,MUTED); s.setGravity(Gravity.CENTER); c.addView(s,new LinearLayout.LayoutParams(-1,dp(30)));
        gap(c,18); user=input("User ID / Mobile"); pass=input("Password"); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); c.addView(user,new LinearLayout.LayoutParams(-1,dp(56))); gap(c,10); c.addView(pass,new LinearLayout.LayoutParams(-1,dp(56))); gap(c,16);
        // Zero height with weight 1 lets the scroll view take all height left in page below
        // anything already in it; -1 is MATCH_PARENT.
        TextView btn=button("LOGIN",ORANGE,Color.WHITE); c.addView(btn,new LinearLayout.LayoutParams(-1,dp(54))); btn.setOnClickListener(v->login()); gap(c,8); TextView reg=outline("CREATE NEW ACCOUNT"); c.addView(reg,new LinearLayout.LayoutParams(-1,dp(48))); reg.setOnClickListener(v->open(RegisterActivity.class)); sc.addView(c); page.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
    }
    /**
     * Only the user ID is trimmed, so a password with surrounding spaces is sent as typed; an
     * empty field stops here with a toast and no request.
     */
    void login(){ String u=user.getText().toString().trim(); String p=pass.getText().toString(); if(u.isEmpty()||p.isEmpty()){ toast("Enter User ID and password"); return; } Map<String,String>m=new HashMap<>(); m.put("user_id",u); m.put("password",p); m.put("role","customer");
        // The token is read from the "data" object when present, else from the top level, and that
        // data object also becomes the stored profile (an empty one if absent). A missing token
        // aborts before SessionManager is touched, and the clear-task flags remove this screen
        // from the back stack.
        ApiClient.post("auth/login",m,(ok,j,e)->{ if(!ok){ toast(e); return; } JSONObject d=j.optJSONObject("data"); String token=d==null?j.optString("token"):d.optString("token",""); JSONObject profile=d==null?new JSONObject():d; if(token.isEmpty()){ toast("Login response did not contain a token."); return; } SessionManager.get().login(token,profile); Intent i=new Intent(this,MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); });
    }
}
