/*
 * Shows an acknowledgement screen whose three text views each display a fixed web address,
 * underlined, and open it in another app through an ACTION_VIEW intent when tapped. The toolbar's
 * up arrow closes the screen.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravonex.app.R;

public class MusicConfessActivity extends AppCompatActivity {

  /**
   * Each constant is both the text shown and the link opened; archiveUrl and authorUrl hold the
   * same address, so two views show and open the same page.
   */
  private final String archiveUrl = "http://freemusicarchive.org/";
  private final String licenseUrl = "https://creativecommons.org/";
  private final String authorUrl = "http://freemusicarchive.org/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_egdelwonkca_cisum_ytivitca);
    Toolbar toolbar = findViewById(com.bravonex.cloudlib.R.id.toolbar);
    // The toolbar becomes the support action bar so the up arrow and title can be set;
    // getSupportActionBar is null-checked before use.
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.photo_egdelwonkca_gnittes);
    }

    TextView dec_archive = findViewById(R.id.dec_archive);
    // Wrapping the address in a u tag and parsing it with Html.fromHtml underlines it, so it looks
    // like a link.
    dec_archive.setText(Html.fromHtml("<u>" + archiveUrl + "</u>"));
    dec_archive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // ACTION_VIEW with an http or https Uri lets the system choose an app that can open the
        // address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(archiveUrl));
        startActivity(intent);
      }
    });

    TextView dec_license = findViewById(R.id.dec_license);
    dec_license.setText(Html.fromHtml("<u>" + licenseUrl + "</u>"));
    dec_license.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseUrl));
        startActivity(intent);
      }
    });

    TextView dec_author = findViewById(R.id.dec_author);
    dec_author.setText(Html.fromHtml("<u>" + authorUrl + "</u>"));
    dec_author.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorUrl));
        startActivity(intent);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
    // screen, and every other item goes to super.
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
