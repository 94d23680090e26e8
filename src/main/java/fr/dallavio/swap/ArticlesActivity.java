package fr.dallavio.swap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Articles tab: shows the last article received by FCMIntentService (stored in the preferences
 * "Article", key "texte") and the new one it broadcasts while this screen is shown.
 */
public class ArticlesActivity extends AppCompatActivity {

    private TextView txtArticle;

    private final BroadcastReceiver articleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayArticle(intent.getStringExtra("article"));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        // Coming back from the background restarts the splash screen, as in the other activities.
        if (myApp.wasInBackground) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            this.startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();

        // An article may have arrived while the screen was not shown.
        displayArticle(getSharedPreferences("Article", MODE_PRIVATE).getString("texte", null));
        registerReceiver(articleReceiver, new IntentFilter("fr.dallavio.swap.DISPLAY_ACTION"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(articleReceiver);
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        txtArticle = (TextView) findViewById(R.id.article_text);
    }

    private void displayArticle(String article) {
        if (article == null || article.isEmpty()) {
            txtArticle.setText(R.string.articles_none);
        } else {
            txtArticle.setText(article);
        }
    }
}
