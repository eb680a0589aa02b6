/*
 * Shows scenario hints in a WebView and lets the user follow links between hints and step back
 * through them. The current hint is identified by name and scenarioId. Following a link pushes the
 * old name onto history, and the back key pops it; both paths re-render. The name, scenario id and
 * history are kept in the saved state bundle, and onResume draws the current hint.
 */
package ru.cyvino.project;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Stack;

import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.database.model.Hint;

public class HintActivity extends BaseMAActivity {

    private WebView webView;
    private String name;
    private String scenarioId;
    /**
     * Names of the hints viewed before the current one, with the most recent on top.
     */
    private Stack<String> history = new Stack<String>();

    /**
     * %s receives the hint body, and the meta tag declares UTF-8 so the HTML decodes correctly.
     */
    private final static String wrapper = "<html><head><meta charset=\"UTF-8\"></head><body>%s</body></html>";

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link that starts with a slash names another hint. Every slash is removed, so
            // "/intro" becomes "intro" and "/a/b" becomes "ab". The current name goes to history
            // first, and returning true stops the WebView from loading the URL itself.
            if (url.startsWith("/")) {
                history.push(name);
                name = url.replace("/", "");
                render();
                return true;
            } else if ("".equals(url)) {
                render();
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When history is empty, the key falls through to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && history.size() > 0) {
            name = history.pop();
            render();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putString("scenario_id", scenarioId);

        // The stack is copied bottom to top, and onCreate adds the items back in the same order,
        // so the top entry stays the last visited hint.
        ArrayList<String> histArray = new ArrayList<String>();
        histArray.addAll(history);
        outState.putStringArrayList("history", histArray);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hint_page);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
        }

        webView = (WebView) findViewById(R.id.hint_webview);
        webView.setWebViewClient(webViewClient);

        // Saved state takes precedence over the intent extras, and rendering is left to onResume.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
            scenarioId = savedInstanceState.getString("scenario_id");
            history = new Stack<String>();
            history.addAll(savedInstanceState.getStringArrayList("history"));
        } else {
            name = getIntent().getStringExtra("name");
            scenarioId = getIntent().getStringExtra("scenario_id");
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {

        Hint hint = Hint.loadHint(this, scenarioId, name);

        // When no hint is found, a bundled asset page is shown and the action bar title stays
        // unchanged.
        if (hint == null) {
            webView.loadUrl("file:///android_asset/default_hint.htm");
            return;
        }

        String html = String.format(wrapper, hint.getContent());
        getSupportActionBar().setTitle(hint.getTitle());
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button finishes the activity, but every item reports true, whether or not
        // it was handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
