/*
 * Renders article threads inside a scroll view as a vertical stack of title bar, HTML body and
 * replies, each followed by a one-pixel divider. open must run first: it tears down any earlier
 * content through destroy, makes fresh view lists and resolves theme colours and reply indents.
 * addPost then adds one post. Its body is a WebView whose chrome client gets a hidden overlay on
 * the activity window, and its replies are added at once or in a delayed batch. mergeReplies
 * appends later comments to an existing post, and destroy unloads the WebViews, removes the
 * overlays and empties the layout.
 */
package net.misator.app.clian.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;
import net.misator.app.clian.network.BasePageParser;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.support.ImageLoader;
import net.misator.app.clian.ui.RequestActivity;
import net.misator.app.clian.ui.UserSettings;

public class ArticleView extends ScrollView {
	private ScrollListener scrollListener = null;
	RepliesLoadedListener callback;
	Activity activity;
	private LinearLayout container = null;
	private boolean showUserInfo = false;
	private ImageLoader cache;
	private final float baseTextSize = 14f;
	private float textSize;
	ArticleActionListener listener;
	private ArrayList posts;
	/**
	 * webViews and webClients are filled together, one chrome client per body WebView, in the same
	 * order.
	 */
	private ArrayList webViews;
	private ArrayList webClients;
	/**
	 * A reply's pageIndex is its position in this list, which is how updateReplyColor finds its
	 * row.
	 */
	private ArrayList replyViews;
	private TouchBlockerLayout overlay;
	/**
	 * At most one reply batch is pending; while it is set, addReplies schedules nothing new.
	 */
	ItemBatchTask replyTask;
	private UserSettings settings;
	/**
	 * All resolved in open from light/dark theme resources; the indents are pixel sizes added to a
	 * reply's left padding.
	 */
	private int bodyFg, bodyBg, replyBg, ownerBg, selectBg, lineColor, indentLv1, indentLv2;
	/**
	 * Read by downloadAttachment, which does nothing while it is null.
	 */
	String downloadUrl = null;
	
	/**
	 * One movement method instance is shared by every reply's text view.
	 */
	private final ArrowKeyMovementMethod linkMovement = new LinkMovementHandler(this);
	
	public ArticleView(Context context) {
		super(context);
		initContainer();
	}

	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContainer();
	}

	public ArticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initContainer();
	}

	/**
	 * Renders comments from position skip onward; skip lets mergeReplies draw only newly appended
	 * comments.
	 */
	private void addReplies(int index, final BoardPost thread, int skip)
	{
		if(thread.comments != null)
		{
			// With no callback, every reply is inflated at once; otherwise the work goes to a
			// delayed ItemBatchTask.
			if(callback == null)
			{
				for(Reply post: (List<Reply>) thread.comments.subList(skip, thread.comments.size()))
				{
					addReplyView(thread, post);
				}
			}
			else if(replyTask == null)
			{
				replyTask = new ItemBatchTask(this, thread, skip);
				// The delay grows with body length: a 4000-character body waits 200 + 4000 / 20 =
				// 400 ms.
				postDelayed(replyTask, 200 + thread.body.length() / 20);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addBodyView(ProgressBar bar, BoardPost thread)
	{
		bar.setMax(100);
		
		// The WebView is focus-free so touches and key focus stay with the scroll view, and its
		// background matches the theme body colour.
		WebView view = new ArticleHost(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		WebSettings settings = view.getSettings();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		settings.setJavaScriptEnabled(true);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setVerticalScrollbarOverlay(true);
		view.setBackgroundColor(bodyBg);
		
		// The overlay lives on the window's decor view, not in this layout, so destroy must remove
		// it from there explicitly.
		FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
		overlay = new TouchBlockerLayout(this, activity);
		overlay.setVisibility(View.GONE);
		// Bottom padding equals the system navigation bar height so the overlay's content is not
		// drawn under it.
		overlay.setPadding(0, 0, 0, getNavigationBarHeight());
		decorView.addView(overlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ProgressChromeClient chromeClient = new ProgressChromeClient(this, decorView, overlay, bar);
		view.setWebChromeClient(chromeClient);
		view.setWebViewClient(new ArticleWebViewClient(this));
		
		webViews.add(view);
		webClients.add(chromeClient);
		// Only on API 14 with bodyRenderMode 1, the body is stacked in a frame under an opaque
		// layer of body colour, which HideLayoutRunnable receives after 1.5 seconds.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.settings.bodyRenderMode == 1)
		{
			// Cover the WebView with a plain layer for 1.5 seconds
			FrameLayout fw = new FrameLayout(getContext());
			fw.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			LinearLayout lw = new LinearLayout(getContext());
			lw.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			lw.setVisibility(View.VISIBLE);
			lw.setBackgroundColor(bodyBg);
			
			fw.addView(view);
			fw.addView(lw);
			container.addView(fw);
			
			postDelayed(new HideLayoutRunnable(this, lw), 1500);
		}
		else
			container.addView(view);
		
		// The divider under the body uses the foreground colour instead of the usual line colour.
		addDivider(Integer.valueOf(bodyFg));
		try {
			// Links in the body are shortened before loading; the post's URL is passed as the
			// history URL, and any exception is only printed, leaving an empty body.
			view.loadDataWithBaseURL("http://clien.net/cs2/bbs/", BasePageParser.shortenLinks(thread.body), "text/html", "utf-8", thread.getUrl());
			view.resumeTimers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addDivider(Integer color)
	{
		LinearLayout line = new LinearLayout(this.getContext());
		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		line.setOrientation(LinearLayout.VERTICAL);
		// A null colour means the themed line colour.
		line.setBackgroundColor(color == null ? lineColor : color.intValue());
		container.addView(line);
	}

	void addReplyView(BoardPost thread, Reply post) {
		// Taken before the row is added, so it equals the row's index in replyViews.
		post.pageIndex = replyViews.size();
		View layout = View.inflate(getContext(), R.layout.list_article_reply, null);
		TextView text = (TextView) layout.findViewById(R.id.list_item_text);
		String nick = post.meta.writer;
		// A reply with no writer gets no user info or more button and shows its body in red
		// italics; its null tag makes setReplyOptionsVisible skip it.
		if(nick == null)
		{
			layout.findViewById(R.id.list_item_userinfo).setVisibility(View.GONE);
			layout.findViewById(R.id.btn_more).setVisibility(View.GONE);
			layout.setBackgroundColor(replyBg);
			text.setTextSize(textSize);
			text.setText(Html.fromHtml("<font color='red'><i>" + post.body + "</i></font>"));
			layout.setTag(null);
		}
		else
		{
			layout.findViewById(R.id.list_item_userinfo).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
			TextView nickView = (TextView) layout.findViewById(R.id.list_item_nick);
			AppUtils.bindImage(getContext(), cache, nick, nickView, (ImageView)layout.findViewById(R.id.list_item_nick_img));
			((TextView)layout.findViewById(R.id.list_item_date)).setText(post.date);
			text.setTextSize(textSize);
			text.setMovementMethod(linkMovement);
			String body = BasePageParser.shortenLinks(post.body);
			try {
				text.setText(Html.fromHtml(body));
			} catch (Exception e) {
				// If the HTML cannot be parsed the shortened body is shown as plain text.
				text.setText(body);
			}
			ImageButton btnMore = (ImageButton) layout.findViewById(R.id.btn_more);
			// The more button carries the thread and reply index so the click listener can find
			// the reply.
			btnMore.setTag(new ItemCursor(thread, post.pageIndex));
			btnMore.setOnClickListener(new ReplyClickListener(this));
			// Flag bit 8 wins and gives the selected colour; otherwise a reply by the post's own
			// writer gets the owner colour, else the plain reply colour.
			layout.setBackgroundColor((post.flags & 8) != 0 ? selectBg : nick.equals(thread.meta.writer) ? ownerBg : replyBg);
			// The tag points at the more button so setReplyOptionsVisible can show or hide it per
			// row.
			layout.setTag(btnMore);
		}
		replyViews.add(layout);
		container.addView(layout);
		if(nick != null)
		{
			int leftPadding = layout.getPaddingLeft();
			// The indent is added to the layout's own left padding; nested replies use the second
			// level.
			layout.setPadding((post.isNestedReply() ? indentLv2 : indentLv1) + leftPadding, layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());
		}
		addDivider(null);
	}

	private ProgressBar addTitleView(BoardPost post, boolean clickable) {
		View baseLayout = View.inflate(getContext(), clickable ? R.layout.list_article_title_clickable : R.layout.list_article_title, null);

		View userInfo = baseLayout.findViewById(R.id.list_item_userinfo);
		// The writer line is shown only when open was called with showUserInfo.
		userInfo.setVisibility(showUserInfo ? View.VISIBLE : View.GONE);

		if (showUserInfo) {
			TextView nick = (TextView) userInfo.findViewById(R.id.list_item_nick);
			nick.setTextSize(textSize);
			AppUtils.bindImage(getContext(), cache, post.meta.writer, nick,
					(ImageView) userInfo.findViewById(R.id.list_item_nick_img));
		}
		
		baseLayout.findViewById(R.id.list_item_color).setBackgroundColor(post.color);
		TextView mainText = (TextView) baseLayout.findViewById(R.id.list_item_text);
		mainText.setSelected(true);
		mainText.setTextSize(textSize);
		mainText.setText(post.subject);

		StringBuilder stringHelper = new StringBuilder();
		stringHelper.append(post.date).append(" | <b>").append(post.viewCount).append("</b>");
		// The depth is appended only when it is non-zero.
		if (post.depth != 0) {
			stringHelper.append(" / <b>").append(post.depth).append("</b>v");
		}
		TextView info = (TextView) baseLayout.findViewById(R.id.list_item_date);
		// The info line is 3 smaller than the body text but at most 10.5: textSize 18 gives 10.5,
		// textSize 12 gives 9.
		info.setTextSize((float) Math.min(textSize - 3, 10.5));
		info.setText(Html.fromHtml(stringHelper.toString()));
		TextView replies = (TextView) baseLayout.findViewById(R.id.list_item_reply);
		// Keeps the 11:14 ratio to body text: textSize 14 gives 11, textSize 18 gives about 14.1.
		replies.setTextSize(textSize * 11 / 14);
		replies.setText(Integer.toString(post.comments.size()));
		// Kept on the post so mergeReplies can update the reply count later.
		post.titleView = replies;

		if (clickable) {
			baseLayout.setTag(post);
			baseLayout.setOnClickListener(new ArticleLinkClickListener(this));
		}
		
		container.addView(baseLayout);
		
		addDivider(null);
		// The layout's progress bar is handed to addBodyView, which drives it through the chrome
		// client.
		return (ProgressBar)baseLayout.findViewById(R.id.progress_loading);
	}
	
	private void recycleView(View view)
	{
		// Detaches drawable callbacks and clears images before removing children, so drawables no
		// longer point at the views being dropped.
		if(view.getBackground() != null)
			view.getBackground().setCallback(null);
		if(view instanceof ImageView)
			((ImageView) view).setImageDrawable(null);
		
		if(view instanceof ViewGroup)
		{
			int count = ((ViewGroup) view).getChildCount();
			for(int i = 0; i < count; i++)
				recycleView(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}
	
	private int getNavigationBarHeight()
	{
		Resources resources = getResources();
		// The system navigation bar dimension is looked up by name; when it is absent the height
		// is 0.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if(resourceId > 0)
			return resources.getDimensionPixelSize(resourceId);
		else
			return 0;
	}
	
	private void initContainer()
	{
		// The scroll view holds only this vertical layout; every title, body, reply, divider and
		// spacer goes into it.
		container = new LinearLayout(this.getContext());
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container);
	}

	public void open(int spacerHeight, Activity activity, RepliesLoadedListener callback, UserSettings settings, boolean showUserInfo)
	{
		// Any earlier content is torn down first, which also empties the container, so the spacer
		// is re-added at the end.
		destroy();
		this.activity = activity;
		this.callback = callback;
		this.settings = settings;
		this.posts = new ArrayList();
		this.webViews = new ArrayList();
		this.webClients = new ArrayList();
		this.replyViews = new ArrayList();
		// The hosting context must implement ArticleActionListener and its application must be
		// AingApplication, or these casts throw.
		this.listener = (ArticleActionListener)this.getContext();
		
		this.textSize = settings.fontSize;
		indentLv1 = this.activity.getResources().getDimensionPixelSize(R.dimen.article_reply_indent_lv1);
		indentLv2 = this.activity.getResources().getDimensionPixelSize(R.dimen.article_reply_indent_lv2);
		this.showUserInfo = showUserInfo;
		cache = ((AingApplication) ((Activity) this.getContext()).getApplication()).getCache();
		bodyFg = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_bodyfg_light, R.color.article_bodyfg_dark});
		bodyBg = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_bodybg_light, R.color.article_bodybg_dark});
		replyBg = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_replybg_light, R.color.article_replybg_dark});
		ownerBg = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_replybg_owner_light, R.color.article_replybg_owner_dark});
		selectBg = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_replybg_select_light, R.color.article_replybg_select_dark});
		lineColor = AppUtils.getThemeColor(this.activity, new int[]{R.color.article_reply_line_light, R.color.article_reply_line_dark});
		
		this.addSpacer(spacerHeight);
	}
	
	public void mergeReplies(int groupPosition, BoardPost thread)
	{
		BoardPost old = (BoardPost)posts.get(groupPosition);
		
		// Example: an old post with 10 comments merging 5 more ends with a shared list of 15,
		// shows 15 in its title and renders from index 10.
		int firstPosition = old.comments.size();
		old.comments.addAll(thread.comments);
		// The incoming thread now shares the old post's list, so both see the same comments.
		thread.comments = old.comments;
		if(old.titleView != null)
			old.titleView.setText(Integer.toString(old.comments.size()));
		addReplies(groupPosition, thread, firstPosition);
	}

    public void addPost(BoardPost post, boolean clickable)
    {
    	// The index is read before adding, so it is the new post's position in posts.
    	int groupPosition = posts.size();
		posts.add(post);
		addBodyView(addTitleView(post, clickable), post);
		addReplies(groupPosition, post, 0);
    }
    
    public void updateReplyColor(ItemCursor pos)
    {
    	BoardPost thread = pos.thread;
    	Reply reply = (Reply)thread.comments.get(pos.index);
    	// Same colour rule as addReplyView, so a flag change can be shown without rebuilding the
    	// row.
    	int color = (reply.flags & 8) != 0 ? selectBg
    			: thread.meta.writer.equals(reply.meta.writer) ? ownerBg
    				: replyBg;
   		View child = (View)this.replyViews.get(reply.pageIndex);
		if(child != null)
			child.setBackgroundColor(color);
    }

	public void addChild(View child)
	{
		container.addView(child);
	}
	
	public void addSpacer(int height)
	{
		LinearLayout top = new LinearLayout(getContext());
		top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		top.setOrientation(LinearLayout.VERTICAL);
		container.addView(top);
	}
	
	public boolean closeCustomView()
	{
		if(this.webClients != null)
		{
			// Each chrome client is asked in order; the first that closes a custom view stops the
			// search.
			for(Object web: webClients)
			{
				if(((FullscreenChromeClient)web).closeCustomView())
					return true;
			}
		}
		return false;
	}

	public void destroy() {
		// A pending reply batch is stopped first so it cannot add rows to a layout being torn
		// down.
		if(replyTask != null)
		{
			replyTask.stop();
			replyTask = null;
		}
		if(this.webViews != null)
		{
			for(Object web: webViews)
			{
				((WebView)web).loadUrl("about:blank");
				((WebView)web).setTag(null);
			}
			this.webViews.clear();
			this.webViews = null;
			// each body's overlay was laid on the window: take it off again
			for(Object web: webClients)
			{
				((ViewGroup)((FullscreenChromeClient)web).root).removeView(((FullscreenChromeClient)web).overlay);
			}
			this.webClients.clear();
			this.webClients = null;
		}
		if(this.replyViews != null)
		{
			this.replyViews.clear();
			this.replyViews = null;
		}
		// The null checks above let this run before the first open and again after an earlier
		// destroy.
		posts = null;
		cache = null;
		// Removes every child, the spacer included, so a later open starts from an empty
		// container.
		recycleView(container);
		scrollTo(0, 0);
		activity = null;
	}

	public int getCount()
	{
		return 0;
	}
	
  @Override
  protected int getTopPaddingOffset() {
	  return 128;
  }
  
  @Override
  protected boolean isPaddingOffsetRequired() {
	  return true;
  }
  
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public void downloadAttachment()
  {
	  if(downloadUrl != null)
	  {
		  DownloadManager dm = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		  DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
		  request.addRequestHeader("Referer", "http://clien.net/");
		  // The download carries a Referer header and the cookies of the hosting RequestActivity,
		  // so activity must still be set, which destroy undoes.
		  request.addRequestHeader("Cookie", ((RequestActivity) activity).getRequestManager().getCookieHeader());
		  dm.enqueue(request);
	  }
  }

	public void onPause()
	{
		if(this.webViews != null)
		{
			for(Object web: webViews)
				AppUtils.invokeWebViewMethod((WebView)web, "onPause");
		}
	}

	public void onResume()
	{
		if(this.webViews != null)
		{
			for(Object web: webViews)
				AppUtils.invokeWebViewMethod((WebView)web, "onResume");
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		// The listener is told after the scroll view has handled the change itself.
		super.onScrollChanged(x, y, oldx, oldy);
		if(scrollListener != null)
		{
			scrollListener.onScrolled(this, x, y, oldx, oldy);
		}
	}

	public void setOnScrollViewListener(ScrollListener listener)
	{
		this.scrollListener = listener;
	}
	
	public void setReplyOptionsVisible(boolean visible)
	{
		if(this.replyViews != null)
		{
			View view;
			for(Object reply: replyViews)
			{
				view = (View)((View)reply).getTag();
				if(view != null)
					view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
}
