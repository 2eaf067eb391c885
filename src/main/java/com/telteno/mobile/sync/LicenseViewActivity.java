package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_view);
        
        ((View) findViewById(R.id.licenseUpButton)).setOnClickListener(new LicenseCloseClickListener(this));
        View poweredByLogo = (View) findViewById(R.id.poweredByLogo);
        // INVISIBLE keeps the logo's space in the layout.
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            poweredByLogo.setVisibility(View.INVISIBLE);
        }
        TextView textView = ((TextView) findViewById(R.id.copyright));
        textView.setText(Html.fromHtml(readAsset("telteno_copyright.txt")));
        textView.append("\n");
        String licenseText = readAsset("codec_license.txt") + "\n\n\n" + readAsset("notice.txt");
        textView = ((TextView) findViewById(R.id.license));
        textView.setText(licenseText);
    }
    
    /**
     * Reads the asset line by line and ends every line with a newline; any read failure prints the
     * stack trace and returns null.
     */
    private String readAsset(String fname) {
        try {
            InputStream inputStream = getAssets().open(fname);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
