/*
 * A dialog-styled activity that shows one SDK fragment at a time and chooses it from an action
 * string. onCreate loads the layout, publishes itself as the static instance, registers with
 * EGSDKMgr, sizes the dialog and sets up EGEvent, Fb, Gp and FirebaseEvent. On a fresh start only,
 * it then reads the "Action" extra. createFragmentForDialog maps each action to a fragment id and
 * a push mode for switchDialog. switchDialog builds the fragment through FragmentFactory, may
 * record it on a private back stack and swaps it in. goBack pops that stack to reshow the earlier
 * fragment, and activity results, start and stop are forwarded to Fb and Gp.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rensara.event.EGEvent;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.fragment.BaseFragment;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.FragmentFactory;
import com.rensara.sdk.third.facebook.Fb;
import com.rensara.sdk.third.firebase.FirebaseEvent;
import com.rensara.sdk.third.google.Gp;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

import java.util.Stack;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@SuppressLint("NewApi")
public class NewMainDialogActivity extends FragmentActivity{
	protected static final String TAG = "NewMainLoginActivity";
	/**
	 * Set in onCreate to the most recently created activity; getInstance returns null before any
	 * onCreate has run.
	 */
	private static NewMainDialogActivity mInstance;
	private FragmentManager fragmentManager;
	/**
	 * The fragment currently shown; updateAllFragment removes it before showing the next one.
	 */
	private BaseFragment mLastFrag;
	/**
	 * Screen history used by switchDialog and goBack. It is separate from the FragmentManager back
	 * stack, since transactions here are never added to that stack, and it is null after
	 * onDestroy.
	 */
	private Stack<BaseFragment> stack = null;
	public static NewMainDialogActivity getInstance() {
		return mInstance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which is why this call
		// comes first.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(RUtils.getLayoutId(this,"eg_new_account_fragment_layout"));
		mInstance = this;
		EGSDKMgr.getInstance().addActivity(mInstance);
		stack = new Stack<BaseFragment>();
		fragmentManager = getSupportFragmentManager();
		EGEvent.getInstance().initEgEvent(this);
		// This must follow setContentView and the assignment of mInstance, because it looks up a
		// view by id through mInstance.
		changeDialogSize();
		Fb.getInstance().setActivity(this);
		Gp.getInstance().setActivity(this);
		Gp.getInstance().init(mInstance);
		FirebaseEvent.getInstance().initFirebase(mInstance);
		// When the activity is recreated with saved state, no fragment is built from the intent,
		// so mLastFrag and the stack start out empty.
		if(savedInstanceState == null){
			parseIntent(getIntent());
		}
	}
	private void parseIntent(Intent intent) {
		// A missing extra gives null, which createFragmentForDialog treats as "Login".
		String action = intent.getStringExtra("Action");
		createFragmentForDialog(action);
	}
	public void goBack() {
		// At least one entry always stays. With [A, B], B is popped and A is shown; with one entry
		// or none, nothing happens.
		if (stack.size() >= 2) {
			stack.pop();
			BaseFragment fragment = stack.peek();
			updateAllFragment(fragment);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The cancel callback is set on every back press, after the default handling.
		EGSDKImpl.getInstance().setUserCancelCallback();
	}
	/** pushStackSize: 0 pushes nothing, 1 pushes the new fragment, 2 also pushes the current one first. */
	public void switchDialog(int entryFrag,int pushStackSize){
		BaseFragment fragment = FragmentFactory.createNewFragment(entryFrag);
		if(pushStackSize>1){
			// Pushing the current fragment before the new one lets goBack return to it. For
			// example, while X is shown on an empty stack, switchDialog(1103, 2) gives [X, new],
			// and goBack then shows X again.
			stack.add(mLastFrag);
		}
		if(pushStackSize>0){
			stack.add(fragment);
		}
		// The fragment is shown whatever the push mode, so mode 0 replaces the screen without
		// recording any history.
		updateAllFragment(fragment);
	}
	/**
	 * An action that matches none of the branches changes nothing, and the current fragment stays.
	 */
	public void createFragmentForDialog(String action) {
		EGUtil.log(TAG, TAG+"--------->"+action);
		if(action == null){
			// A null action is rerouted to "Login", which means fragment 102 with nothing pushed.
			createFragmentForDialog("Login");
		}else if (action.contentEquals("Loginentry")) {
			switchDialog(101, 0);
		} else if (action.contentEquals("Login")) {
			switchDialog(102, 0);
		} else if (action.contentEquals("Reg")) {
			switchDialog(103, 0);
		} else if (action.equals("Email")) {
			switchDialog(1103, 2);
		} else if (action.equals("GooglePay")) {
			// Only this branch swaps the header background, and it does so before the payment
			// fragment is shown.
			changePaymentDialogHeader();
			switchDialog(2101, 0);
		} else if (action.equals("EGPointEnoughPay")) {
			switchDialog(2102, 0);
		} else if (action.equals("BandingSuccess")){
			switchDialog(2103, 0);
		} else if (action.equals("Recharge")){
			switchDialog(2104, 0);
		} else if (action.equals("PayBanding")){
			switchDialog(2105, 0);
		} else if (action.equals("BindAccount")){
			// Mode 1 records only the new fragment. A later switch with mode 2 can then stack on
			// top of it.
			switchDialog(2106, 1);
		} else if (action.equals("BindEmail")){
			switchDialog(2107, 0);
		} else if (action.equals("BindTips")){
			switchDialog(1104, 1);
		} else if(action.equals("BindAll")){
			switchDialog(1105, 2);
		}
	}
	private void changePaymentDialogHeader()
	{
		Drawable gpPayDialogHeader = RUtils.getDrawable(mInstance, "eg_new_pay_bg");
		LinearLayout ll = (LinearLayout)findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
		ll.setBackground(gpPayDialogHeader);	
	}
	private void updateAllFragment(BaseFragment fragment) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The old fragment is removed explicitly and the container is then replaced; a null
		// fragment results in a removal only.
		if (mLastFrag != null) {
			transaction.remove(mLastFrag);
		}
		mLastFrag = fragment;
		if(mLastFrag != null){
			transaction.replace(RUtils.getViewId(mInstance,"eg_new_account_login_frame"), fragment);
		}
		// Allowing state loss lets a switch go through even after the state has been saved. The
		// cost is that this change can be missing if the activity is later restored.
		transaction.commitAllowingStateLoss();
	}
	private void changeDialogSize()
	{
		LinearLayout ll = (LinearLayout)findViewById(RUtils.getViewId(mInstance, "eg_new_account_login_ll"));
		EGUtil.log(TAG, TAG+"--------->changeDialogSize");
		// The cast requires the layout's parent to give it FrameLayout params.
		FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams)ll.getLayoutParams(); 
		// For example, at density 2.0 the height is 294 * 2.0 + 0.5 = 588.5, which becomes 588 px.
		float density = getDensity();
		// dp to px, rounded
		lp.height = (int) (294 * density + 0.5f);
		// Any orientation other than portrait gets the wider 418 dp width. At density 1.5 that is
		// 627.5, which truncates to 627 px.
		if(isPortrait()){
			lp.width = (int) (320 * density + 0.5f);
		}else{
			lp.width = (int) (418 * density + 0.5f);
		}

		
		ll.setLayoutParams(lp);
	}
	private float getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fb.getInstance().onActivityResult(requestCode,resultCode,data);
		Gp.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDestroy() {
		if(stack!=null){
			stack = null;
		}
		// Fb and Gp are pointed back at the context held by EGSDKImpl rather than this activity.
		Fb.getInstance().setActivity(EGSDKImpl.getInstance().getContext());
		Gp.getInstance().setActivity(EGSDKImpl.getInstance().getContext());
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Gp.getInstance().onStart();
	}
	@Override
	protected void onStop() {
		// Gp is stopped before super.onStop, the reverse of onStart, where it is started after
		// super.
		Gp.getInstance().onStop();
		super.onStop();
	}
	/**
	 * With flag true the back stack is cleared first, so the new screen starts a fresh history
	 * that goBack cannot leave.
	 */
	public void createFragmentForDialog(String action, boolean flag) {
		if (flag) {
			stack.clear();
		}
		createFragmentForDialog(action);
	}
	private boolean isPortrait() {
		int orientation = getResources().getConfiguration().orientation;
		// Landscape and undefined orientations both return false.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}
}
