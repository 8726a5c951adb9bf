/*
 * Drives the settings screen shown after a correct PIN. An image button whose tag holds a Boolean
 * toggles the lock, persists it and starts or stops the background service. The plus and minus
 * buttons step the lock delay through a fixed sorted list. Other buttons open the photo gallery
 * (shown only when photos exist), restart Login in change-password mode and share the app. A house
 * ad is taken from HouseLoader, replaced when run(String) delivers ad info, and opens a store page
 * when tapped. The activity finishes itself when the user leaves it, except while the share
 * chooser is open.
 */
package com.garvivia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdView;

import java.util.Arrays;

public class MainActivity extends Activity implements MyRunnable {
	/**
	 * Must stay sorted ascending for Arrays.binarySearch. -1 shows the shake label, 0 shows the
	 * minDisable label, and other values are minutes.
	 */
	int[] options = {-1,0,1,2,3,5,10,15};
	LinearLayout	layAd, layGal,layMin;
	ImageView imgIcon,imgAd,imgBtn;
	TextView txtMin,txtAd;
	MyAd myAd;
	ImageLoader imgLoader;
	private View				adView;
	ErrorReporter er;
	private boolean goWhats;
	boolean mustStay;
	ImageButton bAdd,bSub;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mustStay=false;

		er = ErrorReporter.getInstance();
		er.Init(this,"http://www.reports.example/error.php");
		er.RecoltInformations(this);
		Utils.setAlarm(this);
		imgLoader = new ImageLoader(this, 1);

		imgIcon=(ImageView)findViewById(R.id.imgIcon);
		layGal=(LinearLayout)findViewById(R.id.layGal);
		layAd=(LinearLayout)findViewById(R.id.admob_layoutmain);
		imgAd=(ImageView)findViewById(R.id.imgAd);
		imgBtn=(ImageView)findViewById(R.id.imgBtn);
		txtAd=(TextView)findViewById(R.id.txtAd);
		layMin=(LinearLayout)findViewById(R.id.layMin);
		loadAd();
		
		HouseLoader hl=new HouseLoader(this);
		myAd=hl.getHouseAd();
		if(myAd!=null)
			showHouseAd();

		txtMin=(TextView)findViewById(R.id.txtMins);
		bAdd=(ImageButton)findViewById(R.id.btnAdd);
		bSub=(ImageButton)findViewById(R.id.btnSub);

		// Sent once per install; the persisted flag stops it from repeating on later launches.
		if(!MyPreferences.getDownloaded(this)){//not downloaded marked yet
			Utils.sendAction(this, 1, null); //Send downloaded action to the server
			MyPreferences.setDownloaded(this, true);
		}
		
		Bundle extras = getIntent().getExtras();
		
		goWhats=false;
		if (extras!=null)
			goWhats=extras.getBoolean("goWhats");
		// setButton must run before updateMinText because it fills layMin's visibility and the
		// toggle's tag.
		setButton();
		boolean lockEnabled=MyPreferences.isLockEnabled(this);
		updateMinText(lockEnabled);
		//Start service if needed
		Utils.startStopServiceIfNeed(this, lockEnabled);
	}


	protected void loadAd(){
		try{
			layAd=(LinearLayout)findViewById(R.id.admob_layoutmain);
			
			AdLoader aLoader=new AdLoader(this);
		
			adView = aLoader.getAdView();
			layAd.addView(adView);

		}
		catch(Exception e){
			ErrorReporter er = ErrorReporter.getInstance();
			er.sendToServer(e, Utils.APP_CODE + ".MainLoadAd");
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null){
			if (adView instanceof AdView)
				((AdView)adView).destroy();
			if (adView instanceof IMAdView)
				((IMAdView)adView).destroy();
		}
	}
	public void showGallery(View v){
		Intent i = new Intent(this, com.garvivia.ImageZoomActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				 Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
public void addLockTime(View v){
	int currValue=MyPreferences.getLockMinutes(this);
	//Perform search to get current index
	int currPos=Arrays.binarySearch(options, currValue);
	// Steps one place up the list, e.g. from 3 (index 4) to 5, and stays at 15 when already at the
	// end.
	if(currPos<options.length-1) currPos++;
	int newValue=options[currPos];
	MyPreferences.setLockMinutes(this,newValue );
	updateMinText(true);
}

private void updateMinText(boolean locked){
	// When unlocked only the icon changes; txtMin keeps its old text, since layMin is hidden then.
	int minutes=MyPreferences.getLockMinutes(this);
	
	if (locked){
		String strMins="";
		if (minutes==-1){
			strMins=getString(R.string.shake);
			imgIcon.setImageResource(R.drawable.ic_shake);
		}
		else if (minutes==0){ 
			strMins=getString(R.string.minDisable);
			imgIcon.setImageResource(R.drawable.ic_now);
		}
		else{
			strMins=minutes+" "+getString(R.string.minutes);
			imgIcon.setImageResource(R.drawable.ic_time);
		}
		txtMin.setText(strMins);
	}	else
		imgIcon.setImageResource(R.drawable.ramiro);
}

public void subLockTime(View v){
	int currValue=MyPreferences.getLockMinutes(this);
	//Perform search to get current index
	int currPos=Arrays.binarySearch(options, currValue);
	// Steps one place down, e.g. from 5 to 3, and stays at -1 when already first.
	if(currPos>0) currPos--;
	int newValue=options[currPos];
	MyPreferences.setLockMinutes(this,newValue );
	updateMinText(true);
}

public void changePass(View v){
	Intent intent;
	intent=new Intent(this, com.garvivia.Login.class);
	// Together these extras make Login start in set mode and continue to this screen on back
	// press; this instance finishes so a fresh one replaces it.
	intent.putExtra("goSettings", true);
	intent.putExtra("changePass", true);
	startActivity(intent);
	finish();
}

public void compartir(View v){
	try{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.txt_compartir_saludo));
		i.putExtra(android.content.Intent.EXTRA_TEXT,
				getResources().getString(R.string.txt_compartir));
		// show a pop up
		startActivity(Intent.createChooser(
				i,
				getResources().getString(
						R.string.txt_compartir_titulo_ventana)));
		// Keeps the activity alive while the share chooser is open; onUserLeaveHint would finish
		// it otherwise. onResume clears it again.
		mustStay=true;
		
		
	}catch (IllegalStateException e){
		er.sendToServer(e, Utils.APP_CODE + ".compartir");
	}
}

@Override
protected void onUserLeaveHint() {
	super.onUserLeaveHint();
	// Finishing on every leave means the screen is not left running behind the user.
	if(!mustStay){
		finish();	
	}
		
}

private void showHouseAd(){
	// Types below TYPE_DIALOG are shown inline; type 0 stores a drawable resource id in the image
	// field, which is why it is parsed as an int. Other inline types load the image through
	// ImageLoader.
	if(myAd.getType()<HouseLoader.TYPE_DIALOG){
		txtAd.setText(myAd.getText());
		if (myAd.getType()==0){
			imgAd.setImageResource(Integer.parseInt(myAd.getImgUrl())); 
			imgAd.setVisibility(View.VISIBLE);
		}
		else
			imgLoader.DisplayImage(myAd.getImgUrl(), imgAd, true);
		String pkg=myAd.getPackage();
		setImageAdClick(pkg);
	}
	else{
		imgAd.setVisibility(View.VISIBLE);
		// Records when a dialog ad was last shown, before showing it.
		MyPreferences.setDialogTime(this, System.currentTimeMillis());
		HouseLoader.getAdDialog(this, imgLoader, myAd.getTitle(), myAd.getDes(), myAd.getImgUrl(), adOkBtn, Utils.getCancelBtn() ).show();
	}
}

@Override
protected void onResume() {
	super.onResume();	
	// Re-enables finishing on leave after returning from the share chooser, and refreshes the
	// gallery and toggle state.
	mustStay=false;
	setButton();
}

private void setButton(){
	int visGal;
	if (Utils.getPhotos()!=null)
		visGal=View.VISIBLE;
	else
		visGal=View.GONE;

	layGal.setVisibility(visGal);

	boolean lockEnabled=MyPreferences.isLockEnabled(this);
	layMin.setVisibility(!lockEnabled? View.GONE : View.VISIBLE);
	
	// The tag is the single source of the current state for the click handler below; each call
	// replaces the previous listener.
	imgBtn.setTag(lockEnabled);
	imgBtn.setImageResource(lockEnabled ? R.drawable.btn_on: R.drawable.btn_off);

	imgBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Boolean locked=(Boolean) imgBtn.getTag();
			locked=!locked;
			MyPreferences.setEnableLock(MainActivity.this, locked);
			//Start or stop Service, depending on the user set up
			Utils.startStopServiceIfNeed(MainActivity.this, locked);
			layMin.setVisibility(!locked? View.GONE : View.VISIBLE);
			bAdd.setEnabled(locked);
			bSub.setEnabled(locked);
			imgBtn.setImageResource(locked? R.drawable.btn_on : R.drawable.btn_off);
			imgBtn.setTag(locked);
			if(locked)
				updateMinText(locked);
			else
				imgIcon.setImageResource(R.drawable.ramiro);

		}
	});



}
@Override
public void run(String info) {

	String pkg;
	// setInfo decides whether the delivered info holds a usable ad; otherwise a built-in text,
	// image and default package are shown.
	if(myAd.setInfo(info)){//if there was a user ad, override the default ad
		txtAd.setText(myAd.getText());
		imgLoader.DisplayImage(myAd.getImgUrl(), imgAd, true);
		pkg=myAd.getPackage();
	}
	else{//default ad here
		txtAd.setText(getString(R.string.protect));
		imgAd.setImageResource(R.drawable.mini); 
		pkg=HouseLoader.DEFAULT_HOUSE_PKG;
	}
	setImageAdClick(pkg);
}

private DialogInterface.OnClickListener adOkBtn = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) {
		startMarket(myAd.getPackage());
	}
};

private void setImageAdClick(final String pkg){
	imgAd.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			try{
				// Null or single-character packages are ignored, so taps on an ad without a
				// package do nothing.
				if(pkg!=null && pkg.length()>1){
					startMarket(pkg);
				}
			}

			catch(Exception e){
				er.sendToServer(e, Utils.APP_CODE + ".adClicked");
			}
		}

	});
}

private void startMarket(String pkg){	
	try{
		// Reports the click as action 2 before opening the store page; a missing store app lands
		// in the catch and is only reported.
		Utils.sendAction(MainActivity.this, 2, pkg); // Send click in this ad to the server
		Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + pkg));
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);	
	}

	catch(Exception e){
		er.sendToServer(e, Utils.APP_CODE + ".startMarket");
	}
}

}
