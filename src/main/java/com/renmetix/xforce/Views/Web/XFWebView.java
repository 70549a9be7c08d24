/*
 * WebView subclass that adds no behaviour of its own, apart from declaring a nested single-method
 * callback interface.
 */
package com.renmetix.xforce.Views.Web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XFWebView extends WebView {
	public XFWebView( Context context )
		{
		super(context);
		}
	/**
	 * The constructors taking attributes let the view be inflated from layout XML exactly like a
	 * plain WebView.
	 */
	public XFWebView( Context context, AttributeSet attrs )
		{
		super(context, attrs);
		}
	public XFWebView( Context context, AttributeSet attrs, int defStyle )
		{
		super(context, attrs, defStyle);
		}
    public interface OnBottomListener {
        void OnBottomReached();}

}
