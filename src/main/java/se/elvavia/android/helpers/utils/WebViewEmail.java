/*
 * Shows an email body, sends http and https links to an external activity, and tells a listener
 * once the content has laid out at a real height. setViewHolder must be called before collapse or
 * expand, which change the content height and the related layouts in the holder.
 */
package se.elvavia.android.helpers.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.elvavia.android.adapters.EmailsListAdapter;

/**
 * Web view for an email body that expands and collapses by setting its layout height directly.
 */
public class WebViewEmail extends WebView {
	public interface OnWebViewEmailListener {
		public void onExpandedFinished();
	};
	
	EmailsListAdapter.ViewHolderEmail viewHolder;
    final Handler handler = new Handler();
    Runnable runnable;
    public OnWebViewEmailListener listener;

	public WebViewEmail(Context context) {
		super(context);
		
		setup();
	}

	public WebViewEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setup();
	}
	
	public void setViewHolder(EmailsListAdapter.ViewHolderEmail viewHolder) {
		this.viewHolder = viewHolder;
	}
	
	private void setup() {
		// handle links that are clicked
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The prefix test also matches https. Other schemes return false, so the WebView
				// loads them itself.
				if (url != null && url.startsWith("http")) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else {
					return false;
				}
			}
		});
		
		setBackgroundColor(Color.TRANSPARENT);
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int minHeight = 10;
				// Layouts 10 px tall or less count as still empty and are ignored.
				if (WebViewEmail.this.getMeasuredHeight() > minHeight) {
					int delay = 250;
					WebViewEmail.this.setBackgroundColor(Color.WHITE);
					// Each qualifying layout cancels the pending callback and schedules a new one,
					// so onExpandedFinished fires only after 250 ms with no further layouts.
					WebViewEmail.this.handler.removeCallbacks(WebViewEmail.this.runnable);
					final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this;
					runnable = new Runnable() {
						@Override
						public void run() {
							if (WebViewEmail.this.listener != null)
								WebViewEmail.this.listener.onExpandedFinished();
							
							// After the first notification the listener removes itself, so later
							// expand and collapse cycles do not notify again.
							getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
						}
					};
					WebViewEmail.this.handler.postDelayed(WebViewEmail.this.runnable, delay);
				}
			}
		});
	}
	
	public void collapse() {
		viewHolder.attachmentLayout.setVisibility(View.GONE);
		viewHolder.emailContentExapendedLayout.setVisibility(View.GONE);
		
		// A height of 0 hides the body but keeps the view attached, so expand can restore it.
		this.getLayoutParams().height = 0;
		this.requestLayout();
	}
	
	public void expand() {
		// The attachment area is shown only if it holds at least one child view.
		if (viewHolder.attachmentLayout.getChildCount() > 0) {
			viewHolder.attachmentLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.attachmentLayout.setVisibility(View.GONE);
		}
		viewHolder.emailContentExapendedLayout.setVisibility(View.VISIBLE);
		
		// WRAP_CONTENT lets the loaded content set the height again.
		this.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		this.requestLayout();
		
	}
}
