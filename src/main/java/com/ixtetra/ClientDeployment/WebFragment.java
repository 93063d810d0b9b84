/*
 * Shows the url passed as its "url" argument in a WebView, with JavaScript on and links kept in
 * the WebView. Main creates a new one for every url it shows.
 */
package com.ixtetra.ClientDeployment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class WebFragment extends Fragment {

	private WebView m_web_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_web_view = new WebView(getActivity());
		m_web_view.getSettings().setJavaScriptEnabled(true);
		m_web_view.setWebViewClient(new WebViewClient());
		m_web_view.loadUrl(getArguments().getString("url"));
		return m_web_view;
	}

	public void clearCookiesAndCache()
	{
		CookieManager.getInstance().removeAllCookies(null);
		m_web_view.clearCache(true);
	}
}
