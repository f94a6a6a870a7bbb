package net.misator.app.clian.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.misator.app.clian.model.Post;

/**
 * The footer shows the next local page; a row opens its article.
 */
class HitItemClickListener implements AdapterView.OnItemClickListener {
	final HitActivity activity;

	HitItemClickListener(HitActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == activity.listLoader.getView()) {
			activity.appendNextPage();
			return;
		}

		final Post post = activity.listAdapter.getArticle(position);
		final Intent intent = new Intent(activity, ArticleActivity.class);
		intent.putExtra("bo_table", activity.boardTable);
		// ArticleActivity reads wr_id as a String.
		intent.putExtra("wr_id", Integer.toString(post.postId));
		activity.startActivity(intent);
	}
}
