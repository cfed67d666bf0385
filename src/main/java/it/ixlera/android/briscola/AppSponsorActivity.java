/*
 * Shows a full-screen promotion for one app picked at random from parallel resource arrays (title,
 * app name, icon, market URL), and opens that URL when the promotion area is tapped. onCreate
 * hides both banner views, fills in the texts and icon, then calls impostaListener to wire up the
 * close controls and the promotion tap. The text close button starts disabled, and a Handler
 * enables it again after WAITING_TIME milliseconds. The back key is ignored, so the user can leave
 * only through the close controls. The lifecycle methods pause, resume and destroy the banner
 * fields only when they are non-null.
 */
package it.ixlera.android.briscola;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.ixlera.android.briscola.ads.MyAdMobListener;

import java.util.Random;

public class AppSponsorActivity extends Activity {
	
	public static final String TAG = "AppSponsorActivity";

	private TextView tvTitolo;
	private TextView tvSottotitolo;
	/**
	 * Set once in onCreate and shared by every per-app array lookup that follows.
	 */
	public int indexAppSponsor = 0;
	private TextView tvInstalla;
	private TextView tvAppSponsor;
	private ImageView imgAppSponsor;
	public String strUrlMarket;
	  
  // AdMob
  private AdView mAdViewTop;
  private AdView mAdViewBottom;

	/**
	 * Not calling super means the back key does nothing, so the activity ends only through a
	 * finish() call in a click listener.
	 */
	@Override
	public void onBackPressed() {
		// per disabilitare il tasto 'back': non chiamo super()!
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BriscolaApplication.log("+++" + TAG + ".onCreate");
		
	    setContentView(R.layout.app_sponsor);
	    
			mAdViewTop = (AdView) findViewById(R.id.adTopAppSponsor);
			mAdViewBottom = (AdView) findViewById(R.id.adBottomAppSponsor);
	    
	    // nascondo entrambi i banner e li scarto
      if ( mAdViewTop!=null )
      {
        mAdViewTop.setVisibility(android.view.View.GONE);
      }
      if ( mAdViewBottom!=null )
      {
        mAdViewBottom.setVisibility(android.view.View.GONE);
      }
      // Clearing both fields after hiding them means neither banner is kept, so the null checks in
      // the later lifecycle methods skip their ad calls.
      mAdViewTop = null;      
      mAdViewBottom = null;
	    
	    // estraggo casualmente tra Top / Bottom
	    if ( Math.random() < 0.5 )
    {
      // caso Top
      if ( mAdViewTop!=null )
      { 
        mAdViewTop.setAdListener(new MyAdMobListener(mAdViewTop));
        // Create ad request.
        AdRequest adRequestTop = new AdRequest.Builder().build();
        // Begin loading the banner.
        mAdViewTop.loadAd(adRequestTop);
      }
      
      mAdViewBottom = null;
    }
    else
    {
      // caso Bottom
      if ( mAdViewBottom!=null )
      { 
        mAdViewBottom.setAdListener(new MyAdMobListener(mAdViewBottom));
        
        // Create ad request.
        AdRequest adRequestBottom = new AdRequest.Builder().build();
        // Begin loading the banner.
        mAdViewBottom.loadAd(adRequestBottom);
      }
      
      mAdViewTop = null;
    }
	    
	    Resources resources = getResources();
			Random randomGenerator = new Random();
			// The index is bounded by the length of sponsor_titolo and reused for sponsor_appname,
			// sponsor_icon and sponsor_url. Those arrays must therefore have at least as many
			// entries, in the same order. For example, 4 titles give an index from 0 to 3.
			indexAppSponsor = randomGenerator.nextInt(resources.getStringArray(R.array.sponsor_titolo).length);			
			BriscolaApplication.log("indexAppSponsor = "+indexAppSponsor);
			
			tvTitolo = (TextView)findViewById(R.id.txtSponsor01);
			tvSottotitolo = (TextView)findViewById(R.id.txtSponsor02);
			tvInstalla = (TextView)findViewById(R.id.tvInstalla);
			tvAppSponsor = (TextView)findViewById(R.id.tvAppSponsor);
			imgAppSponsor = (ImageView)findViewById(R.id.imgAppSponsor);
			
			tvTitolo.setText(resources.getStringArray(R.array.sponsor_titolo)[indexAppSponsor]);
			tvSottotitolo.setText(R.string.sponsor_sottotitolo);
			tvInstalla.setText(R.string.sponsor_installa);
			tvAppSponsor.setText(resources.getStringArray(R.array.sponsor_appname)[indexAppSponsor]);
			TypedArray icone = resources.obtainTypedArray(R.array.sponsor_icon);
			imgAppSponsor.setImageDrawable(icone.getDrawable(indexAppSponsor));
			// Recycling releases the TypedArray once the single drawable has been read, so it must
			// not be used after this line.
			icone.recycle();
			
			strUrlMarket = resources.getStringArray(R.array.sponsor_url)[indexAppSponsor];
	    
	    // Must follow setContentView, because the listeners look up their views in this layout.
	    impostaListener();
	}
	
	private void impostaListener() {
    
        ImageView imgClose = ((ImageView) findViewById(R.id.imgClose));
	    // The image close control finishes the activity at once, without the delay applied to
	    // tvClose.
	    imgClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AppSponsorActivity.this.finish();
			}
		});
	    
	    // il piccolo trucco -> disabilito il bottone close impostando un bkg di tipo disabled -> 
      //     dopo un ritardo di 1 secondo -> lo rimetto enabled
      
      final TextView tvClose = (TextView) findViewById(R.id.tvClose);
      
      tvClose.setBackgroundResource(R.drawable.bottone_home_disabled);
      // While disabled, the text button ignores clicks until the posted runnable enables it.
      tvClose.setEnabled(false); // <- Va a settare il TextView come disattivato e lo fa sembrare e comportare come tale. 
      
      Runnable rimostraBtn = new Runnable() {
        @Override
        public void run() {
          if ( tvClose != null )
          {
            tvClose.setBackgroundResource(R.drawable.bottone_home_selector);
            tvClose.setEnabled(true);
          }
        }
      };
      // After WAITING_TIME (1000 ms) the runnable restores the selector background and re-enables
      // clicks.
      delayShowHandler.postDelayed(rimostraBtn, WAITING_TIME);
      
      // listener relativo al bottone
      tvClose.setOnClickListener(new View.OnClickListener() {     
        @Override
        public void onClick(View v) {
           AppSponsorActivity.this.finish();
        }
      });
	    
	    
	    
	           
	    LinearLayout loAppSponsor = (LinearLayout)findViewById(R.id.layoutAppSponsor);
	    loAppSponsor.setOnClickListener(new View.OnClickListener() {			
	    	@Override
	    	public void onClick(View v) {
	    		// Any failure to start the viewer, such as no app being able to handle the URI, is
	    		// swallowed, and the tap then does nothing.
	    		try {
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setData(Uri.parse(strUrlMarket));
	    			AppSponsorActivity.this.startActivity(intent);
	    		} catch (Exception e) {
	    		}    			
	    	 }
	    });
	}	


	@Override
	protected void onStart() {
		super.onStart();
		BriscolaApplication.log("++"  + TAG + ".onStart");
	}


	@Override
	protected void onResume() {
		super.onResume();
		BriscolaApplication.log("+"  + TAG + ".onResume");
		
		if ( mAdViewTop != null )
    {
      mAdViewTop.resume();
    }
    if ( mAdViewBottom != null )
    {
      mAdViewBottom.resume();
    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		BriscolaApplication.log("-"  + TAG + ".onPause");
		
		if ( mAdViewTop != null )
    {
      mAdViewTop.pause();
    }
    if ( mAdViewBottom != null )
    {
      mAdViewBottom.pause();
    }
	}

	@Override
	protected void onStop() {
		super.onStop();
		BriscolaApplication.log("--"  + TAG + ".onStop");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		BriscolaApplication.log("---"  +TAG + ".onDestroy");
		
		// Each banner is destroyed only if its field still holds a view.
		if ( mAdViewTop != null )
    {
      mAdViewTop.destroy();
    }
    if ( mAdViewBottom != null )
    {
      mAdViewBottom.destroy();
    }
	}
	
	
	
	//*********************************************************************
  //*****************              TIMER                    *****************
  //*********************************************************************
  
  public static final int WAITING_TIME = 1000; // 1 secondo
  /**
   * Built during field initialisation, so it posts to the looper of the thread that constructs the
   * activity.
   */
  private Handler delayShowHandler = new Handler();
	

}
