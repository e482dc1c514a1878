/*
 * Wraps one WebView that MainActivity steers through loadUrl, getUrl and tryGoBack, and registers
 * itself with page scripts as "Android" so a page can call reloadNav or reloadPort, which pass
 * their arguments on to the hosting activity. The WebView is built in onCreateView, so the
 * steering methods work only once the view exists.
 */
package tennis.inout.inout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The content of MainActivity: the cloud's, the device's and the help pages. The cloud's pages
 * report the login through the JavaScript interface "Android".
 */
public class Web extends Fragment {
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "Android");
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public void tryGoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    /**
     * The cast requires the fragment to be hosted by MainActivity; in any other activity the call
     * fails.
     */
    @JavascriptInterface
    public void reloadNav(int playerID, String firstName, String lastName, String email, String portList) {
        ((MainActivity) getActivity()).reloadNav(playerID, firstName, lastName, email, portList);
    }

    @JavascriptInterface
    public void reloadPort(String portList) {
        ((MainActivity) getActivity()).reloadPort(portList);
    }
}
