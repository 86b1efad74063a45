/*
 * Builds a menu screen of nine fixed actions and turns each tapped row into a browser intent, a
 * blocking HTTP credit lookup or an e-mail chooser. onCreate first resolves a per-device id
 * through getMacAddress and the saved username through getPhoneNumber. Both values are kept in
 * fields that the click listener later appends to request URLs. Rows are plain maps under the
 * three key constants, and the SimpleAdapter binds them to the row layout's two text views and
 * image. The order of the entries.add calls fixes each action's position, so every click branch
 * depends on that order; readStream turns the credit reply into one string.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.voiponeclick.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class MoreActivity extends Activity {

	/**
	 * Every row map uses these keys, and the adapter's from-array lists them in the same order as
	 * the target view ids, so the keys and that array must stay in step.
	 */
	private static final String TITLEKEY = "title";
	private static final String IMGKEY = "icon";
	private static final String DETAILSKEY = "details";
	private ArrayList<HashMap<String, Object>> entries;
	/**
	 * This field is static, so the reference is shared through the class rather than the instance;
	 * this class only hides the bar and never shows it.
	 */
	public static ProgressBar progressBar;
	public Context context;
	LayoutInflater mInflater;
	/**
	 * This field is assigned only as a side effect of getMacAddress, so it stays null until that
	 * method has run once.
	 */
	public static SharedPreferences vocSettings;
	/**
	 * This is filled once in onCreate and read by the click listener when a row is tapped.
	 */
	String macAddress = "";
	String phoneNumber = "";
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		ListView listView = findViewById(R.id.list);
		entries = new ArrayList<HashMap<String, Object>>();
		context = getApplicationContext();
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		// This must run before any click, because the credit, recharge and support URLs all append
		// macAddress.
		macAddress = getMacAddress();
		phoneNumber = getPhoneNumber();
		// Only saved usernames longer than seven characters are shown, split as 3-3-rest:
		// "5551234567" becomes "555-123-4567" and "12345678" becomes "123-456-78". Shorter or
		// empty values leave the view as the layout defines it.
		if(phoneNumber.length() > 7)
		{
			TextView textView = findViewById(R.id.phoneNumber);
        	textView.setText("Your Number is: " + phoneNumber.substring(0,3) + "-" + phoneNumber.substring(3,6) + "-" + phoneNumber.substring(6));
		}
		// Each row holds a title string, a detail string and a drawable resource id; SimpleAdapter
		// sets an Integer value on an ImageView as its image resource.
		HashMap<String, Object> hm = new HashMap<String, Object>();
        	hm.put(TITLEKEY , getResources().getString(R.string.More)  );
        	hm.put(DETAILSKEY , getResources().getString(R.string.More_Details)  );
        	hm.put(IMGKEY , R.drawable.icon_info );
        	entries.add(hm);
        	HashMap<String, Object> hm1 = new HashMap<String, Object>();
        	hm1.put(TITLEKEY , getResources().getString(R.string.CheckCredit)   );
        	hm1.put(DETAILSKEY , getResources().getString(R.string.CheckCreditDetails)  );
        	hm1.put(IMGKEY , R.drawable.creditcheck );
        	entries.add(hm1);
		HashMap<String, Object> hm2 = new HashMap<String, Object>();
        	hm2.put(TITLEKEY , getResources().getString(R.string.BuyRechargeSmall)    );
        	hm2.put(DETAILSKEY , getResources().getString(R.string.BuyRechargeSmallDetails)  );
        	hm2.put(IMGKEY , R.drawable.iconrechargesmall  );
        	entries.add(hm2);
		HashMap<String, Object> hm3 = new HashMap<String, Object>();
        	hm3.put(TITLEKEY , getResources().getString(R.string.BuyRechargeMedium)    );
        	hm3.put(DETAILSKEY , getResources().getString(R.string.BuyRechargeMediumDetails)  );
        	hm3.put(IMGKEY , R.drawable.iconrechargemedium   );
        	entries.add(hm3);
		HashMap<String, Object> hm4 = new HashMap<String, Object>();
        	hm4.put(TITLEKEY , getResources().getString(R.string.BuyRechargeLarge)   );
        	hm4.put(DETAILSKEY , getResources().getString(R.string.BuyRechargeLargeDetails)  );
        	hm4.put(IMGKEY , R.drawable.iconrechargelarge  );
        	entries.add(hm4);
		HashMap<String, Object> hm5 = new HashMap<String, Object>();
        	hm5.put(TITLEKEY , getResources().getString(R.string.Support)   );
        	hm5.put(DETAILSKEY , getResources().getString(R.string.SupportDetails)  );
        	hm5.put(IMGKEY , R.drawable.icon_support );
        	entries.add(hm5);
		HashMap<String, Object> hm6 = new HashMap<String, Object>();
        	hm6.put(TITLEKEY , getResources().getString(R.string.ilikeit)   );
        	hm6.put(DETAILSKEY , getResources().getString(R.string.ilikeitdetails)  );
        	hm6.put(IMGKEY , R.drawable.facebook );
        	entries.add(hm6);
		HashMap<String, Object> hm7 = new HashMap<String, Object>();
        	hm7.put(TITLEKEY , getResources().getString(R.string.followus)   );
        	hm7.put(DETAILSKEY , getResources().getString(R.string.followusdetails)  );
        	hm7.put(IMGKEY , R.drawable.twitter  );
        	entries.add(hm7);
		HashMap<String, Object> hm8 = new HashMap<String, Object>();
        	hm8.put(TITLEKEY , getResources().getString(R.string.sendemail)   );
        	hm8.put(DETAILSKEY , getResources().getString(R.string.sendemaildetails)  );
        	hm8.put(IMGKEY , R.drawable.email );
        	entries.add(hm8);
		// The from and to arrays are matched by index: title goes to text1, details to text2 and
		// icon to img.
		SimpleAdapter adapter = new SimpleAdapter (this, entries, R.layout.listbox,
				new String[] {TITLEKEY, DETAILSKEY, IMGKEY }, new int[] {R.id.text1, R.id.text2, R.id.img});
				listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Each row id matches the position of the entry added above
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> av, View selected, int which, long id)
        	{
        		// The branches are separate ifs, but id holds one value, so at most one runs; ids
        		// of 9 or more do nothing.
        		if ( id == 0) {
        			Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.vendor.example"));
        			startActivity(browserIntent);
        		}
			if ( id == 1) {
				// The credit request runs synchronously inside the click handler, and the whole
				// reply body becomes the credit text.
				String urls = "http://credit.vendor.example/vendor_checkcredit.php?uid=" + macAddress;
            		URL url = null;
	     			String credit = "";
				try {
             				url = new URL(urls);
           			} catch (MalformedURLException e1){
						e1.printStackTrace();
            			}
				HttpURLConnection urlConnection = null;
				try {
		 			urlConnection = (HttpURLConnection) url.openConnection();
           	        			} catch (IOException e) {
						e.printStackTrace();
            					}
	    			// An empty reply or a read failure leaves credit empty, so the toast then
	    			// reads "Your credit is: $".
	    			String httpAnswer = "";
            			try {
            				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                			httpAnswer = readStream(in);
                			if(httpAnswer.length() > 0)
                				credit = httpAnswer;
            				} 
			catch (IOException e) 
			{
                			e.printStackTrace();
           			}
			 finally {
                	// disconnect runs in finally, so the connection is released whether or not
                	// reading succeeded.
                	urlConnection.disconnect();
            		}
                	Context context = getApplicationContext();
		 	CharSequence text = "Your credit is: "+ credit + "$";
		 	int duration = Toast.LENGTH_LONG;
                	Toast toast = Toast.makeText(context, text, duration);
                	toast.show();
			}
			if ( id == 2) {
				// The three recharge rows build the same payment link and differ only in amount
				// (4.99, 9.99, 19.99). Each appends the stored id as the custom field.
				String paypal = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=payments@vendor.example&amount=4.99&item_number=VOIP1&item_name=Voip%20One%20Click%20Recharge&currency_code=USD&custom=" + macAddress + "&image_url=https://ssl.provider.example/images/vendor_logo_150x150.jpg&return=http://www.vendor.example/android/thanksforpayment.html";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(paypal));
				startActivity(browserIntent);
			}
			if ( id == 3) {
				String paypal = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=payments@vendor.example&amount=9.99&item_number=VOIP1&item_name=Voip%20One%20Click%20Recharge&currency_code=USD&custom=" + macAddress + "&image_url=https://ssl.provider.example/images/vendor_logo_150x150.jpg&return=http://www.vendor.example/android/thanksforpayment.html";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(paypal));
				startActivity(browserIntent);
			}
			if ( id == 4) {
				String paypal = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=payments@vendor.example&amount=19.99&item_number=VOIP1&item_name=Voip%20One%20Click%20Recharge&currency_code=USD&custom=" + macAddress + "&image_url=https://ssl.provider.example/images/vendor_logo_150x150.jpg&return=http://www.vendor.example/android/thanksforpayment.html";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(paypal));
				startActivity(browserIntent);
			}
			if ( id == 5) {
				// The stored id is appended after the fixed prefix in the chat name parameter.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://support.provider.example/webim/client.php?name=NOT_CHANGE_VOIP_ANDROID:" + macAddress));
				startActivity(browserIntent);
			}
			if ( id == 6) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://www.facebook.com/ExampleApp"));
				startActivity(browserIntent);
			}
			if ( id == 7) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://twitter.com/#!/ExampleApp"));
				startActivity(browserIntent);
			}
			if ( id == 8) {
				// No recipient is set, only subject and body, and the chooser lets the user pick
				// any app that accepts the send.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");
				email.putExtra(Intent.EXTRA_SUBJECT, "Voip One Click - Free Encrypted Voip");
				email.putExtra(Intent.EXTRA_TEXT, "Dear Friend, I wish to inform you, about this amazing free ENCRYPTED Voip application:\nhttp://www.vendor.example\n\nRegards.\n");
				startActivity(Intent.createChooser(email, "Send Email..."));
			}
			
		}	
	});

   }
	// Returns the stored id, reading the Wi-Fi MAC address (or a random id where Android hides it) and storing it on first use
	public String getMacAddress()
	{
	String macAddress = "";
		vocSettings = getSharedPreferences("VoipOneClick",MODE_PRIVATE);
			// An empty stored value means no id exists yet; once one is saved, later calls return
			// it without querying Wi-Fi.
			macAddress = vocSettings.getString("macAddress", "");
			if ( macAddress.equals("") )
			{
				WifiManager wifiMan = (WifiManager) this.getSystemService( Context.WIFI_SERVICE );
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				macAddress = wifiInf.getMacAddress();
				// A null address or that fixed placeholder value is replaced by a random UUID
				// string before storing.
				if ( macAddress == null || macAddress.equals("02:00:00:00:00:00") )
					macAddress = UUID.randomUUID().toString();
				SharedPreferences.Editor prefEditor = vocSettings.edit();
				prefEditor.putString("macAddress", macAddress);
				// commit writes synchronously, so the id is persisted before the method returns
				// and the next call finds it.
				prefEditor.commit();
			}
		return macAddress;
	}

	/**
	 * Returns the value saved under pref_username_key in the default preferences, or "" when
	 * nothing is saved.
	 */
	public String getPhoneNumber()
	{
		String phoneNumber =  "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		phoneNumber = prefs.getString("pref_username_key", "" );
		return phoneNumber;
	}

/**
 * Reads the stream line by line and joins the lines with no separator, so "12.5\n0\n" yields
 * "12.50". The stream is closed before returning, but only when reading completes without an
 * exception.
 */
public static String readStream(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    // 1000 is the reader's buffer size in characters, and the platform default charset decodes the
    // bytes.
    BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
    for (String line = r.readLine(); line != null; line = r.readLine()) {
        sb.append(line);
    }
    in.close();
    return sb.toString();
}
}
