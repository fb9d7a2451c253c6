/*
 * Wraps loaded HTML in a body with justified text and resizes the view's own layout height to the
 * rendered content once loading is complete. Every invalidate checks whether a listener is set and
 * progress is 100. If so, it reads the content height and, when that is nonzero, applies it as a
 * density-scaled RelativeLayout height, then notifies the listener. Calling disable drops the
 * listener, which also stops further resizing.
 */
package si.gallavik.flite_ccdassistant.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class ContentHeightWebView extends WebView {
	private int height=0;
	private OnHeightChangedListener onHeightChangedListener;
	private final static String htmlFormat = "<html><body style=\"text-align:justify\"> %s </body></html>";
	
	public ContentHeightWebView(Context context){
		super(context);
	}
	
	public ContentHeightWebView(Context context, AttributeSet attrset) {
		super(context, attrset);
	}
	
	public void disable(){
		onHeightChangedListener = null;
	}
	
	@Override
	public void invalidate(){
		super.invalidate();
	    // The listener also acts as the on switch for resizing, so with no listener the height is
	    // never adjusted.
	    if(onHeightChangedListener != null && getProgress() == 100) {
	    	autoSetHeight();
	    }
	}
	
	@Override
	public void loadData(String data, String mimeType, String encoding){
		super.loadData(String.format(ContentHeightWebView.htmlFormat, data), mimeType, encoding);
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl){
		super.loadDataWithBaseURL(baseUrl, String.format(ContentHeightWebView.htmlFormat, data), mimeType, encoding, failUrl);
	}
	
	private void autoSetHeight(){
		int height = getContentHeight();
		// A content height of zero means nothing has been laid out yet, so the current size is
		// kept.
		if(height != 0) {
			this.height = height;
			setViewHeight(height);
		}
	}
	
	private void setViewHeight(int height){
		// Content height is in CSS pixels; for example, 200 at density 2.0 gives 400 device
		// pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (height*getResources().getDisplayMetrics().density));
		setLayoutParams(lp);
	    this.height = height;
	    if (onHeightChangedListener != null) {
	    	onHeightChangedListener.onHeightChanged(height);
	    }
	    // This calls super.invalidate directly, because going through the overridden invalidate
	    // would start another resize pass.
	    super.invalidate();
	}
	
	public void setOnHeightChangedListener(OnHeightChangedListener onHeightChangedListener) {
	    this.onHeightChangedListener = onHeightChangedListener;
	}
	
	
	public interface OnHeightChangedListener {
	        public void onHeightChanged(int height); 
	}
	
	
}
