package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.backend.auth.SessionWrapper;
import com.telteno.mobile.backend.command.StorageUsage;
import com.telteno.mobile.sync.util.ClientPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AboutActivity extends FragmentActivity implements AccountInfoCallback {
	
	private TextView privacyPolicyLink;
	private TextView eulaLink;
	private TextView licensesLink;
	private TextView copyrightTitle;
	private TextView copyrightText;
	private View loginInfoTitle;
	private TextView loginInfoText;
	private TextView subscriptionExpirationText;
	private View customerIdTitle;
	private TextView customerIdText;
	private View userIdTitle;
	private TextView userIdText;
	private View licenseIdTitle;
	private TextView licenseIdText;
    /**
     * Kept as a field so each onStart can ask the retriever created in onCreate to refresh again;
     * it holds this activity as its AccountInfoCallback.
     */
    private AccountInfoRetriever presenter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // Set the credits links clickable
        privacyPolicyLink = ((TextView) findViewById(R.id.privacypolicylink));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
        
        policyLinkText(privacyPolicyLink, getString(R.string.URL_PRIVACY_POLICY),
        getString(R.string.PRIVACY_POLICY));
        
        eulaLink = ((TextView) findViewById(R.id.eulalink));
        eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
        policyLinkText(eulaLink, getString(R.string.URL_EULA),
        getString(R.string.TERMS_AND_CONDITIONS_LABEL));
        
    	final View upButton = findViewById(R.id.upButton);
	    upButton.setOnClickListener(new UpButtonListener(this));
        
        licensesLink = (TextView) findViewById(R.id.view_licenses);
        licensesLink.setVisibility(View.VISIBLE);
        licensesLink.setMovementMethod(LinkMovementMethod.getInstance());
        // This caption gets only underline markup and no anchor, so taps are handled by
        // LicensesClickListener rather than by a link target.
        generateLinkText(licensesLink, getString(R.string.LICENSES_LABEL));
        licensesLink.setClickable(true);
        licensesLink.setOnClickListener(new LicensesClickListener(this));
        
        copyrightTitle = (TextView) findViewById(R.id.copyrightTitle);
        copyrightText = (TextView) findViewById(R.id.copyrightAbout);
        
        loginInfoTitle = (View) findViewById(R.id.loginInfoAboutTitle);
        loginInfoText = (TextView) findViewById(R.id.loginInfoAbout);
        
        subscriptionExpirationText = (TextView) findViewById(R.id.about_subscription_expiration_text);
        
        customerIdTitle = (View) findViewById(R.id.about_customer_id_title);
        customerIdText = (TextView) findViewById(R.id.about_customer_id_text);
        
        userIdTitle = (View) findViewById(R.id.about_user_id_title);
        userIdText = (TextView) findViewById(R.id.about_user_id_text);
        
        licenseIdTitle = (View) findViewById(R.id.about_license_id_title);
        licenseIdText = (TextView) findViewById(R.id.about_license_id_text);
        
        View poweredByF = findViewById(R.id.poweredByLogo);
        boolean toShowPoweredByF = getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO);
        // INVISIBLE rather than GONE keeps the logo's space in the layout, so the surrounding
        // views do not shift.
        if (!toShowPoweredByF) {
    		poweredByF.setVisibility(View.INVISIBLE);
    	}
        
        SessionWrapper session = ((SyncApplication)getApplication()).getBackendSession();
        presenter = new AccountInfoRetriever(session, this);
	}
	
	@Override
	public void onStart() {
		// Runs on every start, not just once, so returning to the screen shows the current
		// version, login and subscription values.
		super.onStart();

		// Set the version
		String v = ClientPreferences.getAppVersion(this);
		final String copyrightYears = getString(R.string.ABOUT_COPYRIGHT_YEARS);
		
		final String noYearShown = "";

		if (noYearShown.equals(getString(R.string.COPYRIGHT_TEXT_YEAR_PARAM))) {
			copyrightTitle.setVisibility(View.GONE);
		} else {
			copyrightTitle.setText(getString(R.string.COPYRIGHT_TEXT_YEAR_PARAM, copyrightYears));
		}
		copyrightText.setText(getString(R.string.ABOUT_VIEW_VERSION_TITLE) + v);
		// Muting the click sound keeps taps on the version line, which go to
		// EasterEggClickListener, silent.
		copyrightText.setSoundEffectsEnabled(false);
		copyrightText.setOnClickListener(new EasterEggClickListener(AboutActivity.this));
		
		// check if user is logged in and, eventually, hide user related stuff
		if (ClientPreferences.isLoggedIn()) {
			String email = ClientPreferences.getLoginEmail(this);
			if (email.length() > 0) {
				loginInfoTitle.setVisibility(View.VISIBLE);
				loginInfoText.setVisibility(View.VISIBLE);
				loginInfoText.setText(email);
			} else {
				loginInfoTitle.setVisibility(View.GONE);
				loginInfoText.setVisibility(View.GONE);
			}

			Date expiry = ClientPreferences.getSubscriptionExpiry();
			String type = ClientPreferences.getSubscriptionType();
			// Without an expiry only a continuous subscription can be described, so any other
			// type, trial included, triggers a request; onAccountInfo draws the row once a
			// response with an end date arrives.
			if (expiry == null && ! type.equals("continuous")) {
				// We are still missing the subscription related info
				presenter.refresh();
			} else {
				showSubscriptionExpiration(expiry, type);
			}

			// show oneid
			String oneId = ClientPreferences.getOneIdUserUuid();
			// The user id, customer id and license id rows follow the same rule as the email: they
			// are shown with the stored value when it is non-empty, otherwise both title and text
			// are hidden.
			if (oneId.length() > 0) {
				userIdTitle.setVisibility(View.VISIBLE);
				userIdText.setVisibility(View.VISIBLE);
				userIdText.setText(oneId);
			} else {
				userIdTitle.setVisibility(View.GONE);
				userIdText.setVisibility(View.GONE);
			}

			// show customer id (SEBE)
			String sebeCustomerId = ClientPreferences.getSebeCustomerId();
			if (sebeCustomerId.length() > 0) {
				customerIdTitle.setVisibility(View.VISIBLE);
				customerIdText.setVisibility(View.VISIBLE);
				customerIdText.setText(sebeCustomerId);
			} else {
				customerIdTitle.setVisibility(View.GONE);
				customerIdText.setVisibility(View.GONE);
			}

			String fslid = ClientPreferences.getFsioLicenseId();
			if (fslid.length() > 0) {
				licenseIdTitle.setVisibility(View.VISIBLE);
				licenseIdText.setVisibility(View.VISIBLE);
				licenseIdText.setText(fslid);
			} else {
				licenseIdTitle.setVisibility(View.GONE);
				licenseIdText.setVisibility(View.GONE);
			}
		} else {
			// When logged out, no account values are read and the listed account views are hidden.
			loginInfoTitle.setVisibility(View.GONE);
			loginInfoText.setVisibility(View.GONE);
			userIdTitle.setVisibility(View.GONE);
			customerIdText.setVisibility(View.GONE);
		}
	}

	private void showSubscriptionExpiration(Date subscriptionExpiration, String purchaseType) {
		String finalExpiry = null, timezoneInfo = "UTC";
		// The date is formatted in UTC with the device locale's month names, and the literal UTC
		// suffix is quoted into the pattern so it prints as text.
		final SimpleDateFormat convert = new SimpleDateFormat("dd MMM yyyy '" + timezoneInfo + "'", Locale.getDefault());
		convert.setTimeZone(TimeZone.getTimeZone(timezoneInfo));
		// A continuous subscription may come without an expiry date
		final String exp = subscriptionExpiration != null ? convert.format(subscriptionExpiration) : null;
		// A trial with a date uses TRIAL_VALID_UNTIL. Continuous uses
		// CONTINUOUS_SUBSCRIPTION_VALID even when a date is present. Any other type, and a trial
		// without a date, uses SUBSCRIPTION_VALID_UNTIL when a date exists and otherwise leaves
		// finalExpiry null.
		if (purchaseType != null && purchaseType.equals("trial") && exp != null) {
			finalExpiry = String.format(getString(R.string.TRIAL_VALID_UNTIL), exp);
		} else if (purchaseType != null && purchaseType.equals("continuous")) {
			finalExpiry = getString(R.string.CONTINUOUS_SUBSCRIPTION_VALID);
		} else {
			if ( exp != null )
				finalExpiry = String.format(getString(R.string.SUBSCRIPTION_VALID_UNTIL), exp);
		}
		if ( finalExpiry != null && finalExpiry.length() > 0 ) {
			// The login title heads both the email and the expiry text, so it is shown here even
			// when the email row is hidden.
			loginInfoTitle.setVisibility(View.VISIBLE);
			subscriptionExpirationText.setVisibility(View.VISIBLE);
			subscriptionExpirationText.setText(finalExpiry);
		} else {
			subscriptionExpirationText.setVisibility(View.GONE);
			// With no expiry text, the title is hidden only if the email row is hidden too, so a
			// shown email keeps its heading.
			if (View.GONE == loginInfoText.getVisibility()) {
				loginInfoTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onAccountInfo(StorageUsage resp) {
		Date subscriptionExpiration = resp.getSubscriptionEnd();
		// A response without an end date changes nothing, and whatever onStart drew stays on
		// screen.
		if (subscriptionExpiration != null) {
			showSubscriptionExpiration(subscriptionExpiration, resp.getSubscriptionType());
		}
	}
	
	// generate underlined link text by using html code
	private void generateLinkText(TextView intoThis, String fromThis) {
		// Html.fromHtml turns the u tags into an underline span, which gives the look of a link
		// without a target.
		intoThis.setText(Html.fromHtml("<u>" + fromThis + "</u>"));
	}
	
	/**
	 * @param intoThis TextView to set link into
	 * @param linkAddress Link address
	 * @param fromThis Link caption
	 */
	private void policyLinkText(TextView intoThis, String linkAddress, String fromThis) {
		// Wrap the caption in an HTML link
		intoThis.setText(Html.fromHtml("<a href='" + linkAddress + "'>" + fromThis + "</a>"));
	}
}
