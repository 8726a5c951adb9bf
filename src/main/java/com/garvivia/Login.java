/*
 * Runs the PIN screen that guards the app, accepting exactly four digits from an on-screen keypad
 * or the keyboard. When no code is stored, or the caller asks for a password change, the loginSet
 * and loginConfirm watchers take turns: the first four digits are kept and must be typed again
 * before being saved under "entryCode". Otherwise handleNext compares the input with the stored
 * code. A wrong code clears the field and shoots a front-camera picture. A right one goes through
 * goNext, which counts unlocks for an occasional review prompt and then either opens MainActivity
 * or flags the waiting target as allowed. An ad banner sits hidden and is revealed later through
 * mHandler.
 */
package com.garvivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;

import java.util.Timer;
import java.util.TimerTask;

public class Login extends Activity{
	public static final String PREFS_NAME = "HidePrefs";
	/**
	 * lastCode holds the first entry of the set phase until loginConfirm compares the second entry
	 * against it.
	 */
	String code,question, hint,lastCode;
	SharedPreferences prefs;
	TextView title,tdefault;
    EditText tpass;
    int lstep=0,camId,cantimg,cantvids;
	/**
	 * mCamera is opened lazily by getCamera and released in onPause; camId stays -1 or negative
	 * while no front camera is available.
	 */
	Camera mCamera;
	boolean firstuse, goSettings, goWhats;
	int revstatus;
	/**
	 * timer reveals the banner shortly after start; timerL reveals it after the code is typed;
	 * onDestroy cancels both.
	 */
	private Timer timer=new Timer();
	private Timer timerL=new Timer();
	LinearLayout layAd;
	private View adView;
	double ltime;
	boolean reviewed;
	private boolean _preview=false;
	private SurfaceView sv;
	private  long startText;	//time that starts the timing of login process
	private  SurfaceHolder sHolder;
	private  Camera.Parameters parameters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ErrorReporter.getInstance().Init(this,"http://www.reports.example/error.php");
		// ltime is a random value in [0,10), so the typing-based ad reveal in loginWatch
		// (ltime<=3) fires on roughly 30% of launches.
		ltime=Math.random()*10;
		setContentView(R.layout.login);
		goSettings=false;
		Utils.setAlarm(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras!=null)
		{
			goSettings=extras.getBoolean("goSettings",false);
			goWhats=extras.getBoolean("goWhats",false);
			firstuse=extras.getBoolean("changePass",false);
		}
		sv = (SurfaceView)findViewById(R.id.surfaceView);
		sHolder = sv.getHolder();
		// Push-buffer surfaces are what older Android versions require for a camera preview
		// display.
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		layAd=(LinearLayout)findViewById(R.id.layAdmob_login);
		loadAd();

		revstatus=prefs.getInt("revstatus",0);
		reviewed=prefs.getBoolean("reviewed",false);
		// "0" is the default, meaning no code has been stored yet.
		code=prefs.getString("entryCode", "0");

		if(code.equals("0")){//first use, request the user to set a password
			firstuse=true;
		}

		question=prefs.getString("recoverQuestion", null);
		hint=prefs.getString("recoverCode", "");

		title=(TextView)findViewById(R.id.txtTitle);
		tpass=(EditText)findViewById(R.id.entry);																								
		tdefault=(TextView)findViewById(R.id.txtDefault);

		// Restricts keyboard input to digits 0 to 9.
		DigitsKeyListener keyListener = new DigitsKeyListener();
		tpass.setKeyListener(keyListener);

		if(!firstuse)
			tdefault.setVisibility(View.INVISIBLE);
		

		// Only one of the two watchers is attached at start; loginSet later swaps itself for
		// loginConfirm and back.
		if(!firstuse){
			tpass.addTextChangedListener(loginWatch);
		} else{
			tpass.addTextChangedListener(loginSet);
		}
		
		//Restart service if needed
		Utils.startStopServiceIfNeed(this, MyPreferences.isLockEnabled(this));

	}
	
	/**
	 * Timer tasks run on the timer's background thread; this handler is created on the main
	 * thread, so the visibility change runs where views may be touched.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) { 
			layAd.setVisibility(View.VISIBLE);
		}
	};
	

	protected void loadAd(){
		try{
			layAd=(LinearLayout)findViewById(R.id.layAdmob_login);
			// The banner starts GONE and is made visible by the task below 1500 ms later.
			layAd.setVisibility(View.GONE);
			AdLoader aLoader=new AdLoader(this);
			adView=aLoader.getAdView();
			layAd.addView(adView);
			timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	//Show the ads on the screen
	            	 mHandler.obtainMessage(1).sendToTarget();
	            }
	        }, 1500);


		}
		catch(Exception e){
			// An ad failure is only reported; the PIN screen keeps working without a banner.
			ErrorReporter er = ErrorReporter.getInstance();
			er.sendToServer(e, Utils.APP_CODE + ".LoadAd");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending tasks from posting to the handler after the activity is gone.
		timer.cancel();
		timerL.cancel();
		if (adView != null){
			if (adView instanceof AdView)
				((AdView)adView).destroy();
			if (adView instanceof IMAdView)
				((IMAdView)adView).destroy();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Coming from settings, back continues to the main screen; with goWhats set it goes to the
		// home screen instead of finishing back to what was locked.
		if (goSettings)
			startNext();
		else
			if (!goWhats)
				finish();
			else
				Utils.startHome(this, false);

	}

	private  TextWatcher loginWatch=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.length()==1) startText=System.currentTimeMillis();
			// Anything beyond four characters is cut back; the setText call re-enters this method
			// with length 4.
			if(s.length()>4){//restrict password length
				String cpass=tpass.getText().toString().substring(0, 4);
				tpass.setText(cpass);
			}
			if(s.length()==4 && ltime<=3){
				//Delay showing the ads according to how long
				//the user took to type the code
				long tt=(System.currentTimeMillis()-startText)/3-150;
				if (tt<0) tt=0;
				timerL.schedule(new TimerTask() {
					@Override
					public void run() {
						//Show the ads on the screen
						mHandler.obtainMessage(1).sendToTarget();
					}
				}, tt );

			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private  TextWatcher loginSet=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The field is cleared while loginSet is still attached; that length-0 callback does
			// nothing, and only then does loginConfirm take over.
			if(s.length()==4){
				lastCode=s.toString();
				tdefault.setText(getString(R.string.confirmPass));
				tpass.setText("");
				tpass.removeTextChangedListener(loginSet);
				tpass.addTextChangedListener(loginConfirm);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private  TextWatcher loginConfirm=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.length()==4){
				// A mismatch discards lastCode's pairing and restarts the set phase from scratch.
				if(lastCode.equals(s.toString())){
					Utils.showCustomToast(Login.this, null, R.string.passwordChanged, Toast.LENGTH_LONG);
					SharedPreferences.Editor ed1 = prefs.edit();
					ed1.putString("entryCode", lastCode);
					// commit writes synchronously, so the new code is stored before goNext may
					// finish the activity.
					ed1.commit();
					goNext();
				}
				else{//restart the process
					Utils.showCustomToast(Login.this, null, R.string.passNotMatch, Toast.LENGTH_LONG);
					tpass.setText("");
					tdefault.setText(getString(R.string.setPass));
					tpass.removeTextChangedListener(loginConfirm);
					tpass.addTextChangedListener(loginSet);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	public void handleInput(View v){

		// Each keypad button carries its digit in its tag; input stops growing at four characters.
		String digit=v.getTag().toString();
		String txt=tpass.getText().toString();
		if(txt.length()<4)
			tpass.setText(txt+digit);


	}

	public void backSpace(View v){

		String txt=tpass.getText().toString();
		if(txt.length()>0)
			tpass.setText(txt.substring(0, txt.length()-1));
	}

	public void handleNext(View v){
		// In set mode this button does nothing; the watchers advance on their own at four digits.
		if(!firstuse)//user using app, confirm its password
			checkCode();

	}



	public void checkCode(){

		String pass=tpass.getText().toString();

		// Plain string comparison, so an empty or partial entry is simply wrong.
		if(code.equals(pass)){//correct password, continue
			goNext();
		}
		else{
			Utils.showCustomToast(this, null, R.string.passwordIncorrect, Toast.LENGTH_LONG);
			tpass.setText("");
			// The picture is taken after the field is cleared, so the user sees the reset
			// immediately.
			takePhoto();
		}
	}
	
	@SuppressLint("NewApi")
	private void getCamera(){
		try{
			// Opens the camera only once per resume; a failure is reported and leaves mCamera as
			// it was.
			if (mCamera==null){
				camId=Utils.getFrontCamera(this);
				if (camId>-1){
					mCamera=Camera.open(camId);
				}
			}
		}
		catch(Exception e){
			ErrorReporter er = ErrorReporter.getInstance();
			er.sendToServer(e, Utils.APP_CODE + "/.getCamera");
		}
	}
	
	protected void onPause(){
		// Releasing here frees the camera for other apps; camId is reset so the next takePhoto
		// reopens it.
		if(mCamera!=null){
			_preview=false;
			mCamera.stopPreview();
			mCamera.release();
			mCamera=null;
			camId=-1;
		}
		super.onPause();
	} 

	private void takePhoto(){

		try{
			getCamera();
			if(camId>=0){
				// takePicture needs a running preview, so any old preview is stopped and a new one
				// started on this screen's surface.
				if(_preview){
					mCamera.stopPreview();
					_preview=false;
				}
				if(!_preview){
					parameters = mCamera.getParameters();
					mCamera.setPreviewDisplay(sHolder);
					mCamera.setParameters(parameters);
					mCamera.startPreview();
					_preview=true;
				}

				System.gc();
				// PhotoHandler gets the application context so it does not hold on to this
				// activity while the picture is saved.
				mCamera.takePicture(null, null, new PhotoHandler(getApplicationContext()));

			}
		}

		catch(Exception e){
			ErrorReporter er = ErrorReporter.getInstance();
			er.sendToServer(e, Utils.APP_CODE + ".takePhoto");

		}

	}
	 

	/**
	 * Adds one to the stored count on every successful unlock or new code. It returns true at
	 * counts 3, 6, 12, 18 and so on (3 or any multiple of 6), but never once "reviewed" is set.
	 */
	private boolean saveRevStatus(){
		boolean toRev;
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		reviewed=prefs.getBoolean("reviewed",false);
		revstatus=prefs.getInt("revstatus",0);
		revstatus++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("revstatus", revstatus);
		editor.commit();
		toRev=(revstatus==3 || revstatus%6==0) && !reviewed;

		return toRev;
	}

	private void saveReviewed(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("reviewed", true);
		editor.commit();
	}
	
	private void goNext(){
		// Either the review dialog takes over, and its buttons decide what follows, or the next
		// screen opens directly.
		if(saveRevStatus()) showRevDialog();
		else startNext();
	}
	
	private void startNext(){
		// With goWhats, no screen is started; the allow flag and unlock time are stored for the
		// locked target. Either way this activity finishes.
		if (goWhats){
			MyPreferences.setAllowWhats(this, true);
			MyPreferences.setTimeLastUnlock(this, System.currentTimeMillis());
			MyPreferences.getAllowWhats(this);
		}else{
		Intent intent;
		intent = new Intent(this, com.garvivia.MainActivity.class);
		startActivity(intent);
		}
		finish();
	}

	private DialogInterface.OnClickListener okRev = new DialogInterface.OnClickListener() {
		// Unlike the other two buttons this does not call startNext, so the login screen stays
		// behind the store page.
		public void onClick(DialogInterface dialog, int whichButton) {
			//except when the user says no, remember not show again
			saveReviewed();
			try
			{
				Intent viewIntent = new Intent("android.intent.action.VIEW");  
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent.setData(Uri.parse("market://details?id="+Utils.PACKAGE)); 
				startActivityForResult(viewIntent, 1);
			}
			catch(Exception e){
				ErrorReporter er = ErrorReporter.getInstance();
				er.sendToServer(e, Utils.APP_CODE + ".noMarket");
			}


		}
	};

	private DialogInterface.OnClickListener cancelRev = new DialogInterface.OnClickListener() {
		// Leaves "reviewed" unset, so the prompt can return at the next multiple of 6.
		public void onClick(DialogInterface dialog, int whichButton) {
			startNext();
		}
	};
	
	private DialogInterface.OnClickListener nButton = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			//except when the user says no, remember not show again
			saveReviewed();
			startNext();
		}
	};
	private void showRevDialog() {
		Dialog dlg;
		// Above 15 unlocks the dialog gains a third "don't remind" button; e.g. prompts at 3, 6
		// and 12 have two buttons, from 18 on three.
		if (revstatus>15)
			dlg=Utils.getRevDialog(this, R.string.reviewDlgTitle,null, R.string.reviewDlgText, R.drawable.icon, okRev,cancelRev,nButton,R.string.notRemember);
		else
			dlg=Utils.getGhostDialog(this, R.string.reviewDlgTitle,null, R.string.reviewDlgText, R.drawable.icon, okRev,cancelRev);
		dlg.show();

	}

}
