/*
 * Builds a sign-up form in code, validates it, and registers a customer in two network steps.
 * register() posts the form to auth/register and keeps the returned challenge in
 * registrationChallenge. showOtpDialog() then asks for a six-digit code, and verifyOtp() posts
 * that code with the stored challenge to auth/verify-register-otp. A successful verification
 * either stores the session and opens MainActivity on a fresh task, or closes the screen with a
 * prompt to log in when no token comes back.
 */
package com.melvora.userapp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * registrationChallenge starts empty and is filled only by a successful auth/register reply, so
 * verifyOtp() depends on register() having run first. The form sits in a ScrollView added with
 * height 0 and weight 1, so it takes whatever height the toolbar leaves and scrolls when space is
 * short.
 */
public class RegisterActivity extends BaseActivity{EditText name,email,phone,pass;private Dialog otpDialog;private String registrationChallenge="";@Override public void onCreate(Bundle b){super.onCreate(b);page=root();setContentView(page);toolbar("Create account",true);ScrollView scroll=scroll();LinearLayout c=vertical();c.setPadding(dp(16),dp(16),dp(16),dp(26));TextView h=title("Join RASOI MITRA FOOD");c.addView(h,new LinearLayout.LayoutParams(-1,dp(40)));c.addView(tv("Create a customer account with your mobile number.",13,MUTED),new LinearLayout.LayoutParams(-1,dp(28)));gap(c,12);name=input("Full name");email=input("Email address (required)");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});phone=input("Mobile number");phone.setInputType(InputType.TYPE_CLASS_PHONE);pass=input("Password (min 6 characters)");pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);c.addView(name,new LinearLayout.LayoutParams(-1,dp(56)));gap(c,9);c.addView(email,new LinearLayout.LayoutParams(-1,dp(56)));gap(c,9);c.addView(phone,new LinearLayout.LayoutParams(-1,dp(56)));gap(c,9);c.addView(pass,new LinearLayout.LayoutParams(-1,dp(56)));gap(c,14);TextView btn=button("CREATE ACCOUNT",ORANGE,Color.WHITE);c.addView(btn,new LinearLayout.LayoutParams(-1,dp(54)));btn.setOnClickListener(v->register());scroll.addView(c);page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));}
/**
 * Name, email and phone are trimmed but the password is not, so spaces count toward the
 * six-character minimum: "  abc " passes with length 6. Only after that check is the email matched
 * against Patterns.EMAIL_ADDRESS, with the error shown on the field.
 */
void register(){String n=name.getText().toString().trim(),em=email.getText().toString().trim(),ph=phone.getText().toString().trim(),pw=pass.getText().toString();if(n.isEmpty()||em.isEmpty()||ph.isEmpty()||pw.length()<6){toast("Enter name, email, mobile and a password of at least 6 characters.");return;}if(!Patterns.EMAIL_ADDRESS.matcher(em).matches()){email.setError("Enter a valid email address");email.requestFocus();return;}
Map<String,String> p=new HashMap<>();p.put("name",n);p.put("email",em);p.put("phone",ph);p.put("password",pw);
// The reply may carry its fields under a data object or at the top level, so data falls back to
// the whole reply. An empty challenge stops the flow with a toast, because verifyOtp() sends this
// value back with the code. A repeated tap overwrites the stored challenge.
ApiClient.post("auth/register",p,(ok,j,e)->{if(!ok){toast(e);return;}JSONObject data=j.optJSONObject("data");if(data==null)data=j;registrationChallenge=data.optString("challenge","");if(registrationChallenge.isEmpty()){toast("Could not start email verification. Please try again.");return;}showOtpDialog(em);});}
/**
 * Showing is skipped if the activity is finishing or destroyed, since the network callback can
 * arrive after the screen is gone. Any showing dialog is dismissed first, so two are never
 * stacked. The dialog is not cancelable and closes only through Cancel, a successful verify or
 * onDestroy. Its width is the smaller of screen width minus 36dp and 420dp: a 1080-pixel screen at
 * density 3 gives min(972, 1260) = 972 pixels.
 */
private void showOtpDialog(String emailAddress){if(isFinishing()||isDestroyed())return;if(otpDialog!=null&&otpDialog.isShowing())otpDialog.dismiss();otpDialog=new Dialog(this);otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(22),dp(22),dp(22),dp(20));box.setBackground(rounded(Color.WHITE,24));TextView icon=tv("✉",30,ORANGE);icon.setGravity(Gravity.CENTER);icon.setBackground(rounded(0xfffff0e6,30));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(66),dp(66));ip.gravity=Gravity.CENTER;box.addView(icon,ip);gap(box,12);TextView t=title("Verify your email");t.setGravity(Gravity.CENTER);box.addView(t,new LinearLayout.LayoutParams(-1,dp(34)));TextView bn=tv("আপনার Gmail box-এ একটি OTP গেছে",15,DARK);bn.setGravity(Gravity.CENTER);bn.setTypeface(Typeface.DEFAULT,Typeface.BOLD);box.addView(bn,new LinearLayout.LayoutParams(-1,dp(32)));TextView en=tv("An OTP has been sent to your email inbox.",13,MUTED);en.setGravity(Gravity.CENTER);box.addView(en,new LinearLayout.LayoutParams(-1,dp(26)));TextView em=tv(emailAddress,13,ORANGE);em.setGravity(Gravity.CENTER);box.addView(em,new LinearLayout.LayoutParams(-1,dp(26)));gap(box,14);EditText otp=input("Enter 6-digit OTP");otp.setInputType(InputType.TYPE_CLASS_NUMBER);otp.setGravity(Gravity.CENTER);otp.setTextSize(22);otp.setLetterSpacing(.25f);otp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});box.addView(otp,new LinearLayout.LayoutParams(-1,dp(58)));gap(box,14);TextView verify=button("VERIFY OTP & CREATE ACCOUNT",ORANGE,Color.WHITE);box.addView(verify,new LinearLayout.LayoutParams(-1,dp(52)));gap(box,7);TextView cancel=tv("Cancel",14,MUTED);cancel.setGravity(Gravity.CENTER);box.addView(cancel,new LinearLayout.LayoutParams(-1,dp(38)));verify.setOnClickListener(v->{String code=otp.getText().toString().trim();if(!code.matches("\\d{6}")){otp.setError("Enter the 6-digit OTP");return;}verifyOtp(code,verify,otp);});cancel.setOnClickListener(v->{otpDialog.dismiss();otpDialog=null;});otpDialog.setContentView(box);otpDialog.setCancelable(false);Window w=otpDialog.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.25f);}otpDialog.show();Window lw=otpDialog.getWindow();if(lw!=null)lw.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dp(36),dp(420)),ViewGroup.LayoutParams.WRAP_CONTENT);}
/**
 * The button stays disabled and dimmed while the request runs and is re-enabled only on failure,
 * so one code is not sent twice. Errors containing "wrong otp" in any letter case go on the input,
 * and other errors become a toast. On success, a non-empty token goes with its object to
 * SessionManager. MainActivity then opens with flags that clear the task, so Back does not return
 * here.
 */
private void verifyOtp(String code,TextView verifyButton,EditText otpInput){verifyButton.setEnabled(false);verifyButton.setAlpha(.65f);Map<String,String> p=new HashMap<>();p.put("challenge",registrationChallenge);p.put("otp",code);ApiClient.post("auth/verify-register-otp",p,(ok,j,e)->{if(!ok){verifyButton.setEnabled(true);verifyButton.setAlpha(1f);if(e.toLowerCase().contains("wrong otp"))otpInput.setError("Wrong OTP / ভুল OTP");else toast(e);return;}if(otpDialog!=null&&otpDialog.isShowing())otpDialog.dismiss();otpDialog=null;JSONObject d=j.optJSONObject("data");if(d==null)d=j;String token=d.optString("token","");if(token.isEmpty()){toast("Registration successful. Please login.");finish();return;}SessionManager.get().login(token,d);Intent i=new Intent(this,MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);startActivity(i);});}
/**
 * Dismissing here keeps the OTP dialog's window from outliving its activity.
 */
@Override protected void onDestroy(){if(otpDialog!=null&&otpDialog.isShowing())otpDialog.dismiss();otpDialog=null;super.onDestroy();}}
