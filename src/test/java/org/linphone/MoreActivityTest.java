/*
 * Robolectric tests that start MoreActivity through the package's launch intent and check its list
 * rows, the account number line and the intents each row tap starts. The launch helper gives the
 * Wi-Fi manager a chosen MAC before setup, and tap clicks a row and returns whatever activity it
 * started. Default preferences and the "VoipOneClick" preferences carry over between launches
 * within one test, so the order of writes, clears and launches matters. The credit test runs
 * CreditServer as a child process and sends the app's HTTP traffic to it through JVM-wide proxy
 * properties.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.voiponeclick.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/**
	 * The Wi-Fi address the tests report; the activity's device id is expected to show up in the
	 * support URL and the checkout "custom" parameter.
	 */
	private static final String WIFI_MAC = "02:00:00:00:00:01";
	/**
	 * The support row opens this prefix with the device id appended.
	 */
	private static final String SUPPORT = "http://support.provider.example/webim/client.php?name=NOT_CHANGE_VOIP_ANDROID:";

	// Starts the app as Android does, from the manifest's launch intent, with the Wi-Fi card reporting wifiMac
	private MoreActivity launch(String wifiMac) {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.voiponeclick");
		// Fails fast if the manifest's launcher activity is no longer MoreActivity.
		assertEquals(MoreActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class, launcher);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(wifiMac);
		// This runs before setup(), so onCreate already sees the chosen connection info. get()
		// only returns the instance that has not been created yet.
		shadowOf((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		return controller.setup().get();
	}

	// Taps a row of the list as a user would, and returns the intent that the tap started, if any
	private Intent tap(MoreActivity activity, int row) {
		ListView list = activity.findViewById(R.id.list);
		// The click goes through the list with a freshly built row view and the adapter's own id,
		// so the activity's item listener runs as it would on a user tap. If nothing was started,
		// the next line returns null and later asserts fail on it.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertView(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(url), intent.getData());
	}

	@Test
	public void showsNineRowsWithTitleDetailAndIcon() {
		MoreActivity activity = launch(WIFI_MAC);
		ListView list = activity.findViewById(R.id.list);
		int[][] rows = {
				{R.string.More, R.string.More_Details, R.drawable.icon_info},
				{R.string.CheckCredit, R.string.CheckCreditDetails, R.drawable.creditcheck},
				{R.string.BuyRechargeSmall, R.string.BuyRechargeSmallDetails, R.drawable.iconrechargesmall},
				{R.string.BuyRechargeMedium, R.string.BuyRechargeMediumDetails, R.drawable.iconrechargemedium},
				{R.string.BuyRechargeLarge, R.string.BuyRechargeLargeDetails, R.drawable.iconrechargelarge},
				{R.string.Support, R.string.SupportDetails, R.drawable.icon_support},
				{R.string.ilikeit, R.string.ilikeitdetails, R.drawable.facebook},
				{R.string.followus, R.string.followusdetails, R.drawable.twitter},
				{R.string.sendemail, R.string.sendemaildetails, R.drawable.email}};
		// The adapter must hold exactly these nine rows, no more and no fewer.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(activity.getString(rows[i][0]), ((TextView) row.findViewById(R.id.text1)).getText().toString());
			assertEquals(activity.getString(rows[i][1]), ((TextView) row.findViewById(R.id.text2)).getText().toString());
			// Compares the resource the icon drawable was built from, not its pixels.
			assertEquals(rows[i][2], shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void showsTheAccountNumberOnlyWhenLongerThanSevenCharacters() {
		// commit() writes synchronously, so the launch below reads the value. Ten digits, as in
		// 5551234567, come out grouped 3-3-4.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_username_key", "5551234567").commit();
		TextView number = launch(WIFI_MAC).findViewById(R.id.phoneNumber);
		assertEquals("Your Number is: 555-123-4567", number.getText().toString());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_username_key", "5551234").commit();
		// Each launch reads the preference anew. Seven characters, as in 5551234, leave the line
		// empty.
		number = launch(WIFI_MAC).findViewById(R.id.phoneNumber);
		assertEquals("", number.getText().toString());
	}

	@Test
	public void opensTheWebPages() {
		MoreActivity activity = launch(WIFI_MAC);
		// Row 0 is the info page, 5 support, 6 and 7 the social pages.
		assertView("http://www.vendor.example", tap(activity, 0));
		assertView(SUPPORT + WIFI_MAC, tap(activity, 5));
		assertView("http://www.facebook.com/ExampleApp", tap(activity, 6));
		assertView("https://twitter.com/#!/ExampleApp", tap(activity, 7));
	}

	@Test
	public void opensPayPalForEachRecharge() {
		MoreActivity activity = launch(WIFI_MAC);
		String[] amounts = {"4.99", "9.99", "19.99"};
		// Rows 2 to 4 map to amounts[row - 2], so row 2 gives 4.99, row 3 gives 9.99 and row 4
		// gives 19.99.
		for (int row = 2; row <= 4; row++) {
			Uri checkout = tap(activity, row).getData();
			assertEquals("www.paypal.com", checkout.getHost());
			assertEquals(amounts[row - 2], checkout.getQueryParameter("amount"));
			assertEquals("USD", checkout.getQueryParameter("currency_code"));
			assertEquals(WIFI_MAC, checkout.getQueryParameter("custom"));
		}
	}

	@Test
	public void tellsAFriendThroughAMailChooser() {
		Intent chooser = tap(launch(WIFI_MAC), 8);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Voip One Click - Free Encrypted Voip", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.vendor.example"));
	}

	@Test
	public void readsTheDeviceIdOnceAndKeepsIt() {
		SharedPreferences ids = RuntimeEnvironment.getApplication().getSharedPreferences("VoipOneClick", Context.MODE_PRIVATE);
		launch(WIFI_MAC);
		// The first launch stores the reported address as the device id.
		assertEquals(WIFI_MAC, ids.getString("macAddress", ""));
		// A later launch reporting another address still uses the stored id.
		assertView(SUPPORT + WIFI_MAC, tap(launch("02:00:00:00:00:99"), 5));

		ids.edit().clear().commit();
		// With the store cleared, an id is made afresh. The test requires that it is not the
		// reported 02:00:00:00:00:00 itself.
		String own = launch("02:00:00:00:00:00").macAddress;
		// Cleared again so the launch without any Wi-Fi address has to make its own id rather than
		// reuse this one.
		ids.edit().clear().commit();
		assertTrue(!own.equals("02:00:00:00:00:00") && !own.equals(launch(null).macAddress));
	}

	@Test
	public void checksCreditWithTheStandIn() throws Exception {
		// Runs CreditServer.java with the current JDK's launcher. Port 0 lets it take a free port.
		// Errors are merged into standard output, so the first line read is the listening message,
		// whose last word is the port.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CreditServer.java", "0", "stubs/credits.txt")
				.redirectErrorStream(true).start();
		try {
			String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The app's HTTP requests now go to the local server instead of the network.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", started.substring(started.lastIndexOf(' ') + 1));

			SharedPreferences ids = RuntimeEnvironment.getApplication().getSharedPreferences("VoipOneClick", Context.MODE_PRIVATE);
			// The stored id wins over the Wi-Fi address. This id gets an empty answer, so the
			// toast shows no amount before the dollar sign.
			ids.edit().putString("macAddress", "02:00:00:00:00:99").commit();
			tap(launch(WIFI_MAC), 1);
			assertEquals("Your credit is: $", ShadowToast.getTextOfLatestToast());

			ids.edit().putString("macAddress", WIFI_MAC).commit();
			MoreActivity activity = launch(WIFI_MAC);
			tap(activity, 1);
			assertEquals("Your credit is: 12.50$", ShadowToast.getTextOfLatestToast());

			// waitFor makes sure the port is closed before the next tap. A failed request yields
			// the same empty amount.
			server.destroy();
			server.waitFor();
			tap(activity, 1);
			assertEquals("Your credit is: $", ShadowToast.getTextOfLatestToast());
		} finally {
			// Destroying an ended process again does nothing. The proxy properties are JVM-wide
			// and are cleared so they don't redirect other tests.
			server.destroy();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
